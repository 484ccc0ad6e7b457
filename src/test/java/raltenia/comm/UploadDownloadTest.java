package raltenia.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import raltenia.protocol.Answer;
import raltenia.protocol.Command;

public class UploadDownloadTest {

	private StandInPrinter printer;

	@After
	public void close() throws Exception {
		printer.close();
	}

	/**
	 * Seeding with the length gives the same content for the same size on every run.
	 */
	private static byte[] image(int length) {
		byte[] b = new byte[length];
		new Random(length).nextBytes(b);
		return b;
	}

	private static File file(byte[] content) throws IOException {
		File f = File.createTempFile("upload", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), content);
		return f;
	}

	private UploadFlow upload(byte[] content, boolean sendLast) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(file(content), "r");
		UploadFlow up = new UploadFlow(printer.in(), printer.out(), raf, raf.length(), 5, 50, 1000, 0);
		up.setSendLastPacAuto(sendLast);
		return up;
	}

	private DownloadFlow download(File into, Answer[] ans) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(into, "rw");
		DownloadFlow down = new DownloadFlow(printer.in(), printer.out(), new Command("12", "0"), raf, 5, 50, 1000);
		ans[0] = down.getAnswer();
		// Closes the file before the caller reads it back from disk.
		raf.close();
		return down;
	}

	@Test
	public void uploadedFileComesBackByDownload() throws Exception {
		printer = new StandInPrinter("--packet", "1000");
		byte[] content = image(2500);
		UploadFlow up = upload(content, true);
		assertEquals("Terminou upload", up.getAnswer().getBuffItem(0).getValor());
		assertEquals(3, up.getTotal());
		assertEquals(up.getTotal(), up.getCount());

		File into = File.createTempFile("download", ".bin");
		into.deleteOnExit();
		Answer[] ans = new Answer[1];
		DownloadFlow down = download(into, ans);
		assertTrue(ans[0].getSucesso());
		assertEquals(4, down.getCount());
		byte[] got = Files.readAllBytes(into.toPath());
		assertEquals(3 * 1021, got.length);
		assertArrayEquals(content, Arrays.copyOf(got, content.length));
	}

	@Test
	public void corruptedStatusReplyIsAskedForAgain() throws Exception {
		// The status reply to the second and last packet arrives with a changed byte.
		printer = new StandInPrinter("--corrupt", "2");
		UploadFlow up = upload(image(1500), true);
		assertEquals("Terminou upload", up.getAnswer().getBuffItem(0).getValor());
		// The count is still the two packets of the 1500-byte image, and the upload finishes
		// despite the changed byte.
		assertEquals(2, up.getCount());
	}

	@Test
	public void readErrorMidUploadEndsItWithFailure() throws Exception {
		printer = new StandInPrinter();
		RandomAccessFile raf = new RandomAccessFile(file(image(2500)), "r") {
			private int reads = 0;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// The second read fails, so one packet has already gone out and been counted when
				// the flow stops.
				if (++reads == 2) {
					throw new IOException("falha de leitura");
				}
				return super.read(b, off, len);
			}
		};
		UploadFlow up = new UploadFlow(printer.in(), printer.out(), raf, raf.length(), 5, 50, 1000, 0);
		assertFalse(up.getAnswer().getSucesso());
		assertEquals(1, up.getCount());
	}

	@Test
	public void downloadIntoAFileThatCannotBeWrittenFails() throws Exception {
		printer = new StandInPrinter();
		assertEquals("Terminou upload", upload(image(100), true).getAnswer().getBuffItem(0).getValor());
		// Opened read-only, the target cannot be written, so the download fails although the
		// upload just before left an image.
		RandomAccessFile readOnly = new RandomAccessFile(file(new byte[0]), "r");
		assertFalse(new DownloadFlow(printer.in(), printer.out(), new Command("12", "0"), readOnly, 5, 50, 1000)
				.getAnswer().getSucesso());
		readOnly.close();
	}

	@Test
	public void heldLastPacketIsSentByASecondFlow() throws Exception {
		printer = new StandInPrinter();
		// With automatic sending off, the flow stops after the first of two packets and its answer
		// reads "Em upload...".
		UploadFlow up = upload(image(1500), false);
		Answer ans = up.getAnswer();
		assertEquals(1, up.getCount());
		assertEquals("Em upload...", ans.getBuffItem(0).getValor());
		// The second flow takes the packet count and the held packet's data from the first, and
		// sendLastPac finishes the upload.
		UploadFlow last = new UploadFlow(printer.in(), printer.out(), 5, 50, 1000, 0, up.getPacCount(),
				up.getLastPacData());
		assertTrue(last.sendLastPac());
		assertEquals("Terminou upload", last.getAnswer().getBuffItem(0).getValor());
	}

	@Test
	public void downloadBeforeAnyUploadFails() throws Exception {
		printer = new StandInPrinter();
		File into = File.createTempFile("download", ".bin");
		into.deleteOnExit();
		Answer[] ans = new Answer[1];
		download(into, ans);
		assertFalse(ans[0].getSucesso());
		assertEquals(16, ans[0].getCat());
		assertEquals(34, ans[0].getRet()[0]);
	}
}

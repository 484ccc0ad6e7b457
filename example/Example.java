/*
 * Drives a serial printer end to end from the command line. It opens the port named by the first
 * argument, gets the sequence number with a sync request, prints two lines and reads them back,
 * then asks for status packet 0. It then uploads the file named by the second argument and
 * downloads into the file named by the third. Every flow shares the input and output streams of
 * the one SerialComm, and each getAnswer call finishes before the next flow is built. The exit
 * status is 0 only when the downloaded file begins with the uploaded bytes.
 */
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import raltenia.comm.CommFlow;
import raltenia.comm.DownloadFlow;
import raltenia.comm.SendStatus;
import raltenia.comm.SendSync;
import raltenia.comm.SerialComm;
import raltenia.comm.UploadFlow;
import raltenia.protocol.Answer;
import raltenia.protocol.BuffItem;
import raltenia.protocol.Command;
import raltenia.protocol.Parameter;
import raltenia.protocol.Return;

/**
 * Exemplo de uso da biblioteca: java Example PORTA ARQUIVO_UPLOAD ARQUIVO_DOWNLOAD. Os comandos
 * 10/0 (imprimir), 11/0 (ler o que foi impresso) e 12/0 (download) sao os da impressora substituta
 * de stubs/.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SerialComm serial = new SerialComm(args[0], 115200);
		// Uma porta aberta nao aparece na lista: a porta e liberada para a listagem e reaberta.
		serial.exit();
		System.out.println("Portas: " + serial.getPortList());
		serial.reconnect();
		System.out.println("Conectada: " + serial.isConnected());

		SendSync sync = new SendSync(serial.getInputStream(), serial.getOutputStream());
		int seq = sync.getAnswer();
		System.out.println("Sequencia: " + seq);

		Command print = new Command("10", "0");
		// The print goes out under the sequence the sync answered, and the read-back under the one
		// after it. With a sync answer of 41 they are 41 and 42, which SendSyncTest shows the
		// printer expects in turn.
		print.setSeq(seq);
		print.setPrintCommand(true);
		print.addParameter(new Parameter("Primeira linha"));
		print.addParameter(new Parameter("Segunda linha"));
		print.addReturn(new Return("Linhas impressas"));
		print.addReturn(new Return("Linhas na bobina"));
		show("Imprimir", new CommFlow(serial.getInputStream(), serial.getOutputStream(), print).getAnswer());

		Command read = new Command("11", "0");
		read.setSeq(seq + 1);
		read.addReturn(new Return("Linha 1"));
		read.addReturn(new Return("Linha 2"));
		show("Ler impressao", new CommFlow(serial.getInputStream(), serial.getOutputStream(), read).getAnswer());

		// Asks for packet 0 of the reply to the last command, here the read-back; the empty format
		// string gives text rather than hex, as SendStatusTest compares.
		show("Status", new SendStatus(serial.getInputStream(), serial.getOutputStream(), 0, "UNICO", "", 9, 100, 1000)
				.getAnswer());

		RandomAccessFile up = new RandomAccessFile(args[1], "r");
		UploadFlow upload = new UploadFlow(serial.getInputStream(), serial.getOutputStream(), up, up.length(), 9, 100,
				1000, 0);
		Answer ans = upload.getAnswer();
		up.close();
		System.out.println("Upload: " + upload.getCount() + " de " + upload.getTotal() + " pacotes, "
				+ ans.getBuffItem(0).getNome() + " = " + ans.getBuffItem(0).getValor());

		RandomAccessFile down = new RandomAccessFile(args[2], "rw");
		// Truncates the target first, so no bytes of an older, longer file remain after the
		// download.
		down.setLength(0);
		DownloadFlow download = new DownloadFlow(serial.getInputStream(), serial.getOutputStream(),
				new Command("12", "0"), down, 9, 100, 1000);
		ans = download.getAnswer();
		down.close();
		byte[] sent = Files.readAllBytes(Paths.get(args[1]));
		byte[] got = Files.readAllBytes(Paths.get(args[2]));
		// The download can be longer than the upload, because whole upload packets come back, so
		// only its first sent.length bytes are compared. The length check stops copyOf from
		// padding a short file with zeros.
		boolean same = got.length >= sent.length
				&& Arrays.equals(sent, Arrays.copyOf(got, sent.length));
		System.out.println("Download: sucesso " + ans.getSucesso() + ", " + download.getCount()
				+ " pacotes, comeca com os bytes enviados: " + same);

		serial.disconnect();
		System.exit(same ? 0 : 1);
	}

	/**
	 * Prints the success flag, the category and each returned name and value, one item per line.
	 */
	private static void show(String title, Answer ans) {
		System.out.println(title + ": sucesso " + ans.getSucesso() + ", categoria " + ans.getCat());
		for (BuffItem item : ans.getAllBuff()) {
			System.out.println("  " + item.getNome() + " = " + item.getValor());
		}
	}
}

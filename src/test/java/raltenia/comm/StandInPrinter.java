package raltenia.comm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import raltenia.protocol.Bytes;

/**
 * Test helper: the stand-in printer (stubs/EcfStandIn.java) behind socat on a pseudo-terminal,
 * opened with SerialComm as a caller opens a real port.
 */
public class StandInPrinter {

	public static final String PORT = new File("target/ecf").getAbsolutePath();

	private final Process socat;

	public final SerialComm serial;

	public StandInPrinter(String... options) throws Exception {
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
		File link = new File(PORT);
		link.delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT,
				"EXEC:java stubs/EcfStandIn.java " + String.join(" ", options))
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/ecf.log"))).start();
		for (int i = 0; i < 100 && !link.exists(); i++) {
			Thread.sleep(50);
		}
		serial = new SerialComm(PORT, 115200);
		// The stand-in's JVM takes a moment to start; once it answers a status request it is up.
		new SendStatus(in(), out(), 0, "UNICO", "", 60, 50, 200).getAnswer();
	}

	public InputStream in() {
		return serial.getInputStream();
	}

	public OutputStream out() {
		return serial.getOutputStream();
	}

	/** Writes a command frame (extension 0) to the port, as another program on the line would. */
	public void write(int seq, int cmd, String... params) throws IOException {
		String data = "";
		for (String p : params) {
			data += p + "|";
		}
		Bytes by = new Bytes();
		by.addByte(1);
		by.addByte(seq);
		by.addByte(cmd);
		by.addByte(0);
		by.lengthBCD(data);
		by.addBCD(data);
		by.chksum();
		byte[] frame = new byte[by.size()];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) by.getByte(i);
		}
		out().write(frame);
	}

	public void close() throws InterruptedException {
		if (serial.isConnected()) {
			serial.disconnect();
		}
		socat.destroy();
		socat.waitFor();
	}
}

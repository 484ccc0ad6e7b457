package raltenia.comm;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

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
	}

	public InputStream in() {
		return serial.getInputStream();
	}

	public OutputStream out() {
		return serial.getOutputStream();
	}

	public void close() throws InterruptedException {
		if (serial.isConnected()) {
			serial.disconnect();
		}
		socat.destroy();
		socat.waitFor();
	}
}

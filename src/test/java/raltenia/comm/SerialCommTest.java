package raltenia.comm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import raltenia.protocol.Command;

public class SerialCommTest {

	private StandInPrinter printer;

	@After
	public void close() throws Exception {
		printer.close();
	}

	@Test
	public void listsOpensReconnectsAndDisconnects() throws Exception {
		printer = new StandInPrinter();
		SerialComm serial = printer.serial;
		assertTrue(serial.isConnected());
		assertTrue(serial.exit());
		assertFalse(serial.isConnected());
		// The port is listed because StandInPrinter names it in the gnu.io.rxtx.SerialPorts
		// property.
		assertTrue(serial.getPortList().contains(StandInPrinter.PORT));
		assertTrue(serial.reconnect());
		// A second reconnect on a port that is already open returns false.
		assertFalse("ja conectada", serial.reconnect());
		assertTrue(new CommFlow(serial.getInputStream(), serial.getOutputStream(), new Command("11", "0")).getAnswer()
				.getSucesso());
		assertTrue(serial.disconnect());
		assertFalse(serial.isConnected());
		assertFalse(new SerialComm(StandInPrinter.PORT + "-inexistente", 115200).isConnected());
	}
}

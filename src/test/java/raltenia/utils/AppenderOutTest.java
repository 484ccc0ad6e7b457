/*
 * Checks that SendSync, given a text area, writes its log messages there.
 */
package raltenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTextArea;

import org.junit.Test;

import raltenia.comm.SendSync;
import raltenia.comm.StandInPrinter;

public class AppenderOutTest {

	@Test
	public void aFlowGivenATextAreaWritesItsMessagesThere() throws Exception {
		StandInPrinter printer = new StandInPrinter();
		try {
			JTextArea area = new JTextArea();
			assertEquals(0, new SendSync(printer.in(), printer.out(), area, true, false).getAnswer());
			assertTrue(area.getText(), area.getText().contains("Pedido de sincronismo enviado\r\n"));
		} finally {
			// The printer is closed here because this class has no @After method.
			printer.close();
		}
	}
}

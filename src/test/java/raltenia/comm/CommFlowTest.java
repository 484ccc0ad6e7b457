/*
 * Tests CommFlow and SendCommand against a StandInPrinter started for each test and closed after
 * it. command builds a command with one parameter per line and two returns, R1 and R2, and marks
 * only command 10 as a print. values joins every returned value, each followed by ';', so one
 * string checks all items. The tests cover reply fields, replies split over packets, error
 * categories, busy waits and replies that do not belong to the command.
 */
package raltenia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import raltenia.protocol.Answer;
import raltenia.protocol.Command;
import raltenia.protocol.Parameter;
import raltenia.protocol.Return;

public class CommFlowTest {

	private StandInPrinter printer;

	@After
	public void close() throws Exception {
		printer.close();
	}

	static Command command(String cmd, String... lines) {
		Command co = new Command(cmd, "0");
		co.setPrintCommand(cmd.equals("10"));
		for (String line : lines) {
			co.addParameter(new Parameter(line));
		}
		co.addReturn(new Return("R1"));
		co.addReturn(new Return("R2"));
		return co;
	}

	private Answer send(Command co) {
		return new CommFlow(printer.in(), printer.out(), co).getAnswer();
	}

	static String values(Answer ans) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ans.getAllBuff().size(); i++) {
			sb.append(ans.getBuffItem(i).getValor()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void printAnswersTheCountsOfItsState() throws Exception {
		// With a 10-line roll, printing three lines gives 3 printed and 10 - 3 = 7 left, returned
		// as R1 and R2.
		printer = new StandInPrinter("--roll", "10");
		Answer ans = send(command("10", "um", "dois", "tres"));
		assertTrue(ans.getSucesso());
		assertEquals(0, ans.getCat());
		assertEquals("R1", ans.getBuffItem(0).getNome());
		assertEquals("3;7;", values(ans));
	}

	@Test
	public void readBackSpreadOverSeveralPacketsGivesTheSameItems() throws Exception {
		// Packets of 3 bytes: "ABC", "DE|", "12|", "XYZ", "|" splits values and ends packets on '|'.
		printer = new StandInPrinter("--packet", "3");
		assertTrue(send(command("10", "ABCDE", "12", "XYZ")).getSucesso());
		Answer ans = send(command("11"));
		assertTrue(ans.getSucesso());
		// The values match the printed lines even though "ABCDE" spans two packets.
		assertEquals("ABCDE;12;XYZ;", values(ans));
	}

	@Test
	public void unknownCommandFailsWithCategoryOne() throws Exception {
		printer = new StandInPrinter();
		Answer ans = send(command("99"));
		assertFalse(ans.getSucesso());
		assertEquals(1, ans.getCat());
		assertEquals(1, ans.getRet()[0]);
	}

	@Test
	public void hexReturnGivesTheDataWithoutItsClosingBar() throws Exception {
		printer = new StandInPrinter();
		Command co = new Command("11", "0");
		co.setBrs("UNICO");
		Return hex = new Return("Dados");
		hex.setFormato("HEX");
		co.addReturn(hex);
		// Before anything is printed, the read-back has no data, and the hex return holds this
		// text instead.
		assertEquals("PACOTE DE RESPOSTA VAZIO", send(co).getBuffItem(0).getValor());
		assertTrue(send(command("10", "ABCDE", "12")).getSucesso());
		Answer ans = send(co);
		assertTrue(ans.getSucesso());
		// The reply data is "ABCDE|12|", nine bytes. The hex shows the first eight, each followed
		// by a space, and leaves out the closing '|' (7c).
		assertEquals("41 42 43 44 45 7c 31 32 ", ans.getBuffItem(0).getValor());
	}

	@Test
	public void replyToAnotherCommandFails() throws Exception {
		printer = new StandInPrinter();
		SendCommand sc = new SendCommand(printer.in(), printer.out(), command("10", "linha"), 5, 50, 1000, 1000, null,
				false, false);
		// Accepted before the status request, so the status answers command 11.
		Thread.sleep(300);
		printer.write(9, 11);
		// getAnswer must fail rather than take the reply to command 11 as its own.
		assertFalse(sc.getAnswer().getSucesso());
	}

	@Test
	public void busyPrinterIsWaitedFor() throws Exception {
		printer = new StandInPrinter("--line-ms", "400");
		long start = System.currentTimeMillis();
		// Two lines printed, and 20 - 2 = 18 left on the default 20-line roll.
		assertEquals("2;18;", values(send(command("10", "um", "dois"))));
		assertEquals("um;dois;", values(send(command("11"))));
		assertTrue(System.currentTimeMillis() - start >= 800);
	}

	@Test
	public void characterAbove255GivesTheWrongChecksumReplyAndIsNotPrinted() throws Exception {
		printer = new StandInPrinter();
		SendCommand sc = new SendCommand(printer.in(), printer.out(), command("10", "\u0100"), 2, 50, 500, 0, null,
				false, false);
		assertFalse(sc.getAnswer().getSucesso());
		// Nothing was printed, so both returns of the read-back are empty.
		assertEquals(";;", values(send(command("11"))));
	}
}

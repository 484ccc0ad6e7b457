package raltenia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import raltenia.protocol.Answer;

public class PaperOutTest {

	private StandInPrinter printer;

	@After
	public void close() throws Exception {
		printer.close();
	}

	private SendCommand printPastTheRoll(String lineMs) throws Exception {
		printer = new StandInPrinter("--roll", "3", "--line-ms", lineMs);
		assertTrue(new CommFlow(printer.in(), printer.out(), CommFlowTest.command("10", "um", "dois")).getAnswer()
				.getSucesso());
		SendCommand sc = new SendCommand(printer.in(), printer.out(), CommFlowTest.command("10", "tres", "quatro"));
		for (int i = 0; i < 100 && !sc.isPaperOut(); i++) {
			Thread.sleep(50);
		}
		assertTrue(sc.isPaperOut());
		return sc;
	}

	@Test
	public void waitsUntilEndPaperOutThenPrintsOnTheNewRoll() throws Exception {
		SendCommand sc = printPastTheRoll("0");
		sc.endPaperOut();
		Answer ans = sc.getAnswer();
		assertTrue(ans.getSucesso());
		// Resent on the new roll: 4 lines printed in all, and 3 - 2 = 1 left.
		assertEquals("4;1;", CommFlowTest.values(ans));
	}

	@Test
	public void printerBusyWithTheNewRollIsWaitedForThenTheCommandSentAgain() throws Exception {
		SendCommand sc = printPastTheRoll("500");
		printer.write(5, 10, "x");
		sc.endPaperOut();
		Answer ans = sc.getAnswer();
		assertTrue(ans.getSucesso());
		assertEquals("5;0;", CommFlowTest.values(ans));
	}

	@Test
	public void interruptCommEndsTheWaitWithFailure() throws Exception {
		SendCommand sc = printPastTheRoll("0");
		// Interrupting ends the wait with failure and clears the paper-out state.
		sc.interruptComm();
		assertFalse(sc.getAnswer().getSucesso());
		assertFalse(sc.isPaperOut());
	}
}

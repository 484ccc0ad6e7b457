package raltenia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import raltenia.protocol.Command;
import raltenia.protocol.Parameter;

public class SendSyncTest {

	private StandInPrinter printer;

	@After
	public void close() throws Exception {
		printer.close();
	}

	@Test
	public void answersTheSequenceAfterTheLastAcceptedCommand() throws Exception {
		printer = new StandInPrinter();
		Command co = new Command("10", "0");
		co.setSeq(41);
		co.addParameter(new Parameter("linha"));
		assertTrue(new CommFlow(printer.in(), printer.out(), co).getAnswer().getSucesso());
		assertEquals(42, new SendSync(printer.in(), printer.out()).getAnswer());
	}

	@Test
	public void aBusyPrinterIsWaitedForAndTheSyncSentAgain() throws Exception {
		printer = new StandInPrinter("--line-ms", "300");
		// Printing one line takes 300 ms, and until then a sync gets the busy reply; the number
		// after seq 7 is 8.
		printer.write(7, 10, "linha");
		assertEquals(8, new SendSync(printer.in(), printer.out()).getAnswer());
	}
}

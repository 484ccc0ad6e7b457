package raltenia.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import raltenia.protocol.Answer;

public class SendStatusTest {

	private StandInPrinter printer;

	@After
	public void close() throws Exception {
		printer.close();
	}

	@Test
	public void readsPacketZeroOfTheLastReplyAsTextAndAsHex() throws Exception {
		printer = new StandInPrinter();
		assertTrue(new CommFlow(printer.in(), printer.out(), CommFlowTest.command("10", "ABCDE", "12")).getAnswer()
				.getSucesso());
		// Command 11 replies with every printed line followed by '|', so "ABCDE|12|" (9 bytes)
		// fits in one packet at the default 16 bytes per packet.
		new CommFlow(printer.in(), printer.out(), CommFlowTest.command("11")).getAnswer();
		Answer text = new SendStatus(printer.in(), printer.out(), 0, "UNICO", "", 3, 50, 1000).getAnswer();
		assertTrue(text.getSucesso());
		assertEquals("12", text.getBuffItem(0).getValor());
		Answer hex = new SendStatus(printer.in(), printer.out(), 0, "UNICO", "HEX", 3, 50, 1000).getAnswer();
		assertTrue(hex.getSucesso());
		assertEquals(0, hex.getCat());
		assertEquals("41 42 43 44 45 7c 31 32 ", hex.getBuffItem(0).getValor());
	}
}

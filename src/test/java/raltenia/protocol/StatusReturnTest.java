/*
 * Checks StatusReturn texts. For category 0, each flag bit picks one of two lines. For an error,
 * the category and code pick a text, with a detail line added when the detail is known, or "Erro
 * desconhecido" when no text exists.
 */
package raltenia.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusReturnTest {

	@Test
	public void flagBitsPickOneTextEachAndNothingOfTheCallBefore() {
		StatusReturn sr = new StatusReturn();
		String five = "Último pacote de resposta\r\nPapel OK\r\nEm intervenção\r\nTampa fechada\r\n";
		// 5 = 0b101 and 0x2A = 0b101010 differ in each of the four lowest bits, so every line
		// flips. Repeating the call for 5 gives the same text, so nothing carries over from the
		// 0x2A call.
		assertEquals(five, sr.getStatus_r(0, 5));
		assertEquals("Existe outro pacote de resposta\r\nPouco papel\r\nEm operação normal\r\nTampa aberta\r\n",
				sr.getStatus_r(0, 0x2A, 0));
		assertEquals(five, sr.getStatus_r(0, 5));
	}

	@Test
	public void errorsWithAndWithoutDetailAndWithoutText() {
		StatusReturn sr = new StatusReturn();
		assertEquals("Impressora sem papel", sr.getStatus_r(12, 1, 0));
		// Detail 4 adds its own line after a CRLF; detail 0 adds nothing.
		assertEquals("Comando só pode ser executado em intervenção\r\nComando não permitido em MIT",
				sr.getStatus_r(4, 1, 4));
		assertEquals("Erro desconhecido", sr.getStatus_r(10, 1));
		assertEquals("Erro desconhecido", sr.getStatus_r(16, 44, 3));
	}
}

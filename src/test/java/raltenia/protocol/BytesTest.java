/*
 * Tests Bytes framing. The checksum sums every value after the leading 1, the length is written as
 * two values low byte first, and signed bytes are stored as 0 to 255.
 */
package raltenia.protocol;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BytesTest {

	@Test
	public void lengthTextAndChecksumAfterTheLeadingByte() {
		Bytes by = new Bytes();
		by.addByte(1);
		by.addByte(250);
		by.lengthBCD(new String(new char[300]));
		by.addBCD("A\u0100");
		by.chksum();
		// 250 + 44 + 1 + 65 + 256 = 616, and 616 % 256 = 104.
		assertArrayEquals(new int[] {1, 250, 44, 1, 65, 256, 104}, by.getBytes());
	}

	@Test
	public void signedBytesAreStoredUnsigned() {
		// Only the first 4 of the 5 bytes are added, so 5 is left out, and -1 and -128 come back
		// as 255 and 128.
		Bytes by = new Bytes();
		by.addBCD(new byte[] {-1, 0, 127, -128, 5}, 4);
		assertArrayEquals(new int[] {255, 0, 127, 128}, by.getBytes());
	}
}

/*
 * Unit tests of MapRemote.parseProtocol: malformed or unsupported lines must throw the exact
 * exception class, and a valid NEC line must give the expected bits and timing.
 */
package net.sollalix.ledmote;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapRemoteTest {
	/**
	 * Only IllegalArgumentException is caught, so both expected classes must extend it, and the
	 * exact class comparison rejects subclasses.
	 */
	private static void assertThrows(Class<? extends Exception> expected, String line) {
		try {
			MapRemote.parseProtocol(line);
			fail(line);
		} catch (IllegalArgumentException e) {
			assertEquals(line, expected, e.getClass());
		}
	}

	@Test
	public void badLinesAreRejected() {
		assertThrows(MalformedDataException.class, "NEC");
		assertThrows(MalformedDataException.class, "NEC|0|247");
		assertThrows(MalformedDataException.class, "NEC|0|247|32|1");
		assertThrows(MalformedDataException.class, "NEC|0|x|32");
		assertThrows(MalformedDataException.class, "NEC|0|247|256");
		assertThrows(MalformedDataException.class, "NEC|-1|247|32");
		assertThrows(UnsupportedProtocolException.class, "RC5|0|247|32");
	}

	@Test
	public void necFrameIsSentMostSignificantBitFirst() {
		int[] frame = MapRemote.parseProtocol("NEC|0|247|192").getPattern();
		assertEquals(67, frame.length);
		StringBuilder bits = new StringBuilder();
		for (int i = 3; i < 66; i += 2) {
			bits.append(frame[i] == 1690 ? '1' : '0');
		}
		// The leading 1 bit keeps the address's zero bits in the binary string; substring drops
		// it, leaving 0x00 0xF7 0xC0 0x3F as 32 bits.
		assertEquals(Long.toBinaryString(0x1_00F7C03FL).substring(1), bits.toString());
		assertArrayEquals(new int[] {9000, 4500, 560}, new int[] {frame[0], frame[1], frame[66]});
	}
}

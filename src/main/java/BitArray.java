/**
 * Bit sets stored in a byte array: capacity (short), set-bit count (short), then the bits LSB first.
 */
public final class BitArray {
	public static boolean get(byte[] bits, int index) {
		int capacity = (bits[0] & 0xFF) << 8 | bits[1] & 0xFF;
		// Indexes at or past the capacity read as clear; bit 10 is bit 2 of byte 5.
		return index < capacity && (bits[4 + (index >> 3)] & 1 << (index & 7)) != 0;
	}

	/** The stored set-bit count. */
	public static int cardinality(byte[] bits) {
		// The cast makes the count signed, so counts above 32767 read negative.
		return (short) ((bits[2] & 0xFF) << 8 | bits[3] & 0xFF);
	}
}

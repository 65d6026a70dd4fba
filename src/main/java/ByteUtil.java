public final class ByteUtil {
	/** Writes a big-endian short at the offset. */
	public static void writeShort(byte[] bytes, int offset, short value) {
		// High byte first; the cast keeps only the low eight bits.
		bytes[offset] = (byte) (value >> 8);
		bytes[offset + 1] = (byte) value;
	}
}

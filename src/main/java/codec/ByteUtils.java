package codec;

public abstract class ByteUtils
{
	/**
	 * Reads a 32-bit integer from a byte array in big-endian order.
	 * 
	 * @param buf byte array
	 * @param pos offset
	 * @return int
	 */
	public static int readIntBE(byte[] buf, int pos)
	{
		// Reads buf[pos..pos+3]; {0x12,0x34,0x56,0x78} gives 0x12345678. The top byte needs no
		// mask because << 24 shifts its sign extension out.
		return buf[pos] << 24 | (buf[++pos] & 0xff) << 16 | (buf[++pos] & 0xff) << 8 | buf[++pos] & 0xff;
	}

	/**
	 * Writes a 32-bit integer into a byte array in big-endian order.
	 * 
	 * @param v value
	 * @param buf byte array
	 * @param pos offset
	 */
	public static void writeIntBE(int v, byte[] buf, int pos)
	{
		buf[pos] = (byte) (v >>> 24);
		buf[++pos] = (byte) (v >>> 16);
		buf[++pos] = (byte) (v >>> 8);
		buf[++pos] = (byte) v;
	}

	/**
	 * Reads a 32-bit integer from a byte array in little-endian order.
	 * 
	 * @param buf byte array
	 * @param pos offset
	 * @return int
	 */
	public static int readIntLE(byte[] buf, int pos)
	{
		// The byte order is reversed, so buf[pos] is the lowest byte; the highest byte again needs
		// no mask.
		return buf[pos] & 0xff | (buf[++pos] & 0xff) << 8 | (buf[++pos] & 0xff) << 16 | buf[++pos] << 24;
	}

}

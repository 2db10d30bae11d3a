/*
 * Packs short, int, long, float and double values into byte arrays most significant byte first,
 * and unpacks them again. It also runs in-place bitwise operations between two arrays, reverses
 * the bits in each byte, and formats and parses space-separated hex. Arrays that take a result
 * must already be large enough from the offset onwards, because no method grows or checks them.
 * Both tables are built once, at class initialization.
 */
package uk.co.norrotec.util;

/**
 * Static methods for manipulating byte arrays.
 */
public class Bytes
{
	// Most-significant byte first (network order)

	private Bytes()
	{
	}

	/**
	 * Convert a short to a byte sequence (most significant first).
	 * 
	 * @param n
	 *            The number to be converted
	 * @param b
	 *            The array to place the converted bytes in
	 * @param o
	 *            The offset into b to store the result at
	 */
	public static void fromShort(short n, byte[] b, int o)
	{
		// Casting to byte keeps the low 8 bits, so 0x1234 stores 0x12 then 0x34.
		b[o++] = (byte) (n >> 8);
		b[o] = (byte) n;
	}

	/**
	 * Convert 2 bytes to a short (most significant first).
	 * 
	 * @param b
	 *            The array of bytes to convert
	 * @param o
	 *            The offset into b to fetch the bytes from
	 * @return The converted integer
	 */
	public static short toShort(byte[] b, int o)
	{
		// Masking each byte with 0xff stops sign extension from filling the upper bits: 0xff,0x80
		// becomes 0xff80, which is -128 as a short.
		return (short) ((((int) b[o] & 0xff) << 8) | ((int) b[o + 1] & 0xff));
	}

	/**
	 * Convert an integer to a byte sequence (most significant first).
	 * 
	 * @param n
	 *            The number to be converted
	 * @param b
	 *            The array to place the converted bytes in
	 * @param o
	 *            The offset into b to store the result at
	 */
	public static void fromInt(int n, byte[] b, int o)
	{
		// Since only the low 8 bits survive each cast, an arithmetic shift gives the same bytes as
		// an unsigned one would for negative numbers.
		b[o++] = (byte) (n >> 24);
		b[o++] = (byte) (n >> 16);
		b[o++] = (byte) (n >> 8);
		b[o] = (byte) n;
	}

	/**
	 * Convert 4 bytes to an integer (most significant first).
	 * 
	 * @param b
	 *            The array of bytes to convert
	 * @param o
	 *            The offset into b to fetch the bytes from
	 * @return The converted integer
	 */
	public static int toInt(byte[] b, int o)
	{
		return (((int) b[o] & 0xff) << 24) | (((int) b[o + 1] & 0xff) << 16)
				| (((int) b[o + 2] & 0xff) << 8) | ((int) b[o + 3] & 0xff);
	}

	/**
	 * Convert a long integer to a byte sequence (most significant first).
	 * 
	 * @param n
	 *            The number to be converted
	 * @param b
	 *            The array to place the converted bytes in
	 * @param o
	 *            The offset into b to store the result at
	 */
	public static void fromLong(long n, byte[] b, int o)
	{
		b[o++] = (byte) (n >> 56);
		b[o++] = (byte) (n >> 48);
		b[o++] = (byte) (n >> 40);
		b[o++] = (byte) (n >> 32);
		b[o++] = (byte) (n >> 24);
		b[o++] = (byte) (n >> 16);
		b[o++] = (byte) (n >> 8);
		b[o] = (byte) n;
	}

	/**
	 * Convert 8 bytes to a long integer (most significant first).
	 * 
	 * @param b
	 *            The array of bytes to convert
	 * @param o
	 *            The offset into b to fetch the bytes from
	 * @return The converted long integer
	 */
	public static long toLong(byte[] b, int o)
	{
		// Each byte is widened to long before shifting, because an int shifted by 56 would really
		// shift by 24, as int shift counts use only their low five bits.
		return (((long) b[o] & 0xff) << 56)
				| (((long) b[o + 1] & 0xff) << 48)
				| (((long) b[o + 2] & 0xff) << 40)
				| (((long) b[o + 3] & 0xff) << 32)
				| (((long) b[o + 4] & 0xff) << 24)
				| (((long) b[o + 5] & 0xff) << 16)
				| (((long) b[o + 6] & 0xff) << 8) | ((long) b[o + 7] & 0xff);
	}

	/**
	 * Convert a float to a byte sequence (most significant first).
	 * 
	 * @param f
	 *            The number to be converted
	 * @param b
	 *            The array to place the converted bytes in
	 * @param o
	 *            The offset into b to store the result at
	 */
	public static void fromFloat(float f, byte[] b, int o)
	{
		// The float travels as its IEEE 754 bit pattern, so toFloat on the same four bytes gives
		// the value back.
		fromInt(Float.floatToIntBits(f), b, o);
	}

	/**
	 * Convert bytes to a float (most significant first).
	 * 
	 * @param b
	 *            The array of bytes to convert
	 * @param o
	 *            The offset into b to fetch the bytes from
	 * @return The converted float
	 */
	public static float toFloat(byte[] b, int o)
	{
		return Float.intBitsToFloat(toInt(b, o));
	}

	/**
	 * Convert a double to a byte sequence (most significant first).
	 * 
	 * @param f
	 *            The number to be converted
	 * @param b
	 *            The array to place the converted bytes in
	 * @param o
	 *            The offset into b to store the result at
	 */
	public static void fromDouble(double f, byte[] b, int o)
	{
		fromLong(Double.doubleToLongBits(f), b, o);
	}

	/**
	 * Convert bytes to a double (most significant first).
	 * 
	 * @param b
	 *            The array of bytes to convert
	 * @param o
	 *            The offset into b to fetch the bytes from
	 * @return The converted double
	 */
	public static double toDouble(byte[] b, int o)
	{
		return Double.longBitsToDouble(toLong(b, o));
	}

	/**
	 * Swap the bytes in an array of even length.
	 * 
	 * @param b
	 *            Array of bytes to swap
	 */
	public static void byteSwap(byte[] b)
	{
		// With an odd length the final byte has no partner and is left as it is.
		for (int i = 0; i < b.length - 1; i += 2)
		{
			byte temp = b[i];
			b[i] = b[i + 1];
			b[i + 1] = temp;
		}
	}

	/**
	 * Logically AND a byte array with a mask.
	 * 
	 * @param b
	 *            Array to mask
	 * @param m
	 *            Bit-map mask to AND with array
	 */
	public static void and(byte[] b, byte[] m)
	{
		// The loop runs over b's length, so m must be at least that long; any extra bytes in m are
		// ignored. The same holds for or, xor and andNot.
		for (int i = 0; i < b.length; i++)
		{
			b[i] &= m[i];
		}
	}

	/**
	 * Logically OR a byte array with a mask.
	 * 
	 * @param b
	 *            Primary array
	 * @param m
	 *            Bit-map mask to OR with array
	 */
	public static void or(byte[] b, byte[] m)
	{
		for (int i = 0; i < b.length; i++)
		{
			b[i] |= m[i];
		}
	}

	/**
	 * Logically XOR a byte array with a mask.
	 * 
	 * @param b
	 *            Primary array
	 * @param m
	 *            Bit-map mask to XOR with array
	 */
	public static void xor(byte[] b, byte[] m)
	{
		for (int i = 0; i < b.length; i++)
		{
			b[i] ^= m[i];
		}
	}

	/**
	 * Logically AND a byte array with the complement of mask.
	 * 
	 * @param b
	 *            Primary array
	 * @param m
	 *            mask to AND with the complement of the array
	 */
	public static void andNot(byte[] b, byte[] m)
	{
		for (int i = 0; i < b.length; i++)
		{
			// Clears in b every bit that is set in m, so {0xff} with mask {0x0f} becomes {0xf0}.
			b[i] &= ~m[i];
		}
	}

	private static final char[] digits =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * Show byte array as hex string.
	 */
	public static String toHexString(byte[] a, int offset, int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			if (i != 0)
				sb.append(' ');
			byte b = a[offset + i];
			// The & 0xf drops the sign bits of a negative byte, so (byte)0xa5 prints as "a5".
			// Bytes are separated by single spaces, so {0x01,0xab} gives "01 ab".
			sb.append(digits[(b >> 4) & 0xf]);
			sb.append(digits[b & 0xf]);
		}
		if (sb.length() == 0)
			return "";
		return sb.toString();
	}

	/**
	 * Show byte array as a hex string.
	 */
	public static String toHexString(byte[] a)
	{
		return toHexString(a, 0, a.length);
	}

	/**
	 * Create byte array from a hex string.
	 */
	public static byte[] fromHexString(String s) throws ValueException
	{
		final String msg = "Must be hex numbers in the range 00..ff";

		if (s.equals(""))
			return new byte[0];
		try
		{
			// Splitting on whitespace runs with limit 0 drops trailing empty pieces but keeps a
			// leading one, so leading whitespace yields an empty chunk that fails parseInt and is
			// reported as a ValueException.
			String[] chunks = s.split("\\s+", 0);
			byte[] result = new byte[chunks.length];
			for (int i = 0; i < chunks.length; i++)
			{
				int value = Integer.parseInt(chunks[i], 16);
				// The range check rejects values such as "100" (256) or "-1"; leading zeros such
				// as "0001" are accepted.
				if (value < 0 || value > 255)
					throw new ValueException(msg);
				result[i] = (byte) value;
			}
			return result;
		}
		catch (NumberFormatException e)
		{
			throw new ValueException(msg);
		}
	}

	/**
	 * Compare byte arrays.
	 * 
	 * @param a
	 * @param b
	 * @return Number less than zero if a < b, zero if a == b, >0 if a > b.
	 */
	public static int compare(byte[] a, byte[] b)
	{
		// The order is lexicographic over unsigned bytes, so {0x7f} is less than {0x80}. When one
		// array is a prefix of the other, the shorter one sorts first: {1} is less than {1,0}.
		for (int i = 0; i < a.length && i < b.length; i++)
		{
			if ((a[i] & 0xff) < (b[i] & 0xff))
				return -1;
			if ((a[i] & 0xff) > (b[i] & 0xff))
				return 1;
		}
		if (a.length < b.length)
			return -1;
		if (a.length > b.length)
			return 1;
		return 0;
	}

	private static byte reverseBits(byte in)
	{
		byte out = 0;
		// Each pass moves the lowest remaining bit of in onto the low end of out, so 0x01 becomes
		// 0x80 and 0x03 becomes 0xC0. Sign bits entering from the left are never read, because
		// only eight bits are taken.
		for (int i = 0; i < 8; i++)
		{
			out <<= 1;
			if ((in & 1) != 0)
				out |= 1;
			in >>= 1;
		}
		return out;
	}

	private static byte[] buildReverseBitTable()
	{
		byte[] table = new byte[256];
		for (int i = 0; i < 256; i++)
		{
			table[i] = Bytes.reverseBits((byte) i);
		}
		return table;
	}

	/**
	 * Maps each unsigned byte value to its bit-reversed byte.
	 */
	private static byte[] reverseBitsTable = buildReverseBitTable();

	/**
	 * Swaps the bits around in each byte of an array. i.e. moves the MSB in
	 * each byte to the LSB, the bit 2 from the LSB to position 2 from the MSB,
	 * etc. The original array is updated, no new array is created.
	 * 
	 * @param a
	 *            The array to operate on.
	 */
	public static void reverseBits(byte[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			// The & 0xff turns a signed byte into a table index from 0 to 255.
			a[i] = reverseBitsTable[a[i] & 0xff];
		}
	}
}

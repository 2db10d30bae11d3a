/*
 * Treats a byte array as one big-endian bit string, with byte 0 most significant and bit 7 of each
 * byte its top bit, and shifts, rotates or counts its bits. Shifts and rotations always write into
 * a new array of the same length and leave the input unchanged. The bit count reads a per-byte
 * table filled once when the class loads. Autocorrelation combines rotateLeft, Bytes.xor and
 * countBits.
 */
package uk.co.norrotec.util;

/**
 * Static methods for manipulating sequences of bits.
 */
public class Bits
{
	private Bits()
	{
	}

	/**
	 * Shift bits to the right.
	 * 
	 * @param a
	 *            Input bit string
	 * @param n
	 *            Number of bits to shift to the right
	 */
	/*
	 * (The initial value of carry is zero, so we get zeros rotating in from the
	 * left to fill the most-significant part of the output.)
	 */
	public static byte[] shiftRight(byte[] a, int n)
	{
		// A negative count is treated as its absolute value, so a count of -3 shifts right by 3
		// just as 3 does.
		if (n < 0)
			return shiftRight(a, -n);
		byte[] result = new byte[a.length];
		int bytes = n / 8;
		// A shift of the whole length or more leaves every bit zero, so the fresh all-zero array
		// is returned as it is.
		if (bytes >= a.length)
			return result; // all bits shifted off
		int bits = n % 8;
		byte carry = 0;
		for (int i = 0; i < result.length; i++)
		{
			int j = i - bytes;
			byte b = j >= 0 ? a[j] : 0;
			// Each output byte takes the low bits of the previous source byte (carry) as its top
			// and the high bits of the current byte as its bottom. For {0x01,0x80} shifted by 1:
			// byte 0 is 0x00, then (0x01<<7)|(0x80>>1) gives 0xC0, so the result is {0x00,0xC0}.
			// When bits is 0, carry<<8 drops out in the byte cast.
			result[i] = (byte) ((carry << (8 - bits)) | ((b & 0xff) >> bits));
			carry = b;
		}
		return result;
	}

	/**
	 * Shift bits to the left.
	 * 
	 * @param a
	 *            Input bit string
	 * @param n
	 *            Number of bits to shift to the left
	 */
	/*
	 * (The initial carry value is set to the left-most byte affected by the
	 * shift, so we don't get unwanted bits in to replace the left-most bits.
	 * When we run off the end of the input we get zeros rotating in from the
	 * right to fill the least-significant part of the output.)
	 */
	public static byte[] shiftLeft(byte[] a, int n)
	{
		if (n < 0)
			return shiftLeft(a, -n);
		byte[] result = new byte[a.length];
		int skip = n / 8;
		if (skip >= a.length)
			return result; // all bits shifted off
		int left = n % 8;
		// The output is built from a[skip] onwards, with j always one byte ahead of carry. For
		// {0x01,0x80} shifted by 1: (0x01<<1)|(0x80>>7) gives 0x03, then 0x80<<1 truncates to
		// 0x00, so the result is {0x03,0x00}.
		byte carry = a[skip];
		for (int i = 0; i < result.length; i++)
		{
			int j = i + skip + 1;
			byte b = j < a.length ? a[j] : 0;
			result[i] = (byte) ((carry << left) | ((b & 0xff) >> (8 - left)));
			carry = b;
		}
		return result;
	}

	/**
	 * Rotate bits to the right.
	 * 
	 * @param a
	 *            Input bit string
	 * @param n
	 *            Number of bits to shift to the right
	 */
	public static byte[] rotateRight(byte[] a, int n)
	{
		if (n < 0)
			return rotateRight(a, -n);
		byte[] result = new byte[a.length];
		// The modulo makes any count wrap, so rotating 16 bits of 2 bytes returns a copy. An empty
		// array makes this modulo throw ArithmeticException.
		n %= (a.length * 8);
		int bytes = n / 8;
		int bits = n % 8;
		// b = a[i] supplies the low part of each output byte and a[j], the byte before it,
		// supplies the top part. With a whole-byte count of 0, i wraps to 0 and j starts at the
		// last byte.
		int i = a.length - bytes;
		int j = i - 1;
		assert j >= 0;
		if (i >= a.length)
			i = 0;
		for (int k = 0; k < result.length; k++)
		{
			byte b = a[i];
			result[k] = (byte) ((a[j] << (8 - bits)) | ((b & 0xff) >> bits));
			i++;
			if (i >= a.length)
				i = 0;
			j++;
			if (j >= a.length)
				j = 0;
		}
		return result;
	}

	/**
	 * Rotate bits to the left.
	 * 
	 * @param a
	 *            Input bit string
	 * @param n
	 *            Number of bits to shift to the left
	 */
	public static byte[] rotateLeft(byte[] a, int n)
	{
		if (n < 0)
			return rotateLeft(a, -n);
		byte[] result = new byte[a.length];
		n %= (a.length * 8);
		int bytes = n / 8;
		int bits = n % 8;
		// For {0x81,0x00} rotated by 1: (0x81<<1)|(0x00>>7) gives 0x02, then (0x00<<1)|(0x81>>7)
		// gives 0x01, so the result is {0x02,0x01}.
		int i = bytes;
		int j = i + 1;
		if (j == a.length)
			j = 0;
		for (int k = 0; k < result.length; k++)
		{
			byte b = a[j];
			result[k] = (byte) ((a[i] << bits) | ((b & 0xff) >> (8 - bits)));
			j++;
			if (j >= a.length)
				j = 0;
			i++;
			if (i >= a.length)
				i = 0;
		}
		return result;
	}

	/**
	 * Holds the number of set bits for each byte value, so entry 0x0b is 3.
	 */
	private static byte[] bitCount = new byte[256];
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int count = 0;
			int mask = 1;
			for (int bit = 0; bit < 8; bit++)
			{
				if ((i & mask) != 0)
					count++;
				mask <<= 1;
			}
			bitCount[i] = (byte) count;
		}
	}

	/**
	 * Count bits set in a bit string.
	 * 
	 * @param a
	 * @return Number of bits set in the string
	 */
	public static int countBits(byte[] a)
	{
		int count = 0;
		for (byte b : a)
		{
			// The mask is needed because bytes are signed: -1 indexes entry 255, which holds 8,
			// rather than a negative index.
			count += bitCount[b & 0xff];
		}
		return count;
	}

	/**
	 * Autocorrelation of a bit string.
	 * 
	 * @param in
	 * @param limit
	 *            Number of bits to calculate correlation for
	 * @return Autocorrelated bits
	 */
	public static int[] autocorrelate(byte[] in, int limit)
	{
		int[] result = new int[limit];
		for (int shift = 0; shift < result.length; shift++)
		{
			// The xor leaves set only the bits where the rotated copy differs from the input, so
			// each entry counts the matching bits. Shift 0 always gives the full bit length, and a
			// limit past the bit length wraps around through the rotation.
			byte[] rotated = Bits.rotateLeft(in, shift);
			Bytes.xor(rotated, in);
			result[shift] = in.length * 8 - Bits.countBits(rotated);
		}
		return result;
	}

}

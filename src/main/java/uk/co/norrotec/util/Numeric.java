/*
 * Parses text into typed numeric values and formats them back, for a fixed set of storage types: a
 * one-bit value, 8, 16, 32 and 64 bit integers, and 32 and 64 bit floats. Each Type constant
 * creates immutable Value objects: LongValue for integers holds the bit pattern masked to the
 * type's width, DoubleValue holds floats, and shared zero and one instances are reused. Text is
 * read and written either in a radix (2, 8, 10, 16, 0 for unsigned decimal, -1 for packed UTF-8
 * characters) or through a linear transform where the displayed number is (raw + offset) / scale.
 * Bad input raises ValueException with a message describing the accepted range. Variable holds a
 * Value whose type is kept when it is set from a plain number.
 */
package uk.co.norrotec.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public final class Numeric
{
    /**
     * Lower bound used to reject BigInteger results that will not fit in a long.
     */
    private static final BigInteger MIN_SIGNED_LONG = BigInteger
            .valueOf(Long.MIN_VALUE);

    /**
     * Upper bound for the same check, and the point above which unsigned 64-bit input is wrapped.
     */
    private static final BigInteger MAX_SIGNED_LONG = BigInteger
            .valueOf(Long.MAX_VALUE);

    /**
     * 2^64, computed as (Long.MAX_VALUE + 1) * 2; used to wrap unsigned 64-bit values into a long
     * and back.
     */
    private static final BigInteger TWO_POWER_64 = MAX_SIGNED_LONG.add(
            BigInteger.valueOf(1)).multiply(BigInteger.valueOf(2));

    private Numeric()
    {
    }

    /**
     * True when the transform can be done exactly in integer arithmetic, which needs 1/scale and
     * offset to be whole numbers within long range. For scale 0.5 and offset 3, 1/scale is 2 and
     * the result is true; for scale 10, 1/scale is 0.1 and the result is false, so callers fall
     * back to doubles.
     */
    private static boolean canUseIntegral(final double offset,
            final double scale)
    {
        final double res = 1 / scale;
        return Math.floor(res) == res && Math.floor(offset) == offset
                && res >= Long.MIN_VALUE && res <= Long.MAX_VALUE
                && offset >= Long.MIN_VALUE && offset <= Long.MAX_VALUE;
    }

    /**
     * Gives the article and adjective used in error messages; radix -1 and any unlisted radix give
     * just "a".
     */
    private static String radixString(final int radix)
    {
        String result = "a";
        switch (radix)
        {
        case 2:
            result = "a binary";
            break;
        case 8:
            result = "an octal";
            break;
        case 10:
            result = "a decimal";
            break;
        case 16:
            result = "a hexadecimal";
            break;
        case -1:
            break;
        case 0:
            result = "an unsigned decimal";
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Describes what transformed input must look like: "an integer" when the integral transform
     * applies, otherwise "a number".
     */
    private static String typeString(final double offset, final double scale)
    {
        String result;
        if (canUseIntegral(offset, scale))
            result = "an integer";
        else
            result = "a number";
        return result;
    }

    /**
     * An immutable number tagged with its Type; it can be read as either primitive and formatted
     * either in a radix or through an offset and scale transform.
     */
    public interface Value
    {
        Type getType();

        long getLongValue();

        double getDoubleValue();

        String toString(int radix);

        String toString(double offset, double scale, boolean signed);

    }

    /**
     * Integer value for int1 to int64; value holds the unsigned bit pattern produced by the type's
     * createValue, so an int8 created from -1 holds 255.
     */
    private static class LongValue implements Value
    {
        private final Type type;
        private final long value;

        private LongValue(final Type type, final long value)
        {
            this.type = type;
            this.value = value;
        }

        public Type getType()
        {
            return type;
        }

        public long getLongValue()
        {
            return value;
        }

        public double getDoubleValue()
        {
            // Reinterprets the bits as signed: the int8 value holding 255 returns -1.0, while
            // getLongValue returns 255.
            return type.signedVal(value);
        }

        @Override
        public boolean equals(final Object other)
        {
            // Equal only to a LongValue of the same Type constant with the same bits, so int8 255
            // and int16 255 differ.
            if (!(other instanceof LongValue))
                return false;
            if (((LongValue)other).getType() != type)
                return false;
            return ((LongValue)other).value == value;
        }

        @Override
        public int hashCode()
        {
            // Keeps the low 32 bits; equal values have equal bits and therefore equal hashes.
            return (int)value;
        }

        public String toString(final int radix)
        {
            return type.toString(value, radix);
        }

        public String toString(final double offset, final double scale,
                final boolean signed)
        {
            // Signed chooses the two's complement reading before the transform, so int8 bits 255
            // show as -1 signed or 255 unsigned; an unsigned int64 above Long.MAX_VALUE is
            // lifted by 2^64 first.
            if (!signed && value < 0)
                return canUseIntegral(offset, scale)
                        ? BigInteger.valueOf(value).add(TWO_POWER_64).add(
                                BigInteger.valueOf((long)offset)).multiply(
                                BigInteger.valueOf((long)(1 / scale))).toString()
                        : type.toString(value + TWO_POWER_64.doubleValue(),
                                offset, scale);
            return type.toString(signed ? type.signedVal(value) : value,
                    offset, scale);
        }

        @Override
        public String toString()
        {
            return toString(10);
        }

    }

    /**
     * Float value for float32 and float64; float32 values have already been rounded to float
     * precision by createValue.
     */
    private static class DoubleValue implements Value
    {
        private final Type type;
        private final double value;

        private DoubleValue(final Type type, final double value)
        {
            this.type = type;
            this.value = value;
        }

        public Type getType()
        {
            return type;
        }

        public long getLongValue()
        {
            // Out of long range or NaN gives 0 instead of an exception; otherwise the fraction is
            // truncated toward zero, so 2.7 gives 2 and -2.7 gives -2.
            if (value < Long.MIN_VALUE ||
                    value > Long.MAX_VALUE ||
                    Double.isNaN(value))
                return 0;
            return (long)value;
        }

        public double getDoubleValue()
        {
            return value;
        }

        @Override
        public boolean equals(final Object other)
        {
            if (!(other instanceof DoubleValue))
                return false;
            if (((DoubleValue)other).getType() != type)
                return false;
            return ((DoubleValue)other).value == value;
        }

        @Override
        public int hashCode()
        {
            return (int)value;
        }

        public String toString(final int radix)
        {
            // The radix is ignored; floats are always formatted in decimal by the type.
            return type.toString(value);
        }

        public String toString(final double offset, final double scale,
                final boolean signed)
        {
            return type.toString(value, offset, scale);
        }

        @Override
        public String toString()
        {
            return toString(10);
        }

    }

    /**
     * Each constant fixes its float flag and size in bytes and supplies its own creation, range
     * checks, signed reading and error messages, while the parsing and formatting shared by all of
     * them sit in the enum body below.
     */
    public enum Type
    {
        int1(false, 0)
        {

            @Override
            public Value createValue(final long val)
            {
                // Only 0 and 1 exist for this type, and both come from the shared instances.
                if (val == 0)
                    return zero;
                else if (val == 1)
                    return one;
                else
                    throw new IllegalArgumentException("Value out of range");
            }

            @Override
            public Value createValue(final double val)
            {
                // Truncates through longValue, so 1.5 becomes 1 and is accepted while 2.0 is
                // rejected.
                return createValue(longValue(val));
            }

            @Override
            protected boolean checkSignedRange(final long val)
            {
                return val == 0
                        || val == 1;
            }

            @Override
            protected boolean checkUnsignedRange(final long val)
            {
                return val == 0
                        || val == 1;
            }

            @Override
            protected long signedVal(final long val)
            {
                return val;
            }

            @Override
            protected void valueError(final int radix) throws ValueException
            {
                throw new ValueException("Must be 0 or 1");
            }

            @Override
            protected void valueError(final double offset, final double scale,
                    final boolean signed) throws ValueException
            {
                // The message lists both allowed values in displayed units; offset 0 and scale 0.5
                // give "Must be 0 or 2".
                throw new ValueException("Must be " +
                        toString(0, offset, scale) + " or " +
                        toString(1, offset, scale));
            }
        },
        int8(false, 1)
        {

            @Override
            public Value createValue(final long val)
            {
                // Accepts -128 to 255, covering both the signed and the unsigned reading, and
                // masks to 8 bits, so -1 and 255 give the same stored value 255.
                if (val == 0)
                    return zero;
                else if (val == 1)
                    return one;
                else if (val < Byte.MIN_VALUE || val > 255)
                    throw new IllegalArgumentException("Value out of range");
                else
                    return new LongValue(this, val & 255);
            }

            @Override
            public Value createValue(final double val)
            {
                return createValue(longValue(val));
            }

            @Override
            protected boolean checkSignedRange(final long val)
            {
                return val >= Byte.MIN_VALUE
                        && val <= Byte.MAX_VALUE;
            }

            @Override
            protected boolean checkUnsignedRange(final long val)
            {
                return val >= 0
                        && val <= 255;
            }

            @Override
            protected long signedVal(final long val)
            {
                // Casting to byte turns stored 128 to 255 back into -128 to -1.
                return (byte)val;
            }

            @Override
            protected void valueError(final int radix) throws ValueException
            {
                String range;
                // Decimal input is checked against the signed range and every other radix against
                // the unsigned one, and the message follows the same split; for radix 16 it reads
                // "Must be a hexadecimal integer in the range 0 to ff".
                if (radix == 10)
                    range = Long.toString(Byte.MIN_VALUE) + " to " +
                        Long.toString(Byte.MAX_VALUE);
                else
                    range = "0 to " + toString(255, radix);
                throw new ValueException("Must be " + radixString(radix) +
                        " integer in the range " + range);
            }

            @Override
            protected void valueError(final double offset,
                    final double scale, final boolean signed)
                            throws ValueException
            {
                String range;
                // The range ends are passed through the transform so the message is in displayed
                // units; unsigned with offset 0 and scale 0.5 gives "0 to 510".
                if (signed)
                    range = toString(Byte.MIN_VALUE, offset, scale) + " to " +
                        toString(Byte.MAX_VALUE, offset, scale);
                else
                    range = toString(0, offset, scale) + " to " +
                        toString(255, offset, scale);
                throw new ValueException("Must be " + typeString(offset, scale)
                        + " in the range " + range);
            }

        },
        int16(false, 2)
        {

            @Override
            public Value createValue(final long val)
            {
                // Same scheme as int8 with 16 bits: -32768 to 65535 is accepted and masked to 0 to
                // 65535.
                if (val == 0)
                    return zero;
                else if (val == 1)
                    return one;
                else if (val < Short.MIN_VALUE || val > 65535)
                    throw new IllegalArgumentException("Value out of range");
                else
                    return new LongValue(this, val & 65535);
            }

            @Override
            public Value createValue(final double val)
            {
                return createValue(longValue(val));
            }

            @Override
            protected boolean checkSignedRange(final long val)
            {
                return val >= Short.MIN_VALUE
                        && val <= Short.MAX_VALUE;
            }

            @Override
            protected boolean checkUnsignedRange(final long val)
            {
                return val >= 0
                        && val <= 65535;
            }

            @Override
            protected long signedVal(final long val)
            {
                // Casting to short maps stored 32768 to 65535 onto -32768 to -1.
                return (short)val;
            }

            @Override
            protected void valueError(final int radix) throws ValueException
            {
                String range;
                if (radix == 10)
                    range = Long.toString(Short.MIN_VALUE) + " to " +
                        Long.toString(Short.MAX_VALUE);
                else
                    range = "0 to " + toString(65535, radix);
                throw new ValueException("Must be " + radixString(radix) +
                        " integer in the range " + range);
            }

            @Override
            protected void valueError(final double offset,
                    final double scale, final boolean signed)
                    throws ValueException
            {
                String range;
                if (signed)
                    range = toString(Short.MIN_VALUE, offset, scale) + " to " +
                        toString(Short.MAX_VALUE, offset, scale);
                else
                    range = toString(0, offset, scale) + " to " +
                        toString(65535, offset, scale);
                throw new ValueException("Must be " + typeString(offset, scale)
                        + " in the range " + range);
            }

        },
        int32(false, 4)
        {

            @Override
            public Value createValue(final long val)
            {
                // Accepts Integer.MIN_VALUE to 0xffffffff and keeps the low 32 bits, so -1 is
                // stored as 4294967295.
                if (val == 0)
                    return zero;
                else if (val == 1)
                    return one;
                else if (val < Integer.MIN_VALUE || val > 0xffffffffL)
                    throw new IllegalArgumentException("Value out of range");
                else
                    return new LongValue(this, val & 0xffffffffL);
            }

            @Override
            public Value createValue(final double val)
            {
                return createValue(longValue(val));
            }

            @Override
            protected boolean checkSignedRange(final long val)
            {
                return val >= Integer.MIN_VALUE
                        && val <= Integer.MAX_VALUE;
            }

            @Override
            protected boolean checkUnsignedRange(final long val)
            {
                return val >= 0
                        && val <= 0xffffffffL;
            }

            @Override
            protected long signedVal(final long val)
            {
                // Casting to int restores the sign, so stored 4294967295 reads as -1.
                return (int)val;
            }

            @Override
            protected void valueError(final int radix) throws ValueException
            {
                String range;
                if (radix == 10)
                    range = Long.toString(Integer.MIN_VALUE) + " to " +
                        Integer.toString(Integer.MAX_VALUE);
                else
                    range = "0 to " + toString(0xffffffffL, radix);
                throw new ValueException("Must be " + radixString(radix) +
                        " integer in the range " + range);
            }

            @Override
            protected void valueError(final double offset,
                    final double scale, final boolean signed)
                    throws ValueException
            {
                String range;
                if (signed)
                    range = toString(Integer.MIN_VALUE, offset, scale) + " to " +
                        toString(Integer.MAX_VALUE, offset, scale);
                else
                    range = toString(0, offset, scale) + " to " +
                        toString(0xffffffffL, offset, scale);
                throw new ValueException("Must be " + typeString(offset, scale)
                        + " in the range " + range);

            }

        },
        int64(false, 8)
        {

            // Every long is accepted unchanged; the same 64 bits serve both the signed and the
            // unsigned reading.
            @Override
            public Value createValue(final long val)
            {
                if (val == 0)
                    return zero;
                else if (val == 1)
                    return one;
                else
                    return new LongValue(this, val);
            }

            @Override
            public Value createValue(final double val)
            {
                return createValue(longValue(val));
            }

            @Override
            protected boolean checkSignedRange(final long val)
            {
                // Both range checks always pass because any long fits in 64 bits; text too large
                // for a long is rejected during parsing itself.
                return true;
            }

            @Override
            protected boolean checkUnsignedRange(final long val)
            {
                return true;
            }

            @Override
            protected long signedVal(final long val)
            {
                return val;
            }

            @Override
            protected void valueError(final int radix) throws ValueException
            {
                String type = radixString(radix);
                throw new ValueException("Must be " + type + " integer");
            }

            @Override
            protected void valueError(final double offset,
                    final double scale, final boolean signed)
                    throws ValueException
            {
                // With no transform the radix message is used instead; valueError always throws,
                // so the range message below is only built for a real transform.
                if (scale == 1 && offset == 0)
                    valueError(signed ? 10 : 0);
                String range;
                if (signed)
                    range = toString(Long.MIN_VALUE, offset, scale) + " to " +
                        toString(Long.MAX_VALUE, offset, scale);
                else
                    range = toString(0, offset, scale) + " to " +
                        toString(18446744073709551615.0, offset, scale);
                throw new ValueException("Must be " + typeString(offset, scale)
                        + " in the range " + range);
            }

        },
        float32(true, 4)
        {
            @Override
            public Value createValue(final long val)
            {
                // Routed through the double overload, which then rounds to float precision.
                return createValue((double)val);
            }

            @Override
            public Value createValue(final double val)
            {
                if (val == 0)
                    return zero;
                else if (val == 1)
                    return one;
                else
                    return new DoubleValue(this, (float)val);
            }

            @Override
            protected boolean checkSignedRange(final long val)
            {
                // The float parsing paths never reach the range checks, so both simply pass.
                return true;
            }

            @Override
            protected boolean checkUnsignedRange(final long val)
            {
                return true;
            }

            @Override
            protected long signedVal(final long val)
            {
                // Identity, since float values carry their own sign.
                return val;
            }

            @Override
            protected void valueError(final int radix) throws ValueException
            {
                throw new ValueException("Must be a decimal number");
            }

            @Override
            protected void valueError(final double offset,
                    final double scale, final boolean signed)
                            throws ValueException
            {
                throw new ValueException("Must be a decimal number");
            }

            // Parses as a float rather than a double and ignores the radix; only exactly empty
            // text gets the missing message, and whitespace-only text fails the parse instead.
            @Override
            public Value fromString(final String s, final int radix)
                    throws ValueException
            {
                // Empty input gets its own message rather than a parse error
                if (s.equals(""))
                    throw new ValueException("Value missing");
                try
                {
                    return createValue(Float.parseFloat(s.trim()));
                }
                catch (final NumberFormatException e)
                {
                    // valueError always throws; the following throw is there because Java requires
                    // every path to return or throw.
                    valueError(radix);
                    throw new AssertionError("Unreachable");
                }
            }

            @Override
            protected String toString(final double val, final double offset,
                    final double scale)
            {
                String result;
                // With no transform, Float.toString gives the short float form, so a stored 0.1f
                // prints as 0.1 rather than the longer double digits.
                if (offset == 0 && scale == 1)
                    result = Float.toString((float)val);
                else
                    result = Double.toString((val + offset) / scale);
                return result;
            }

            @Override
            protected String toString(final double val)
            {
                return Float.toString((float)val);
            }
        },
        float64(true, 8)
        {
            @Override
            public Value createValue(final long val)
            {
                return createValue((double)val);
            }

            @Override
            public Value createValue(final double val)
            {
                // Zero and one return the shared instances, and -0.0 also compares equal to 0 and
                // becomes the shared zero; anything else, including NaN and infinities, is wrapped
                // unchanged.
                if (val == 0)
                    return zero;
                else if (val == 1)
                    return one;
                else
                    return new DoubleValue(this, val);
            }

            @Override
            protected boolean checkSignedRange(final long val)
            {
                return true;
            }

            @Override
            protected boolean checkUnsignedRange(final long val)
            {
                return true;
            }

            @Override
            protected long signedVal(final long val)
            {
                return val;
            }

            @Override
            protected void valueError(final int radix) throws ValueException
            {
                throw new ValueException("Must be a decimal number");
            }

            @Override
            protected void valueError(final double offset,
                    final double scale, final boolean signed)
                            throws ValueException
            {
                throw new ValueException("Must be a decimal number");
            }

        };

        /**
         * Shared instances handed out for 0 and 1 by createValue, createZeroValue and
         * createZeroArray; since values are immutable, they can be reused freely.
         */
        protected final Value zero;
        protected final Value one;

        private final boolean isFloat;
        /**
         * Width in bytes: 0 for int1 and 1 to 8 for the others; it drives binary padding, UTF-8
         * packing and the unsigned 64-bit paths.
         */
        private final int size;

        private Type(final boolean isFloat, final int size)
        {
            this.isFloat = isFloat;
            this.size = size;
            // Each constant builds its own zero and one, so getType on them returns that constant.
            if (isFloat)
            {
                zero = new DoubleValue(this, 0);
                one = new DoubleValue(this, 1);
            }
            else
            {
                zero = new LongValue(this, 0);
                one = new LongValue(this, 1);
            }
        }

        public int getSize()
        {
            return size;
        }

        public boolean isFloat()
        {
            return isFloat;
        }

        protected abstract boolean checkSignedRange(final long val);

        protected abstract boolean checkUnsignedRange(final long val);

        /**
         * Accepts a value valid under either reading; for int8 that is -128 to 255.
         */
        protected boolean checkRange(final long val)
        {
            return checkSignedRange(val) || checkUnsignedRange(val);
        }

        protected abstract long signedVal(final long val);

        protected abstract void valueError(final int radix)
                throws ValueException;

        protected abstract void valueError(final double offset,
                final double scale, final boolean signed) throws ValueException;

        /**
         * Parses text in the given radix into a value of this type; any malformed or out-of-range
         * input ends in valueError, which throws ValueException.
         */
        public Value fromString(final String s, final int radix)
                throws ValueException
        {
            try
            {
                if (isFloat)
                {
                    // Empty input gets its own message rather than a parse
                    // error
                    if (s.equals(""))
                        throw new ValueException("Value missing");
                    // Float types ignore the radix here; float32 overrides this method entirely.
                    return createValue(Double.parseDouble(s.trim()));
                }
                // Radix -1 packs the text's UTF-8 bytes big-endian into size bytes and pads on the
                // right with spaces; for int16, "A" gives 0x41 then 0x20, i.e. 0x4120. This runs
                // before the empty check, so empty text yields all spaces, and for int1, whose
                // size is 0, only empty text is accepted.
                if (radix == -1)
                {
                    byte[] arr;
                    try
                    {
                        // UTF-8 is always supported by the Java platform, so the catch cannot
                        // trigger.
                        arr = s.getBytes("UTF-8");
                    }
                    catch (final UnsupportedEncodingException e)
                    {
                        throw new AssertionError("Unreachable");
                    }
                    if (arr.length > size)
                        throw new ValueException(
                                "Must be character" + (size == 1 ? "" : "s")
                                        + " representible in "
                                        + "UTF-8 using " + size + " byte"
                                        + (size == 1 ? "" : "s"));
                    long l = 0;
                    for (int i = 0; i < size; i++)
                    {
                        l <<= 8;
                        if (i < arr.length)
                            l |= ((int)arr[i]) & 0xff;
                        else
                            // else pad with space
                            l |= ' ';
                    }
                    return createValue(l);
                }
                // Empty input gets its own message rather than a parse error
                if (s.equals(""))
                    throw new ValueException("Value missing");
                // Unsigned decimal for int64 needs BigInteger because values above Long.MAX_VALUE
                // do not parse as a long; 0 to 2^64 - 1 is accepted, and values above
                // Long.MAX_VALUE are wrapped by subtracting 2^64, so 18446744073709551615 is
                // stored as -1.
                if (radix == 0
                        && size == 8)
                {
                    BigInteger res = new BigInteger(s.trim());
                    if (res.compareTo(BigInteger.ZERO) < 0)
                        valueError(radix);
                    if (res.compareTo(TWO_POWER_64) >= 0)
                        valueError(radix);
                    if (res.compareTo(MAX_SIGNED_LONG) > 0)
                        res = res.subtract(TWO_POWER_64);
                    return createValue(res.longValue());
                }
                // Radix 0 parses as decimal but is checked against the unsigned range, radix 10
                // against the signed one, other radixes against unsigned; for int8, "200" is
                // rejected in radix 10 but accepted in radix 0, and "ff" in radix 16 gives 255.
                final long l = radix == 10 || radix == 0
                        || s.trim().startsWith("-")
                        ? Long.parseLong(s.trim(), radix == 0 ? 10 : radix)
                        : Long.parseUnsignedLong(s.trim(), radix);
                if (radix == 10)
                {
                    if (!checkSignedRange(l))
                        valueError(radix);
                }
                else if (!checkUnsignedRange(l))
                    valueError(radix);
                return createValue(l);
            }
            catch (final NumberFormatException e)
            {
                // Malformed text from parseLong, parseDouble or the BigInteger constructor ends up
                // here and becomes the type's radix error message.
                valueError(radix);
            }
            throw new AssertionError("Unreachable");
        }

        /**
         * Parses text in displayed units into a raw value as raw = text * scale - offset, the
         * inverse of the formatting overloads; signed chooses which range the raw value must fit.
         */
        public Value fromString(final String s, final double offset,
                final double scale, final boolean signed) throws ValueException
        {
            // Empty input gets its own message rather than a parse error
            if (s.equals(""))
                throw new ValueException("Value missing");
            // The identity transform reuses radix parsing, with signed mapped to radix 10 and
            // unsigned to radix 0.
            if (offset == 0 && scale == 1)
                return fromString(s, signed ? 10 : 0);
            try
            {
                // Float types get no range check here; float32's createValue rounds the result to
                // float precision.
                if (isFloat)
                    return createValue(Double.parseDouble(s.trim()) * scale
                            - offset);
                // Integral path: with scale 0.5 and offset 3, text "10" gives 10 / 2 - 3 = 2.
                // BigInteger.divide truncates toward zero, so "11" also gives 2, and decimal text
                // such as "10.5" fails the BigInteger parse and reports the range error.
                if (canUseIntegral(offset, scale))
                {
                    final long l;
                    final BigInteger res =
                            new BigInteger(s.trim()).divide(
                                    BigInteger.valueOf((long)(1 / scale)))
                                    .subtract(BigInteger.valueOf((long)offset));
                    // longValue keeps only the low 64 bits, so the BigInteger bounds are checked
                    // as well as the type's range.
                    l = res.longValue();
                    if (signed)
                    {
                        if (res.compareTo(MIN_SIGNED_LONG) < 0
                                || res.compareTo(MAX_SIGNED_LONG) > 0
                                || !checkSignedRange(l))
                            valueError(offset, scale, signed);
                    }
                    else if (res.compareTo(BigInteger.ZERO) < 0
                            || res.compareTo(TWO_POWER_64) >= 0
                            || !checkUnsignedRange(l))
                        valueError(offset, scale, signed);
                    return createValue(l);
                }
                else
                {
                    // Non-integral path: with scale 10 and offset 0, text "2.5" gives 25.0; the
                    // bounds and NaN check come before the cast to long, which truncates any
                    // fraction toward zero.
                    final double v =
                            Double.parseDouble(s.trim()) * scale - offset;
                    if (v < Long.MIN_VALUE
                            || v > Long.MAX_VALUE
                            || Double.isNaN(v)
                            || (signed ? !checkSignedRange((long)v)
                                    : !checkUnsignedRange((long)v)))
                        valueError(offset, scale, signed);
                    return createValue((long)v);
                }
            }
            catch (final NumberFormatException e)
            {
                valueError(offset, scale, signed);
            }
            throw new AssertionError("Unreachable");
        }

        /**
         * Formats stored bits; for int8 holding 255, radix 10 gives "-1", 2 gives "11111111", 8
         * gives "377", 16 gives "ff" and 0 gives "255"; any other radix throws
         * IllegalArgumentException.
         */
        protected String toString(final long value, final int radix)
        {
            String result;
            switch (radix)
            {
            case 10:
                result = signedVal(value) + "";
                break;
            case 2:
                result = Long.toBinaryString(value);
                // Only binary is zero-padded to the full bit width, and octal and hex carry no
                // leading zeros; int1 has width 0, so it gets no padding.
                while (result.length() < size * 8)
                    result = "0" + result;
                break;
            case 8:
                result = Long.toOctalString(value);
                break;
            case 16:
                result = Long.toHexString(value);
                break;
            case -1:
                // Inverse of radix -1 parsing: the low size bytes are unpacked big-endian and
                // decoded as UTF-8, and any padding spaces stay in the result.
                final byte[] arr = new byte[size];
                long v = value;
                for (int i = arr.length -1; i >= 0; i--)
                {
                    arr[i] = (byte)v;
                    v >>= 8;
                }
                try
                {
                    result = new String(arr, "UTF-8");
                }
                catch (final UnsupportedEncodingException e)
                {
                    throw new AssertionError("Unreachable");
                }
                break;
            case 0:
                // A negative int64 holds an unsigned value above Long.MAX_VALUE, so adding 2^64
                // prints it unsigned; narrower types are stored masked and so are already
                // non-negative.
                if (size == Numeric.Type.int64.getSize() && value < 0)
                    result = BigInteger.valueOf(value).add(
                            TWO_POWER_64).toString();
                else
                    result = value + "";
                break;
            default:
                throw new IllegalArgumentException("Invalid radix " + radix);
            }
            return result;
        }

        /**
         * Formats a raw value as (value + offset) / scale, computed exactly in BigInteger as
         * (value + offset) * (1 / scale) when the integral transform applies; raw 2 with offset 3
         * and scale 0.5 gives "10".
         */
        protected String toString(final long value, final double offset,
                final double scale)
        {
            String result;
            if (canUseIntegral(offset, scale))
                result = BigInteger.valueOf(value).add(
                        BigInteger.valueOf((long)offset)).multiply(
                                BigInteger.valueOf((long)(1 / scale)))
                        .toString();
            else
                result = toString((double)value, offset, scale);
            return result;
        }

        /**
         * Floating form of the same transform; float32 overrides it to print in float precision
         * when there is no transform.
         */
        protected String toString(final double val, final double offset,
                final double scale)
        {
            return Double.toString((val + offset) / scale);
        }

        protected String toString(final double val)
        {
            return Double.toString(val);
        }

        public abstract Value createValue(long val);

        public abstract Value createValue(double val);

        /**
         * Converts a double for the integer types, throwing IllegalArgumentException when it is
         * NaN or outside long range and otherwise truncating toward zero, so 3.9 becomes 3.
         */
        protected long longValue(final double val)
        {
            if (val < Long.MIN_VALUE || val > Long.MAX_VALUE || Double.isNaN(val))
                throw new IllegalArgumentException("Value out of range");
            return (long)val;
        }

        /**
         * Converts between types: float targets take the signed double reading and integer targets
         * take the stored bits. An int8 holding -1 (bits 255) therefore becomes int16 255 but
         * float64 -1.0, and a source outside the target's range throws IllegalArgumentException
         * from its createValue.
         */
        public Value createValue(final Value value)
        {
            if (isFloat())
                return createValue(value.getDoubleValue());
            return createValue(value.getLongValue());
        }

        public Value createZeroValue()
        {
            return zero;
        }

        /**
         * Every element refers to the one shared, immutable zero instance.
         */
        public Value[] createZeroArray(final int size)
        {
            final Value[] result = new Value[size];

            for (int i = 0; i < size; i++)
                result[i] = zero;

            return result;
        }
    }

    /**
     * A SimpleVariable holding a Value that starts as float64 zero; the primitive setters convert
     * the number to the type of the value currently held, so they never change that type.
     */
    public static class Variable extends SimpleVariable<Value>
    {
        public Variable()
        {
            super(Type.float64.createZeroValue());
        }

        public void setValue(final long value)
        {
            // An integer type throws IllegalArgumentException for a number outside its range, such
            // as 300 for int8.
            setValue(getValue().getType().createValue(value));
        }

        public void setValue(final double value)
        {
            // Integer types truncate the double toward zero through longValue before their range
            // check.
            setValue(getValue().getType().createValue(value));
        }

    }

}

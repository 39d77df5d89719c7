/*
 * Treats a long's 64 bits as an unsigned value for comparison, division and conversion to text.
 * Values at or above 2^63 appear as negative longs, and each method gives those a separate path.
 * compare flips the sign bit so that signed ordering matches unsigned ordering. toStringRadix and
 * divide fall back on ordinary signed arithmetic once the value is non-negative.
 */
package app.longmath;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

public final class UnsignedLongs {
    public static int compare(long a, long b) {
        return Longs.compare(flipSign(a), flipSign(b));
    }

    // maps unsigned ordering onto signed ordering
    private static long flipSign(long value) {
        // For example, 0 becomes Long.MIN_VALUE and -1, unsigned 2^64-1, becomes Long.MAX_VALUE.
        return value ^ Long.MIN_VALUE;
    }

    public static String toStringRadix(long x, int radix) {
        Preconditions.checkArgument(
                radix >= Character.MIN_RADIX && radix <= Character.MAX_RADIX,
                "radix (%s) must be between Character.MIN_RADIX and Character.MAX_RADIX",
                radix);
        if (x == 0) {
            return "0";
        } else if (x > 0) {
            return Long.toString(x, radix);
        }

        // From here on x is negative, meaning an unsigned value of at least 2^63; digits are
        // written right to left into the buffer.
        char[] buf = new char[64];
        int i = buf.length;
        // For a power-of-two radix, each digit is the low bits, and the unsigned shift brings in
        // zeros, so x reaches 0.
        if ((radix & (radix - 1)) == 0) {
            int shift = Integer.numberOfTrailingZeros(radix);
            int mask = radix - 1;
            do {
                buf[--i] = Character.forDigit(((int) x) & mask, radix);
                x >>>= shift;
            } while (x != 0);
        } else {
            long quotient;
            // For an even radix, floor(floor(x/2)/(radix/2)) equals floor(x/radix), and the halved
            // dividend is non-negative.
            if ((radix & 1) == 0) {
                quotient = (x >>> 1) / (radix >>> 1);
            } else {
                quotient = divide(x, radix);
            }
            // After this one unsigned step the quotient is non-negative. For example, -1 in radix
            // 10 gives quotient 1844674407370955161 and remainder 5, and the signed loop then
            // writes the remaining digits.
            long rem = x - quotient * radix;
            buf[--i] = Character.forDigit((int) rem, radix);
            x = quotient;
            while (x > 0) {
                buf[--i] = Character.forDigit((int) (x % radix), radix);
                x /= radix;
            }
        }
        return new String(buf, i, buf.length - i);
    }

    public static long divide(long p, long q) {
        if (q < 0) {
            // A divisor of at least 2^63 divides any 64-bit unsigned value at most once, so the
            // result is 0 or 1.
            return (compare(p, q) < 0) ? 0 : 1;
        }

        if (p >= 0) {
            return p / q;
        }

        // Right shift makes it so that the sign bit is 0, so divide by 2 is fine.
        long quotient = ((p >>> 1) / q) << 1;
        long rem = p - quotient * q;
        // Halving and doubling can leave the quotient one short, so one unsigned comparison of the
        // remainder with q corrects it.
        return quotient + ((compare(rem, q) >= 0) ? 1 : 0);
    }

    public static String toDecimalString(long x) {
        return toStringRadix(x, 10);
    }
}

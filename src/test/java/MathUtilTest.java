/*
 * The fixed point rules of MathUtil, at the default precision of 13 bits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {
    /**
     * ONE is 1.0 with 13 fractional bits, so ONE is 8192 and ONE * 3 / 2 is 12288, which stands
     * for 1.5.
     */
    static final int ONE = 1 << 13;

    @Test
    public void multiplyKeepsSignsAndZero() {
        // 1.5 times 2.0 should give 3.0, and the signs should combine as in ordinary
        // multiplication.
        assertEquals(3 * ONE, MathUtil.multiply(ONE * 3 / 2, 2 * ONE));
        assertEquals(-3 * ONE, MathUtil.multiply(-ONE * 3 / 2, 2 * ONE));
        assertEquals(3 * ONE, MathUtil.multiply(-ONE * 3 / 2, -2 * ONE));
        assertEquals(0, MathUtil.multiply(0, -2 * ONE));
    }

    @Test
    public void divideKeepsSignsAndSaturates() {
        assertEquals(ONE * 3 / 2, MathUtil.divide(3 * ONE, 2 * ONE));
        assertEquals(-ONE * 3 / 2, MathUtil.divide(3 * ONE, -2 * ONE));
        // Dividing by zero gives the largest magnitude with the dividend's sign instead of
        // throwing, and 0 divided by 0 gives 0.
        assertEquals(Integer.MAX_VALUE, MathUtil.divide(ONE, 0));
        assertEquals(-Integer.MAX_VALUE, MathUtil.divide(-ONE, 0));
        assertEquals(0, MathUtil.divide(0, 0));
    }

    @Test
    public void toIntRoundsTowardZero() {
        // 2.5 becomes 2 and -2.5 becomes -2, so negative values are truncated and not floored.
        assertEquals(2, MathUtil.toInt(ONE * 5 / 2));
        assertEquals(-2, MathUtil.toInt(-ONE * 5 / 2));
    }

    @Test
    public void sinAndCosAtQuarterTurns() {
        assertEquals(0, MathUtil.sin(0));
        // The third argument allows an error of 8 raw units, which is about 0.001 at 13 bits.
        assertEquals(ONE, MathUtil.sin(MathUtil.halfPi), 8);
        assertEquals(0, MathUtil.sin(MathUtil.pi), 8);
        assertEquals(-ONE, MathUtil.sin(MathUtil.minusPi >> 1), 8);
        assertEquals(ONE, MathUtil.cos(0), 8);
        assertEquals(-ONE, MathUtil.cos(-MathUtil.pi), 8);
    }

    @Test
    public void setPrecisionRescalesConstants() {
        MathUtil.setPrecision(16);
        try {
            assertEquals(1 << 16, MathUtil.one);
            assertEquals(1 << 15, MathUtil.half);
            assertEquals(-MathUtil.pi, MathUtil.minusPi);
            assertEquals(2 * MathUtil.pi, MathUtil.twoPi);
            // 205887 is pi times 65536, accepted within 2 raw units.
            assertEquals(205887, MathUtil.pi, 2);
            // Precision 31 is refused, so the precision stays at 16.
            MathUtil.setPrecision(31);
            assertEquals(16, MathUtil.precision);
        } finally {
            // MathUtil's precision is static and shared with other tests, so the test sets it back
            // to 13 even if an assertion fails.
            MathUtil.setPrecision(13);
        }
    }
}

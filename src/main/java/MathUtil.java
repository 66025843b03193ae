/**
 * Provides static fixed-point arithmetic in which an int holds a real value scaled by 2^precision.
 * setPrecision derives one, half, pi and the scaled coefficient tables from the chosen precision,
 * and every other method reads those shared fields, so the static initializer calls it once with
 * defaultPrecision before any use. multiply and divide work on magnitudes and restore the sign at
 * the end. sin reduces its angle to the first quadrant and evaluates a polynomial built from
 * multiply, and cos delegates to sin. Values produced under one precision must not be combined
 * with values produced after a later setPrecision call, because the shared fields change for every
 * caller.
 */
public abstract class MathUtil {
    /**
     * Only the static initializer reads this, so changing it after class loading has no effect
     * unless setPrecision is called again with it.
     */
    public static int defaultPrecision = 13;

    /**
     * Current precision
     */
    public static int precision = 0;

    /**
     * A mask for the fractional part of the fixed point numbers. Used to speed
     * up multiplication.
     */
    public static int fractionMask = 0;

    /**
     * Number of decimal digits that fit in the integer range left over by the
     * precision.
     */
    private static int decimalDigits;

    /**
     * Power of ten matching <code>decimalDigits</code>.
     */
    private static int decimalScale;

    /**
     * One in the used fixed point representation
     */
    public static int one;

    /**
     * Half in the used fixed point representation
     */
    public static int half;

    /**
     * PI in the used fixed point representation. Also used when calculating
     * trigonometric functions.
     */
    public static int pi;

    /**
     * PI/2 in the used fixed point representation. Used when calculating
     * trigonometric functions.
     */
    public static int halfPi;

    /**
     * 2*PI in the used fixed point representation.
     */
    public static int twoPi;

    /**
     * -PI in the used fixed point representation: the angle the carousel starts turned by, and
     * twice the angle at which its front item sits.
     */
    public static int minusPi;

    /**
     * Coefficients of the sine polynomial, with 31 fractional bits.
     */
    private static final int sineCoefficients[] = {
            16342350,
            356589659 };

    /**
     * The sine coefficients in the current precision.
     */
    private static int scaledSineCoefficients[] = new int[sineCoefficients.length];

    /**
     * Cosine coefficients, with 30 fractional bits.
     */
    private static final int cosineCoefficients[] = {
            -20110432,
            79737141,
            227756102,
            1686557206 };

    /**
     * The cosine coefficients in the current precision.
     */
    private static int[] scaledCosineCoefficients = new int[cosineCoefficients.length];

    /**
     * Odd-denominator coefficients, with 31 fractional bits.
     */
    private static final int oddReciprocalCoefficients[] = {
            1431655765,
            858993459,
            613566760,
            477218077,
            390489238,
            328862160,
            317788895,
    };

    /**
     * The odd reciprocal coefficients in the current precision.
     */
    private static int[] scaledOddReciprocalCoefficients = new int[oddReciprocalCoefficients.length];

    /**
     * Series coefficients, with 31 fractional bits.
     */
    private static final int seriesCoefficients[] = {
            357913941,
            -5965232,
            142029,
            -3550,
            88,
    };

    /**
     * The series coefficients in the current precision.
     */
    private static int[] scaledSeriesCoefficients = new int[seriesCoefficients.length];

    static {
        // Runs at class loading, so one, pi and the scaled tables never stay at their zero
        // defaults when a method is first called.
        setPrecision(defaultPrecision);
    }

    /**
     * Returns the integer part of the fixed point value.
     * 
     * @param value
     *            the fixed point value to strip the fractional part from.
     * @return the integer part of the value
     */
    public static final int toInt(int value) {
        // Shift the magnitude so negative values round toward zero
        if (value < 0)
            return -(-value >> precision);

        // A non-negative value just loses its fraction bits here; at precision 13, 20480 (2.5)
        // gives 2, while -20480 gives -2 through the branch above instead of the -3 a direct
        // arithmetic shift would give.
        return value >> precision;
    }

    /**
     * Sets the precision. Warning! It is not allowed to run any operations
     * using fractional part from an integer with different precision.
     * 
     * @param newPrecision
     *            the new precision to use
     */
    public static final void setPrecision(int newPrecision) {
        // Disallow setting precision outside normal values; above 28, 2*pi no longer fits in an int
        if (newPrecision > 28 || newPrecision < 0)
            return;

        // Store the new precision
        precision = newPrecision;

        // Convert PI (given with 29 fractional bits) to the new precision
        pi = (newPrecision <= 29 ? 1686629713 >> (29 - newPrecision) : 1686629713 << (newPrecision - 29));

        // Set halfPI and twoPI
        halfPi = pi >> 1;
        // halfPi drops the lowest bit of pi when pi is odd.
        twoPi = pi << 1;
        minusPi = -pi;

        // Define one
        one = (1 << newPrecision);

        // Define half
        half = (one >> 1);

        // Update the scaled constants for trigonometrical functions
        for (int index = 0; index < sineCoefficients.length; index++)
            scaledSineCoefficients[index] = (newPrecision <= 31 ? sineCoefficients[index] >> (31 - newPrecision)
                    : sineCoefficients[index] << (newPrecision - 31));
        // The cosine table is stored with 30 fractional bits instead of 31, so its shift is one
        // less; at precision 13 its entries move right by 17 bits while the sine entries move by
        // 18.
        for (int index = 0; index < cosineCoefficients.length; index++)
            scaledCosineCoefficients[index] = (newPrecision <= 30 ? cosineCoefficients[index] >> (30 - newPrecision)
                    : cosineCoefficients[index] << (newPrecision - 30));
        // These two tables are rescaled from 31 fractional bits in the same way as the sine table.
        for (int index = 0; index < oddReciprocalCoefficients.length; index++)
            scaledOddReciprocalCoefficients[index] = (newPrecision <= 31 ? oddReciprocalCoefficients[index] >> (31 - newPrecision)
                    : oddReciprocalCoefficients[index] << (newPrecision - 31));
        for (int index = 0; index < seriesCoefficients.length; index++)
            scaledSeriesCoefficients[index] = (newPrecision <= 31 ? seriesCoefficients[index] >> (31 - newPrecision)
                    : seriesCoefficients[index] << (newPrecision - 31));

        // Calculate the fraction mask (used for speeding up multiplication).
        // Basically a bit mask to only get the fractional part of a fixed point
        // number. More precisely a mask to only get the first
        // <code>precision</code> bits of a fixed point number represented as an
        // integer.
        fractionMask = (one - 1);

        // Find the largest power of ten not above the integer range
        int scale = (1 << (30 - newPrecision));
        // decimalScale is multiplied by ten until it exceeds scale, then stepped back once; at
        // precision 13, scale is 131072, the loop stops at 1000000 with 6 digits, and the
        // correction leaves decimalScale at 100000 and decimalDigits at 5.
        decimalScale = 1;
        decimalDigits = 0;
        while (decimalScale <= scale) {
            decimalScale *= 10;
            decimalDigits++;
        }
        // The loop only exits after overshooting scale, so exactly one factor of ten is always
        // undone here.
        decimalScale /= 10;
        decimalDigits--;
    }

    /***************************************************************************
     * Elementary arithmetic operations
     **************************************************************************/
    /**
     * Returns the absolute value of a <code>int</code> value.
     * 
     * @param value
     *            the value to return the absolute value of
     * @return the absolute value of the value
     */
    public static final int abs(int value) {
        if (value < 0)
            return -value;
        else
            return value;
    }

    /**
     * Returns the larger of two <code>int</code> values.
     * 
     * @param a
     *            the first value
     * @param b
     *            the second value
     * @return the larger value
     */
    public static final int max(int a, int b) {
        return (a >= b ? a : b);
    }

    /**
     * Multiplies two fixed point numbers.
     * 
     * @param x
     *            multiplier
     * @param y
     *            multiplicand
     * @return the product
     */
    public static final int multiply(int x, int y) {
        // Handle zero
        if (x == 0 || y == 0)
            return 0;

        // Only positive multiplication is implemented
        boolean resultIsNegative = false;
        // Each negative operand flips the flag and is negated, so two negative operands cancel out
        // and the partial products below only see non-negative values.
        if (x < 0) {
            resultIsNegative = !resultIsNegative;
            x = -x;
        }
        // The product is then built from four partial products of integer and fraction parts, and
        // only the fraction-by-fraction term is shifted down, so no term needs twice the precision
        // bits; at precision 13, 1.5 (12288) times 2.0 (16384) gives 16384 + 8192 + 0 + 0 = 24576,
        // which is 3.0.
        if (y < 0) {
            resultIsNegative = !resultIsNegative;
            y = -y;
        }

        // Calculate the product
        int product = ((((x >> precision) * (y >> precision)) << precision)
                + ((x & fractionMask) * (y >> precision))
                + ((x >> precision) * (y & fractionMask)) + (((x & fractionMask) * (y & fractionMask)) >> precision));

        // Set the correct sign of the product and return
        return (resultIsNegative ? -product : product);
    }

    /**
     * Divides two fixed point numbers.
     * 
     * @param x
     *            dividend
     * @param y
     *            divisor
     * @return the quotient
     */
    public static final int divide(int x, int y) {
        // Handle zero
        if (x == 0) {
            // A zero dividend returns before the divisor is checked, so 0 divided by 0 gives 0; a
            // zero divisor with a non-zero dividend saturates to plus or minus Integer.MAX_VALUE,
            // following the dividend's sign.
            return 0;
        } else if (y == 0) {
            // Division by zero
            if (x < 0)
                return -Integer.MAX_VALUE;
            else
                return Integer.MAX_VALUE;
        }

        // Only positive division is implemented
        boolean xIsNegative = false;
        // The two sign flags are combined with XOR at the end, so the quotient is negative only
        // when exactly one operand was.
        boolean yIsNegative = false;
        if (x < 0) {
            xIsNegative = !xIsNegative;
            x = -x;
        }
        if (y < 0) {
            yIsNegative = !yIsNegative;
            y = -y;
        }

        // We want maximum precision, so greatest left shift must be obtained
        int xLeft = 0;
        // xLeft counts how far x can move left before its highest set bit reaches bit 30, and
        // yLeft counts the trailing zero bits of y; both are used to keep as many significant
        // quotient bits as possible.
        int yLeft = 0;

        // Get the greatest left shift for x
        while ((x & (1 << (30 - xLeft))) == 0)
            xLeft++;

        // Get the number of trailing zero bits of y
        while ((y & (1 << (yLeft))) == 0)
            yLeft++;

        // Calculate the remaining bit shift needed to put the quotient in
        // fixed point
        int sumLeft = xLeft + yLeft;
        // Shifting x left by xLeft and y right by yLeft scales the integer quotient by 2^sumLeft,
        // but a fixed-point result needs 2^precision, so the difference is applied afterwards; at
        // precision 13, 3.0 (24576) over 2.0 (16384) gives xLeft 16, yLeft 14, quotient
        // 1610612736, and a right shift by 17 yields 12288, which is 1.5.
        int multiplyShift = precision - sumLeft;

        // Shift x and y to provide maximum precision
        x <<= xLeft;
        // Only zero bits are removed from y, so the divisor keeps its full value apart from the
        // recorded scale.
        y >>= yLeft;

        // Calculate the quotient
        int quotient = x / y;

        // Put the result in the correct precision
        if (multiplyShift > 0) {
            // A positive shift fills missing fraction bits with zeros, while a negative shift
            // drops surplus low bits of the quotient.
            quotient <<= (multiplyShift);
        } else {
            quotient >>= (-multiplyShift);
        }

        // Set the correct sign of the quotient and return
        return (xIsNegative ^ yIsNegative) ? -quotient : quotient;
    }

    /***************************************************************************
     * Trigonometrical functions
     **************************************************************************/
    /**
     * Calculates the sine.
     * 
     * @param angle
     *            the angle in radians expressed as a fixed point value
     * @return the sine
     */
    public static final int sin(int angle) {
        // sin(pi*2+x) = sin(x), so bring the angle into the range 0-2PI
        angle = angle % twoPi;

        // Fix up negative numbers
        if (angle < 0)
            angle = twoPi + angle;

        // The sign to apply to the final result is initialized as positive
        int sign = 1;

        // The angle is now in [0, 2*pi); each branch below maps it into [0, halfPi] and records in
        // sign whether the result must be negated, so 3*pi/4 becomes pi/4 with a positive sign.
        if (angle > halfPi && angle <= pi)
            // When angle is in the range ]PI/2 .. PI], the sine is equal to
            // sin(PI-angle)
            angle = pi - angle;
        else if (angle > pi && angle <= (pi + halfPi)) {
            // When angle is in the range ]PI .. 3/2*PI], the sine is equal to
            // -sin(angle-PI)
            angle = angle - pi;
            sign = -1;
        } else if (angle > (pi + halfPi)) {
            // When angle is in the range ]3/2*PI .. PI*2[, the sine is equal to
            // -sin((2*PI) - angle)
            angle = twoPi - angle;
            sign = -1;
        }

        // Square the angle
        int squaredAngle = multiply(angle, angle);

        // Start with the highest coefficient
        int sine = scaledSineCoefficients[0];

        // Evaluate the polynomial
        sine = multiply(sine, squaredAngle) - scaledSineCoefficients[1];
        // In Horner form this gives angle * (1 - c1*a^2 + c0*a^4), with c0 and c1 the scaled sine
        // coefficients, so only odd powers of the angle appear and an angle of 0 always returns 0.
        sine = multiply(sine, squaredAngle) + one;
        sine = multiply(sine, angle);

        // Return with correct sign
        return (sign * sine);
    }

    /**
     * Calculates the cosine.
     * 
     * @param angle
     *            the angle in radians expressed as a fixed point value
     * @return the cosine
     */
    public static final int cos(int angle) {
        // This uses cos(x) = sin(pi/2 - x); a negative or large difference is brought back into
        // range by the modulo step in sin.
        return sin(halfPi - angle);
    }
}

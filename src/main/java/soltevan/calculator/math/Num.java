/*
 * An immutable fraction, which the private constructor always keeps in lowest terms with a
 * positive denominator. Addition, subtraction, multiplication and division cross-multiply and stay
 * exact. pow is exact for an integer exponent and for roots that come out whole; otherwise it
 * rounds through BigMath.pow. The primitive conversions, and the unrounded toBigDecimal, divide at
 * Config's MathContext.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import soltevan.calculator.util.Config;

/**
 *
 * An exact fraction numerator/denominator, the number of Fraction mode.
 * Operations that can't stay exact (a power with a fractional exponent) are rounded to the given MathContext.
 */
public class Num extends Number {
    private static final long serialVersionUID = 1L;

    public static final Num ZERO = new Num(BigInteger.ZERO, BigInteger.ONE);
    public static final Num ONE = new Num(BigInteger.ONE, BigInteger.ONE);

    private final BigInteger numerator;
    private final BigInteger denominator;

    /**
     * Example: 2.50 has scale 2, so 250/100 reduces to 5/2. 1E+3 has a negative scale and becomes
     * 1000/1, and 7 becomes 7/1.
     */
    public Num(BigDecimal value) {
        this(value.scale() > 0 ? value.unscaledValue() : value.toBigIntegerExact(),
                value.scale() > 0 ? BigInteger.TEN.pow(value.scale()) : BigInteger.ONE);
    }

    private Num(BigInteger numerator, BigInteger denominator) {
        // Dividing by a zero Num arrives here with a zero denominator and throws
        // ArithmeticException.
        if (denominator.signum() == 0) {
            throw new ArithmeticException("Division by zero");
        }
        // The sign moves to the numerator, so -1/-2 becomes 1/2; together with the reduction, each
        // value has a single form.
        if (denominator.signum() < 0) {
            numerator = numerator.negate();
            denominator = denominator.negate();
        }
        // gcd(0, d) is d, so 0/5 becomes 0/1, the same as ZERO. The gcd can't be zero, because the
        // denominator isn't.
        BigInteger gcd = numerator.gcd(denominator);
        if (gcd.signum() != 0 && !gcd.equals(BigInteger.ONE)) {
            numerator = numerator.divide(gcd);
            denominator = denominator.divide(gcd);
        }
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public Num add(Num y, MathContext mc) {
        // a/b + c/d = (ad + cb)/bd, reduced by the constructor: 1/2 + 1/3 = (3 + 2)/6 = 5/6.
        return new Num(numerator.multiply(y.denominator).add(y.numerator.multiply(denominator)), denominator.multiply(y.denominator));
    }

    public Num subtract(Num y, MathContext mc) {
        // Subtraction is the addition of the negated fraction.
        return add(new Num(y.numerator.negate(), y.denominator), mc);
    }

    public Num multiply(Num y, MathContext mc) {
        return new Num(numerator.multiply(y.numerator), denominator.multiply(y.denominator));
    }

    public Num divide(Num y, MathContext mc) {
        // Divides by multiplying with the flipped y: (1/2) / (3/4) = 4/6 = 2/3.
        return new Num(numerator.multiply(y.denominator), denominator.multiply(y.numerator));
    }

    public Num abs(MathContext mc) {
        return numerator.signum() < 0 ? new Num(numerator.negate(), denominator) : this;
    }

    public Num pow(Num n, MathContext mc) {
        // An integer exponent that fits in an int raises both parts to its absolute value and
        // takes the reciprocal when it is negative: (2/3)^-2 gives 4/9, then 9/4.
        if (n.denominator.equals(BigInteger.ONE) && n.numerator.bitLength() < 32) {
            int exponent = n.numerator.intValue();
            Num result = new Num(numerator.pow(Math.abs(exponent)), denominator.pow(Math.abs(exponent)));
            return exponent < 0 ? ONE.divide(result, mc) : result;
        }
        // For an exponent p/q with q fitting an int and a base that is not negative, q-th roots
        // are tried: (4/9)^(3/2) gives the roots 2 and 3, then (2/3)^3 = 8/27.
        if (n.denominator.bitLength() < 32 && numerator.signum() >= 0) {
            // an exact root when numerator and denominator are both perfect powers
            BigInteger rootNumerator = exactRoot(numerator, n.denominator, mc);
            BigInteger rootDenominator = exactRoot(denominator, n.denominator, mc);
            if (rootNumerator != null && rootDenominator != null) {
                return new Num(rootNumerator, rootDenominator).pow(new Num(n.numerator, BigInteger.ONE), mc);
            }
        }
        // Otherwise the power is computed in BigDecimal at mc, and the rounded decimal is turned
        // back into a fraction.
        return new Num(BigMath.pow(toBigDecimal(mc), n.toBigDecimal(mc), mc));
    }

    private static BigInteger exactRoot(BigInteger x, BigInteger n, MathContext mc) {
        // The root is rounded to the nearest integer and accepted only if it raises back to x
        // exactly: the cube root of 10 rounds to 2, 2^3 = 8 ≠ 10, so null.
        BigInteger root = BigMath.root(n, new BigDecimal(x), mc).setScale(0, java.math.RoundingMode.HALF_UP).toBigInteger();
        return root.pow(n.intValue()).equals(x) ? root : null;
    }

    public BigDecimal toBigDecimal() {
        return toBigDecimal(Config.getInstance().getMathContext());
    }

    private BigDecimal toBigDecimal(MathContext mc) {
        // Rounded to mc: 1/3 at 10 digits gives 0.3333333333.
        return new BigDecimal(numerator).divide(new BigDecimal(denominator), mc);
    }

    @Override
    public int intValue() {
        return toBigDecimal().intValue();
    }

    @Override
    public long longValue() {
        return toBigDecimal().longValue();
    }

    @Override
    public float floatValue() {
        return toBigDecimal().floatValue();
    }

    @Override
    public double doubleValue() {
        return toBigDecimal().doubleValue();
    }

    @Override
    public boolean equals(Object obj) {
        // Since every Num is reduced with a positive denominator, equal values have equal fields,
        // so comparing fields compares values.
        return obj instanceof Num && numerator.equals(((Num) obj).numerator) && denominator.equals(((Num) obj).denominator);
    }

    @Override
    public int hashCode() {
        return numerator.hashCode() * 31 + denominator.hashCode();
    }

    @Override
    public String toString() {
        // Gives "5" for a whole number and "5/2" or "-1/2" otherwise.
        return denominator.equals(BigInteger.ONE) ? numerator.toString() : numerator + "/" + denominator;
    }
}

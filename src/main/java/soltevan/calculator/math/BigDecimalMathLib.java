/*
 * Implements the MathLib operations with BigDecimal, rounding most results to the MathContext read
 * from Config on each call. Powers, roots, trigonometry, logarithms, factorials and the constants
 * e and pi come from BigMath. The hyperbolic functions are built from exp. Radix conversion and
 * fixPrecision return their input unchanged, because values stay decimal and are already rounded
 * when they are produced.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import soltevan.calculator.util.Config;

/**
 * MathLib implemented with use of BigDecimal.
 */
public class BigDecimalMathLib implements MathLib<BigDecimal> {

    @Override
    public BigDecimal zero() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal one() {
        return BigDecimal.ONE;
    }

    @Override
    public BigDecimal ten() {
        return BigDecimal.TEN;
    }

    @Override
    public BigDecimal createNumber(double x) {
        // The double is rounded to the configured MathContext as it is converted.
        return new BigDecimal(x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal createNumber(String numStr) {
        return new BigDecimal(numStr, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal createNumber(BigDecimal bigdecimal) {
        // The value is returned as given, without rounding to the MathContext.
        return bigdecimal;
    }

    @Override
    public BigDecimal add(BigDecimal x, BigDecimal y) {
        return x.add(y, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal subtract(BigDecimal x, BigDecimal y) {
        return x.subtract(y, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal multiply(BigDecimal x, BigDecimal y) {
        return x.multiply(y, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal divide(BigDecimal x, BigDecimal y) {
        return x.divide(y, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal pow(final BigDecimal x, final BigDecimal n) {
        return BigMath.pow(x, n, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal exp(final BigDecimal x) {
        // A null argument, or x equal to one, returns the constant E. Any other x is computed as
        // E^x through pow.
        if (x == null || x.compareTo(BigDecimal.ONE) == 0) {
            return BigMath.E;
        }

        return pow(BigMath.E, x);
    }

    @Override
    public BigDecimal sqrt(final BigDecimal x) {
        // Computed as x^(1/2), with 1/2 evaluated under the current MathContext.
        return pow(x, divide(BigMath.ONE, BigMath.TWO));
    }

    @Override
    public BigDecimal root(final BigDecimal x, final BigDecimal n) {
        // The degree is truncated to an integer by toBigInteger, so n = 2.9 takes a square root.
        return BigMath.root(n.toBigInteger(), x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal sin(final BigDecimal x) {
        return BigMath.sin(x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal cos(BigDecimal x) {
        return BigMath.cos(x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal tan(BigDecimal x) {
        return BigMath.tan(x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal sinh(BigDecimal x) {
        final BigDecimal e_x = exp(x);
        final MathContext mc = Config.getInstance().getMathContext();
        // sinh = (e^x − 1/e^x)/2, with each step rounded to mc. For example, x = 2 gives (7.389… −
        // 0.135…)/2 ≈ 3.627.
        return e_x.subtract(BigDecimal.ONE.divide(e_x, mc), mc).divide(BigMath.TWO, mc);
    }

    @Override
    public BigDecimal cosh(BigDecimal x) {
        final BigDecimal e_x = exp(x);
        final MathContext mc = Config.getInstance().getMathContext();
        // cosh = (e^x + 1/e^x)/2. For example, x = 0 gives e_x = 1 and a result of (1+1)/2 = 1.
        return e_x.add(BigDecimal.ONE.divide(e_x, mc), mc).divide(BigMath.TWO, mc);
    }

    @Override
    public BigDecimal tanh(BigDecimal x) {
        final BigDecimal e_x = exp(x);
        final MathContext mc = Config.getInstance().getMathContext();
        // tanh = (e^x − e^−x)/(e^x + e^−x), with the reciprocal 1/e_x computed separately for the
        // numerator and the denominator.
        return e_x.subtract(BigDecimal.ONE.divide(e_x, mc), mc).divide(e_x.add(BigDecimal.ONE.divide(e_x, mc), mc), mc);
    }

    @Override
    public BigDecimal asin(BigDecimal x) {
        return BigMath.arcsin(x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal acos(BigDecimal x) {
        return BigMath.arccos(x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal atan(BigDecimal x) {
        return BigMath.arctan(x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal atan2(BigDecimal x, BigDecimal y) {
        return BigMath.arctan2(x, y, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal log(final BigDecimal x) {
        return BigMath.ln(x, Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal log(BigDecimal x, BigDecimal base) {
        // Change of base: ln x / ln base. For example, log(8, 2) = ln 8 / ln 2 = 3.
        return log(x).divide(log(base), Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal min(BigDecimal x, BigDecimal y) {
        // BigDecimal.min compares by value, so 2.0 and 2.00 count as equal and x is returned.
        return x.min(y);
    }

    @Override
    public BigDecimal max(BigDecimal x, BigDecimal y) {
        return x.max(y);
    }

    @Override
    public BigDecimal abs(BigDecimal x) {
        return x.abs();
    }

    @Override
    public BigDecimal neg(BigDecimal x) {
        return x.negate();
    }

    @Override
    public BigDecimal ceiling(BigDecimal x) {
        // Rounding to scale 0 toward positive infinity: −2.5 becomes −2, and 2.1 becomes 3.
        return x.setScale(0, RoundingMode.CEILING);
    }

    @Override
    public BigDecimal floor(BigDecimal x) {
        // Rounding toward negative infinity: −2.5 becomes −3, and 2.9 becomes 2.
        return x.setScale(0, RoundingMode.FLOOR);
    }

    @Override
    public BigDecimal integer(BigDecimal x) {
        // toBigInteger drops the fraction toward zero, so −2.7 becomes −2.
        return new BigDecimal(x.toBigInteger());
    }

    @Override
    public BigDecimal round(BigDecimal x) {
        // Half-up at scale 0 rounds ties away from zero: 2.5 becomes 3, and −2.5 becomes −3.
        return x.setScale(0, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal signum(BigDecimal x) {
        return new BigDecimal(x.signum());
    }

    @Override
    public BigDecimal random() {
        // The BigDecimal(double) constructor keeps the exact binary value of the double, so the
        // result is not rounded to the MathContext.
        return new BigDecimal(Math.random());
    }

    @Override
    public BigDecimal pi() {
        return BigMath.PI;
    }

    @Override
    public int compare(BigDecimal x, BigDecimal y) {
        return x.compareTo(y);
    }

    @Override
    public String toString(Number result) {
        return result.toString();
    }

    @Override
    public BigDecimal toRadix(Number x, int radix) {
        // The radix is ignored. The argument is only cast, so it must already be a BigDecimal.
        return (BigDecimal)x;
    }

    @Override
    public BigDecimal factorial(BigDecimal x) {
        // intValue truncates the argument, so 5.9 gives 5!.
        return BigMath.factorial(x.intValue(), Config.getInstance().getMathContext());
    }

    @Override
    public BigDecimal toBigDecimal(BigDecimal x) {
        return x;
    }

    @Override
    public BigDecimal fixPrecision(BigDecimal x) {
        return x;
    }
}

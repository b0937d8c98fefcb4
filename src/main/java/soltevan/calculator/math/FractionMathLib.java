/*
 * Implements the calculator's numeric backend over Num values, delegating arithmetic to Num and
 * transcendental functions to BigMath on BigDecimal. Each operation reads its MathContext from
 * Config at call time, so a precision change takes effect on the next operation without rebuilding
 * the library. Roots and exp are written as powers, so their accuracy follows Num.pow.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

import soltevan.calculator.util.Config;

public class FractionMathLib implements MathLib<Num> {
    /**
     * Shared constants returned by zero(), one() and ten(); the evaluator hands out the same
     * instances as its true and false results.
     */
    private final Num zero = new Num(BigDecimal.ZERO);
    private final Num one  = new Num(BigDecimal.ONE);
    private final Num ten  = new Num(BigDecimal.TEN);

    @Override
    public Num zero() {
        return zero;
    }

    @Override
    public Num one() {
        return one;
    }

    @Override
    public Num ten() {
        return ten;
    }

    @Override
    public Num createNumber(double x) {
        // Goes through BigDecimal(double, MathContext), which rounds the exact binary value of x
        // to the configured precision.
        return new Num(new BigDecimal(x, Config.getInstance().getMathContext()));
    }

    @Override
    public Num createNumber(String numStr) {
        return new Num(new BigDecimal(numStr, Config.getInstance().getMathContext()));
    }

    @Override
    public Num createNumber(BigDecimal bigDecimal) {
        return new Num(bigDecimal);
    }

    @Override
    public Num add(Num x, Num y) {
        return x.add(y, Config.getInstance().getMathContext());
    }

    @Override
    public Num subtract(Num x, Num y) {
        return x.subtract(y, Config.getInstance().getMathContext());
    }

    @Override
    public Num multiply(Num x, Num y) {
        return x.multiply(y, Config.getInstance().getMathContext());
    }

    @Override
    public Num divide(Num x, Num y) {
        return x.divide(y, Config.getInstance().getMathContext());
    }

    @Override
    public Num pow(Num x, Num n) {
        return x.pow(n, Config.getInstance().getMathContext());
    }

    @Override
    public Num exp(Num x) {
        if (x == null) {
            // A null exponent yields e raised to 1, that is e at the configured precision.
            return pow(new Num(BigMath.E), Num.ONE);
        }

        return pow(new Num(BigMath.E), x);
    }

    @Override
    public Num sqrt(Num x) {
        // Square root as x^(1/2); the exponent 1/2 is itself produced by a division at the
        // configured precision.
        return pow(x, divide(new Num(BigMath.ONE), new Num(BigMath.TWO)));
    }

    @Override
    public Num root(Num x, Num n) {
        // n-th root as x^(1/n), so root(27, 3) raises 27 to 1/3.
        return pow(x, divide(new Num(BigMath.ONE), n));
    }

    @Override
    public Num sin(Num x) {
        // The trigonometric and logarithmic methods unwrap to BigDecimal, compute with BigMath at
        // the current precision, and wrap the result through createNumber.
        return createNumber(BigMath.sin(x.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num cos(Num x) {
        return createNumber(BigMath.cos(x.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num tan(Num x) {
        return createNumber(BigMath.tan(x.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num sinh(Num x) {
        return Num.ZERO;
    }

    @Override
    public Num cosh(Num x) {
        return Num.ZERO;
    }

    @Override
    public Num tanh(Num x) {
        return Num.ZERO;
    }

    @Override
    public Num asin(Num x) {
        return createNumber(BigMath.arcsin(x.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num acos(Num x) {
        return createNumber(BigMath.arccos(x.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num atan(Num x) {
        return createNumber(BigMath.arctan(x.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num atan2(Num x, Num y) {
        return createNumber(BigMath.arctan2(x.toBigDecimal(), y.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num log(Num x) {
        return createNumber(BigMath.ln(x.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num log(Num x, Num base) {
        return Num.ZERO;
    }

    @Override
    public Num min(Num x, Num y) {
        // When the values are equal, both min and max return y.
        if (x.toBigDecimal().compareTo(y.toBigDecimal()) < 0) {
            return x;
        } else {
            return y;
        }
    }

    @Override
    public Num max(Num x, Num y) {
        if (x.toBigDecimal().compareTo(y.toBigDecimal()) > 0) {
            return x;
        } else {
            return y;
        }
    }

    @Override
    public Num abs(Num x) {
        return x.abs(Config.getInstance().getMathContext());
    }

    @Override
    public Num neg(Num x) {
        // Negation multiplies by -1, so the result is rounded to the current context like any
        // other product.
        return multiply(x, createNumber("-1"));
    }

    @Override
    public Num ceiling(Num x) {
        return x;
    }

    @Override
    public Num floor(Num x) {
        return x;
    }

    @Override
    public Num integer(Num x) {
        // Truncates toward zero through BigDecimal.toBigInteger: -2.7 gives -2 and 2.7 gives 2.
        return new Num(new BigDecimal(x.toBigDecimal().toBigInteger()));
    }

    @Override
    public Num round(Num x) {
        return x;
    }

    @Override
    public Num signum(Num x) {
        // Yields -1, 0 or 1 as a Num.
        return new Num(new BigDecimal(x.toBigDecimal().signum()));
    }

    @Override
    public Num random() {
        // BigDecimal(double) keeps the exact binary expansion of the random value rather than
        // rounding it to the context.
        return new Num(new BigDecimal(Math.random()));
    }

    @Override
    public Num pi() {
        return createNumber(BigMath.PI);
    }

    @Override
    public int compare(Num x, Num y) {
        // Orders by BigDecimal.compareTo, so 2.0 and 2.00 compare as equal.
        return x.toBigDecimal().compareTo(y.toBigDecimal());
    }

    @Override
    public String toString(Number result) {
        return result.toString();
    }

    @Override
    public Num toRadix(Number x, int radix) {
        return (Num)x;
    }

    @Override
    public Num factorial(Num x) {
        // The argument is narrowed to an int with Num.intValue before BigMath computes the
        // factorial.
        return new Num(BigMath.factorial(x.intValue(), Config.getInstance().getMathContext()));
    }

    @Override
    public BigDecimal toBigDecimal(Num x) {
        return x.toBigDecimal();
    }

    @Override
    public Num fixPrecision(Num x) {
        return x;
    }
}

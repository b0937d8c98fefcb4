/*
 * Implements the MathLib operations on Apfloat numbers, with every arithmetic and transcendental
 * call routed through one FixedPrecisionApfloatHelper set to the configured precision plus five
 * digits. Numbers are created in the configured input base, and the cached constants pi, 2π and e
 * are converted to that base when first built. pi, 2π, e and the factorial table are instance
 * fields filled on first use and then reused by later calls. fixPrecision rounds a result back to
 * the configured precision, dropping the extra digits that the helper keeps during a calculation.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.FixedPrecisionApfloatHelper;

import soltevan.calculator.util.Config;

public class ApfloatMathLib implements MathLib<Apfloat> {

    /**
     * Five guard digits beyond the configured precision. The precision is read once, so a later
     * change to Config does not affect an existing instance.
     */
    private final int precisionPlus = Config.getInstance().getPrecision()+5;
    /**
     * Cache of factorials that grows on demand in factorial(). It is never cleared.
     */
    private final ArrayList<Apfloat> factorials = new ArrayList<>();
    private final FixedPrecisionApfloatHelper helper = new FixedPrecisionApfloatHelper(precisionPlus);

    private final Apfloat zero = new Apfloat(0, precisionPlus);
    private final Apfloat one = new Apfloat(1, precisionPlus);
    private final Apfloat ten = new Apfloat(10, precisionPlus);

    /**
     * Lazily built by pi(), getTwoPi() and exp(null). Once set, they are not rebuilt if the input
     * base changes.
     */
    private Apfloat pi = null;
    private Apfloat twoPi = null;
    private Apfloat e = null;

    @Override
    public Apfloat zero() {
        return zero;
    }

    @Override
    public Apfloat one() {
        return one;
    }

    @Override
    public Apfloat ten() {
        return ten;
    }

    @Override
    public Apfloat createNumber(double x) {
        // The double is first turned into an Apfloat with the guard precision, then converted to
        // the input base.
        return new Apfloat(x, precisionPlus).toRadix(Config.getInstance().getInputBase());
    }

    @Override
    public Apfloat createNumber(String numStr) {
        return new Apfloat(numStr, precisionPlus).toRadix(Config.getInstance().getInputBase());
    }

    @Override
    public Apfloat createNumber(BigDecimal value) {
        // The decimal text of the BigDecimal is parsed directly in the configured input base.
        return new Apfloat(value.toString(), precisionPlus, Config.getInstance().getInputBase());
    }

    @Override
    public Apfloat add(Apfloat x, Apfloat y) {
        return helper.add(x, y);
    }

    @Override
    public Apfloat subtract(Apfloat x, Apfloat y) {
        return helper.subtract(x, y);
    }

    @Override
    public Apfloat multiply(Apfloat x, Apfloat y) {
        return helper.multiply(x, y);
    }

    @Override
    public Apfloat divide(Apfloat x, Apfloat y) {
        return helper.divide(x, y);
    }

    @Override
    public Apfloat pow(final Apfloat x, final Apfloat n) {
        // An integral exponent goes to the integer-power overload; fractional exponents and the
        // two long extremes go to the general real-power overload.
        long longValue = n.longValue();
        if (n.frac().compareTo(Apfloat.ZERO)==0 && longValue != Long.MIN_VALUE && longValue != Long.MAX_VALUE)
            return helper.pow(x, longValue);
        else
            return helper.pow(x, n);
    }

    @Override
    public Apfloat exp(final Apfloat x) {
        if (x == null) {
            // A null argument asks for the constant e itself. It is computed once as exp(1) and
            // then served from the cache.
            if (e == null) {
                e = helper.exp(one).toRadix(Config.getInstance().getInputBase());
            }
            return e;
        }

        return helper.exp(x);
    }

    @Override
    public Apfloat sqrt(final Apfloat x) {
        return helper.sqrt(x);
    }

    @Override
    public Apfloat root(final Apfloat x, final Apfloat n) {
        // Computed as x^(1/n), so for example root(8, 3) becomes pow(8, 0.333…). The fractional
        // exponent takes the general path in pow.
        return pow(x, helper.divide(one, n));
    }

    @Override
    public Apfloat sin(final Apfloat x) {
        // The argument is first reduced modulo 2π before the sine is taken.
        return helper.sin(helper.mod(x, getTwoPi()));
    }

    @Override
    public Apfloat cos(Apfloat x) {
        return helper.cos(x);
    }

    @Override
    public Apfloat tan(Apfloat x) {
        return helper.tan(x);
    }

    @Override
    public Apfloat sinh(Apfloat x) {
        return helper.sinh(x);
    }

    @Override
    public Apfloat cosh(Apfloat x) {
        return helper.cosh(x);
    }

    @Override
    public Apfloat tanh(Apfloat x) {
        return helper.tanh(x);
    }

    @Override
    public Apfloat asin(Apfloat x) {
        return helper.asin(x);
    }

    @Override
    public Apfloat acos(Apfloat x) {
        return helper.acos(x);
    }

    @Override
    public Apfloat atan(Apfloat x) {
        return helper.atan(x);
    }

    @Override
    public Apfloat atan2(Apfloat x, Apfloat y) {
        return helper.atan2(x, y);
    }

    @Override
    public Apfloat log(Apfloat x) {
        return helper.log(x);
    }

    @Override
    public Apfloat log(Apfloat x, Apfloat base) {
        return helper.log(x, base);
    }

    @Override
    public Apfloat min(Apfloat x, Apfloat y) {
        // Returns x when the two values are equal; max behaves the same way.
        return x.compareTo(y)>0 ? y : x;
    }

    @Override
    public Apfloat max(Apfloat x, Apfloat y) {
        return x.compareTo(y)<0 ? y : x;
    }

    @Override
    public Apfloat abs(Apfloat x) {
        return helper.abs(x);
    }

    @Override
    public Apfloat neg(Apfloat x) {
        return x.negate();
    }

    @Override
    public Apfloat integer(Apfloat x) {
        return x.truncate();
    }

    @Override
    public Apfloat round(Apfloat x) {
        //rounding (9.49)=9, rounding (9.5)=10, rounding(9344.3E-1) = 934, rounding (0.12) = 0
        if (x.scale()>0)
            return ApfloatMath.round(x, x.scale(), RoundingMode.HALF_UP);
        else if (x.scale()==0)
            return createNumber(Math.round(x.doubleValue())+"");
        else
            return zero;
    }

    @Override
    public Apfloat signum(Apfloat x) {
        // The sign (-1, 0 or 1) is returned as an Apfloat with the guard precision.
        return new Apfloat(x.signum(), precisionPlus);
    }

    /**
     * Get random number from [0;1) range.
     *
     * @return A number from [0;1) range.
     */
    @Override
    public Apfloat random() {
        return new Apfloat(Math.random(), precisionPlus);
    }

    @Override
    public Apfloat ceiling(Apfloat x) {
        return x.ceil();
    }

    @Override
    public Apfloat floor(Apfloat x) {
        return x.floor();
    }

    @Override
    public Apfloat pi() {
        if (pi == null) {
            // The helper computes pi at the guard precision, and it is converted to the input base
            // once.
            pi = helper.pi().toRadix(Config.getInstance().getInputBase());
        }
        return pi;
    }

    private Apfloat getTwoPi() {
        if (twoPi == null) {
            // Built from pi(), so calling this also fills the pi cache.
            twoPi = helper.multiply(pi(), new Apfloat("2", precisionPlus));
        }
        return twoPi;
    }

    @Override
    public int compare(Apfloat x, Apfloat y) {
        return x.compareTo(y);
    }

    @Override
    public String toString(Number result) {
        // The true argument asks Apfloat for its pretty (non-exponent) form. The argument must be
        // an Apfloat, or the cast fails.
        return ((Apfloat)result).toString(true);
    }

    @Override
    public Apfloat toRadix(Number x, int radix) {
        return ((Apfloat)x).toRadix(radix);
    }

    @Override
    public Apfloat factorial(Apfloat x) {
        // intValue drops the fraction, so 4.7 is treated as 4.
        final int n = x.intValue();
        if (n < 0) throw new NAResultException();

        // factorials.get(k) holds (k+1)!
        int i;
        // The first call seeds the cache with 1!. n = 0 or 1 then returns one.
        if (factorials.isEmpty()) {
            i = 0;
            factorials.add(one);
        }
        else if (factorials.size() < n) {
            i = factorials.size() - 1;
            factorials.ensureCapacity(n);
        }
        else {
            // The cache already covers n, so the value is a plain lookup. For example, n = 3
            // returns get(2) = 6, and 0! is answered as one.
            return n == 0 ? one : factorials.get(n-1);
        }

        Apfloat val = factorials.get(i);
        // Each step multiplies by i+1 and stores the product at index i, which keeps the rule that
        // index k holds (k+1)!. For example, the first call with n = 4 appends 2, 6 and 24 and
        // returns 24.
        for (i++; i < n; i++) {
            val = multiply(val, new Apfloat(i+1, precisionPlus));
            if (i < factorials.size()) {
                factorials.set(i, val);
            } else {
                factorials.add(val);
            }
        }
        return val;
    }

    @Override
    public BigDecimal toBigDecimal(Apfloat x) {
        // The value is converted through its string form, which BigDecimal must be able to parse.
        return new BigDecimal(x.toString());
    }

    @Override
    public Apfloat fixPrecision(Apfloat x) {
        // Rounds half-up to the configured number of significant digits, dropping the five guard
        // digits.
        return ApfloatMath.round(x, Config.getInstance().getPrecision(), RoundingMode.HALF_UP);
    }
}

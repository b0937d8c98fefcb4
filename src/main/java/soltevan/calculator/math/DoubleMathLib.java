/*
 * Implements the calculator's arithmetic interface for boxed `Double` values, mostly by delegating
 * to `java.lang.Math`. Trigonometric and hyperbolic results within 1E-15 of zero are snapped to
 * zero by `roundToZero`. `factorial` and `fixPrecision` go through `BigDecimal` using the
 * `MathContext` from the shared `Config`. Negative bases with fractional exponents and even roots
 * of negatives throw `ArithmeticException`, and a zeroth root throws `NAResultException`.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

import soltevan.calculator.util.Config;

public class DoubleMathLib implements MathLib<Double> {
  
  private final Double zero = Double.valueOf(0);
  private final Double one = Double.valueOf(1);
  private final Double ten = Double.valueOf(10);
  
  @Override
  public Double zero() {
    return zero;
  }
  
  @Override
  public Double one() {
    return one;
  }
  
  @Override
  public Double ten() {
    return ten;
  }
  
  @Override
  public Double createNumber(double x) {
    return Double.valueOf(x);
  }
  
  @Override
  public Double createNumber(String numStr) {
    return Double.parseDouble(numStr);
  }
  
  @Override
  public Double createNumber(BigDecimal bigdecimal) {
    return Double.valueOf(bigdecimal.doubleValue());
  }
  
  @Override
  public Double add(Double x, Double y) {
    return x + y;
  }
  
  @Override
  public Double subtract(Double x, Double y) {
    return x - y;
  }
  
  @Override
  public Double multiply(Double x, Double y) {
    return x * y;
  }
  
  @Override
  public Double divide(Double x, Double y) {
    return x / y;
  }
  
  @Override
  public Double pow(Double x, Double n) {
    // A negative base is rejected only when the exponent has a fractional part, because `Math.pow`
    // would return NaN: pow(-8, 0.5) throws since 0.5 % 1 is 0.5, while pow(-8, 2) gives 64.
    if (x < 0 && (n % 1) != 0) {
      throw new ArithmeticException("Cannot take even root of a negative number.");
    }
    return Math.pow(x, n);
  }
  
  @Override
  public Double exp(Double x) {
    // A null argument returns e itself, the same value as exp(1).
    if (x != null) {
      return Math.exp(x);
    } else {
      return Double.valueOf(Math.E);
    }
  }
  
  @Override
  public Double sqrt(Double x) {
    if (x < 0) {
      throw new ArithmeticException("Cannot take even root of a negative number.");
    }
    return Math.sqrt(x);
  }
  
  @Override
  public Double root(Double x, Double n) {
    // A zeroth root is rejected here, because 1 / n would be infinite.
    if (n == 0) {
      throw new NAResultException();
    }
    if (x < 0) {
      // For a negative x the root is taken of -x and negated, which only works for odd integer n:
      // root(-8, 3) gives -(8^(1/3)) = -2. Any n whose remainder mod 2 is not exactly 1 throws.
      if ((n % 2) == 1) {
        return -Math.pow(-x, 1 / n);
      } else {
        throw new ArithmeticException("Cannot take even root of a negative number.");
      }
    } else {
      return Math.pow(x, 1 / n);
    }
  }
  
  @Override
  public Double sin(Double x) {
    return roundToZero(Math.sin(x));
  }
  
  @Override
  public Double cos(Double x) {
    return roundToZero(Math.cos(x));
  }
  
  @Override
  public Double tan(Double x) {
    return roundToZero(Math.tan(x));
  }
  
  @Override
  public Double sinh(Double x) {
    return roundToZero(Math.sinh(x));
  }
  
  @Override
  public Double cosh(Double x) {
    return roundToZero(Math.cosh(x));
  }
  
  @Override
  public Double tanh(Double x) {
    return roundToZero(Math.tanh(x));
  }
  
  @Override
  public Double asin(Double x) {
    return roundToZero(Math.asin(x));
  }
  
  @Override
  public Double acos(Double x) {
    return roundToZero(Math.acos(x));
  }
  
  @Override
  public Double atan(Double x) {
    return roundToZero(Math.atan(x));
  }
  
  @Override
  public Double atan2(Double x, Double y) {
    // The arguments are swapped on the way to `Math.atan2`, so `x` here is the horizontal
    // coordinate and `y` the vertical one.
    return roundToZero(Math.atan2(y, x));
  }
  
  @Override
  public Double log(Double x) {
    return Math.log(x);
  }
  
  @Override
  public Double log(Double x, Double base) {
    // Base ten uses `log10` so exact powers give exact results: log(1000, 10) is 3, whereas
    // `ln(1000) / ln(10)` can come out a few ulps away.
    if (ten.equals(base)) {
      return Math.log10(x);
    } else {
      return Math.log(x) / Math.log(base);
    }
  }
  
  @Override
  public Double min(Double x, Double y) {
    return Math.min(x, y);
  }
  
  @Override
  public Double max(Double x, Double y) {
    return Math.max(x, y);
  }
  
  @Override
  public Double abs(Double x) {
    return Math.abs(x);
  }
  
  @Override
  public Double neg(Double x) {
    return -x;
  }
  
  @Override
  public Double ceiling(Double x) {
    return Math.ceil(x);
  }
  
  @Override
  public Double floor(Double x) {
    return Math.floor(x);
  }
  
  @Override
  public Double integer(Double x) {
    // `intValue` truncates toward zero, so -2.7 becomes -2, and values beyond int range saturate
    // at the int limits.
    return Double.valueOf(x.intValue());
  }
  
  @Override
  public Double round(Double x) {
    // `Math.round` rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2.
    return Double.valueOf(Math.round(x));
  }
  
  @Override
  public Double signum(Double x) {
    return Math.signum(x);
  }
  
  @Override
  public Double random() {
    return Math.random();
  }
  
  @Override
  public Double pi() {
    return Math.PI;
  }
  
  @Override
  public int compare(Double x, Double y) {
    return Double.compare(x, y);
  }
  
  @Override
  public String toString(Number result) {
    return result.toString();
  }
  
  @Override
  public Double toRadix(Number x, int radix) {
    return Double.valueOf(x.doubleValue());
  }
  
  @Override
  public Double factorial(Double x) {
    // The argument is truncated to an int before the factorial, so factorial(4.9) is computed as
    // 4! = 24.
    return BigMath.factorial(x.intValue(), Config.getInstance().getMathContext()).doubleValue();
  }
  
  @Override
  public BigDecimal toBigDecimal(Double x) {
    // `new BigDecimal(double)` keeps the exact binary value, so 0.1 becomes a long expansion
    // beginning 0.1000000000000000055.
    return new BigDecimal(x.doubleValue());
  }
  
  @Override
  public Double fixPrecision(Double x) {
    // NaN and the infinities cannot be turned into a `BigDecimal`, so they pass through unchanged.
    // Finite values are rounded to the configured precision.
    if (Double.isFinite(x)) {
      return new BigDecimal(x, Config.getInstance().getMathContext()).doubleValue();
    } else {
      return x;
    }
  }
  
  private double roundToZero(double x) {
    // Snaps floating-point noise to zero: `Math.sin(Math.PI)` is about 1.22E-16, so sin(pi)
    // becomes exactly 0.
    if (Math.abs(x) < 1E-15) {
      return 0;
    } else {
      return x;
    }
  }
  
}

package soltevan.calculator.math;

import java.math.BigDecimal;

/**
 *
 * The arithmetic of one kind of number (Double, BigDecimal, Apfloat or fraction) that Evaluator computes with
 */
public interface MathLib<T extends Number> {
    /**
     * The constants come from the library, so that a computation stays in one number type.
     */
    T zero();

    T one();

    T ten();

    T createNumber(double x);

    T createNumber(String numStr);

    T createNumber(BigDecimal bigDecimal);

    T add(T x, T y);

    T subtract(T x, T y);

    T multiply(T x, T y);

    T divide(T x, T y);

    T pow(T x, T n);

    /** e^x, or e itself when x is null */
    T exp(T x);

    T sqrt(T x);

    /** the n-th root of x */
    T root(T x, T n);

    T sin(T x);

    T cos(T x);

    T tan(T x);

    T sinh(T x);

    T cosh(T x);

    T tanh(T x);

    T asin(T x);

    T acos(T x);

    T atan(T x);

    T atan2(T x, T y);

    T log(T x);

    T log(T x, T base);

    T min(T x, T y);

    T max(T x, T y);

    T abs(T x);

    T neg(T x);

    T ceiling(T x);

    T floor(T x);

    T integer(T x);

    T round(T x);

    T signum(T x);

    T random();

    T pi();

    int compare(T x, T y);

    /**
     * Takes any Number, not only T, so that a value of another library can be printed.
     */
    String toString(Number result);

    /**
     * Takes any Number; the result is of this library's type.
     */
    T toRadix(Number x, int radix);

    T factorial(T x);

    BigDecimal toBigDecimal(T x);

    T fixPrecision(T x);
}

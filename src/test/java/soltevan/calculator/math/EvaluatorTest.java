/*
 * Checks the evaluator on the shared Config: plain arithmetic and user functions under the double
 * and apfloat libraries and under fraction mode, exact fractions in Num and BigMath, and how
 * MathExpression parses declarations and new names. The settings that the tests change are saved
 * before any test and put back after all of them, and the angle unit is set to degrees throughout.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LicenseSMC;

class EvaluatorTest {
    /**
     * Values saved in init so that restore can put the shared Config back as it was.
     */
    private static int mathLibrary;
    private static int angleUnit;
    private static boolean fraction;

    @BeforeAll
    static void init() {
        // Config is initialised only if nothing in the same JVM has done so already.
        if (Config.getInstance() == null) {
            Config.init();
            LicenseSMC.init();
        }
        mathLibrary = Config.getInstance().getMathLibrary();
        angleUnit = Config.getInstance().getAngleUnit();
        fraction = Config.getInstance().isFraction();
        // In degrees sin(90) gives exactly 1, which the first test relies on.
        Config.getInstance().setAngleUnit(Evaluator.ANGLE_DEGREE);
    }

    @AfterAll
    static void restore() {
        Config.getInstance().setMathLibrary(mathLibrary);
        Config.getInstance().setAngleUnit(angleUnit);
        Config.getInstance().setFraction(fraction);
    }

    /**
     * Evaluates the text with false as the second argument and compares the result as a double.
     */
    private static double eval(String text) {
        return Evaluator.getInstance().evaluate(new MathExpression(text), false).doubleValue();
    }

    /**
     * The value 0 stands for the apfloat library with fraction mode on, so the same sums run three
     * ways.
     */
    @ParameterizedTest
    @ValueSource(ints = { Config.MATH_LIBRARY_DOUBLE, Config.MATH_LIBRARY_APFLOAT, 0 })
    void evaluatesWithEachLibrary(int library) {
        Config.getInstance().setFraction(library == 0);
        Config.getInstance().setMathLibrary(library == 0 ? Config.MATH_LIBRARY_APFLOAT : library);
        // The library setting has no effect until updateMathLibrary is called.
        Config.getInstance().updateMathLibrary();

        assertEquals(14, eval("2+3*4"), 1e-12);
        assertEquals(-1, eval("-(3-2)"), 1e-12);
        assertEquals(1, eval("sin(90)"), 1e-12);
        assertEquals(120, eval("5!"), 1e-12);
        // The percent sign divides by 100, so 50% gives 0.5.
        assertEquals(0.5, eval("50%"), 1e-12);
        assertEquals(8, eval("2^3"), 1e-12);

        new MathExpression("f(x)=x^2"); // a definition registers the function
        assertEquals(9, eval("f(3)"), 1e-12);
        // Two conditional definitions of g form a recursion: g(4) = 4*3*2*g(1) = 24, where g(1) =
        // 1 comes from the n<=1 case.
        new MathExpression("g(n)=1;n<=1");
        new MathExpression("g(n)=n*g(n-1);n>1");
        assertEquals(24, eval("g(4)"), 1e-12);

        // A name that is neither defined nor declared fails with NAResultException.
        assertThrows(NAResultException.class, () -> eval("undefinedName+1"));
    }

    @Test
    void fractionModeKeepsExactFractions() {
        Config.getInstance().setFraction(true);
        // In fraction mode 1/3 + 1/6 stays exact as 1/2.
        assertEquals("1/2", Evaluator.getInstance().evaluate(new MathExpression("1/3+1/6"), false).toString());

        MathContext mc = Config.getInstance().getMathContext();
        Num quarter = new Num(new BigDecimal("0.25"));
        // Exact roots and negative powers stay fractions: 0.25^0.5 is 1/2 and 0.25^-2 is 16.
        assertEquals("1/2", quarter.pow(new Num(new BigDecimal("0.5")), mc).toString());
        assertEquals("16", quarter.pow(new Num(new BigDecimal("-2")), mc).toString());
        // (1 - 1/4) * -1 gives -3/4.
        assertEquals("-3/4", Num.ONE.subtract(quarter, mc).multiply(new Num(new BigDecimal("-1")), mc).toString());
        assertThrows(ArithmeticException.class, () -> Num.ONE.divide(Num.ZERO, mc));

        // the series of atan is kept within its range for negative values too
        assertEquals(-78.69006752597979, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> eval("atan(-5)")), 1e-9);
        // A negative base with a whole-valued exponent written as 2.0 still gives 4 for (-2)^2.0.
        assertEquals(0, new BigDecimal("4").compareTo(BigMath.pow(new BigDecimal("-2"), new BigDecimal("2.0"), mc)));
    }

    @Test
    void parsesDeclarationsAndNewNames() {
        // an undeclared function gets its new name, also under a sign and brackets, or before % or !
        for (String text : new String[] { "-(newf(2))", "newf(2)%", "newf(2)!" }) {
            // Each text, with its sign, brackets, % or !, still gives one new name, newf(x).
            assertEquals(List.of("newf(x)"), new MathExpression(text).getNewExpressionNames(), text);
        }
        // a left side whose name can't be a function's is parsed whole
        new MathExpression("2a(x)=5");

        // with ; between parameters, the condition follows the first ; outside brackets
        char comma = MathExpression.PARAMETER_COMMA_CHAR;
        // PARAMETER_COMMA_CHAR is a static that every later parse uses, so it is restored in
        // finally even when an assertion fails.
        MathExpression.PARAMETER_COMMA_CHAR = ';';
        try {
            new MathExpression("k(n)=max(n;0);n>0");
            new MathExpression("k(n)=5;n<=0");
            // k(3) takes the n>0 case, max(3;0) = 3, while k(-3) takes the n<=0 case, which gives
            // 5.
            assertEquals(3, eval("k(3)"), 1e-12);
            assertEquals(5, eval("k(-3)"), 1e-12);
        } finally {
            MathExpression.PARAMETER_COMMA_CHAR = comma;
        }
    }
}

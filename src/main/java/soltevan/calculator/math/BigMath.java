/*
 * Arbitrary-precision math on BigDecimal: constants to several hundred digits, factorials memoised
 * in a shared list, n-th roots by bisection then Newton–Raphson, real and integer powers,
 * trigonometric functions and their inverses, and the natural logarithm. Real powers are built
 * from integer powers and roots, and the inverse trig functions from arctan and square roots, so
 * most entry points run through pow and root. Series loops work with a few extra guard digits,
 * stop once the partial sum no longer changes, and then round to the caller's MathContext. Every
 * long loop calls checkThread, which turns low-memory and cancel signals into exceptions that end
 * the computation.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;

import soltevan.calculator.util.License;

public class BigMath {

	public static final BigDecimal E = new BigDecimal("2.718281828459045235360287471352662497757247093699959574966967627724076630353547594571382178525166427427466391932003059921817413596629043572900334295260595630738132328627943490763233829880753195251019011573834187930702154089149934884167509244761460668082264800168477411853742345442437107539077744992069551702761838606261331384583000752044933826560297606737113200709328709127443747047230696977209310141692836819025515108657463772111252389784425056953696770785449969967946864454905987931636889230098793127736178215424999229576351482208269895193668033182528869398496465105820939239829488793320362509443117301238197068416140397019837679320683282376464804295311802328782509819455815301756717361332069811250996181881593041690351598888519345807273866738589422879228499892086805825749279610484198444363463244968487560233624827041978623209002160990235304369941849146314093431738143640546253152096183690888707016768396424378140592714563549061303107208510383750510115747704171898610687396965521267154688957035035");
	public static final BigDecimal PI = new BigDecimal("3.141592653589793238462643383279502884197169399375105820974944592307816406286208998628034825342117067982148086513282306647093844609550582231725359408128481117450284102701938521105559644622948954930381964428810975665933446128475648233786783165271201909145648566923460348610454326648213393607260249141273724587006606315588174881520920962829254091715364367892590360011330530548820466521384146951941511609433057270365759591953092186117381932611793105118548074462379962749567351885752724891227938183011949129833673362440656643086021394946395224737190702179860943702770539217176293176752384674818467669405132000568127145263560827785771342757789609173637178721468440901224953430146549585371050792279689258923542019956112129021960864034418159813629774771309960518707211349999998372978049951059731732816096318595024459455346908302642522308253344685035261931188171010003137838752886587533208381420617177669147303598253490428755468731159562863882353787593751957781857780532171226806613001927876611195909216420199");
	public static final BigDecimal ZERO = BigDecimal.ZERO;
	public static final BigDecimal ONE = BigDecimal.ONE;
	public static final BigDecimal TWO = new BigDecimal(2);
	public static final BigDecimal THREE = new BigDecimal(3);
	public static final BigDecimal FOUR = new BigDecimal(4);
	public static final BigDecimal FIVE = new BigDecimal(5);
	public static final BigDecimal N_180 = new BigDecimal(180);
	public static final BigDecimal N_200 = new BigDecimal(200);

	/**
	 * Holds k! at index k. Indices 0 and 1 get ONE in the static block, so 0! and 1! come straight
	 * from the list.
	 */
	private static ArrayList<BigDecimal> factorials = new ArrayList<BigDecimal>();
	/**
	 * Context of the last rebuild of the factorial list; a request with a higher precision than
	 * this one rebuilds the list from 2.
	 */
	private static MathContext factorialMathContext = null;

	static {
		factorials.add(BigDecimal.ONE);
		factorials.add(BigDecimal.ONE);

	}

	public static BigDecimal factorial(int n, MathContext mc) throws NAResultException {
		if (n < 0) {
			throw new NAResultException();
		}
		int i;
		// First use or a finer precision restarts from 1; otherwise a cached n returns at once, or
		// the loop resumes from the largest stored index. Example: after factorial(5) the list is
		// [1,1,2,6,24,120], so factorial(7) resumes at i=5 with 120 and appends 720 and 5040.
		if (factorials.isEmpty() || factorialMathContext == null || factorialMathContext.getPrecision() < mc.getPrecision()) {
			i = 1;
			factorialMathContext = mc;
		} else if (factorials.size() > n) {
			return factorials.get(n);
		} else {
			i = factorials.size() - 1;
		}
		BigDecimal val;
		if (i == 1) {
			val = BigDecimal.ONE;
		} else {
			val = factorials.get(i);
		}
		i++;
		for (; i <= n; i++) {
			val = val.multiply(new BigDecimal(i));
			// A rebuild overwrites existing entries and growth appends, which keeps each index
			// equal to its k.
			if (i < factorials.size()) {
				factorials.set(i, val);
			} else {
				factorials.add(val);
			}
		}
		return val;
	}

	/**
	 * Real n-th root. A negative n gives the reciprocal, a negative num with odd n gives a negated
	 * root, and an even root of a negative num throws. Example: root(3, -8) takes the cube root of
	 * 8, which is 2, and then negates it to -2.
	 */
	public static BigDecimal root(BigInteger n, BigDecimal num, MathContext mathContext) throws NAResultException {
		if (n.compareTo(BigInteger.ZERO) == 0) {
			throw new NAResultException();
		}
		if (num.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}

		// if n is negative
		boolean negativeRoot = false;
		if (n.compareTo(BigInteger.ZERO) < 0) {
			negativeRoot = true;
			n = n.abs();
		}

		// if num is negative
		boolean negativeNum = false;
		if (num.compareTo(BigDecimal.ZERO) == -1) {
			negativeNum = true;
			num = num.abs();

			if (n.remainder(new BigInteger("2")).compareTo(BigInteger.ZERO) == 0) {
				throw new ArithmeticException("Cannot take even root of a negative number.");
			}
		}

		// nn and nn_1 hold n and n−1 as BigDecimal for the Newton step x' = ((n−1)x +
		// num/x^(n−1))/n.
		BigDecimal nn = new BigDecimal(n);
		BigInteger n_1 = n.subtract(BigInteger.ONE);
		BigDecimal nn_1 = new BigDecimal(n_1);

		BigDecimal xk1 = null;
		boolean guess;

		// initial guess (double can handle up to 1e308)
		double doubleValue = num.doubleValue();
		double doublePow;
		guess = true;
		if (doubleValue == 0.0 || Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
			// initial guess is in the range
		} else {
			doublePow = Math.pow(doubleValue, 1. / n.doubleValue());
			if (doublePow == 0.0 || Double.isNaN(doublePow) || Double.isInfinite(doublePow)) {
				// initial guess is in the range
			} else {
				xk1 = new BigDecimal(doublePow, mathContext);
			}
		}
		// guess is set true and never cleared, so the start point always comes from the bisection
		// bracket built below, and the double-based value is replaced.
		if (guess) {

			// e is read from the scientific-notation exponent when toString gives one, otherwise
			// from the string length; eStr is the exponent text used to size the bracket.
			String numStr = num.toString();
			int eIndex = numStr.indexOf('E');
			String eStr = null;
			BigInteger e;
			if (eIndex == -1) {
				int dot = numStr.indexOf('.');
				if (dot == -1) {
					eStr = String.valueOf(numStr.length() - 1);
				} else {
					eStr = String.valueOf(dot - 1);
				}
				e = new BigInteger(String.valueOf(numStr.length() - 1));
			} else {
				eStr = numStr.substring(eIndex + 1);
				if (eStr.startsWith("+")) {
					eStr = eStr.substring(1);
				}
				e = new BigInteger(eStr);
			}
			BigDecimal min = BigDecimal.ZERO, max = null;

			int MAX_TRY_LOOP;
			// When e ≥ n, the top of the bracket is 10^(e/n+1). Example: num=1E+12 and n=2 give
			// newe=6 and max=10E6, which is searched from 0 in 20 halvings.
			if (e.compareTo(n) >= 0) {
				BigInteger newe = e.divide(n);
				eStr = "E+" + newe;
				max = new BigDecimal("10E" + newe, mathContext);
				MAX_TRY_LOOP = 20;
			} else {
				int eLen = eStr.length();
				if (eStr.charAt(0) == '-') {
					eLen--;
				}
				int n_e_diff = 0, i;
				char firstDigit = '0';
				if (e.compareTo(BigInteger.ZERO) >= 0) {
					// For 0 ≤ e < n, n_e_diff sets the number of zeros in the bracket prefix. With
					// n=3 and num=27, e=1 and n_e_diff=1−1−1−2=−3, so the bracket is simply
					// [0,10].
					n_e_diff = n.toString().length() - 1 - eLen - 2;

					firstDigit = '1';
					if (n_e_diff <= 0) {
						max = BigDecimal.TEN;
					}
					MAX_TRY_LOOP = 25;
				} else {
					// For a negative e, the root has about |e/n| leading zeros after the point.
					// Example: num=1E-10 and n=2 give n_e_diff=4, prefix 0.0000 and the bracket
					// [0.000000, 0.000010]; when |e| < n, the bracket is [0,1].
					n_e_diff = Math.abs(e.divide(n).intValue()) - 1;

					firstDigit = '0';
					if (n_e_diff == -1) {
						max = BigDecimal.ONE;
					}
					MAX_TRY_LOOP = 15;
				}

				if (max == null) {
					char[] c = new char[2 + n_e_diff];
					c[0] = firstDigit;
					c[1] = '.';
					for (i = 2; i < n_e_diff + 2; i++) {
						c[i] = '0';
					}
					String prefix = new String(c);
					min = new BigDecimal(prefix + "00", mathContext);
					max = new BigDecimal(prefix + "10", mathContext);
				}

			}

			int comparePow;
			BigDecimal v;
			// v starts at the midpoint of the bracket; a bracket that has collapsed to one point
			// is returned as it is.
			v = min.add(max, mathContext).divide(TWO, mathContext);

			if (min.compareTo(max) == 0) {
				return v;
			}
			// bisection between min and max
			for (int i = 0; i < MAX_TRY_LOOP; i++) {
				if (min.compareTo(max) == 0) {
					break;
				}
				checkThread();
				comparePow = pow(v, n, mathContext).compareTo(num);
				if (comparePow == 0) {
					break;
				} else if (comparePow < 0) {
					min = v;
				} else {
					max = v;
				}
				v = min.add(max, mathContext).divide(TWO, mathContext);
			}
			xk1 = v;
		}
		BigDecimal xk;
		// The loop repeats until two successive estimates differ by no more than ten units in the
		// last place of the newest one.
		do {
			checkThread();
			xk = xk1;

			// Newton Raphson
			BigDecimal pow = pow(xk, n_1, mathContext);
			BigDecimal divide = num.divide(pow, mathContext);
			BigDecimal multiply = nn_1.multiply(xk, mathContext);
			BigDecimal add = multiply.add(divide, mathContext);
			xk1 = add.divide(nn, mathContext);
		} while (xk1.subtract(xk, mathContext).abs(mathContext).compareTo(xk1.ulp().multiply(BigDecimal.TEN)) > 0);

		// Roots were taken of |n| and |num|, so the signs are restored here: the reciprocal for a
		// negative n, negation for a negative num.
		if (negativeRoot) {
			xk1 = BigDecimal.ONE.divide(xk1, mathContext);
		}
		if (negativeNum) {
			xk1 = xk1.negate();
		}
		return xk1;
	}

	/**
	 * Called in every long loop so a computation can stop between iterations. A low-memory signal
	 * raises OutOfMemoryError. Otherwise, depending on License.isGC3(), either the static cancel
	 * flag is consumed and reset before CancelException is thrown, or an InterruptedException from
	 * the zero-length sleep becomes CancelException.
	 */
	public static void checkThread() {
		if (MemoryWarningSystem.isOutOfMemory()) {
			throw new OutOfMemoryError();
		} 
		if(License.isGC3()){
			if (cancel) {
				cancel = false;
				System.out.println("**Cancelled**");
				throw new CancelException();
			}
		}else {
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				throw new CancelException();
			}
		}
	}

	public static void setCancel(boolean cancel) {
		BigMath.cancel = cancel;
	}

	// for calculation the thread had been stopped before completed, should set this flag to true
	private static boolean cancel = false;

	/**
	 * Real power num^pow, built as num^(integer part) times (10^k-th root of num)^(fractional
	 * digits), where k is the number of fractional digits. Example: pow=2.5 gives num^2 ×
	 * (num^(1/10))^5. The parts run at twice the requested precision; a negative base needs an
	 * integral exponent, and a negative exponent takes the reciprocal.
	 */
	public static BigDecimal pow(BigDecimal num, BigDecimal pow, MathContext mathContext) throws NAResultException {
		if (num.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}

		// if num is negative
		if (num.compareTo(BigDecimal.ZERO) == -1) {
			try {
				pow.toBigIntegerExact();
			} catch (ArithmeticException e) {
				throw new ArithmeticException("Cannot raise negative number to power of fraction.");
			}
		}

		int powSign = pow.signum();
		if (powSign == -1) {
			pow = pow.abs();
		}

		// stripTrailingZeros lets a value such as 3.0 count as an integer, so no root is taken.
		String s = pow.stripTrailingZeros().toPlainString();
		int indexOfDot = s.indexOf(".");
		MathContext highMathContext = new MathContext(mathContext.getPrecision() * 2, mathContext.getRoundingMode());
		BigDecimal p1 = pow(num, pow.toBigInteger(), highMathContext);

		if (indexOfDot == -1) {
			// pow is interger format.
			num = p1;
		} else {
			// pow is fraction format.
			String fstr = s.substring(indexOfDot + 1);

			int fstrLen = fstr.length();
			BigInteger rootn = BigInteger.TEN.pow(fstrLen);
			BigDecimal p2 = root(rootn, num, highMathContext);

			BigInteger f = new BigInteger(fstr);
			BigDecimal p3 = pow(p2, f, highMathContext);

			num = p1.multiply(p3, highMathContext);
		}
		if (powSign == -1 && num.compareTo(BigDecimal.ZERO) != 0) {
			num = BigDecimal.ONE.divide(num, mathContext);
		}
		// plus(mathContext) rounds the high-precision result back to the caller's precision.
		num = num.plus(mathContext);
		return num;
	}

	/**
	 * Integer power for exponents beyond int range. The decimal digits are cut into 8-digit chunks
	 * from the left, and each step raises the running result to 10^8 and multiplies in base to the
	 * next chunk. Example: exp=123456789012 gives base^1234, then (base^1234)^100000000 ×
	 * base^56789012.
	 */
	public static BigDecimal pow(BigDecimal base, BigInteger exp, MathContext mc) {
		String expStr = exp.toString();
		int len = expStr.length();
		// The first chunk takes the leftover len % 8 digits, or a full 8, so that every later
		// chunk is exactly 8 digits long.
		int remainder = len % 8;
		int next;
		if (remainder == 0) {
			next = 8;
		} else {
			next = remainder;
		}
		String nextStr = expStr.substring(0, next);
		BigDecimal result = base.pow(Integer.parseInt(nextStr), mc);
		next = next + 8;
		for (;; next += 8) {
			if (next > len) {
				break;
			}
			checkThread();
			nextStr = expStr.substring(next - 8, next);
			result = result.pow(100000000, mc).multiply(base.pow(Integer.parseInt(nextStr), mc), mc);
		}
		return result;
	}

	/*========================TRIGONOMETRY======================================================================*/

	public static BigDecimal sin(BigDecimal x, MathContext orgmc) {
		// Input is reduced modulo 2π. Values within one ulp of 2π of zero, and exactly ±π, return
		// zero at once.
		BigDecimal twoPI = PI.multiply(TWO, orgmc);
		// sin(x)= sin(x+2Pi)
		x = x.remainder(twoPI, orgmc);
		if (x.abs().compareTo(twoPI.ulp()) < 0) {
			return ZERO;
		}
		// sin(pi) = sin(-pi) = 0		
		int compareToPI = x.compareTo(PI.plus(orgmc));
		int compareToNegPI = x.compareTo(PI.negate(orgmc));
		if (compareToPI == 0 || compareToNegPI == 0) {
			return ZERO;
		}
		// x = x + 2pi when x<-pi
		// x = x - 2pi when x>pi
		if (compareToPI > 0) {
			x = x.subtract(twoPI, orgmc);
		} else if (compareToNegPI < 0) {
			x = x.add(twoPI, orgmc);
		}

		// Odd symmetry: the series works on |x| and the result is negated at the end. Then
		// sin(π−x)=sin x folds x into [0, π/2], where the series converges fastest.
		boolean negateResult = false;
		if (x.compareTo(ZERO) < 0) {
			x = x.negate();
			negateResult = true;
		}

		BigDecimal pi_div_2 = PI.divide(TWO, orgmc);
		if (x.compareTo(pi_div_2) > 0) {
			x = PI.subtract(x, orgmc);
		}

		// the computation sequence:
		// x - x^3/(2*3) + x^5/(2*3*4*5) - x^7/(2*3*4*5*6*7) + ...

		MathContext mc = new MathContext(orgmc.getPrecision() + 7, orgmc.getRoundingMode());
		// Seven guard digits absorb rounding in the series; the loop ends when adding a term
		// leaves the sum unchanged at that precision.
		BigDecimal x2 = x.multiply(x, mc);
		BigDecimal upper = x2.multiply(x, mc);
		BigDecimal lower = TWO.multiply(THREE, mc);
		BigDecimal add = upper.divide(lower, mc);
		BigDecimal oldResult = x;
		BigDecimal result = x.subtract(add);
		BigDecimal n = FOUR;
		boolean neg = false;
		while (result.compareTo(oldResult) != 0) {
			checkThread();
			// Each step multiplies the numerator by x² and the denominator by the next two
			// integers, so the terms are x^(2k+1)/(2k+1)! with alternating signs. neg starts false
			// because the x³ term was already subtracted.
			upper = upper.multiply(x2, mc);
			lower = lower.multiply(n, mc);
			n = n.add(BigDecimal.ONE, mc);
			lower = lower.multiply(n, mc);
			n = n.add(BigDecimal.ONE, mc);
			add = upper.divide(lower, mc);
			if (neg) {
				add = add.negate();
			}
			oldResult = result;
			result = result.add(add, mc);
			neg = !neg;
		}
		// Rounds to the caller's precision, then fixes the scale at precision−1 decimal places.
		result = result.plus(orgmc).setScale(orgmc.getPrecision() - 1, orgmc.getRoundingMode());
		if (negateResult) {
			result = result.negate();
		}

		return result;
	}

	public static BigDecimal cos(BigDecimal x, MathContext orgmc) {
		// cos(x) = sin(x+pi/2)
		return sin(x.add(PI.divide(TWO, orgmc), orgmc), orgmc);
	}

	/**
	 * Quotient of sin and cos at the same precision; if cos rounds to zero, BigDecimal.divide
	 * throws ArithmeticException.
	 */
	public static BigDecimal tan(BigDecimal x, MathContext orgmc) {
		return sin(x, orgmc).divide(cos(x, orgmc), orgmc);
	}

	/**
	 * Uses arcsin x = π/2 − arccos x, so its accuracy follows arccos.
	 */
	public static BigDecimal arcsin(BigDecimal x, MathContext orgmc) throws NAResultException {
		return PI.divide(TWO, orgmc).subtract(arccos(x, orgmc), orgmc);
	}

	/**
	 * Half-angle form arccos x = 2·arctan(√(1−x²)/(1+x)), with one extra digit for the inner
	 * steps. Example: x=0 gives 2·arctan(1), which is π/2.
	 */
	public static BigDecimal arccos(BigDecimal x, MathContext orgmc) throws NAResultException {
		MathContext mc1 = new MathContext(orgmc.getPrecision() + 1, orgmc.getRoundingMode());
		return arctan(root(new BigInteger("2"), ONE.subtract(x.multiply(x, mc1)), mc1).divide(x.add(ONE), mc1), mc1).multiply(TWO,
				orgmc);
	}

	public static BigDecimal arctan(BigDecimal x, MathContext orgmc) throws NAResultException {
		// Above 0.9 the series converges slowly, so arctan x = 2·arctan((√(1+x²)−1)/x) first
		// shrinks the argument. Example: x=1 becomes 2·arctan(√2−1), about 2·arctan(0.414). The
		// recursion repeats until |x| ≤ 0.9.
		if (x.abs().compareTo(new BigDecimal("0.9")) > 0) {
			MathContext mc1 = new MathContext(orgmc.getPrecision() + 1, orgmc.getRoundingMode());
			BigDecimal sqrt = root(new BigInteger("2"), ONE.add(x.multiply(x, mc1)), mc1);
			BigDecimal arctan = arctan(sqrt.subtract(ONE).divide(x, mc1), mc1);
			return arctan.multiply(TWO, orgmc);
		}
		// Series x − x³/3 + x⁵/5 − …: the x³ term is already applied, so neg starts false and the
		// next term is added. Only the odd denominator moves on, by 2 each step.
		MathContext mc = new MathContext(orgmc.getPrecision() + 6, orgmc.getRoundingMode());
		BigDecimal x2 = x.multiply(x, mc);
		BigDecimal upper = x2.multiply(x, mc);
		BigDecimal lower = THREE;
		BigDecimal add = upper.divide(lower, mc);
		BigDecimal oldResult = x;
		BigDecimal result = x.subtract(add);
		BigDecimal n = FIVE;
		boolean neg = false;
		// Both sums are compared after rounding to mc, so the loop ends once a term no longer
		// changes the sum at the working precision.
		while (result.plus(mc).compareTo(oldResult.plus(mc)) != 0) {
			checkThread();
			upper = upper.multiply(x2, mc);
			lower = n;
			n = n.add(TWO, mc);
			add = upper.divide(lower, mc);
			if (neg) {
				add = add.negate();
			}
			oldResult = result;
			result = result.add(add, mc);
			neg = !neg;
		}
		return result.plus(orgmc).setScale(orgmc.getPrecision() - 1, orgmc.getRoundingMode());
	}

	/**
	 * Angle of the point (down, up) in (−π, π]. down=0 gives ±π/2 by the sign of up, and the
	 * origin throws NAResultException. For down<0 the arctan result is moved into the right
	 * quadrant: π is added when up≥0, and −π when up<0.
	 */
	public static BigDecimal arctan2(BigDecimal up, BigDecimal down, MathContext mc) throws NAResultException {
		if (down.compareTo(ZERO) == 0) {
			if (up.compareTo(ZERO) > 0) {
				return PI.divide(TWO, mc);
			} else if (up.compareTo(ZERO) < 0) {
				return PI.divide(TWO, mc).negate();
			}
			throw new NAResultException();
		}

		BigDecimal atan = arctan(up.divide(down, mc), mc);

		if (down.compareTo(ZERO) > 0) {
			return atan;
		}
		if (up.compareTo(ZERO) >= 0) {
			return PI.add(atan, mc);
		}
		return PI.negate().add(atan, mc);
	}

	public static BigDecimal ln(BigDecimal x, MathContext orgmc) {

		// For x ≥ 1 this is the count of integer digits: unscaled digits minus scale. Example:
		// 123.45 has unscaled value 12345 and scale 2, so exponent is 3 and ln(123.45) =
		// ln(0.12345) + 3·ln 10.
		int exponent = x.unscaledValue().toString().length() - x.scale();

		/*
		ln(x) = ln(x * 10^-exponent) + exponent * ln(10)
		 */

		if (x != BigDecimal.TEN && exponent > 0) {
			// The identity test against the shared TEN lets lnOf10's own call skip this reduction
			// and go to the series, which ends the recursion. Values whose exponent is ≤ 0 also go
			// straight to the series.
			return ln(x.scaleByPowerOfTen(-exponent), orgmc).add(new BigDecimal(exponent).multiply(lnOf10(orgmc), orgmc), orgmc); //exponent small: conversion ok.
		} else {

			MathContext mc = new MathContext(orgmc.getPrecision() + 6, orgmc.getRoundingMode());
			// Series ln x = 2(y + y³/3 + y⁵/5 + …) with y=(x−1)/(x+1); the sum stops when a term
			// no longer changes it.
			x = x.subtract(ONE).divide(x.add(ONE), mc);
			BigDecimal x2 = x.multiply(x, mc);
			BigDecimal upper = x2.multiply(x, mc);
			BigDecimal lower = THREE;
			BigDecimal add = TWO.multiply(upper.divide(lower, mc), mc);
			BigDecimal oldResult = TWO.multiply(x, mc);
			BigDecimal result = oldResult.add(add);
			while (result.compareTo(oldResult) != 0) {
				checkThread();
				upper = upper.multiply(x2, mc);
				lower = lower.add(TWO, mc);
				add = TWO.multiply(upper.divide(lower, mc), mc);
				oldResult = result;
				result = result.add(add, mc);
			}
			result = result.plus(orgmc).setScale(orgmc.getPrecision() - 1, orgmc.getRoundingMode());
			return result;
		}
	}

	/**
	 * Cached ln 10, recomputed in lnOf10 whenever a higher precision than its stored digits is
	 * requested.
	 */
	private static BigDecimal LN_10; 

	private static BigDecimal lnOf10(MathContext mc) {
		if (LN_10 == null || LN_10.precision() < mc.getPrecision()) {
			LN_10 = ln(BigDecimal.TEN, mc);
		}
		return LN_10;
	}
}

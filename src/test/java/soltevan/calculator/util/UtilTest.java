/*
 * Checks how Util formats results and parses typed numbers under different Config settings, plus a
 * save and load round trip through a file. init copies the shared Config's settings once, and
 * restore writes them back after all tests and rebuilds the formatter. Before each test, defaults
 * resets to Apfloat, precision 40, scientific mode 1, unlimited decimal places and number format 0
 * with grouping, so no test sees another's changes. Formatting cases go through round, and any
 * change of format index or grouping goes through numberFormat so the formatter is rebuilt to
 * match.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apfloat.Apfloat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.math.Num;

class UtilTest {
	private static Config config;
	private static int format, scientific, maxE, places, precision, library;
	private static boolean comma, limit, fix;

	@BeforeAll
	static void init() {
		// Config.init and LicenseSMC.init run only when no Config instance exists yet, so a config
		// already set up in the same JVM is reused.
		if (Config.getInstance() == null) {
			Config.init();
			LicenseSMC.init();
		}
		// These fields hold the settings as they were before any test here changed them, for
		// restore to put back.
		config = Config.getInstance();
		format = config.getNumberFormat();
		comma = config.isComma();
		scientific = config.getShowScientific();
		maxE = config.getScientificMaxE();
		limit = config.isLimitDecimalPlaces();
		places = config.getDecimalPlaces();
		fix = config.isFixDecimalPlaces();
		precision = config.getPrecision();
		library = config.getMathLibrary();
	}

	@AfterAll
	static void restore() {
		config.setNumberFormat(format);
		config.setComma(comma);
		config.setShowScientific(scientific);
		config.setScientificMaxE(maxE);
		config.setLimitDecimalPlaces(limit);
		config.setDecimalPlaces(places);
		config.setFixDecimalPlaces(fix);
		config.setPrecision(precision);
		config.setMathLibrary(library);
		// The formatter is rebuilt after the restored format and grouping are set, in the same
		// order numberFormat uses.
		Util.updateDecimalFormatter();
	}

	@BeforeEach
	void defaults() {
		config.setMathLibrary(Config.MATH_LIBRARY_APFLOAT);
		config.setPrecision(40);
		config.setShowScientific(1);
		config.setScientificMaxE(5);
		config.setLimitDecimalPlaces(false);
		config.setFixDecimalPlaces(false);
		// Format 0 with grouping gives comma thousands separators and a dot decimal point, as
		// scientificNever expects.
		numberFormat(0, true);
	}

	private static void numberFormat(int index, boolean grouping) {
		config.setNumberFormat(index);
		config.setComma(grouping);
		Util.updateDecimalFormatter();
	}

	private static String round(String number) {
		return Util.roundCalResult(new BigDecimal(number));
	}

	@Test
	void scientificNever() {
		// Under mode 1 neither a large nor a tiny value gets an exponent: 1E-6 is written out as
		// 0.000001.
		assertEquals("1,234,567.5", round("1234567.5"));
		assertEquals("0.000001", round("1E-6"));
		numberFormat(0, false);
		assertEquals("1234567.5", round("1234567.5"));
	}

	@Test
	void scientificAlways() {
		// Mode 2 puts every nonzero value in exponent form, for example 1234.5 becomes 1.2345E3,
		// while zero stays "0".
		config.setShowScientific(2);
		assertEquals("1.2345E3", round("1234.5"));
		assertEquals("1.2E-4", round("0.00012"));
		assertEquals("0", round("0"));
	}

	@Test
	void scientificWhenPastMaxExponent() {
		// Mode 3 with maxE 5 switches on the exponent's size: 123456 (E5) and 0.00001 (E-5) stay
		// plain, but 1234567 (E6) and -0.000001 (E-6) turn scientific.
		config.setShowScientific(3);
		assertEquals("123,456", round("123456"));
		assertEquals("1.234567E6", round("1234567"));
		assertEquals("0.00001", round("0.00001"));
		assertEquals("-1E-6", round("-0.000001"));
	}

	@Test
	void limitedAndFixedDecimalPlaces() {
		// With two places, 3.14159 is cut to 3.14, but 2.5 keeps one digit because unfixed places
		// drop trailing zeros.
		config.setLimitDecimalPlaces(true);
		config.setDecimalPlaces(2);
		assertEquals("3.14", round("3.14159"));
		assertEquals("2.5", round("2.5"));
		config.setShowScientific(2);
		// 99960000 is 9.996E7, and rounding the mantissa to two places gives 10.00, which carries
		// to 1E8.
		assertEquals("1E8", round("99960000"));
		config.setFixDecimalPlaces(true);
		// Fixing the places keeps the two trailing zeros of the rounded mantissa, giving 1.00E8.
		assertEquals("1.00E8", round("99960000"));
		config.setShowScientific(1);
		assertEquals("2.50", round("2.5"));
		// -0.001 rounds to zero at two places and is shown as 0.00 with no minus sign.
		assertEquals("0.00", round("-0.001"));
	}

	@Test
	void precisionAndNumberKinds() {
		// Precision 5 keeps five significant digits, so 3.14159265… rounds to 3.1416 even though
		// the Apfloat carries 30.
		config.setPrecision(5);
		assertEquals("3.1416", Util.roundCalResult(new Apfloat("3.14159265358979", 30)));
		config.setMathLibrary(Config.MATH_LIBRARY_DOUBLE);
		// With the double library, 0.1 + 0.2 (0.30000000000000004 in binary) is shown as 0.3.
		assertEquals("0.3", Util.roundCalResult(0.1 + 0.2));
		assertEquals("Undefined", Util.roundCalResult(Double.NaN));
		// A Num built from 0.5 is shown as the fraction 1/2.
		assertEquals("1/2", Util.roundCalResult(new Num(new BigDecimal("0.5"))));
	}

	@Test
	void createNumberBigWithEachFormat() {
		// Format 0 drops comma grouping, and surrounding spaces and an exponent are accepted.
		assertEquals(new BigDecimal("1234.5"), Util.createNumberBig("1,234.5"));
		assertEquals(new BigDecimal("0.0015"), Util.createNumberBig(" 1.5E-3 "));
		numberFormat(1, true);
		// Format 1 accepts both a non-breaking space and a plain space as the group separator.
		assertEquals(new BigDecimal("1234.5"), Util.createNumberBig("1\u00A0234.5"));
		assertEquals(new BigDecimal("1234.5"), Util.createNumberBig("1 234.5"));
		numberFormat(2, true);
		assertEquals(new BigDecimal("1234.5"), Util.createNumberBig("1 234,5"));
		// Under format 2 the comma is the decimal separator, so "1.5" is refused.
		assertThrows(NumberFormatException.class, () -> Util.createNumberBig("1.5"));
		numberFormat(3, true);
		assertEquals(new BigDecimal("1234.5"), Util.createNumberBig("1.234,5"));
		// Format 3 swaps the roles, with dot for grouping and comma for decimals, both when
		// parsing and when formatting.
		assertEquals("1.234,5", round("1234.5"));
		for (String text : new String[] { "x", "", "2+3", "5%" }) {
			// Non-numbers, empty text, expressions and percentages all throw; the text is the
			// failure message, so the failing case is named.
			assertThrows(NumberFormatException.class, () -> Util.createNumberBig(text), text);
		}
	}

	@Test
	void saveAndLoadObject(@TempDir File dir) throws Exception {
		Map<String, List<String>> object = new HashMap<>();
		object.put("Physics", new ArrayList<>(Arrays.asList("c=299792458", "g=9.80665")));
		File file = new File(dir, "Functions.cfg");
		Util.saveObject(object, file);
		// The map is loaded back from the temporary file and compared by equals.
		assertEquals(object, Util.loadObject(file));
	}
}

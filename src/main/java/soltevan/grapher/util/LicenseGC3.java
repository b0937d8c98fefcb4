/*
 * Fills the inherited static License fields for this application: edition limits, store IDs for
 * Windows and macOS, and service URLs. It then sets up MathExpression and calls initLicense last,
 * after every field is set. The two getters map the inherited edition number to table-row and
 * resolution limits.
 */
package soltevan.grapher.util;

import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Version;

public class LicenseGC3 extends License
{
	public static final int MAX_TABLE_FREE = 1000;
	public static final int MAX_TABLE_STANDARD = 10000;
	public static final int MAX_RESOLUTION_FREE = 10;
	public static final int MAX_RESOLUTION_STANDARD = 20;

	public static void init()
	{
		LicenseGC3.version = new Version(8, 5);
		versionMajor = true;
		productName = "Graphing Calculator 3D";
		fileExtension = "gc3";
		pCode = "P0941";
		sCode = "S8056";

		// On other systems the store IDs keep their inherited values.
		if (isWinOS()) {
			storeID_free = "STORE_ID_FREE";
			storeID_standard = "STORE_ID_STANDARD";
			storeID_professional = "STORE_ID_PROFESSIONAL";
		}
		else if (isMacOS()) {
			storeID_free = "STORE_ID_FREE";
			storeID_standard = "STORE_ID_STANDARD";
			storeID_professional = "STORE_ID_PROFESSIONAL";
		}

		MAX_PRECISION_FREE = 20;
		MAX_PRECISION_STANDARD = 50;
		MAX_FREE_EQ = 5;
		setHasProVersion(true);

		// The user ID is appended as a query string to most URLs; UPDATE_URL is left without it.
		String code = "?app=" + soltevan.calculator.util.Config.getInstance().getUserID(false);
		CONTACT_URL = "https://www.vendor.example/contact.htm" + code;
		UPDATE_URL = "https://www.vendor.example/app/gcv.txt";
		PRODUCT_URL = "https://www.vendor.example/graphing-calculator/" + code;
		BUY_URL = "https://www.vendor.example/graphing-calculator/buy.htm" + code;
		HELP_URL = "https://www.vendor.example/graphing-calculator/help.htm" + code;
		FACEBOOK_URL = "https://www.facebook.com/ExampleVendorPage" + code;
		COMPARE_URL = "https://www.vendor.example/graphing-calculator/compare.htm" + code;
		FREE_DOWNLOAD_URL = "https://www.vendor.example/graphing-calculator/download.htm" + code;
		WHATS_NEW_BLOG_URL = "https://www.vendor.example/graphing-calculator/new.htm" + code;
		prefix = "GC3";

		// Double arithmetic, matching the MATH_LIBRARY_DOUBLE that Config passes to its
		// superclass.
		boolean useBigDecimal = false;
		boolean includeXY = true;
		MathExpression.init(useBigDecimal, includeXY, false);

		initLicense();
	}

	public static int getMaxTableRows()
	{
		// Edition 1 gets 1000 rows and 2 gets 10000; any other value, such as 0 or 3, is
		// unbounded.
		switch (edition)
		{
			case 1: return MAX_TABLE_FREE;
			case 2: return MAX_TABLE_STANDARD;
			default:
				return Integer.MAX_VALUE;
		}
	}

	public static int getMaxResolution()
	{
		switch (edition)
		{
			// Same mapping: edition 1 gives 10, edition 2 gives 20, and any other value has no
			// limit.
			case 1: return MAX_RESOLUTION_FREE;
			case 2: return MAX_RESOLUTION_STANDARD;
			default:
				return Integer.MAX_VALUE;
		}
	}
}

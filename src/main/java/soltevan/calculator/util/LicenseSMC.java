/*
 * Configures License for this product by filling in its version, names, serial codes, per-platform
 * store IDs, precision caps and URLs, then runs initLicense. The assignments must come before
 * initLicense, because updateEdition reads prefix, pCode and sCode and the trial dialogs read
 * productName and fileExtension. Each product URL except the social page carries the user ID from
 * Config as an app query parameter.
 */
package soltevan.calculator.util;

public class LicenseSMC extends License {
	public static void init() {
		System.out.println("Initiating License...");

		version = new Version(6, 2);
		versionMajor = false;
		productName = "Smart Math Calculator";
		fileExtension = "smc";
		pCode = "PXXXX";
		sCode = "SXXXX";

		// This call is the first OS detection, so the platform is cached here. On Linux the store
		// IDs stay null, which is harmless because purchaseApp and the review prompt only build
		// store URIs on Windows and Mac.
		if (isWinOS()) {
			storeID_free = storeID_standard = storeID_professional = "<WINDOWS_STORE_PRODUCT_ID>";
		} else if (isMacOS()) {
			storeID_free = "<MAC_APP_STORE_ID_FREE>";
			storeID_standard = "<MAC_APP_STORE_ID_STANDARD>";
			storeID_professional = "<MAC_APP_STORE_ID_PROFESSIONAL>";
		}
		MAX_PRECISION_FREE = 100;
		MAX_PRECISION_STANDARD = 1000;
		setHasProVersion(true);

		executableName = "calculator";

		String code = "?app=" + Config.getInstance().getUserID(false);

		CONTACT_URL = "https://www.calcvendor.example/contact.htm" + code;
		UPDATE_URL = "https://www.calcvendor.example/app/calculator_version.txt";
		PRODUCT_URL = "https://www.calcvendor.example/math-calculator/" + code;
		BUY_URL = "https://www.calcvendor.example/math-calculator/buy.htm" + code;
		HELP_URL = "https://www.calcvendor.example/math-calculator/help.htm" + code;
		FACEBOOK_URL = "https://www.facebook.com/SmartMathCalculator";
		COMPARE_URL = "https://www.calcvendor.example/math-calculator/compare.htm" + code;
		FREE_DOWNLOAD_URL = "https://www.calcvendor.example/math-calculator/download.htm" + code;
		WHATS_NEW_BLOG_URL = "https://www.calcvendor.example/math-calculator/new.htm" + code;

		prefix = "SMC";

		initLicense();
	}
}

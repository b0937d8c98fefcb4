/*
 * Holds the program's licensing and platform state in static fields. A subclass's init fills in
 * the product, code and URL fields and then calls initLicense, which records usage, works out the
 * edition from the stored serial number and, for a trial, checks the days left. Feature gates call
 * isLimitedEdition, which asks free users to upgrade and returns whether the caller should block.
 * Purchase, help and store actions all end in openURL, and getOS caches the detected platform for
 * those choices. Every edition check reads the shared edition field, so its answer depends on
 * updateEdition having run.
 */
package soltevan.calculator.util;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import soltevan.calculator.gui.SerialDialog;

public abstract class License {
	public static final int FREE_EDITION = 1;
	public static final int STANDARD_EDITION = 2;
	public static final int PROFESSIONAL_EDITION = 3;
	public static final int TRIAL_EDITION = 4;

	public static int MAX_FREE_EQ = 5;

	/**
	 * Both precision caps start at zero and are set by the subclass init; getMaxPrecision returns
	 * them for Free and Standard editions.
	 */
	public static int MAX_PRECISION_FREE;
	public static int MAX_PRECISION_STANDARD;

	public static final int TRIAL_DAYS = 30;

	public static final int WINDOWS = 1;
	public static final int MAC = 2;
	public static final int LINUX = 3;

	public static final String year = "2021";

	public static final String FORM_POST_URL = "https://www.calcvendor.example/scripts/formmail/formmail.asp";
	public static final String FORUM_URL = "https://www.calcvendor.example/graphing-calculator/forum.htm";

	public enum Feature {
		ADD, PRINT_EQUATIONS, PRECISION, RESOLUTION, TABLE, COPY_GRAPH, SAVE_GRAPH, PRINT_GRAPH, SAVE_OBJ
	}

	/**
	 * Any failure is passed to Util.reportError and not thrown, so callers never see an exception.
	 * This covers a platform without desktop browsing support and a malformed URI string.
	 */
	public static void openURL(String URL) {
		System.out.println("Opening URL: " + URL);
		try {
			Desktop.getDesktop().browse(new URI(URL));
		} catch (Throwable e) {
			Util.reportError(e);
		}
	}

	/**
	 * Picks a default message based on whether Standard Edition is also blocked, then delegates to
	 * the three-argument form.
	 */
	public static boolean isLimitedEdition(Feature feature, boolean limitForStandardEdition) {
		return isLimitedEdition(feature, (limitForStandardEdition ? "This feature is only available in Professional Edition." : "This feature is not available in Free Edition."), limitForStandardEdition);
	}

	public static boolean isLimitedEdition(Feature feature, String msg) {
		return isLimitedEdition(feature, msg, false);
	}

	/**
	 * Returns true when the caller must block the feature. That happens for Free Edition, and also
	 * for Standard Edition when limitForStandardEdition is set. Trial and Professional always
	 * pass. A blocked call first shows an upgrade prompt and records analytics, so each blocked
	 * use interrupts the user once.
	 */
	public static boolean isLimitedEdition(Feature feature, String msg, boolean limitForStandardEdition) {
		if (isTrialEdition() || isProfessionalEdition() || (isStandardEdition() && !limitForStandardEdition)) {
			return false;
		}

		// Only an explicit YES opens the purchase page; NO or closing the dialog is recorded as
		// NoBuy.
		if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.INFORMATION, msg + "\n\nWould you like to upgrade?", ButtonType.YES, ButtonType.NO)) {
			Util.analyticsTrack(fileExtension() + "-limited", "YesBuy");
			purchase();
		} else {
			Util.analyticsTrack(fileExtension() + "-limited", "NoBuy");
		}

		String label = feature + ": " + msg;
		Util.analyticsTrackLimited(label, true);
		Util.analyticsTrackLimited(label, false);

		return true;
	}

	public static void showComparePage() {
		openURL(COMPARE_URL);
	}

	public static void purchase() {
		showComparePage();
	}

	/**
	 * The store URI is built only on Windows and Mac. On Linux nothing opens, but the purchase
	 * attempt is still tracked.
	 */
	public static void purchaseApp(boolean pro) {
		String storeID = pro ? storeID_professional : storeID_standard;
		if (isWinOS()) {
			openURL("ms-windows-store://pdp/?ProductId=" + storeID);
		} else if (isMacOS()) {
			openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
		}
		Util.analyticsTrack("buyapp", pro ? "Professional" : "Standard");
	}

	/**
	 * These fields stay null until a subclass's init assigns them, which must happen before
	 * initLicense or any getter that reads them.
	 */
	protected static Version version;
	protected static boolean versionMajor;
	protected static String productName;
	protected static String executableName;
	protected static String fileExtension;

	/**
	 * A serial number is matched against prefix followed by pCode or sCode to find its edition.
	 */
	protected static String prefix;
	protected static String pCode;
	protected static String sCode;

	protected static String storeID_free;
	protected static String storeID_standard;
	protected static String storeID_professional;

	protected static String UPDATE_URL;
	protected static String PRODUCT_URL;
	protected static String BUY_URL;
	protected static String HELP_URL;
	protected static String CONTACT_URL;
	protected static String FACEBOOK_URL;
	protected static String COMPARE_URL;
	protected static String FREE_DOWNLOAD_URL;
	protected static String WHATS_NEW_BLOG_URL;

	/**
	 * updateUseStatistics runs before updateEdition, so its own isTrialEdition check sees the
	 * edition value from before this call.
	 */
	protected static void initLicense() {
		updateUseStatistics();
		updateEdition();
		if (isTrialEdition()) {
			checkTrialUpdateEdition();
		}
	}

	/**
	 * Starts at zero, which matches no edition constant until updateEdition or makeFree assigns
	 * one.
	 */
	protected static int edition;

	/**
	 * Resets to Free, then upgrades only when the upper-cased serial is exactly 33 characters and
	 * starts with prefix plus pCode (Professional) or prefix plus sCode (Standard). Upper-casing
	 * makes the match case-insensitive. Any other non-empty serial is erased from Config, so a
	 * rejected key does not stay stored.
	 */
	public static void updateEdition() {
		edition = FREE_EDITION;
		String serialNumber = Config.getInstance().getSerialNumber();
		serialNumber = serialNumber.toUpperCase();
		// Prints a mask in place of the serial so the number never reaches the log.
		System.out.println("Serial Number: " + (serialNumber.isEmpty() ? "" : "****"));
		if (serialNumber.length() != 33) {
			System.out.println("Invalid.");
			Config.getInstance().setSerialNumber("");
		} else {
			if (serialNumber.startsWith(prefix + pCode)) {
				edition = PROFESSIONAL_EDITION;
				System.out.println("Edition = " + "PROFESSIONAL_EDITION");
			} else if (serialNumber.startsWith(prefix + sCode)) {
				edition = STANDARD_EDITION;
				System.out.println("Edition = " + "STANDARD_EDITION");
			} else {
				System.out.println("Invalid.");
				Config.getInstance().setSerialNumber("");
			}
		}
		if (edition == FREE_EDITION && !serialNumber.isEmpty()) {
			// invalid or expired license
			Config.getInstance().setSerialNumber("");
		}
	}

	public static void showHelp() {
		openURL(HELP_URL);
	}

	public static void showProductPage() {
		openURL(PRODUCT_URL);
	}

	public static void showContact() {
		openURL(CONTACT_URL);
	}

	public static void showFacebook() {
		openURL(FACEBOOK_URL);
	}

	public static void showFreeDownloadPage() {
		openURL(FREE_DOWNLOAD_URL);
	}

	public static boolean isFreeEdition() {
		return edition == FREE_EDITION;
	}

	public static boolean isStandardEdition() {
		return edition == STANDARD_EDITION;
	}

	public static boolean isProfessionalEdition() {
		return edition == PROFESSIONAL_EDITION;
	}

	public static boolean isPaidEdition() {
		return !isFreeEdition() && !isTrialEdition();
	}

	public static Version version() {
		return version;
	}

	public static boolean isVersionMajor() {
		return versionMajor;
	}

	public static String productName() {
		return productName;
	}

	/**
	 * -1 means the platform has not been detected yet; getOS fills it in on first use.
	 */
	private static int OS = -1;

	/**
	 * Any os.name that starts with neither Windows nor Mac is treated as Linux. For example,
	 * FreeBSD gives LINUX.
	 */
	public static int getOS() {
		if (OS == -1) {
			String osName = System.getProperty("os.name");
			if (osName.trim().startsWith("Windows")) {
				OS = WINDOWS;
			} else if (osName.trim().startsWith("Mac")) {
				OS = MAC;
			} else {
				OS = LINUX;// assume Linux/Unix/Solaris
			}
		}
		return OS;
	}

	public static String getOSStr() {
		int os = getOS();

		if (os == WINDOWS) {
			return "Windows";
		} else if (os == MAC) {
			return "Mac";
		} else {
			return "Linux";
		}
	}

	private static String arch = null;

	/**
	 * Cached after the first read. If the JVM has no such property the result stays null and the
	 * lookup repeats on every call.
	 */
	public static String getArch() {
		if (arch == null) {
			arch = System.getProperty("sun.arch.data.model");
		}
		return arch;
	}

	public static boolean isMacOS() {
		return getOS() == MAC;
	}

	public static boolean isWinOS() {
		return getOS() == WINDOWS;
	}

	public static boolean isLinuxOS() {
		return getOS() == LINUX;
	}

	public static String fileExtension() {
		return fileExtension;
	}

	private static boolean hasProVersion = false;

	public static boolean hasProVersion() {
		return hasProVersion;
	}

	public static void setHasProVersion(boolean hasProVersion) {
		License.hasProVersion = hasProVersion;
	}

	public static String executableName() {
		return executableName;
	}

	private static boolean updateAvailable = false;

	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}

	/**
	 * Counts every launch, sets the start date on first run, and counts a used day when the
	 * current epoch day differs from the last-used one.
	 */
	public static void updateUseStatistics() {
		Config config = Config.getInstance();
		config.incrementUsedTotal();

		long now = System.currentTimeMillis();

		// install date
		if (config.getTrialStartDate() == 0) {
			config.setTrialStartDate(now);
		}

		// used days
		long millsInDay = 60 * 1000 * 60 * 24;
		// Days are whole UTC days since the epoch. For example, a last use on day 18000 and a
		// launch on day 18001 adds one used day. On first run the stored last-used date is 0,
		// which is day 0, so that run also counts.
		long today = now / millsInDay;
		long lastUsedDay = config.getTrialLastUsedDate() / millsInDay;
		if (today != lastUsedDay) {
			config.incrementUsedDays();
		}

		// last used date
		if (!isTrialEdition()) {
			config.setTrialLastUsedDate(now);
		}
	}

	/**
	 * Shows an exiting expiry dialog when the trial has run out or the clock seems to have gone
	 * backwards. Otherwise it shows a warning on each of the last three days and then records now
	 * as the last-used date.
	 */
	public static void checkTrialUpdateEdition() {
		System.out.println("checkTrialUpdateEdition()");

		Config config = Config.getInstance();
		long now = System.currentTimeMillis();

		// install date
		if (config.getTrialStartDate() == 0) {
			config.setTrialStartDate(now);
		}

		// compute trial days remaining...
		long trialDaysRemaining = getTrialDaysRemaining();
		System.out.println("Trial used days = " + trialDaysRemaining);
		System.out.println("-------------------------------");
		// A current time earlier than the stored last-used date means the clock moved backwards.
		// That case, or zero or fewer days left, is treated as expired.
		boolean systemClockManipulated = now < config.getTrialLastUsedDate() || trialDaysRemaining <= 0;
		if (trialDaysRemaining > TRIAL_DAYS || systemClockManipulated) {
			if (systemClockManipulated) {// reset install date
				Config.getInstance().setTrialStartDate(348095911767L);
			}
			showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial is over!", true);
		} else {// update last used date
			if (trialDaysRemaining <= TRIAL_DAYS) {// no more than 30 days
				// print friendly messages.
				if (trialDaysRemaining <= 1) {
					showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end tomorrow!", false);
				} else if (trialDaysRemaining <= 2) {
					showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end in 2 days!", false);
				} else if (trialDaysRemaining <= 3) {
					showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end in 3 days!", false);
				}
				config.setTrialLastUsedDate(now);
			}
		}
	}

	/**
	 * Days are truncated elapsed time. For example, 45 hours since the start counts as 1 day used
	 * and leaves 29. The result goes negative once more than 30 full days have passed.
	 */
	public static long getTrialDaysRemaining() {
		long now = System.currentTimeMillis();
		long usedDays = (now - Config.getInstance().getTrialStartDate()) / 24 / 60 / 60 / 1000;
		long trialDaysRemaining = TRIAL_DAYS - usedDays;
		return trialDaysRemaining;
	}

	/**
	 * Every branch either exits the JVM or breaks, so the loop body runs once. Yes opens the
	 * purchase page. Yes or No quits when exit is true. Activate, or closing the dialog (which
	 * returns a negative option index), opens the serial dialog without exiting.
	 */
	private static void showTrialExpireMsg(String msg, boolean exit) {
		Util.analyticsInit();
		while (true) {
			int answer = JOptionPane.showOptionDialog(null, msg + "\nWould you like to purchase?", productName(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { "Yes", "No",
					"Activate..." }, null);
			String action = fileExtension() + "-expired";
			if (answer == 0) {
				Util.analyticsTrack(action, "Buy");
				purchase();
				if (exit) {
					System.exit(0);
				} else {
					break;
				}
			} else if (answer == 1) {
				Util.analyticsTrack(action, "NoBuy");
				if (exit) {
					System.exit(0);
				} else {
					break;
				}
			} else {
				Util.analyticsTrack(action, "EnterSerial");
				SerialDialog.getInstance().show(true);
				break;
			}
		}
	}

	public static boolean isTrialEdition() {
		return edition == TRIAL_EDITION;
	}

	/**
	 * Switches to Professional Edition only while the current date is before the fixed calendar
	 * date built below; otherwise edition is left as it was.
	 */
	public static void makeFree() {
		Date expireDate = new GregorianCalendar(2015, 0, 0).getTime();
		if (Calendar.getInstance().getTime().before(expireDate)) {
			edition = PROFESSIONAL_EDITION;
		}
	}

	public static boolean isSMC() {
		return "Smart Math Calculator".equals(productName);
	}

	public static boolean isGC3() {
		return "Graphing Calculator 3D".equals(productName);
	}

	public static void showWhatsNewBlog() {
		openURL(WHATS_NEW_BLOG_URL);
	}

	/**
	 * Trial shows the remaining days in red, with the plural dropped for exactly 1 ("1 day").
	 * Professional shows blue text. Free and Standard hide the label.
	 */
	public static void updateEditionLabel(JLabel editionLabel) {
		if (isTrialEdition()) {
			long trialDaysRemaining = getTrialDaysRemaining();
			editionLabel.setText("Trial Edition (" + trialDaysRemaining + " day" + (trialDaysRemaining == 1 ? "" : "s") + ")");
			editionLabel.setForeground(Color.RED);
		} else if (isProfessionalEdition()) {
			editionLabel.setText("Professional Edition");
			editionLabel.setForeground(new Color(0x3366FF));
		} else {
			editionLabel.setVisible(false);
		}
	}

	/**
	 * Does nothing once the user has chosen Never, since that choice turns the config flag off.
	 */
	public static void promptAppStoreReview() {
		if (!Config.getInstance().isPromptReviewEnabled()) {
			return;
		}

		Util.analyticsTrack("review", "Prompt");
		ButtonType result = Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, "Rate this app in " + (isWinOS() ? "Windows" : "Mac") + " App Store?", new ButtonType("Yes"), new ButtonType("Later"), new ButtonType(
				"Never"));
		// A null result means the dialog was closed without choosing, so it is tracked apart from
		// Later.
		if (result == null) {
			Util.analyticsTrack("review", "Close");
		} else if (result.getText().equals("Yes")) {
			String storeID;
			// Standard Edition uses the free store ID here, because only Professional has its own
			// review target.
			if (isProfessionalEdition()) {
				storeID = storeID_professional;
			} else {
				storeID = storeID_free;
			}
			if (isWinOS()) {
				openURL("ms-windows-store://review/?ProductId=" + storeID);
			} else if (isMacOS()) {
				openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
			}
			Util.analyticsTrack("review", "Yes");
		} else if (result.getText().equals("Later")) {
			Util.analyticsTrack("review", "Later");
		} else if (result.getText().equals("Never")) {
			Config.getInstance().setPromptReviewEnabled(false);
			Util.analyticsTrack("review", "Never");
		}
	}

	/**
	 * Skipped for paid editions and on the first day of use. From the fourth used day the Later
	 * button becomes Exit, and the app quits unless the user opens the serial dialog. Purchase
	 * always quits after opening the compare page.
	 */
	public static void promptTrial() {
		if (isPaidEdition()) {
			return;
		}

		int usedDays = Config.getInstance().getUsedDays();
		if (usedDays == 0) {
			return;
		}

		// For example, usedDays 3 still offers Later, while usedDays 4 offers Exit.
		boolean isExit = usedDays > 3;
		String laterOrExit = (isExit ? "Exit" : "Later");
		Util.analyticsTrack("forum", "Prompt: " + usedDays);
		String msg = "This is a 3-day trial version. Please enter the serial number if already purchased or click on the purchase button.";
		ButtonType[] options = new ButtonType[] { new ButtonType("Purchase"), new ButtonType("Serial number..."), new ButtonType(laterOrExit) };
		ButtonType result = Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, msg, options);
		if (result == options[0]) {
			Util.analyticsTrack("forum", "Buy");
			purchase();
			System.exit(0);
		} else if (result == options[1]) {
			Util.analyticsTrack("forum", "Serial");
			SerialDialog.getInstance().show(true);
		} else {
			if (result == options[2]) {
				Util.analyticsTrack("forum", laterOrExit);
			} else if (result == null) {// dialog close
				Util.analyticsTrack("forum", "Close");
			}
			if (isExit) {
				System.exit(0);
			}
		}
	}

	/**
	 * The default branch covers Professional, and also Trial or any unset value, so those all
	 * report as Professional Edition.
	 */
	public static String getEdition() {
		switch (edition) {
		case FREE_EDITION:
			return "Free Edition";
		case STANDARD_EDITION:
			return "Standard Edition";
		default:
			return "Professional Edition";
		}
	}

	/**
	 * Every edition other than Free and Standard, trial included, gets no precision cap.
	 */
	public static int getMaxPrecision() {
		switch (edition) {
		case FREE_EDITION:
			return MAX_PRECISION_FREE;
		case STANDARD_EDITION:
			return MAX_PRECISION_STANDARD;
		default:
			return Integer.MAX_VALUE;
		}
	}
}

/*
 * Sets up the program's log at startup: outside debug mode, System.out and System.err are sent to
 * a per-platform UTF-8 file. It then writes the product title, usage counters and selected JVM
 * properties. getLogString reads that file back.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

public class Log {
	private static File file;

	public static void init() {
		System.out.println("Initiating Log...");

		// In debug mode output stays on the console and the file field stays null, so getLogString
		// must only be called after init has redirected output.
		if (!Util.DEBUG) {
			try {
				String fileStr;
				if (License.isWinOS()) {
					fileStr = Util.getAppDataDir() + "Events.log";
				} else if (License.isMacOS()) {
					fileStr = System.getProperty("user.home") + "/Library/Logs/" + License.productName + ".log";
				} else {
					fileStr = System.getProperty("java.io.tmpdir") + "/" + License.productName + ".log";
				}

				file = new File(fileStr);
				// Printed before and after the redirect, so the path shows up both on the console
				// and at the top of the log file.
				System.out.println("Redirecting System.out to " + file.getAbsolutePath());
				PrintStream out = new PrintStream(file, "UTF-8");
				System.setOut(out);
				System.setErr(out);
				System.out.println("Redirecting System.out to " + file.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String title = License.productName() + " " + License.version();
		System.out.println(title);

		printUsageStatistics();

		printJavaProperties();
	}

	private static void printUsageStatistics() {
		Config config = Config.getInstance();
		long now = System.currentTimeMillis();
		long millsInDay = 60 * 1000 * 60 * 24;

		// total used days
		System.out.println("Total uses: " + config.getUsedTotal());
		System.out.println("Total days used: " + config.getUsedDays());
		// Counts the partial day as a full one. For example, an install 36 hours ago prints 2.
		long installDays = 1 + (now - config.getTrialStartDate()) / millsInDay;
		System.out.println("Total installed days: " + installDays);
	}

	private static void pLog(String msg) {
		// Prints the name and the property's value, which is "null" when the property is not set.
		System.out.println(msg + " = " + System.getProperty(msg));
	}

	/**
	 * Sorting needs mutually comparable keys; mixed key types cause a ClassCastException from
	 * Arrays.sort.
	 */
	public static void printProperties(Map<?, ?> properties) {
		Object[] keys = properties.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			System.out.println(key + " = " + properties.get(key));
		}
		System.out.println("-------------------------------------------------");
	}

	private static void printJavaProperties() {
		try {
			System.out.println(System.setProperty("java.version", "17"));

			System.out.println("---Java Properties--------------------------------");
			pLog("os.name");
			pLog("os.version");
			pLog("os.arch");

			pLog("java.version");
			pLog("java.vendor");
			pLog("java.vm.name");
			pLog("java.home");
			pLog("java.io.tmpdir");

			pLog("user.dir");
			pLog("user.home");

			pLog("user.language");

			pLog("java.class.path");
			pLog("java.ext.dirs");

			pLog("java.library.path");
			System.out.println("--------------------------------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getLogString() throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}

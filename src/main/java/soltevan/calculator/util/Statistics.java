/*
 * Times an operation between start and stop and shows the elapsed seconds in the main panel's
 * status bar; stop must follow start for the value to mean anything.
 */
package soltevan.calculator.util;

import java.text.DecimalFormat;

import soltevan.calculator.gui.MainPanel;

public class Statistics {
	protected static DecimalFormat format = new DecimalFormat();

	private static long startTime;
	private static long totalTime;

	public static void start() {
		startTime = System.currentTimeMillis();
	}

	public static void stop() {
		totalTime = (System.currentTimeMillis() - startTime);
		// Integer division drops the fraction, so 1999 ms shows as 1s.
		String display = "Time = " + format.format(totalTime / 1000) + "s";
		MainPanel.getInstance().setStatus(display);
	}

	public static long getTotalTime() {
		return totalTime;
	}
}

/*
 * Extends Statistics with a point counter that start resets and addPoints adds to; stop shows the
 * total in the MainPanel status with grouping separators.
 */
package soltevan.grapher.util;

import soltevan.calculator.util.Statistics;
import soltevan.grapher.gui.MainPanel;

public class StatisticsGC3 extends Statistics
{
	private static long totalPoints;

	static
	{
		format.setGroupingUsed(true);
	}

	public static void start()
	{
		Statistics.start();
		totalPoints = 0;
	}

	public static void stop()
	{
		Statistics.stop();
		String display = "Points = " + format.format(totalPoints);
		MainPanel.getInstance().setStatus("    " + display, true);
	}

	public static void addPoints(long numOfPoints)
	{
		totalPoints += numOfPoints;
	}

	public static long getTotalPoints()
	{
		return totalPoints;
	}
}

/*
 * Static download and install entry points; calling either one returns at once with no effect.
 */
package soltevan.calculator.util;

public class Updater {
	public static void download() {
	}
	
	public static void install() {
	}
}

/*
 * Holds a major.minor version, with an optional update number, that can be parsed from text,
 * compared, and printed in several forms. Comparison and equality look only at major and minor.
 */
package soltevan.calculator.util;

public class Version {
	private int major, minor;
	private int update = 0;

	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public Version(int major, int minor, int update) {
		this.major = major;
		this.minor = minor;
		this.update = update;
	}

	/**
	 * Parses up to three dot-separated integers after trimming whitespace; non-numeric parts throw
	 * NumberFormatException. For example, "6" gives 6.0, "6.2" gives 6.2, and "6.2.1" gives 6.3.
	 * The update field is never set from text.
	 */
	public Version(String txt) {
		txt = txt.trim();
		int indexOfDot = txt.indexOf('.');
		if (indexOfDot == -1) {
			major = Integer.parseInt(txt);
		} else {
			major = Integer.parseInt(txt.substring(0, indexOfDot));
			txt = txt.substring(indexOfDot + 1);
			indexOfDot = txt.indexOf('.');
			if (indexOfDot == -1) {
				minor = Integer.parseInt(txt);
			} else {
				// a third component bumps the minor number
				minor = Integer.parseInt(txt.substring(0, indexOfDot)) + 1;
			}
		}
	}

	/**
	 * Compares major first, then minor. For example, 6.3 is greater than 6.2, and 7.0 is greater
	 * than 6.9.
	 */
	public boolean isGreaterThan(Version other) {
		if (this.major < other.major) {
			return false;
		} else if (this.major == other.major) {
			if (this.minor <= other.minor) {
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Version) {
			Version otherVersion = (Version) other;
			return this.major == otherVersion.major && this.minor == otherVersion.minor;
		}
		return false;
	}

	@Override
	public String toString() {
		return major + "." + minor + (update == 0 ? "" : "." + update);
	}

	/**
	 * For example, 6.2 gives 6.2f; a two-digit minor such as 10 gives 6.1f.
	 */
	public float toFloat() {
		return Float.parseFloat(major + "." + minor);
	}

	/**
	 * Joins the digits directly, so 6.2 gives "62".
	 */
	public String toStringWithoutDot() {
		return "" + major + minor;
	}
}

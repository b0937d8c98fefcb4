/*
 * Stores calculator settings in a per-user java.util.prefs node. Most settings have a getter that
 * falls back to a default and a setter that writes to the node. init creates the single shared
 * instance and throws if called twice, and getInstance returns null until init has run. Angle
 * unit, math library and math context are cached in fields so repeated reads skip the store, and
 * resetToDefault drops those caches along with the node. updateMathLibrary turns the fraction flag
 * and the chosen library into new Evaluator and EquationSolver instances, and the recent-files
 * list lives in keys "file0" to "file3", packed from the front.
 */
package soltevan.calculator.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.ApfloatMathLib;
import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.EquationSolver;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FractionMathLib;

public class Config
{
	/**
	 * Ids stored under "math-library". getMathLibrary clamps anything above 2 down to
	 * MATH_LIBRARY_APFLOAT, and updateMathLibrary treats every id other than MATH_LIBRARY_DOUBLE
	 * as the apfloat library.
	 */
	public static final int MATH_LIBRARY_DOUBLE  = 1;
	public static final int MATH_LIBRARY_APFLOAT = 2;
	
	protected static Config instance;
	
	protected final Preferences pref;
	
	/**
	 * Cached angle unit, where 0 means not yet read, so getAngleUnit loads it from the node on
	 * first use. A stored 0 would be read again on every call.
	 */
	protected int angleUnit = 0;
	
	/**
	 * Fixed 15 significant digits, returned by getMathContext whenever the double library is
	 * active, whatever the precision setting is.
	 */
	private static final MathContext mathContextDouble = new MathContext(15);
	
	private final int defaultMathLibrary;
	/**
	 * Lazily built from getPrecision. Null means it is rebuilt on the next getMathContext call,
	 * which resetToDefault relies on after clearing the node.
	 */
	private MathContext mathContext = null;
	
	/**
	 * Value of "taskbar" just before the latest setTaskbar call. It is held only in memory, so it
	 * stays 0 until setTaskbar runs in this process.
	 */
	private int taskbarPrevious;
	/**
	 * Cached library id, where -1 means unread. getMathLibrary fills it on first read and
	 * setMathLibrary overwrites it.
	 */
	private int mathLibrary = -1;
	
	
	public static void init()
	{
		// Checked before assignment so that a second call throws instead of replacing an instance
		// other code may already hold.
		checkAlreadyInitialized();
		
		// Settings live under the node for MainApplication's package, with apfloat as the library
		// used when none is stored.
		instance = new Config(MainApplication.class, Config.MATH_LIBRARY_APFLOAT);
	}
	
	protected static void checkAlreadyInitialized()
	{
		if (instance != null)
		{
			throw new RuntimeException("Config has already been initialized!");
		}
	}
	
	public static Config getInstance()
	{
		return instance;
	}
	
	
	
	
	protected Config(final Class<?> mainClass, final int defaultMathLibrary)
	{	
		// userNodeForPackage picks the per-user node named after mainClass's package, so every
		// Config built from classes in the same package shares one set of values.
		pref = Preferences.userNodeForPackage(mainClass);
		
		this.defaultMathLibrary = defaultMathLibrary;
	}
	
	
	
	
	
	/**
	 * Clears all stored settings except those read at the top: auto start, taskbar, code, serial,
	 * trial data, id, feedback and prompt flags, usage counters and recent files. They are written
	 * back in finally, so they are restored even when clear throws BackingStoreException.
	 */
	public void resetToDefault()
	{
		final boolean autoStart = instance.isAutoStart();	
		
		final int taskbar = instance.getTaskbar();
		final int code    = instance.getCode();
		
		final String serialNumber = instance.getSerialNumber();
		
		final float trialVersion     = instance.getTrialVersion();
		final long trialStartDate    = instance.getTrialStartDate();
		final long trialLastUsedDate = instance.getTrialLastUsedDate();
		
		// Read directly rather than through getUserID, which would generate and store a new id
		// when none exists. An absent id is written back as -1.
		final int userID              = pref.getInt("id", -1);
		final boolean feedbackGiven   = instance.isFeedbackGiven();
		final boolean promptReview    = instance.isPromptReviewEnabled();
		final boolean promptForum     = instance.isPromptForumEnabled();
		
		final int usedDays = instance.getUsedDays();
		final int usedTotal = instance.getUsedTotal();
		
		final List<String> files = new ArrayList<String>(4);
		
		// Copies the recent files in order and stops at the first empty slot, since addFile and
		// removeFile keep entries packed at the start.
		for (int i = 0; i < 4; i++)
		{
			final String file = getFile(i);
			
			if (!file.isEmpty())
			{
				files.add(file);
			}
			else
			{
				break;
			}
		}
		
		try
		{
			// The caches are dropped before clearing, so later getters reload defaults instead of
			// returning values from before the reset.
			mathLibrary = -1;
			mathContext = null;
			pref.clear();
		}
		catch (BackingStoreException e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance.setAutoStart(autoStart);
			// The key is already gone at this point, so setTaskbar records 0 as the previous
			// taskbar value.
			instance.setTaskbar(taskbar);
			
			instance.setCode(code);
			
			instance.setPromptReviewEnabled(promptReview);
			instance.setPromptForumEnabled(promptForum);
			
			// getSerialNumber defaults to an empty string, so an unset serial is written back as
			// an empty string.
			if (serialNumber != null)
			{
				instance.setSerialNumber(serialNumber);
			}
			
			// Trial fields are restored only when a trial version was stored; 0 is what
			// getTrialVersion returns when the key is absent.
			if (trialVersion != 0)
			{
				instance.setTrialVersion(trialVersion);
				instance.setTrialStartDate(trialStartDate);
				instance.setTrialLastUsedDate(trialLastUsedDate);
			}
			
			pref.putInt("id", userID);
			
			pref.putInt("days", usedDays);
			pref.putInt("uses", usedTotal);
			
			// setFeedbackGiven can only write true, so when the flag was false the cleared default
			// of false stands.
			if (feedbackGiven)
			{
				instance.setFeedbackGiven();
			}
			
			// add recent files
			for (int i = 0; i < files.size(); i++)
			{
				// Each addFile call also refreshes the recent-files menus through MainPanel.
				addFile(files.get(i));
			}
			
			// Rebuilds Evaluator and EquationSolver from the cleared settings, so the fraction
			// flag and library fall back to their defaults at once.
			getInstance().updateMathLibrary();
		}
	}
	
	
	
	
	public void setLookAndFeel(final int lookAndFeel)
	{
		pref.putInt("lookandfeel", lookAndFeel);
	}
	
	public boolean isAlwaysOnTop()
	{
		return pref.getBoolean("always-on-top", false);
	}
	
	public void setAlwaysOnTop(final boolean alwaysOnTop)
	{
		pref.putBoolean("always-on-top", alwaysOnTop);
	}
	
	public int getWindowState()
	{
		int state = pref.getInt("window-state", Frame.NORMAL);
		
		// The window never reopens minimised; ICONIFIED reads as NORMAL.
		if (state == Frame.ICONIFIED)
		{
			state = Frame.NORMAL;
		}
		
		return state;
	}
	
	public void setWindowState(final int windowState)
	{
		// Skipping ICONIFIED keeps the last non-minimised state stored, e.g. MAXIMIZED stays
		// stored while the window is minimised.
		if (windowState != Frame.ICONIFIED)
		{
			pref.putInt("window-state", windowState);
		}
	}
	
	/**
	 * Returns the stored top-left corner, or (-1, -1) when neither coordinate was saved.
	 */
	public Point getWindowLocation()
	{
		final Point point = new Point(pref.getInt("window-location-x", -1),
									  pref.getInt("window-location-y", -1));
		
		if (point.x < 0 && point.y < 0)
		{
			final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		}
		
		return point;
	}
	
	public void setWindowLocation(final Point windowLocation)
	{
		pref.putInt("window-location-x", windowLocation.x);
		pref.putInt("window-location-y", windowLocation.y);
	}

	/**
	 * Fixed minimum size, also used as the default width and height when none is stored.
	 */
	public double getMinWidth()
	{
		return 432;
	}
	
	public double getMinHeight()
	{
		return 676;
	}
	
	public double getWidth()
	{
		return pref.getDouble("width", getMinWidth());
	}
	
	public double getHeight()
	{
		return pref.getDouble("height", getMinHeight());
	}
	
	public void setWidth(final double width)
	{
		pref.putDouble("width", width);
	}
	
	public void setHeight(final double height)
	{
		pref.putDouble("height", height);
	}

	public boolean isAutoUpdateCheck()
	{		
		return pref.getBoolean("auto-update-check", true);
	}
	
	public void setAutoUpdateCheck(final boolean autoUpdateCheck)
	{	
		pref.putBoolean("auto-update-check", autoUpdateCheck);
	}
	
	public int getPrecision()
	{		
		return pref.getInt("precision", 40);
	}
	
	public void setPrecision(final int precision)
	{
		// Replaces the cached context, so the new precision applies at once whenever the double
		// library is not active.
		mathContext = new MathContext(precision);
		
		pref.putInt("precision", precision);
	}
	
	public MathContext getMathContext()
	{
		// Double mode always gets the 15-digit context. Otherwise the context is built once from
		// the stored precision (default 40) and reused until setPrecision or resetToDefault
		// replaces it.
		if (getMathLibrary() == MATH_LIBRARY_DOUBLE)
		{
			return mathContextDouble;
		}
		
		if (mathContext == null)
		{
			mathContext = new MathContext(getPrecision());
		}
		
		return mathContext;
	}
	
	public boolean isComma()
	{
		return pref.getBoolean("comma", true);
	}
	
	public void setComma(final boolean comma)
	{
		pref.putBoolean("comma", comma);
	}
	
	
	public boolean isLimitDecimalPlaces()
	{
		return pref.getBoolean("limit-decimal-places", false);
	}
	
	public void setLimitDecimalPlaces(final boolean limitDecimalPlaces)
	{
		pref.putBoolean("limit-decimal-places", limitDecimalPlaces);
	}
	
	public int getDecimalPlaces()
	{
		return pref.getInt("decimal-places", 10);
	}
	
	public void setDecimalPlaces(final int decimalPlaces)
	{
		pref.putInt("decimal-places", decimalPlaces);
	}
	
	
	public boolean isFixDecimalPlaces()
	{
		return pref.getBoolean("fix-decimal-places", false);
	}
	
	public void setFixDecimalPlaces(final boolean fixDecimalPlaces)
	{
		pref.putBoolean("fix-decimal-places", fixDecimalPlaces);
	}
	
	
	public int getShowScientific()
	{
		return pref.getInt("show-scientific", 1);
	}
	
	public void setShowScientific(final int showScientific)
	{
		pref.putInt("show-scientific", showScientific);
	}
	
	public int getScientificMaxE()
	{
		return pref.getInt("scientific-max-e", 5);
	}
	
	public void setScientificMaxE(final int scientificMaxE)
	{
		pref.putInt("scientific-max-e", scientificMaxE);
	}
	
	public int getAngleUnit()
	{
		if (angleUnit == 0)
		{
			angleUnit = pref.getInt("angle-unit", Evaluator.ANGLE_DEGREE);
		}
		
		return angleUnit;
	}

	public void setAngleUnit(final int angleUnit)
	{
		// Updates the cache and the node together, so getAngleUnit never returns a stale value
		// after this call.
		this.angleUnit = angleUnit;
		pref.putInt("angle-unit", angleUnit);
	}
	
	public boolean isFraction()
	{
		return pref.getBoolean("fraction", false);
	}
	
	public void setFraction(final boolean fraction)
	{
		pref.putBoolean("fraction", fraction);
		
		// Rebuilds the evaluator right away, so switching fraction mode takes effect without
		// restarting.
		updateMathLibrary();
	}
	
	public int getLookAndFeel()
	{
		return pref.getInt("lookandfeel", 0);
	}
	
	public boolean isAutoStart()
	{
		return pref.getBoolean("auto-start", false);
	}

	public void setAutoStart(final boolean autoStart)
	{
		pref.putBoolean("auto-start", autoStart);
	}
	
	public int getTaskbar()
	{
		return pref.getInt("taskbar", 0);
	}
	
	public void setTaskbar(final int choice)
	{
		// The old value is captured before overwriting, so callers can compare the previous and
		// new choice through getTaskbarPrevious.
		taskbarPrevious = getTaskbar();
		pref.putInt("taskbar", choice);
	}
	
	public int getTaskbarPrevious()
	{
		return taskbarPrevious;
	}
	
	/**
	 * The solver range and step are stored as strings so BigDecimal keeps their exact digits. The
	 * defaults give -1000 to 1000 with step 0.1, and a non-numeric stored string makes the
	 * constructor throw NumberFormatException.
	 */
	public BigDecimal getSolveEquationRangeFrom()
	{
		return new BigDecimal(pref.get("solve-equation-from", "-1000"));
	}
	
	public void setSolveEquationRangeFrom(final BigDecimal solveEquationRangeFrom)
	{
		pref.put("solve-equation-from", solveEquationRangeFrom.toString());
	}
	
	public BigDecimal getSolveEquationRangeTo()
	{
		return new BigDecimal(pref.get("solve-equation-to", "1000"));
	}
	
	public void setSolveEquationRangeTo(final BigDecimal solveEquationRangeTo)
	{
		pref.put("solve-equation-to", solveEquationRangeTo.toString());
	}
	
	public BigDecimal getSolveEquationStepSize()
	{
		return new BigDecimal(pref.get("solve-equation-step", "0.1"));
	}
	
	public void setSolveEquationStepSize(final BigDecimal solveEquationStepSize)
	{
		pref.put("solve-equation-step", solveEquationStepSize.toString());
	}
	
	public float getTrialVersion()
	{
		return pref.getFloat("tv", 0f);
	}
	
	public void setTrialVersion(final float trialVersion)
	{
		pref.putFloat("tv", trialVersion);
	}
	
	public long getTrialStartDate()
	{
		return pref.getLong("tsd", 0);
	}
	
	public void setTrialStartDate(final long trialStartDate)
	{
		pref.putLong("tsd", trialStartDate);
	}
	
	public long getTrialLastUsedDate()
	{
		return pref.getLong("tlud", 0);
	}
	
	public void setTrialLastUsedDate(final long trialLastUsedDate)
	{
		pref.putLong("tlud", trialLastUsedDate);
	}
	
	
	
	public int getInputBase()
	{
		return pref.getInt("input-base", 10);
	}
	
	public int getCustomInputBase()
	{
		return pref.getInt("input-base-custom", 10);
	}
	
	public void setInputBase(final int inputBase)
	{
		pref.putInt("input-base", inputBase);
	}
	
	public int getOutputBase()
	{
		return pref.getInt("output-base", 10);
	}
	
	public int getCustomOutputBase()
	{
		return pref.getInt("output-base-custom", 10);
	}
	
	public void setOutputBase(final int outputBase)
	{
		pref.putInt("output-base", outputBase);
	}
	
	
	
	public void setCustomOutputBase(final int customOutputBase)
	{
		pref.putInt("output-base-custom", customOutputBase);
	}



	public void setCustomInputBase(final int customInputBase)
	{
		pref.putInt("input-base-custom", customInputBase);
	}



	public void setTabSelection(final int tabSelection)
	{
		pref.putInt("tab", tabSelection);
	}
	
	public int getTabSelection()
	{
		return pref.getInt("tab", 0);
	}
	
	
	
	/**
	 * Example: a stored 3 is returned as 2 (apfloat), and a missing key yields defaultMathLibrary.
	 * The result is then cached until setMathLibrary or resetToDefault changes it.
	 */
	public int getMathLibrary()
	{
		if (mathLibrary != -1)
		{
			return mathLibrary;
		}
		
		mathLibrary = pref.getInt("math-library", defaultMathLibrary);
		
		if (mathLibrary > MATH_LIBRARY_APFLOAT)
		{
			mathLibrary = MATH_LIBRARY_APFLOAT;
		}
		
		return mathLibrary;
	}
	
	public void setMathLibrary(final int mathLibrary)
	{
		// The value is cached as given without the clamp, and the evaluator is not rebuilt;
		// updateMathLibrary does that.
		this.mathLibrary = mathLibrary;
		
		pref.putInt("math-library", mathLibrary);
	}
	
	
	public void setSerialNumber(final String serialNumber)
	{
		pref.put("serial", serialNumber);
	}
	
	
	public String getSerialNumber()
	{
		return pref.get("serial", "");
	}

	
	
	public void setKeypadHeight(final int height)
	{
		pref.putInt("keypad-height", height);
	}
	
	
	public int getKeypadHeight()
	{
		return pref.getInt("keypad-height", -1);
	}
	
	
	public void setLibaryHeight(final int height)
	{
		pref.putInt("library-height", height);
	}
	
	
	public int getLibraryHeight()
	{
		return pref.getInt("library-height", -1);
	}
	
	
	/**
	 * Fraction mode takes priority over the library setting. Each call replaces both shared
	 * Evaluator and EquationSolver instances with new ones.
	 */
	public void updateMathLibrary()
	{
		if (isFraction())
		{
			Evaluator.setInstance(new Evaluator<>(new FractionMathLib()));
			EquationSolver.setInstance(new EquationSolver<>());
		}
		else
		{
			switch (getMathLibrary())
			{
				case MATH_LIBRARY_DOUBLE:
				{
					Evaluator.setInstance(new Evaluator<Double>(new DoubleMathLib()));
					EquationSolver.setInstance(new EquationSolver<Double>());
					break;
				}
				default:
				{
					Evaluator.setInstance(new Evaluator<>(new ApfloatMathLib()));
					EquationSolver.setInstance(new EquationSolver<>());
				}
			}
		}
	}
	
	
	/**
	 * Builds ids such as "win-123456789", plus " | " and the serial when includeSerial is true and
	 * a serial is stored. The number is drawn from 0 to 999999999 on the first call and stored, so
	 * later calls and resetToDefault keep it.
	 */
	public String getUserID(final boolean includeSerial)
	{		
		int id = pref.getInt("id", -1);
		
		if (id == -1)
		{
			id = (int) (Math.random() * 1000000000D);
			
			pref.putInt("id", id);
		}
		
		String userID = "";
		
		// Platform prefix comes from the License checks in this order, with "na" when none
		// matches.
		if (License.isWinOS())
		{
			userID += "win";
		}
		else if (License.isMacOS())
		{
			userID += "mac";
		}
		else if (License.isLinuxOS())
		{
			userID += "linux";
		}
		else
		{
			userID += "na";
		}
		
		userID += "-" + id;
		
		if (includeSerial && !getSerialNumber().isEmpty())
		{
			userID += " | " + getSerialNumber();
		}
		
		return userID;
	}
	
	
	public String getUserID()
	{
		return getUserID(true);
	}
	
	public void setPath(final String path)
	{
		pref.put("path", path);
	}
	
	public String getPath()
	{
		// Defaults to null, not an empty string, when no path was saved.
		return pref.get("path", null);
	}
	
	public void setCode(final int code)
	{
		pref.putInt("code", code);
	}
	
	public int getCode()
	{
		return pref.getInt("code", 0);
	}


	public String getFile(final int i)
	{
		return pref.get("file" + i, "");
	}


	/**
	 * Moves file to the front and drops any earlier copy of it. Example: with slots [a, b, c, d],
	 * adding c skips the old c to get [a, b, d], then inserts at 0 to give [c, a, b, d].
	 */
	public void addFile(final String file)
	{
		final int n = 4;
		
		final List<String> files = new ArrayList<String>(n + 1);
		
		for (int i = 0; i < n; i++)
		{
			final String existing = getFile(i);
			
			if (existing.isEmpty())
			{
				break;
			}
			
			if (!existing.equals(file))
			{
				files.add(existing);
			}
		}
		
		files.add(0, file);
		
		for (int i = 0; i < files.size(); i++)
		{
			pref.put("file" + i, files.get(i));
		}
		
		MainPanel.getInstance().updateRecentFilesMenus();
	}
	
	public void removeFile(final int index)
	{
		// Shifts later entries down over index, stops at the first empty one, then blanks the last
		// slot. Example: [a, b, c, d] with index 1 becomes [a, c, d, ""].
		final int n = 4;
		
		for (int i = index; i < n - 1; i++)
		{
			final String next = getFile(i + 1);
			
			pref.put("file" + i, next);
			
			if (next.isEmpty())
			{
				break;
			}
		}
		
		pref.put("file" + (n - 1), "");
		
		MainPanel.getInstance().updateRecentFilesMenus();
	}
	
	public int getNumberFormat()
	{
		return pref.getInt("format", 0);
	}
	
	public void setNumberFormat(final int numberFormat)
	{
		pref.putInt("format", numberFormat);
	}
	
	/**
	 * Defaults to true, so a first run with no stored flag counts as successful.
	 */
	public boolean isLastRunSuccessful()
	{
		return pref.getBoolean("success", true);
	}
	
	public void setLastRunSuccessful(final boolean exit)
	{
		pref.putBoolean("success", exit);
	}
	
	public boolean isFeedbackGiven()
	{
		return pref.getBoolean("feedback", false);
	}

	public void setFeedbackGiven()
	{
		pref.putBoolean("feedback", true);
	}
	
	
	
	public void setEmail(final String email)
	{
		pref.put("email", email);
	}
	
	
	
	public String getEmail()
	{
		return pref.get("email", "");
	}
	
	public boolean isPromptReviewEnabled()
	{
		return pref.getBoolean("review", true);
	}

	public void setPromptReviewEnabled(final boolean enabled)
	{
		pref.putBoolean("review", enabled);
	}
	
	
	public int getUsedDays()
	{
		return pref.getInt("days", 0);
	}

	public void incrementUsedDays()
	{
		pref.putInt("days", getUsedDays() + 1);
	}

	public void resetUsedDays()
	{
		// Restarts the day count at 1, not 0.
		pref.putInt("days", 1);
	}
	
	public int getUsedTotal()
	{
		return pref.getInt("uses", 0);
	}

	public void incrementUsedTotal()
	{
		pref.putInt("uses", getUsedTotal() + 1);
	}
	
	
	public void setMultipleInstance(final boolean allowed)
	{
		pref.putBoolean("instance", allowed);
	}
	
	
	public boolean isMultipleInstance()
	{
		// When License.isSMC is true this returns false whatever value is stored.
		if (License.isSMC())
		{
			return false;
		}
		
		return pref.getBoolean("instance", false);
	}
	
	
	public boolean isPromptForumEnabled()
	{
		return pref.getBoolean("forum", true);
	}

	public void setPromptForumEnabled(final boolean enabled)
	{
		pref.putBoolean("forum", enabled);
	}

	/**
	 * Reads true until setNotNew runs. resetToDefault does not keep this flag, so it reads true
	 * again after a reset.
	 */
	public boolean isNew()
	{
		return pref.getBoolean("new", true);
	}
	
	public void setNotNew()
	{
		pref.putBoolean("new", false);
	}

	public void setTheme(final int theme)
	{
		pref.putInt("theme", theme);
	}

	public int getTheme()
	{
		// Theme 2 is used when none is stored.
		return pref.getInt("theme", 2);
	}

	public void setThemeSmall(final boolean isSmall)
	{
		pref.putBoolean("theme-small", isSmall);
	}

	public boolean isThemeSmall()
	{
		return false;
	}

}

/*
 * Grapher-specific configuration singleton built on the shared calculator Config, using the double
 * math library. init must be called once before getInstance, which casts the inherited instance
 * field. Angle unit, fraction mode and number bases are fixed to constants, while precision,
 * display and rendering options are read from and written to pref with defaults.
 */
package soltevan.grapher.util;

import javafx.stage.Screen;

import soltevan.calculator.math.Evaluator;
import soltevan.grapher.MainApplication;

/**
 * Manages application-level configuration.
 */
public class Config extends soltevan.calculator.util.Config
{
	public static void init()
	{
		checkAlreadyInitialized();
		// The instance field is shared with the superclass, so getInstance returns null until this
		// runs.
		instance = new Config(MainApplication.class);
	}

	public static Config getInstance()
	{
		return (Config) instance;
	}

	protected Config(Class<?> mainClass)
	{
		super(mainClass, MATH_LIBRARY_DOUBLE);
	}

	//OVERRIDE: Set fixed modes for the calculator
	@Override
	public int getAngleUnit()
	{
		return Evaluator.ANGLE_RADIAN;
	}

	@Override
	public int getPrecision()
	{
		// Defaults apply when the key is absent: 10 for precision and 2 for decimal places.
		return pref.getInt("precision", 10);
	}

	@Override
	public int getDecimalPlaces()
	{
		return pref.getInt("decimal-places", 2);
	}

	public boolean isAntiAliasEnabled()
	{
		return pref.getBoolean("antialias", true);
	}

	public void setAntiAliasEnabled(boolean antiAliasEnabled)
	{
		pref.putBoolean("antialias", antiAliasEnabled);
	}

	public int getCustomResolution()
	{
		// Stored value defaults to 1000.
		return pref.getInt("resolution", 1000);
	}

	public void setCustomResolution(int res)
	{
		pref.putInt("resolution", res);
	}


	/**
	 * Stores whether a video card error occurred.
	 * @param error Set false to clear the error
	 */
	public void setVideoCardError(boolean error)
	{
		pref.putBoolean("video-error", error);
	}

	public boolean isVideoCardError()
	{
		return pref.getBoolean("video-error", false);
	}

	@Override
	public boolean isFraction()
	{
		return false;
	}

	@Override
	public int getInputBase()
	{
		return 10;
	}

	@Override
	public int getOutputBase()
	{
		return 10;
	}

	@Override
	public boolean isThemeSmall()
	{
		// Defaults by primary screen height: 900 gives the small theme, and 1080 does not.
		return pref.getBoolean("theme-small", Screen.getPrimary().getBounds().getHeight() < 1000.0);
	}
}

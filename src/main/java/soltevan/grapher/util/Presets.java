/*
 * Lazily loads a serializable singleton of user overrides from Presets.cfg in the app data
 * directory. A missing file, null result or load failure yields empty defaults, and older files
 * without the tables are repaired by init. Colors are kept as a flat array of RGB values. Color
 * changes save at once, but edits to the returned tables persist only when save is called.
 */
package soltevan.grapher.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javafx.scene.paint.Color;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;

/**
 * Store user preferences for variables and colors.
 */
public class Presets implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static Presets instance = null;

	private Hashtable<String, AxisAttributes> axisAttributes;
	private Hashtable<String, DrawAttributes> drawAttributes;
	private double[] colors;

	public static Presets getInstance()
	{
		if (instance == null)
		{
			if (!getFile().exists())
			{
				instance = new Presets();
			}
			else
			{
				try
				{
					instance = (Presets) Util.loadObject(getFile());
					if(instance == null)
						instance = new Presets();
					else if(instance.axisAttributes == null || instance.drawAttributes == null)
						instance.init();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					instance = new Presets(); //start with default values
				}
			}
		}
		return instance;
	}

	private static File getFile()
	{
		String dir = Util.getAppDataDir();
		String fileName = dir + "Presets.cfg";
		return new File(fileName);
	}

	public static void save()
	{
		File file = getFile();
		// Writes the static singleton, not a particular object, so getInstance must have run
		// first.
		Util.saveObject(instance, file);
	}

	private Presets()
	{
		init();
	}

	public void init()
	{
		axisAttributes = new Hashtable<String, AxisAttributes>();
		drawAttributes = new Hashtable<String, DrawAttributes>();
	}

	//user variable overrides
	public Hashtable<String, AxisAttributes> getAxisAttributes()
	{
		return axisAttributes;
	}

	public Hashtable<String, DrawAttributes> getDrawAttributes()
	{
		return drawAttributes;
	}

	public void setColors(ArrayList<Color> colors)
	{
		// Three doubles per color; for example, two colors fill six slots as r, g, b, r, g, b.
		this.colors = new double[colors.size() * 3];

		int i = 0;
		for (Color color : colors)
		{
			this.colors[i++] = color.getRed();
			this.colors[i++] = color.getGreen();
			this.colors[i++] = color.getBlue();
		}
		save();
	}

	public List<Color> getColors()
	{
		// A null array means no custom colors have been stored.
		if (colors == null)
			return new ArrayList<Color>();

		List<Color> result = new ArrayList<Color>();
		for (int i = 0; i < colors.length;)
			result.add(new Color(colors[i++], colors[i++], colors[i++], 1));
		return result;
	}

	public void clearColors()
	{
		colors = null;
		save();
	}
}

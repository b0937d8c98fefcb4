package soltevan.grapher.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Colour conversions between Java3D and JavaFX, shared custom colours of the colour pickers and vector rotations.
 */
public class Util3D
{
	private static final List<WeakReference<ColorPicker>> syncedPickers = new ArrayList<WeakReference<ColorPicker>>();
	private static final List<Color> customColors = new ArrayList<Color>();
	/**
	 * Set while pickers are being updated, so the change listeners fired by setAll don't start
	 * another round.
	 */
	private static boolean isSyncing = false;

	public static Color toColor(Color3f color)
	{
		if (color == null)
			return null;

		// Color throws for components outside 0 to 1, so they are clamped first, and NaN becomes
		// 0.
		return new Color(clamp(color.x), clamp(color.y), clamp(color.z), 1);
	}

	public static Color3f toColor3f(Color color)
	{
		if (color == null)
			return null;

		return new Color3f((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue());
	}

	private static double clamp(float value)
	{
		return Float.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
	}

	/**
	 * Adds the picker to the pickers that share their custom colours: a colour that one of them adds shows in all.
	 */
	public static void addColoPickerToSyncList(ColorPicker colorPicker)
	{
		// A picker added again returns here, so it never gets a second listener.
		for (WeakReference<ColorPicker> ref : syncedPickers)
		{
			if (ref.get() == colorPicker)
				return;
		}

		// Drops pickers that have already been garbage collected.
		syncedPickers.removeIf(ref -> ref.get() == null);
		isSyncing = true;

		try
		{
			for (Color color : colorPicker.getCustomColors())
			{
				if (!customColors.contains(color))
					customColors.add(color);
			}

			syncedPickers.add(new WeakReference<ColorPicker>(colorPicker));
			updatePickers();
		}
		finally
		{
			isSyncing = false;
		}

		colorPicker.getCustomColors().addListener((ListChangeListener<Color>) change -> {
			if (isSyncing)
				return;

			isSyncing = true;

			try
			{
				customColors.clear();
				// The whole list of the changed picker replaces the shared one, so a removal
				// spreads as well as an addition.
				customColors.addAll(change.getList());
				updatePickers();
			}
			finally
			{
				isSyncing = false;
			}
		});
	}

	private static void updatePickers()
	{
		for (WeakReference<ColorPicker> ref : syncedPickers)
		{
			ColorPicker picker = ref.get();

			// Pickers that already match are skipped, so they fire no change events.
			if (picker != null && !picker.getCustomColors().equals(customColors))
				picker.getCustomColors().setAll(customColors);
		}
	}

	/**
	 * The rotation that turns the direction of the vector from into the direction of the vector to.
	 */
	public static AxisAngle4f fromVectorToVector(Vector3f from, Vector3f to)
	{
		Vector3f a = new Vector3f(from);
		Vector3f b = new Vector3f(to);

		if (a.length() == 0 || b.length() == 0)
			return new AxisAngle4f(1, 0, 0, 0);

		a.normalize();
		b.normalize();

		Vector3f axis = new Vector3f();
		axis.cross(a, b);
		// atan2 of the sine and cosine stays accurate near 0 and half a turn, and always lies
		// between 0 and pi.
		float angle = (float) Math.atan2(axis.length(), a.dot(b));

		if (axis.length() < 1e-6f)
		{
			if (a.dot(b) > 0)
				return new AxisAngle4f(1, 0, 0, 0);

			// Opposite directions: half a turn about any axis perpendicular to from
			axis.cross(a, Math.abs(a.x) < 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0));
			angle = (float) Math.PI;
		}

		axis.normalize();

		return new AxisAngle4f(axis, angle);
	}
}

/*
 * Holds the colors, visibility flags and plate transparency for a 3D axis frame, and turns the
 * colors into Java 3D Appearance objects for the grid, tick-label, axis and plate geometry.
 * initAppearance builds every Appearance from the stored colors. Each color setter then pushes its
 * new color into the matching live Appearance through setAppearanceColor, so initAppearance must
 * have run before any color setter. Colors, flags and transparency are serializable state, while
 * the Appearances and line attributes are transient and are rebuilt by clone. The visibility flags
 * are only stored and read here, and nothing in this class applies them to geometry.
 */
package soltevan.grapher.math;

import java.io.Serializable;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * Cloneable copies get their own colors and freshly built Appearances, and serialization writes
 * only the non-transient fields.
 */
public class AxisAppearance implements Cloneable, Serializable {
	/**
	 * The color fields below start out pointing at these shared constants, so mutating a color
	 * returned by a getter on a fresh instance changes the constant for every instance that still
	 * uses it.
	 */
	public static final Color3f RED = new Color3f(1, 0, 0);
	public static final Color3f GREEN = new Color3f(0, 0.7f, 0);
	public static final Color3f BLUE = new Color3f(0, 0, 1);
	public static final Color3f GREY = new Color3f(0.5f, 0.5f, 0.5f);

	private static final long serialVersionUID = 1L;

	/**
	 * The Appearance fields are transient, so they are not serialized and stay null after
	 * deserialization until initAppearance runs.
	 */
	private transient Appearance gridAppearance;

	private transient Appearance tickLabelAppearanceX;
	private transient Appearance tickLabelAppearanceY;
	private transient Appearance tickLabelAppearanceZ;

	private transient Appearance axisAppearanceX;
	private transient Appearance axisAppearanceY;
	private transient Appearance axisAppearanceZ;

	private transient Appearance platesAppearance;
	/**
	 * This belongs to the grid appearance only; the axis appearances get a separate instance built
	 * in initAppearance.
	 */
	private transient LineAttributes lineAttributes;

	private Color3f gridColor = GREY;
	private Color3f tickLabelColorX = RED;
	private Color3f tickLabelColorY = GREEN;
	private Color3f tickLabelColorZ = BLUE;
	private Color3f axisColorX = RED;
	private Color3f axisColorY = GREEN;
	private Color3f axisColorZ = BLUE;
	private Color3f platesColor = new Color3f(1, 1, 1);
	/**
	 * This uses the Java 3D transparency scale, where 0 is opaque and 1 is fully transparent, and
	 * it applies only to the plates appearance.
	 */
	private float platesTransparency = 0.5f;

	/**
	 * Null means every axis is shown. The array is created on the first per-dimension set and is
	 * indexed 0 to 2 for X, Y and Z.
	 */
	private boolean[] showAxisArray = null;
	private boolean[] showTickLabelsArray = null;
	/**
	 * This is the master grid flag. setShowGrids overwrites it together with the per-axis flags,
	 * but the per-axis setters leave it unchanged, so the two can disagree.
	 */
	private boolean showGrids = true;
	private boolean showGridsX = true;
	private boolean showGridsY = true;
	private boolean showGridsZ = true;
	/**
	 * Plates are off by default even though each per-plate flag starts true. setShowPlates(true)
	 * is what turns them all on.
	 */
	private boolean showPlates = false;
	private boolean showPlateX = true;
	private boolean showPlateY = true;
	private boolean showPlateZ = true;

	private boolean showTickGrids = true;

	public AxisAppearance() {
		initAppearance();
	}

	/**
	 * Creates the transient appearances from the current colors and settings.
	 */
	public void initAppearance() {
		// Init appearances:
		gridAppearance = new Appearance();
		tickLabelAppearanceX = new Appearance();
		tickLabelAppearanceY = new Appearance();
		tickLabelAppearanceZ = new Appearance();

		axisAppearanceX = new Appearance();
		axisAppearanceY = new Appearance();
		axisAppearanceZ = new Appearance();

		platesAppearance = new Appearance();

		ColoringAttributes colorAtt;
		Color3f color;

		// The grid color is carried by ColoringAttributes. The READ and WRITE capabilities let
		// setAppearanceColor change it after the appearance is live or compiled.
		color = gridColor;
		colorAtt = new ColoringAttributes(color, ColoringAttributes.NICEST);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		gridAppearance.setColoringAttributes(colorAtt);

		// The width-write capability lets setLineThicknessScale change the grid width later.
		lineAttributes = new LineAttributes();
		lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
		lineAttributes.setLineWidth(1.5f);
		gridAppearance.setLineAttributes(lineAttributes);

		// This capability allows getColoringAttributes on a live appearance, which
		// setAppearanceColor relies on.
		gridAppearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

		color = tickLabelColorX;
		colorAtt = new ColoringAttributes(color, ColoringAttributes.NICEST);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		tickLabelAppearanceX.setColoringAttributes(colorAtt);
		tickLabelAppearanceX.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

		color = tickLabelColorY;
		colorAtt = new ColoringAttributes(color, ColoringAttributes.NICEST);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		tickLabelAppearanceY.setColoringAttributes(colorAtt);
		tickLabelAppearanceY.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

		color = tickLabelColorZ;
		colorAtt = new ColoringAttributes(color, ColoringAttributes.NICEST);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		tickLabelAppearanceZ.setColoringAttributes(colorAtt);
		tickLabelAppearanceZ.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

		// All three axis appearances share this one LineAttributes instance, so a width change
		// made through any of them applies to X, Y and Z together.
		LineAttributes lineAtt = new LineAttributes();
		lineAtt.setLineWidth(3.0f);
		lineAtt.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);

		color = axisColorX;
		colorAtt = new ColoringAttributes(color, ColoringAttributes.NICEST);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		axisAppearanceX.setColoringAttributes(colorAtt);
		axisAppearanceX.setLineAttributes(lineAtt);
		axisAppearanceX.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

		color = axisColorY;
		colorAtt = new ColoringAttributes(color, ColoringAttributes.NICEST);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		axisAppearanceY.setColoringAttributes(colorAtt);
		axisAppearanceY.setLineAttributes(lineAtt);
		axisAppearanceY.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

		color = axisColorZ;
		colorAtt = new ColoringAttributes(color, ColoringAttributes.NICEST);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		colorAtt.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		axisAppearanceZ.setColoringAttributes(colorAtt);
		axisAppearanceZ.setLineAttributes(lineAtt);
		axisAppearanceZ.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

		// The plates are filled and culling is off so they render from both sides. The true flag
		// flips back-face normals so that the back sides are lit as well.
		PolygonAttributes polyAttrs = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE,
				0.0f, true);
		platesAppearance.setPolygonAttributes(polyAttrs);
		// set transparency attributes
		TransparencyAttributes transparencyAttributes = new TransparencyAttributes(TransparencyAttributes.NICEST,
				platesTransparency);
		// These capabilities let setPlatesTransparency change the value on the live appearance.
		transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
		transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		platesAppearance.setTransparencyAttributes(transparencyAttributes);

		// Create a material
		Material material = new Material();
		// The plates have no ColoringAttributes, so this material carries their color.
		// setAppearanceColor writes its diffuse and specular components, which needs the
		// component-write capability.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		platesAppearance.setMaterial(material);
		// This applies platesColor now that the material is attached.
		setAppearanceColor(platesAppearance, platesColor);

	}

	/**
	 * The method works with whichever color carrier the appearance has. Grid, tick-label and axis
	 * appearances have only ColoringAttributes, and the plates appearance has only a Material, so
	 * the missing part is skipped. A null appearance throws NullPointerException.
	 */
	private void setAppearanceColor(Appearance appear, Color3f color) {
		ColoringAttributes coloringAttributes = appear.getColoringAttributes();
		if (coloringAttributes != null) {
			coloringAttributes.setColor(color);
		}
		Material material = appear.getMaterial();
		if (material != null) {
			material.setDiffuseColor(color);
			material.setSpecularColor(color);
		}
	}

	/**
	 * @return the showAxis
	 */
	public boolean isShowAxis() {
		// This returns true if any axis is shown. For example, after setShowAxis(1, false) the
		// array is {true, false, true} and the result is true; only all three false gives false.
		return isShowAxis(0) || isShowAxis(1) || isShowAxis(2);
	}

	/**
	 * 
	 * @return show axis for the specified dimension
	 */
	public boolean isShowAxis(int dim) {
		// While the array is null, any dim returns true, even one out of range such as 5. Once the
		// array exists, a dim outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		if (showAxisArray == null) {
			return true;
		}
		return showAxisArray[dim];
	}

	/**
	 * @param showAxis the showAxis to set
	 */
	public void setShowAxis(boolean showAxis) {
		setShowAxis(0, showAxis);
		setShowAxis(1, showAxis);
		setShowAxis(2, showAxis);
	}

	public void setShowAxis(int dim, boolean showAxis) {
		if (showAxisArray == null) {
			// The array starts all true so that hiding one dimension keeps the others visible,
			// which matches the meaning of null.
			showAxisArray = new boolean[] { true, true, true };
		}
		showAxisArray[dim] = showAxis;
	}

	/**
	 * @return the showTickLabels
	 */
	public boolean isShowTickLabels() {
		// The same any-of rule as isShowAxis applies: the result is false only when all three
		// dimensions are hidden.
		return isShowTickLabels(0) || isShowTickLabels(1)
				|| isShowTickLabels(2);
	}

	/**
	 * The same null rule as isShowAxis(int) applies, including true for any dim while the array is
	 * null.
	 */
	public boolean isShowTickLabels(int dim) {
		if (showTickLabelsArray == null) {
			return true;
		}
		return showTickLabelsArray[dim];
	}

	/**
	 * @param showTickLabels the showTickLabels to set
	 */
	public void setShowTickLabels(boolean showTickLabels) {
		setShowTickLabels(0, showTickLabels);
		setShowTickLabels(1, showTickLabels);
		setShowTickLabels(2, showTickLabels);
	}

	public void setShowTickLabels(int dim, boolean showTickLabels) {
		if (showTickLabelsArray == null) {
			showTickLabelsArray = new boolean[] { true, true, true };
		}
		showTickLabelsArray[dim] = showTickLabels;
	}

	public boolean isShowGrids() {
		return showGrids;
	}

	public void setShowGrids(boolean showGrids) {
		this.showGrids = showGrids;
		this.showGridsX = showGrids;
		this.showGridsY = showGrids;
		this.showGridsZ = showGrids;
	}

	/**
	 * @return the showTickGrids
	 */
	public boolean isShowTickGrids() {
		return showTickGrids;
	}

	/**
	 * @param showTickGrids the showTickGrids to set
	 */
	public void setShowTickGrids(boolean showTickGrids) {
		this.showTickGrids = showTickGrids;
	}

	public boolean isShowPlates() {
		return showPlates;
	}

	public void setShowPlates(boolean showPlates) {
		this.showPlates = showPlates;
		this.showPlateX = showPlates;
		this.showPlateY = showPlates;
		this.showPlateZ = showPlates;
	}

	public boolean isShowPlateX() {
		return showPlateX;
	}

	/**
	 * This sets only this plate and leaves showPlates unchanged, so isShowPlates can disagree with
	 * the per-plate flags.
	 */
	public void setShowPlateX(boolean showPlateX) {
		this.showPlateX = showPlateX;
	}

	public boolean isShowPlateY() {
		return showPlateY;
	}

	public void setShowPlateY(boolean showPlateY) {
		this.showPlateY = showPlateY;
	}

	public boolean isShowPlateZ() {
		return showPlateZ;
	}

	public void setShowPlateZ(boolean showPlateZ) {
		this.showPlateZ = showPlateZ;
	}

	/**
	 * @return the showGridsX
	 */
	public boolean isShowGridsX() {
		return showGridsX;
	}

	/**
	 * @param showGridsX the showGridsX to set
	 */
	public void setShowGridsX(boolean showGridsX) {
		this.showGridsX = showGridsX;
	}

	/**
	 * @return the showGridsY
	 */
	public boolean isShowGridsY() {
		return showGridsY;
	}

	/**
	 * @param showGridsY the showGridsY to set
	 */
	public void setShowGridsY(boolean showGridsY) {
		this.showGridsY = showGridsY;
	}

	/**
	 * @return the showGridsZ
	 */
	public boolean isShowGridsZ() {
		return showGridsZ;
	}

	/**
	 * @param showGridsZ the showGridsZ to set
	 */
	public void setShowGridsZ(boolean showGridsZ) {
		this.showGridsZ = showGridsZ;
	}

	@Override
	public AxisAppearance clone() {
		try {
			// super.clone copies fields shallowly, which would share the colors, flag arrays and
			// Appearances. Each color and flag array is therefore copied, and then initAppearance
			// builds fresh Appearances from the copies. Line widths return to the defaults of 1.5
			// and 3.0; a scale set on the original is not carried over.
			AxisAppearance clone = (AxisAppearance) super.clone();
			clone.axisColorX = (Color3f) axisColorX.clone();
			clone.axisColorY = (Color3f) axisColorY.clone();
			clone.axisColorZ = (Color3f) axisColorZ.clone();
			clone.gridColor = (Color3f) gridColor.clone();
			clone.platesColor = (Color3f) platesColor.clone();
			clone.tickLabelColorX = (Color3f) tickLabelColorX.clone();
			clone.tickLabelColorY = (Color3f) tickLabelColorY.clone();
			clone.tickLabelColorZ = (Color3f) tickLabelColorZ.clone();
			clone.showAxisArray = showAxisArray == null ? null : showAxisArray.clone();
			clone.showTickLabelsArray = showTickLabelsArray == null ? null : showTickLabelsArray.clone();
			clone.initAppearance();
			return clone;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone does not throw here, and the null
			// return is reached only if it does.
			e.printStackTrace();
			return null;
		}
	}

	public float getPlatesTransparency() {
		return platesTransparency;
	}

	public void setPlatesTransparency(float platesTransparency) {
		this.platesTransparency = platesTransparency;
		// This needs initAppearance to have run, and it writes straight into the live transparency
		// attributes of the plates.
		this.platesAppearance.getTransparencyAttributes().setTransparency(platesTransparency);
	}

	/**
	 * @return the gridColor
	 */
	public Color3f getGridColor() {
		return gridColor;
	}

	/**
	 * @param gridColor the gridColor to set
	 */
	public void setGridColor(Color3f gridColor) {
		// The field keeps the caller's object without copying it, and the color is then pushed
		// into the grid ColoringAttributes.
		this.gridColor = gridColor;
		setAppearanceColor(gridAppearance, gridColor);
	}

	/**
	 * @return the tickLabelColorX
	 */
	public Color3f getTickLabelColorX() {
		return tickLabelColorX;
	}

	/**
	 * @param tickLabelColorX the tickLabelColorX to set
	 */
	public void setTickLabelColorX(Color3f tickLabelColorX) {
		this.tickLabelColorX = tickLabelColorX;
		setAppearanceColor(tickLabelAppearanceX, tickLabelColorX);
	}

	public Color3f getTickLabelColorY() {
		return tickLabelColorY;
	}

	public void setTickLabelColorY(Color3f tickLabelColorY) {
		this.tickLabelColorY = tickLabelColorY;
		setAppearanceColor(tickLabelAppearanceY, tickLabelColorY);
	}

	public Color3f getTickLabelColorZ() {
		return tickLabelColorZ;
	}

	public void setTickLabelColorZ(Color3f tickLabelColorZ) {
		this.tickLabelColorZ = tickLabelColorZ;
		setAppearanceColor(tickLabelAppearanceZ, tickLabelColorZ);
	}

	/**
	 * @return the axisColorX
	 */
	public Color3f getAxisColorX() {
		return axisColorX;
	}

	/**
	 * @param axisColorX the axisColorX to set
	 */
	public void setAxisColorX(Color3f axisColorX) {
		this.axisColorX = axisColorX;
		setAppearanceColor(axisAppearanceX, axisColorX);
	}

	/**
	 * @return the axisColorY
	 */
	public Color3f getAxisColorY() {
		return axisColorY;
	}

	/**
	 * @param axisColorY the axisColorY to set
	 */
	public void setAxisColorY(Color3f axisColorY) {
		this.axisColorY = axisColorY;
		setAppearanceColor(axisAppearanceY, axisColorY);
	}

	/**
	 * @return the axisColorZ
	 */
	public Color3f getAxisColorZ() {
		return axisColorZ;
	}

	/**
	 * @param axisColorZ the axisColorZ to set
	 */
	public void setAxisColorZ(Color3f axisColorZ) {
		this.axisColorZ = axisColorZ;
		setAppearanceColor(axisAppearanceZ, axisColorZ);
	}

	/**
	 * @return the platesColor
	 */
	public Color3f getPlatesColor() {
		return platesColor;
	}

	/**
	 * @param platesColor the platesColor to set
	 */
	public void setPlatesColor(Color3f platesColor) {
		// The plates have no ColoringAttributes, so the new color reaches only the material's
		// diffuse and specular colors.
		this.platesColor = platesColor;
		setAppearanceColor(platesAppearance, platesColor);
	}

	/**
	 * @return the gridAppearance
	 */
	public Appearance getGridAppearance() {
		// This returns the live Appearance rather than a copy, so geometry that uses it follows
		// later color changes.
		return gridAppearance;
	}

	/**
	 * @return the tickLabelAppearanceX
	 */
	public Appearance getTickLabelAppearanceX() {
		return tickLabelAppearanceX;
	}

	/**
	 * @return the tickLabelAppearanceY
	 */
	public Appearance getTickLabelAppearanceY() {
		return tickLabelAppearanceY;
	}

	/**
	 * @return the tickLabelAppearanceZ
	 */
	public Appearance getTickLabelAppearanceZ() {
		return tickLabelAppearanceZ;
	}

	/**
	 * @return the axisAppearanceX
	 */
	public Appearance getAxisAppearanceX() {
		return axisAppearanceX;
	}

	/**
	 * @return the axisAppearanceY
	 */
	public Appearance getAxisAppearanceY() {
		return axisAppearanceY;
	}

	/**
	 * @return the axisAppearanceZ
	 */
	public Appearance getAxisAppearanceZ() {
		return axisAppearanceZ;
	}

	/**
	 * @return the platesAppearance
	 */
	public Appearance getPlatesAppearance() {
		return platesAppearance;
	}

	/**
	 * Set line width for grids and axes
	 * 
	 * @param scale
	 */
	public void setLineThicknessScale(float scale) {
		// The grid width becomes scale itself and the axes get three times scale; for example,
		// scale 2 gives a grid width of 2.0 and an axis width of 6.0.
		gridAppearance.getLineAttributes().setLineWidth(scale);
		// Setting the width through the X appearance also changes Y and Z, because all three share
		// one LineAttributes instance.
		axisAppearanceX.getLineAttributes().setLineWidth(scale * 3.0f);
	}
}

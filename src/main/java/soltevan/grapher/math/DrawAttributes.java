/*
 * Holds the drawing and domain settings for one equation's graph, and keeps a Java 3D Appearance
 * in step with them. Setters for color, draw style, shading and transparency call update(), which
 * pushes the stored values into the attribute objects that initAppearance() creates. The graph
 * type, coordinate system, polar mode and data type decide, through updateRangeArrays(), which
 * variable names and which per-mode from/to arrays are active. Range reads only make sense after
 * one of those setters has run. The Java 3D objects and the default-range pointers are transient,
 * so reading from a stream and cloning rebuild them; reading first upgrades old saved equations
 * and maps legacy flags to a DataType.
 */
package soltevan.grapher.math;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;

/**
 * Fields above the "don't save" marker go into the serialized form. Transient fields are rendering
 * state or pointers that readObject and clone rebuild from the saved fields.
 */
public class DrawAttributes implements Serializable, Cloneable {

    /**
     * A fixed value lets streams written before later compatible field changes still be read;
     * fields missing from such a stream come back as Java defaults, not as their initializers.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Describes how the equation's data is supplied; getDataType fills it in from the legacy
     * isTable and parametric flags when a stream has none.
     */
    public static enum DataType {
        Equation, Parametric, Table, TableLabel, TableColorIndex, Regular, Implicit;
    }

    /**
     * Gradient codes 1 to 3 name the axis index plus one, and getColorStyle clamps them to the
     * number of graph variables, so GRAD_Z_COLOR (3) on a two-variable 2D graph reads back as 2,
     * which is GRAD_Y_COLOR.
     */
    public static final int SOLID_COLOR = 0;
    public static final int GRAD_X_COLOR = 1;
    public static final int GRAD_Y_COLOR = 2;
    public static final int GRAD_Z_COLOR = 3;

    /**
     * getGraphType and getDataType both turn GRAPH_4D into GRAPH_3D with TableColorIndex data, so
     * callers of those getters never see GRAPH_4D.
     */
    public static final int GRAPH_2D = 0;
    public static final int GRAPH_3D = 1;
    public static final int GRAPH_NONE = 2;
    public static final int GRAPH_SLIDER = 3;
    public static final int GRAPH_4D = 4;

    /**
     * The numeric order matters: isDrawSurface tests drawStyle >= DRAW_SURFACE, so codes 2 to 7
     * all count as surfaces, and update() gives every code above DRAW_LINES filled polygons.
     */
    public static final int DRAW_POINTS = 0;
    public static final int DRAW_LINES = 1;
    public static final int DRAW_SURFACE = 2;
    public static final int DRAW_WIREFRAME = 3;
    public static final int DRAW_CONTOUR = 4;
    public static final int DRAW_PLANES = 5;
    public static final int DRAW_INTERSECTION = 6;
    public static final int DRAW_VECTORS = 7;

    public static final int COORD_CARTESIAN = 0;
    public static final int COORD_POLAR = 1;

    /**
     * Only consulted for 3D graphs whose coordinates are COORD_POLAR.
     */
    public static final int POLAR_CYLINDRICAL = 0;
    public static final int POLAR_SPHERICAL = 1;

    /**
     * getAllParamVariables appends one of these names for the table data types that carry a fourth
     * column.
     */
    public static final String COLUMN_TABLE_LABEL = "Label";
    public static final String COLUMN_TABLE_COLOR = "Color";

    /**
     * The position of a name is the index used by from, to, getFrom and getTo; in the polar sets
     * the angle comes first and the radius last.
     */
    public static final String[] XY = new String[]{"x", "y"};
    public static final String[] POLAR = new String[]{"\u03b8", "r"};
    public static final String[] XYZ = new String[]{"x", "y", "z"};
    public static final String[] CYLINDRICAL = new String[]{"\u03b8", "z", "r"};
    public static final String[] SPHERICAL = new String[]{"\u03b8", "\u03c6", "r"};
    /**
     * Parameter names used instead of the graph variables for parametric 2D (one parameter) and 3D
     * (two parameters) ranges.
     */
    private static final String[] U = new String[]{"u"};
    private static final String[] UV = new String[]{"u", "v"};

    /**
     * Each row is a from/to gradient pair that applyGraphDefaults tries in order for 3D drawings,
     * taking the first pair no other 3D drawing already uses.
     */
    private static final Color[][] defaultColors3D = new Color[][]{
        {Color.RED, Color.BLUE},
        {Color.GREEN, Color.RED},
        {Color.MAGENTA, Color.PINK},
        {Color.BLUE, Color.GREEN},
        {Color.ORANGE, Color.MAGENTA},
        {Color.WHITE, Color.BLACK}
    };

    /**
     * applyGraphDefaults takes entry i as the solid color and entry i+1, wrapping to 0 after the
     * last, as the gradient end color.
     */
    private static final Color[] defaultColors2D = new Color[]{
        new Color(0xFF, 0x00, 0xF6),
        new Color(0xFF, 0xE5, 0x02),
        new Color(0x91, 0xD0, 0xCB),
        new Color(0x00, 0x00, 0xFF),
        new Color(0xFF, 0x74, 0xA3),
        new Color(0x96, 0x8A, 0xE8),
        new Color(0x98, 0xFF, 0x52),
        new Color(0xA7, 0x57, 0x40),
        new Color(0x01, 0xFF, 0xFE),
        new Color(0xFE, 0x89, 0x00),
        new Color(0xBD, 0xC6, 0xFF),
        new Color(0x01, 0xD0, 0xFF),
        new Color(0xBB, 0x88, 0x00),
        new Color(0x75, 0x44, 0xB1),
        new Color(0xFF, 0xA6, 0xFE),
        new Color(0x7A, 0x47, 0x82),
        new Color(0xFF, 0xB1, 0x67),
        new Color(0x7E, 0x2D, 0xD2),
        new Color(0xD5, 0xFF, 0x00),
        new Color(0x0E, 0x4C, 0xA1),
        new Color(0x00, 0x7D, 0xB5),
        new Color(0x00, 0xAE, 0x7E),
        new Color(0x00, 0xFF, 0x00),
        new Color(0xFF, 0x93, 0x7E),
        new Color(0x6B, 0x68, 0x82)
    };

    /**
     * Static, so one slider delay index is shared by every instance and is not part of the
     * serialized form; getSliderDelayValue turns it into a value.
     */
    private static int sliderDelay;

    // save
    private DataType dataType;
    private List<ColorGradient> colorGradients;
    private Color3f colorFrom = new Color3f(1, 0, 0);
    private Color3f colorTo = new Color3f(0, 0, 1);
    private Color3f colorLine = new Color3f(1, 1, 1);
    /**
     * Sampling resolution; only stored and returned here.
     */
    private BigDecimal resolution = new BigDecimal("5");
    /**
     * Null or blank makes getContours return its built-in default list.
     */
    private String contours;
    private float transparency = 0.5f;
    private float shininess = 0.5f;
    /**
     * The raw stored style; getColorStyle returns it clamped to the current variable count.
     */
    private int colorStyle = GRAD_Z_COLOR;
    private int graphType = GRAPH_NONE;
    private int drawStyle = DRAW_SURFACE;
    private int coordinates = COORD_CARTESIAN;
    private int polar3D = POLAR_CYLINDRICAL;
    private int thickness = 1;
    /**
     * Index into the graph variables of the variable on the equation's left side; upgradeVersion
     * treats -1 as a "0=" prefix. setGraphType resets it to the last variable's index.
     */
    private int equationEqual = 0;
    /**
     * Index into the sign list "=", ">", "<" used by upgradeVersion; getEquationEqualType reports
     * 0 for table, implicit and parametric data.
     */
    private int equationEqualType = 0;
    /**
     * Index into the step table of getSliderStepsValue, not the step count itself.
     */
    private int sliderSteps;
    /**
     * A stream without this field reads it as 0, which makes upgradeVersion rewrite the equation
     * once and set it to 1.
     */
    private int version = 1;
    private boolean isAuto = true;
    /**
     * Legacy flag; getDataType reads it only when dataType is null, and isTable() ignores it.
     */
    private boolean isTable = false;
    private boolean clip = true;
    private boolean isShade = true;
    private boolean isTransparent = false;
    private boolean enabled = true;
    private boolean isImplicit = true;
    /**
     * Legacy flag with the same role as isTable, consulted only when dataType is null.
     */
    private boolean parametric = false;
    private boolean degree = true;
    private boolean useAxis = true;
    private boolean contoursCustom = false;
    private String equation1 = "";
    private String equation2;
    private String equation3;
    private String sliderMinValue;
    private String sliderMaxValue;
    /**
     * Table rows and their labels; only stored and returned here.
     */
    private ArrayList<Number[]> coords;
    private ArrayList<String> labels;
    /**
     * A non-null file makes isLiveTable true; switching away from table data clears it.
     */
    private File liveTableFile;

    // domain
    private String[] graphVariables = new String[]{"x", "y", "z"};
    /**
     * from and to point at one of the per-mode arrays below, so setFrom and setTo write into the
     * array of the mode currently selected. They stay null until a setter calls updateRangeArrays
     * for a 2D or 3D graph.
     */
    private BigDecimal[] from;
    private BigDecimal[] to;
    private boolean isColorGradientMulti = false;

    // don't save
    private transient BigDecimal[] defaultfrom;
    private transient BigDecimal[] defaultto;

    private static final BigDecimal[] defaultfromXY = new BigDecimal[]{
        new BigDecimal("-3"),
        new BigDecimal("-3"),
        new BigDecimal("-3")
    };

    private static final BigDecimal[] defaulttoXY = new BigDecimal[]{
        new BigDecimal("3"),
        new BigDecimal("3"),
        new BigDecimal("3")
    };

    private static final BigDecimal[] defaultfromPolar = new BigDecimal[]{
        BigMath.PI.negate(),
        new BigDecimal("-2"),
        new BigDecimal("-2")
    };

    private static final BigDecimal[] defaulttoPolar = new BigDecimal[]{
        BigMath.PI,
        new BigDecimal("2"),
        new BigDecimal("2")
    };

    private static final BigDecimal[] defaultfromXYZ = new BigDecimal[]{
        new BigDecimal("-3"),
        new BigDecimal("-3"),
        new BigDecimal("-3")
    };

    private static final BigDecimal[] defaulttoXYZ = new BigDecimal[]{
        new BigDecimal("3"),
        new BigDecimal("3"),
        new BigDecimal("3")
    };

    /**
     * The radius limits of the cylindrical and spherical defaults are null, so getFrom(2) and
     * getTo(2) with useAxis on return null there.
     */
    private static final BigDecimal[] defaultfromCylindrical = new BigDecimal[]{
        BigMath.PI.negate(),
        new BigDecimal("-3"),
        null
    };

    private static final BigDecimal[] defaulttoCylindraical = new BigDecimal[]{
        BigMath.PI,
        new BigDecimal("3"),
        null
    };

    private static final BigDecimal[] defaultfromSpherical = new BigDecimal[]{
        BigMath.PI.negate(),
        BigMath.PI.negate(),
        null
    };

    private static final BigDecimal[] defaulttoSpherical = new BigDecimal[]{
        BigMath.PI,
        BigMath.PI,
        null
    };

    private static final BigDecimal[] defaultfromU = new BigDecimal[]{
        new BigDecimal("-5")
    };

    private static final BigDecimal[] defaulttoU = new BigDecimal[]{
        new BigDecimal("5")
    };

    private static final BigDecimal[] defaultfromUV = new BigDecimal[]{
        new BigDecimal("-5"),
        new BigDecimal("-5")
    };

    private static final BigDecimal[] defaulttoUV = new BigDecimal[]{
        new BigDecimal("5"),
        new BigDecimal("5")
    };

    /**
     * Each mode starts with its own copy of the defaults, so setFrom never changes the shared
     * static arrays; sharing the BigDecimal elements is harmless because BigDecimal is immutable.
     */
    private BigDecimal[] fromXY = defaultfromXY.clone();
    private BigDecimal[] toXY = defaulttoXY.clone();
    private BigDecimal[] fromPolar = defaultfromPolar.clone();
    private BigDecimal[] toPolar = defaulttoPolar.clone();
    private BigDecimal[] fromXYZ = defaultfromXYZ.clone();
    private BigDecimal[] toXYZ = defaulttoXYZ.clone();
    private BigDecimal[] fromCylindrical = defaultfromCylindrical.clone();
    private BigDecimal[] toCylindraical = defaulttoCylindraical.clone();
    private BigDecimal[] fromSpherical = defaultfromSpherical.clone();
    private BigDecimal[] toSpherical = defaulttoSpherical.clone();
    private BigDecimal[] fromU = defaultfromU.clone();
    private BigDecimal[] toU = defaulttoU.clone();
    private BigDecimal[] fromUV = defaultfromUV.clone();
    private BigDecimal[] toUV = defaulttoUV.clone();

    /**
     * Rendering objects built by initAppearance; they are not serialized, so readObject and clone
     * build them again.
     */
    private transient Appearance appear;
    private transient ColoringAttributes coloringAttributes;
    private transient PointAttributes pointAttributes;
    private transient LineAttributes lineAttributes;
    private transient PolygonAttributes polygonAttributes;
    private transient TransparencyAttributes transparencyAttributes;
    private transient Material material;
    private transient Appearance wireframeAppearance;
    private transient ColoringAttributes lineColoringAttributes;
    /**
     * Cached result object reused by getColorDiff.
     */
    private transient Color3f colorDiff;
    /**
     * Snapshot taken by savePrevAttributes and put back by restorePrevAttributes when table mode
     * is toggled.
     */
    private transient int prevDrawStyle;
    private transient int prevDrawThickness;
    private transient boolean prevDrawClip;

    /**
     * Builds only the appearance; graphType starts as GRAPH_NONE, so no range arrays are selected
     * until setGraphType, setCoordinates, setPolar3D or setDataType runs.
     */
    public DrawAttributes() {
        initAppearance();
    }

    /**
     * Converts to an opaque JavaFX color; each component must lie in 0..1, or the JavaFX
     * constructor throws IllegalArgumentException.
     */
    public static javafx.scene.paint.Color toColor(Color3f c) {
        return new javafx.scene.paint.Color(c.x, c.y, c.z, 1d);
    }

    /**
     * Creates the attribute objects and sets their write capabilities, which Java 3D requires
     * before a value can be changed once the appearance is live or compiled. The wireframe
     * appearance shares lineAttributes with the main one, so thickness changes reach both. It has
     * its own line-mode polygon attributes and its own line color. The closing update() call
     * pushes the current field values in.
     */
    private void initAppearance() {
        boolean aa = true;
        appear = new Appearance();
        coloringAttributes = new ColoringAttributes(colorFrom, ColoringAttributes.NICEST);
        pointAttributes = new PointAttributes(thickness, aa);
        lineAttributes = new LineAttributes(thickness, LineAttributes.PATTERN_SOLID, aa);
        // Culling is off so both sides of a surface are drawn, and back-face normals are flipped
        // so the back side is lit too.
        polygonAttributes = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true, 0);
        transparencyAttributes = new TransparencyAttributes(TransparencyAttributes.NICEST, transparency);
        material = new Material();
        wireframeAppearance = new Appearance();
        lineColoringAttributes = new ColoringAttributes(colorLine, ColoringAttributes.NICEST);
        appear.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        appear.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        polygonAttributes.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        pointAttributes.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
        lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        lineColoringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        appear.setPointAttributes(pointAttributes);
        appear.setLineAttributes(lineAttributes);
        appear.setPolygonAttributes(polygonAttributes);
        appear.setColoringAttributes(coloringAttributes);
        appear.setMaterial(material);
        appear.setTransparencyAttributes(transparencyAttributes);
        wireframeAppearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0F));
        wireframeAppearance.setColoringAttributes(lineColoringAttributes);
        wireframeAppearance.setLineAttributes(lineAttributes);
        update();
    }

    /**
     * With no appearance yet, it builds one; that call ends in update() itself, so the early
     * return avoids applying everything twice.
     */
    public void update() {
        if (appear == null) {
            initAppearance();
            return;
        }
        coloringAttributes.setColor(colorFrom);
        pointAttributes.setPointSize(thickness);

        
        lineAttributes.setLineWidth(thickness);
        
        lineColoringAttributes.setColor(colorLine);
        // DRAW_POINTS and DRAW_LINES render polygons as points or outlines; every other style,
        // including the wireframe code, fills them, and wireframes use the separate wireframe
        // appearance.
        int polyStyle;
        if (drawStyle == DRAW_POINTS) {
            polyStyle = PolygonAttributes.POLYGON_POINT;
        } else if (drawStyle == DRAW_LINES) {
            polyStyle = PolygonAttributes.POLYGON_LINE;
        } else {
            polyStyle = PolygonAttributes.POLYGON_FILL;
        }
        polygonAttributes.setPolygonMode(polyStyle);
        if (isShade) {
            material.setDiffuseColor(colorFrom);
            // Maps shininess inversely onto the Java 3D range: 0.5 gives 64, and 0 gives 128, for
            // which the specular color is turned off to black.
            float shineVal = 128f - shininess * 128f;
            material.setShininess(shineVal);
            if (shineVal == 128) {
                material.setSpecularColor(0f, 0f, 0f);
            } else {
                material.setSpecularColor(1f, 1f, 1f);
            }
            // Re-attached every time because the else branch detaches the material when shading is
            // off.
            appear.setMaterial(material);
        } else {
            appear.setMaterial(null);
        }
        // Detaching the transparency attributes turns transparency off, while the stored value is
        // kept for when it is turned on again.
        if (isTransparent) {
            transparencyAttributes.setTransparency(transparency);
            appear.setTransparencyAttributes(transparencyAttributes);
        } else {
            appear.setTransparencyAttributes(null);
        }
    }

    /**
     * super.clone copies fields shallowly, so the per-mode range arrays are copied here to keep
     * range edits apart. The colors, coordinate list, labels and gradient list stay shared with
     * the source. colorDiff is cleared so the two objects do not overwrite one cache.
     * updateRangeArrays runs after the copies so from and to point into the clone's own arrays.
     */
    @Override
    public DrawAttributes clone() {
        try {
            DrawAttributes clone = (DrawAttributes) super.clone();
            clone.fromXY = fromXY.clone();
            clone.toXY = toXY.clone();
            clone.fromPolar = fromPolar.clone();
            clone.toPolar = toPolar.clone();
            clone.fromXYZ = fromXYZ.clone();
            clone.toXYZ = toXYZ.clone();
            clone.fromCylindrical = fromCylindrical.clone();
            clone.toCylindraical = toCylindraical.clone();
            clone.fromSpherical = fromSpherical.clone();
            clone.toSpherical = toSpherical.clone();
            clone.fromU = fromU.clone();
            clone.toU = toU.clone();
            clone.fromUV = fromUV.clone();
            clone.toUV = toUV.clone();
            clone.colorDiff = null;
            clone.initAppearance(); // its own appearance, as when read from a file
            clone.updateRangeArrays(); // its ranges in its own arrays
            clone.graphVariables = graphVariables; // as it was, also for no graph type
            return clone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isClip() {
        return clip;
    }

    public void setClip(boolean clip) {
        this.clip = clip;
    }

    /**
     * Decided from the data type alone; the legacy isTable field only matters while dataType is
     * still unset.
     */
    public boolean isTable() {
        final DataType dataType = getDataType();
        return dataType == DataType.Table || dataType == DataType.TableLabel || dataType == DataType.TableColorIndex;
    }

    public boolean isTableRegular() {
        return getDataType() == DataType.Table;
    }

    public boolean isTableLabel() {
        return getDataType() == DataType.TableLabel;
    }

    public boolean isTableColorIndex() {
        return getDataType() == DataType.TableColorIndex;
    }

    /**
     * True for the two table kinds that carry an extra label or color column.
     */
    public boolean isTable4D() {
        return isTableLabel() || isTableColorIndex();
    }

    public Color3f getColorFrom() {
        return colorFrom;
    }

    public Color3f getColorTo() {
        return colorTo;
    }

    public int getDrawStyle() {
        return this.drawStyle;
    }

    public BigDecimal getResolution() {
        return resolution;
    }

    public int getThickness() {
        return this.thickness;
    }

    /**
     * Stores the given object itself, not a copy; update() then pushes it into the coloring
     * attributes and the material.
     */
    public void setColorFrom(Color3f colorFrom) {
        this.colorFrom = colorFrom;
        update();
    }

    /**
     * No update() call, because the appearance objects never read colorTo; only getColorDiff and
     * gradient users do.
     */
    public void setColorTo(Color3f colorTo) {
        this.colorTo = colorTo;
    }

    public void setDrawStyle(int drawStyle) {
        this.drawStyle = drawStyle;
        update();
    }

    public void setResolution(BigDecimal resolution) {
        this.resolution = resolution;
    }

    /**
     * Writes point size and line width directly instead of calling update(); the attribute objects
     * exist after construction, reading and cloning.
     */
    public void setThickness(int thickness) {
        this.thickness = thickness;
        pointAttributes.setPointSize(thickness);
        lineAttributes.setLineWidth(thickness);
    }

    /**
     * Clamped to the variable count, with 0 (solid) when there are none, so a stored Z gradient on
     * a none or slider entry reads as SOLID_COLOR.
     */
    public int getColorStyle() {
        final String[] graphVariables = getGraphVariables();
        return Math.min(colorStyle, graphVariables == null ? 0 : graphVariables.length);
    }

    /**
     * Choosing a solid color also clears the multi-gradient flag, so isColorDouble and
     * isColorMulti stay consistent with it.
     */
    public void setColorStyle(int colorStyle) {
        this.colorStyle = colorStyle;
        if (colorStyle == SOLID_COLOR) {
            isColorGradientMulti = false;
        }
    }

    /**
     * Has a side effect: a stored GRAPH_4D becomes GRAPH_3D with TableColorIndex data before the
     * value is returned.
     */
    public int getGraphType() {
        if (this.graphType == GRAPH_4D) {
            convertFrom4D();
        }
        return this.graphType;
    }

    /**
     * Setting the same type again returns early and keeps the current equationEqual. Otherwise
     * equationEqual becomes the last variable's index, 1 for 2D and 2 for any other type, and the
     * ranges are selected again.
     */
    public void setGraphType(int graphType) {
        if (this.graphType == graphType) {
            return;
        }
        this.graphType = graphType;
        if (graphType == GRAPH_2D) {
            setEquationEqual(1);
        } else {
            setEquationEqual(2);
        }
        updateRangeArrays();
    }

    /**
     * Returns the same cached object each time, overwritten with colorTo minus colorFrom; from
     * (1,0,0) and to (0,0,1) give (-1,0,1).
     */
    public Color3f getColorDiff() {
        if (colorDiff == null) {
            colorDiff = new Color3f();
        }
        colorDiff.sub(colorTo, colorFrom);
        return colorDiff;
    }

    /**
     * Parametric data always puts the last variable on the left: 1 in 2D, 2 otherwise, whatever
     * was stored.
     */
    public int getEquationEqual() {
        if (isParametric()) {
            if (is2D()) {
                return 1;
            } else {
                return 2;
            }
        }
        return equationEqual;
    }

    public void setEquationEqual(int equationEqual) {
        this.equationEqual = equationEqual;
    }

    public int getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(int coordinates) {
        this.coordinates = coordinates;
        updateRangeArrays();
    }

    /**
     * Returns a value only when i is inside the active range and either axes are not used or i is
     * an angle or radius index; with axes used it returns the mode's default instead. In 2D polar
     * with useAxis on, i = 0 gives the negated BigMath.PI. In 2D cartesian with useAxis on, every
     * index gives null.
     */
    public BigDecimal getFrom(int i) {
        if (i < from.length && (!useAxis || isAngleOrRadius(i))) {
            if (useAxis) {
                return defaultfrom[i];
            }
            return from[i];
        }
        return null;
    }

    public BigDecimal getTo(int i) {
        if (i < to.length && (!useAxis || isAngleOrRadius(i))) {
            if (useAxis) {
                return defaultto[i];
            }
            return to[i];
        }
        return null;
    }

    /**
     * Writes into the current mode's array; an index past its length throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setFrom(int i, BigDecimal v) {
        from[i] = v;
    }

    public void setTo(int i, BigDecimal v) {
        to[i] = v;
    }

    public boolean isParametric() {
        return getDataType() == DataType.Parametric;
    }

    public void setParametric() {
        setDataType(DataType.Parametric);
    }

    public int getPolar3D() {
        return this.polar3D;
    }

    public void setPolar3D(int polar3d) {
        // Polar mode changes pick a different range array set, so updateRangeArrays must follow.
        this.polar3D = polar3d;
        updateRangeArrays();
    }

    public String[] getGraphVariables() {
        return graphVariables;
    }

    // Result will not contain null
    public String[] getParamVariables() {
        if (graphType == DrawAttributes.GRAPH_NONE || graphType == DrawAttributes.GRAPH_SLIDER) {
            return XYZ;
        } else if (!isParametric()) {
            return graphVariables;
        } else if (graphType == DrawAttributes.GRAPH_2D) {
            return U;
        } else if (getGraphType() == DrawAttributes.GRAPH_3D) {
            return UV;
        }
        return XYZ;
    }

    // Result will be {u}, {u,v}, graph variables, x,y, x,y,z, color, label
    // Elements may appear more than once
    public ArrayList<String> getAllParamVariables() {
        final ArrayList<String> params = new ArrayList<String>(10);
        if (isParametric()) {
            if (graphType == DrawAttributes.GRAPH_2D) {
                addToArrayList(params, U);
            } else {
                addToArrayList(params, UV);
            }
        }
        if (graphVariables == null) {
            return params;
        }
        addToArrayList(params, graphVariables);
        if (coordinates == DrawAttributes.COORD_POLAR) {
            if (graphType == DrawAttributes.GRAPH_2D) {
                addToArrayList(params, XY);
            } else {
                addToArrayList(params, XYZ);
            }
        }
        if(isTableColorIndex()){
            params.add(DrawAttributes.COLUMN_TABLE_COLOR);
        } else if(isTableLabel()){
            params.add(DrawAttributes.COLUMN_TABLE_LABEL);
        }
        return params;
    }

    private void addToArrayList(ArrayList<String> arrayList, String[] array) {
        for (String o : array) {
            arrayList.add(o);
        }
    }

    /**
     * First picks names, ranges and defaults from the graph type and coordinates, testing polar3D
     * only when 3D coordinates are not cartesian. Parametric data then swaps in the u or u,v
     * ranges, while graphVariables keeps the coordinate names. Non-2D/3D types null the names and
     * leave from, to and the defaults as they were. Every setter that changes graph type,
     * coordinates, polar mode or data type calls this.
     */
    private void updateRangeArrays() {
        switch (graphType) {
            case GRAPH_2D:
                if (coordinates == DrawAttributes.COORD_CARTESIAN) {
                    graphVariables = XY;
                    from = fromXY;
                    to = toXY;
                    defaultfrom = defaultfromXY;
                    defaultto = defaulttoXY;
                } else if (coordinates == DrawAttributes.COORD_POLAR) {
                    graphVariables = POLAR;
                    from = fromPolar;
                    to = toPolar;
                    defaultfrom = defaultfromPolar;
                    defaultto = defaulttoPolar;
                }
                break;
            case GRAPH_3D:
                if (coordinates == DrawAttributes.COORD_CARTESIAN) {
                    graphVariables = XYZ;
                    from = fromXYZ;
                    to = toXYZ;
                    defaultfrom = defaultfromXYZ;
                    defaultto = defaulttoXYZ;
                } else if (polar3D == DrawAttributes.POLAR_CYLINDRICAL) {
                    graphVariables = CYLINDRICAL;
                    from = fromCylindrical;
                    to = toCylindraical;
                    defaultfrom = defaultfromCylindrical;
                    defaultto = defaulttoCylindraical;
                } else if (polar3D == DrawAttributes.POLAR_SPHERICAL) {
                    graphVariables = SPHERICAL;
                    from = fromSpherical;
                    to = toSpherical;
                    defaultfrom = defaultfromSpherical;
                    defaultto = defaulttoSpherical;
                }
                break;
            default:
                graphVariables = null;
                return;
        }
        if (isParametric()) {
            switch (graphType) {
                case GRAPH_2D:
                    from = fromU;
                    to = toU;
                    defaultfrom = defaultfromU;
                    defaultto = defaulttoU;
                    break;
                case GRAPH_3D:
                    from = fromUV;
                    to = toUV;
                    defaultfrom = defaultfromUV;
                    defaultto = defaulttoUV;
                    break;
            }
        }
    }

    /**
     * Index 0 is always an angle and index 2 the 3D radius. Index 1 is the 2D radius and the
     * second spherical angle, but the cylindrical height, so it is excluded there. Parametric data
     * has no angles.
     */
    private boolean isAngleOrRadius(int i) {
        if (!isParametric() && coordinates == COORD_POLAR) {
            if (i == 0 || i == 2 || (i == 1 && (graphType == GRAPH_2D || (getGraphType() == GRAPH_3D && polar3D == POLAR_SPHERICAL)))) {
                return true;
            }
        }
        return false;
    }

    public boolean isDegree() {
        return degree;
    }

    public void setDegree(boolean degree) {
        this.degree = degree;
    }

    public boolean isUseAxis() {
        return useAxis;
    }

    public void setUseAxis(boolean useAxis) {
        this.useAxis = useAxis;
    }

    public String getEquation1() {
        return equation1;
    }

    public void setEquation1(String equation1) {
        this.equation1 = equation1;
    }

    public String getEquation2() {
        return equation2;
    }

    public void setEquation2(String equation2) {
        this.equation2 = equation2;
    }

    public String getEquation3() {
        return equation3;
    }

    public void setEquation3(String equation3) {
        this.equation3 = equation3;
    }

    public void setCoords(ArrayList<Number[]> coords) {
        this.coords = coords;
    }

    public ArrayList<Number[]> getCoords() {
        return coords;
    }

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public boolean isAuto() {
        return this.isAuto;
    }

    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public boolean is2D() {
        return graphType == GRAPH_2D;
    }

    public boolean is3D() {
        return getGraphType() == GRAPH_3D;
    }

    public boolean isSlider() {
        return graphType == GRAPH_SLIDER;
    }

    public boolean isNone() {
        return graphType == GRAPH_NONE;
    }

    public boolean isPolar() {
        return coordinates == COORD_POLAR;
    }

    public boolean isCylindrical() {
        return isPolar() && polar3D == DrawAttributes.POLAR_CYLINDRICAL;
    }

    public boolean isSpherical() {
        return isPolar() && polar3D == DrawAttributes.POLAR_SPHERICAL;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
        update();
    }

    public float getShininess() {
        return shininess;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
        update();
    }

    public boolean isShade() {
        return isShade;
    }

    public void setShade(boolean isShade) {
        this.isShade = isShade;
        update();
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public void setTransparent(boolean isTransparent) {
        this.isTransparent = isTransparent;
        update();
    }

    public Appearance getAppearance() {
        return appear;
    }

    public LineAttributes getLineAttributes() {
        return lineAttributes;
    }

    public Color3f getColorLine() {
        return colorLine;
    }

    public void setColorLine(final Color3f colorLine) {
        this.colorLine = colorLine;
        update();
    }

    public Appearance getWireframeAppearance() {
        return wireframeAppearance;
    }

    public boolean isColorSingle() {
        return colorStyle == SOLID_COLOR;
    }

    public boolean isColorDouble() {
        return colorStyle != SOLID_COLOR && !isColorGradientMulti;
    }

    public boolean isColorMulti() {
        return isColorGradientMulti;
    }

    public void setColorGradientMulti(boolean isColorGradientMulti) {
        this.isColorGradientMulti = isColorGradientMulti;
    }

    public void setEquationEqualType(int equalType) {
        equationEqualType = equalType;
    }

    public int getEquationEqualType() {
        if (isTable() || isImplicit() || isParametric()) {
            return 0;
        }
        return equationEqualType;
    }

    /**
     * Null or empty falls back to "-10", and getSliderMaxValue below falls back to "10", so
     * callers always get a non-empty string.
     */
    public String getSliderMinValue() {
        return sliderMinValue != null && !sliderMinValue.isEmpty() ? sliderMinValue : "-10";
    }

    public void setSliderMinValue(final String value) {
        this.sliderMinValue = value;
    }

    public String getSliderMaxValue() {
        return sliderMaxValue != null && !sliderMaxValue.isEmpty() ? sliderMaxValue : "10";
    }

    public void setSliderMaxValue(final String value) {
        this.sliderMaxValue = value;
    }

    /**
     * Order matters: defaultReadObject restores the saved fields, upgradeVersion may rewrite
     * equation1 using the saved graphVariables, and then the transient appearance and
     * default-range pointers are rebuilt.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        upgradeVersion();
        initAppearance();
        updateRangeArrays();
    }

    // upgrades from version 0 to version 1
    // by prefixing the equation with its variable and sign
    private void upgradeVersion() {
        if (version == 0) {
            version = 1;

            String[] vars = getGraphVariables();
            if (isGraph() && !isParametric() && !isTable()
                    && (equationEqual != vars.length - 1 || equationEqualType != 0) // ignore default
                    ) {
                String[] signs = new String[]{"=", ">", "<"};
                String startString = (equationEqual == -1) ? "0=" : ("" + vars[equationEqual] + signs[equationEqualType]);
                equationEqual = 0;
                equationEqualType = 0;
                for (String var : vars) {
                    for (String sign : signs) {
                        // Any variable followed by any of the three signs at the start, as judged
                        // by Graph.startsWith, counts as already prefixed.
                        if (Graph.startsWith(equation1, var, sign)) {
                            // equation already starts with a variable and sign
                            return;
                        }
                    }
                }
                equation1 = startString + equation1;
            }
        }
    }

    public File getLiveTableFile() {
        return liveTableFile;
    }

    public void setLiveTableFile(File liveTableFile) {
        this.liveTableFile = liveTableFile;
    }

    /**
     * isRegular and isImplicit read one flag, so they are always opposite.
     */
    public boolean isRegular() {
        return !isImplicit;
    }

    public void setRegular() {
        this.isImplicit = false;
    }

    public boolean isImplicit() {
        return this.isImplicit;
    }

    public void setImplicit() {
        this.isImplicit = true;
    }

    public void setColorGradients(List<ColorGradient> gradients) {
        this.colorGradients = gradients;
    }

    public List<ColorGradient> getColorGradiens() {
        return this.colorGradients;
    }

    /**
     * Only a solid style is changed, to a gradient along the last axis: Y for 2D and Z otherwise.
     * Gradient styles are left as they are.
     */
    public void setColorStyleToNoneSingle() {
        if (isColorSingle()) {
            setColorStyle(is2D() ? DrawAttributes.GRAD_Y_COLOR : DrawAttributes.GRAD_Z_COLOR);
        }
    }

    public boolean isGraph() {
        return !isNone() && !isSlider();
    }

    /**
     * Sets draw style and thickness from table and 2D/3D state, then scans the palette for the
     * first entry no other drawing of the same dimension uses. In 2D only the from color is
     * compared; in 3D both colors must match. If other 2D drawings use entries 0 and 1, this one
     * gets 2 and 3. When every entry is taken, the colors stay unchanged. GraphManager must hold a
     * graph for each of its panels.
     */
    public void applyGraphDefaults() {
        if (is2D()) {
            setDrawStyle(isTable() ? DRAW_POINTS : DRAW_LINES);
            setThickness(isTable() ? 10 : 3);
            setColorStyle(SOLID_COLOR);
            for(int i = 0; i < defaultColors2D.length; ++i){
                final Color3f color = newColor3f(defaultColors2D[i]);
                boolean alreadyUsed = false;
                for(final EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()){
                    final DrawAttributes drawAttributes =  GraphManager.getInstance().get(eqPanel).getDrawAttributes();
                    if(drawAttributes != this && drawAttributes.is2D() && drawAttributes.getColorFrom().equals(color)){
                        alreadyUsed = true;
                        break;
                    }
                }
                if(!alreadyUsed){ 
                    setColorFrom(newColor3f(defaultColors2D[i]));
                    setColorTo(newColor3f(defaultColors2D[(i+1) % defaultColors2D.length]));
                    break;
                }
            }
        } else {
            setDrawStyle(isTable() ? DRAW_POINTS : DRAW_SURFACE);
            setThickness(isTable() ? 10 : 1);
            setColorStyle(GRAD_Z_COLOR);
            for(int i = 0; i < defaultColors3D.length; ++i){
                final Color3f colorFrom = newColor3f(defaultColors3D[i][0]);
                final Color3f colorTo = newColor3f(defaultColors3D[i][1]);
                boolean alreadyUsed = false;
                for(final EquationPanel eqPanel :  GraphManager.getInstance().getEqPanels()){
                    final DrawAttributes drawAttributes =  GraphManager.getInstance().get(eqPanel).getDrawAttributes();
                    if(drawAttributes != this && drawAttributes.is3D()
                            && drawAttributes.getColorFrom().equals(colorFrom)
                            && drawAttributes.getColorTo().equals(colorTo)){
                        alreadyUsed = true;
                        break;
                    }
                }
                if(!alreadyUsed){
                    setColorFrom(newColor3f(defaultColors3D[i][0]));
                    setColorTo(newColor3f(defaultColors3D[i][1]));
                    break;
                }
            }
        }
    }

    /**
     * Scales 0..255 channels to 0..1, so 255 becomes 1.0 and 0 stays 0.
     */
    private Color3f newColor3f(final Color color) {
        return new Color3f(
                color.getRed() / 255f,
                color.getGreen() / 255f,
                color.getBlue() / 255f);
    }

    /**
     * Copies only the look, not equations, ranges or data type; the color objects and the gradient
     * list end up shared with the source. The style comes through getColorStyle, so it is clamped
     * to the source's variables. The multi flag is set after the style because choosing a solid
     * style clears it.
     */
    public void copyFrom(final DrawAttributes drawAttributes) {
        setColorStyle(drawAttributes.getColorStyle());
        setColorFrom(drawAttributes.getColorFrom());
        setColorTo(drawAttributes.getColorTo());
        setColorLine(drawAttributes.getColorLine());

        setColorGradientMulti(drawAttributes.isColorMulti());
        setColorGradients(drawAttributes.getColorGradiens());

        setDrawStyle(drawAttributes.getDrawStyle());
        setThickness(drawAttributes.getThickness());
        setShade(drawAttributes.isShade());
        setShininess(drawAttributes.getShininess());

        setTransparent(drawAttributes.isTransparent());
        setTransparency(drawAttributes.getTransparency());

        setClip(drawAttributes.isClip());
    }

    /**
     * Maps stored index 0..9 to a step count; index 3 gives 10, and any index outside the table
     * gives 0.
     */
    public int getSliderStepsValue() {
        switch (sliderSteps) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 5;
            case 3:
                return 10;
            case 4:
                return 20;
            case 5:
                return 50;
            case 6:
                return 100;
            case 7:
                return 200;
            case 8:
                return 500;
            case 9:
                return 1000;
        }
        return 0;
    }

    /**
     * Same table scheme for the shared delay index 0..8; index 3 gives 0.5, and out-of-range
     * indexes give 0.
     */
    public static float getSliderDelayValue() {
        switch (sliderDelay) {
            case 0:
                return 0;
            case 1:
                return 0.1f;
            case 2:
                return 0.2f;
            case 3:
                return 0.5f;
            case 4:
                return 1f;
            case 5:
                return 2f;
            case 6:
                return 3f;
            case 7:
                return 4f;
            case 8:
                return 5f;
        }
        return 0;
    }

    public int getSliderSteps() {
        return sliderSteps;
    }

    public void setSliderSteps(int sliderSteps) {
        this.sliderSteps = sliderSteps;
    }

    public static int getSliderDelay() {
        return sliderDelay;
    }

    public static void setSliderDelay(int speed) {
        sliderDelay = speed;
    }

    public boolean isDrawPoints(){
        return drawStyle ==  DRAW_POINTS;
    }

    public boolean isDrawLines(){
        return drawStyle ==  DRAW_LINES;
    }

    public boolean isDrawWireframe(){
        return drawStyle ==  DRAW_WIREFRAME;
    }

    public boolean isDrawVectors(){
        return drawStyle ==  DRAW_VECTORS;
    }

    public boolean isDrawPlanes(){
        return drawStyle ==  DRAW_PLANES;
    }

    public boolean isDrawContour(){
        return drawStyle ==  DRAW_CONTOUR;
    }

    public boolean isDrawIntersection(){
        return drawStyle ==  DRAW_INTERSECTION;
    }

    /**
     * A range test, not equality: wireframe, contour, planes, intersection and vectors all count
     * as surfaces too.
     */
    public boolean isDrawSurface(){
        return drawStyle >=  DRAW_SURFACE;
    }

    /**
     * Null or blank text falls back to "0,1,3".
     */
    public String getContours() {
        if(contours == null || contours.trim().isEmpty()){
            return "0,1,3";
        }
        return contours;
    }

    public void setContours(String contours){
        this.contours = contours;
    }

    public void setContoursCustom(boolean contoursCustom) {
        this.contoursCustom = contoursCustom;
    }

    public boolean isContoursCustom(){
        return contoursCustom;
    }

    public ColoringAttributes getColoringAttributes() {
        return coloringAttributes;
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * Used with restorePrevAttributes around table mode; a second save before a restore overwrites
     * the first snapshot.
     */
    public void savePrevAttributes(){
        prevDrawStyle = drawStyle;
        prevDrawThickness = thickness;
        prevDrawClip = clip;
    }

    public void restorePrevAttributes(){
        setClip(prevDrawClip);
        setDrawStyle(prevDrawStyle);
        setThickness(prevDrawThickness);
    }

    /**
     * The change test runs before the data type is set, because afterwards isTable() would already
     * match. Asking for a table always sets plain Table, even from a label or color-index table,
     * but the look is only saved and replaced when the table state really flips. Leaving table
     * data also drops the live file. The table name is refreshed only on a real change when
     * requested.
     */
    public void switchTableAttributes(final boolean isTable, final boolean updateTableName){
        final boolean isTableValueChanged = isTable != isTable();
        if(isTable){
            setDataType(DataType.Table);
        } else {
            setDataType(DataType.Equation);
            setLiveTableFile(null);
        }
        if(isTableValueChanged){
            if(isTable){
                savePrevAttributes();
                setClip(false);
                setDrawStyle(DRAW_POINTS);
                setThickness(10);
            } else {
                restorePrevAttributes();
            }
            if(updateTableName) {
                GraphManager.getInstance().getCurrentGraph().updateTableName();
            }
        }
    }

    public boolean isLiveTable() {
        return liveTableFile != null;
    }

    /**
     * Resolved once, in this order: GRAPH_4D, then the legacy isTable flag, then the legacy
     * parametric flag, else Equation.
     */
    public DataType getDataType() {
        if(dataType == null){
            if(graphType == GRAPH_4D){
                convertFrom4D();
            } else if(isTable) {
                dataType = DataType.Table;
            } else if(parametric){
                dataType = DataType.Parametric;
            } else {
                dataType = DataType.Equation;
            }
        }
        return dataType;
    }

    public void setDataType(final DataType dataType) {
        this.dataType = dataType;
        updateRangeArrays();
    }

    /**
     * Shared by getGraphType and getDataType so both setters of the 4D conversion leave the same
     * state.
     */
    private void convertFrom4D() {
        graphType = GRAPH_3D;
        dataType = DataType.TableColorIndex;
    }
}

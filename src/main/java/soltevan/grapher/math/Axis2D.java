/*
 * Builds the Java 3D scene graph for a flat two-axis graph frame. draw takes half-lengths from the
 * shared axis attributes and adds one or two frames to the inherited root group. A boxed frame
 * puts its axes along the bottom and left edges, and a centered frame crosses its axes where zero
 * falls in each range. The private draw helper assembles each frame from tick labels, grid lines
 * and arrowed axes, each toggled by the center axis appearance that draw stores in a field before
 * the helpers read it.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;

public class Axis2D extends Axis {
    /**
     * Set by draw before any helper runs; makeGrids, makeTickLabels and makeAxis read it, so
     * calling them before draw would find it null or stale.
     */
    private AxisAppearance axisAppear;
    
    public Axis2D() {
        super(new AxisAttributes(false));
    }
    
    @Override
    public void draw() {
        super.draw();
        BranchGroup bg = new BranchGroup();
        // Lets this group be detached from a live scene graph later.
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        float xLen = axisAtt.getAxisLengthX().floatValue();
        float yLen = axisAtt.getAxisLengthY().floatValue();
        // Halved so the frame spans from minus to plus the half-length around the origin.
        xLen /= 2;
        yLen /= 2;
        axisAppear = axisAtt.getCenterAxisAppearance();
        updateAppearance(axisAppear);
        // In the surround frame the y axis stands at x = -xLen and the x axis at y = -yLen, the
        // left and bottom edges.
        if (axisAtt.isSurroundAxis()) {
            bg.addChild(draw(xLen, yLen, -xLen, -yLen, axisAppear.isShowGrids()));
        }
        if (axisAtt.isCenterAxis()) {
            float[] s = new float[3];
            // For each dimension, s becomes the fraction of the range where zero lies, clamped to
            // 0 or 1 when zero is outside it; only s[0] and s[1] are used below.
            for (int i = 0; i < 3; i++) {
                if (axisAtt.getFrom(i).compareTo(BigDecimal.ZERO) > 0)
                    s[i] = 0;
                else if (axisAtt.getTo(i).compareTo(BigDecimal.ZERO) < 0)
                    s[i] = 1;
                else { // zero in range
                    MathLib<Number> math = Evaluator.getInstance().getMath();
                    Number from = math.createNumber(axisAtt.getFrom(i));
                    Number to = math.createNumber(axisAtt.getTo(i));
                    Number n1 = math.subtract(math.zero(), from); // - from
                    Number n2 = math.subtract(to, from); // to - from
                    // For example, from -2 and to 6 give 2 / 8 = 0.25.
                    s[i] = math.divide(n1, n2).floatValue(); // (- from) / (to - from)
                }
                // Maps the fraction from [0, 1] onto [-1, 1], so 0.25 becomes -0.5 and the axis
                // sits at -0.5 times the half-length.
                s[i] = (s[i] - 0.5f) * 2;
            }
            bg.addChild(draw(xLen, yLen, s[0] * xLen, s[1] * yLen, axisAppear.isShowGrids()));
        }
        root.addChild(bg);
    }

    /**
     * x is where the y axis stands and y is where the x axis stands; the grid helper skips lines
     * that coincide with them.
     */
    private BranchGroup draw(float xLen, float yLen, float x, float y, boolean showGrids) {
        BranchGroup bg = new BranchGroup();
        if (axisAppear.isShowTickLabels())
            bg.addChild(makeTickLabels(xLen, yLen));
        if (showGrids)
            bg.addChild(makeGrids(xLen, yLen, x, y));
        if (axisAppear.isShowAxis())
            bg.addChild(makeAxis(xLen, yLen, x, y));
        return bg;
    }
    
    protected BranchGroup makeGrids(float xLen, float yLen, float xx, float yy) {
        BranchGroup bg = new BranchGroup();
        // Lines take two vertices each; the array is sized as 2 plus 4 times the summed division
        // counts.
        int arraySize = 2 + 4 * 
            (int)(axisAtt.getTotalDivisionsX().floatValue() + axisAtt.getTotalDivisionsY().floatValue());
        GeometryArray geom = new LineArray(arraySize,
                GeometryArray.COORDINATES | GeometryArray.COLOR_3);
        int i = 0, n = 0;
        float divLen = axisAtt.getDivisionLengthX().floatValue();
        Color3f color;
        // Half a division of slack keeps float drift from dropping the final line at +xLen.
        for (float x = -xLen; x <= xLen + divLen/2; x += divLen, n++) {
            // A grid line on top of a drawn axis is skipped, but n still advances so its index
            // keeps matching the division count.
            if (!axisAppear.isShowAxis() || !equal(x, xx)) {
                geom.setCoordinate(i++, new Point3f(x, -yLen, 0));
                geom.setCoordinate(i++, new Point3f(x, yLen, 0));
                color = getGridLineColor(
                        n, 
                        step[0],
                        gridAppearance, 
                        tickLabelAppearanceX, 
                        true, 
                        axisAppear.isShowTickGrids());
                // Both endpoints get the same color so the line draws in one flat color.
                geom.setColor(i - 1, color);
                geom.setColor(i - 2, color);
            }
        }
        n = 0;
        divLen = axisAtt.getDivisionLengthY().floatValue();
        // Horizontal lines are built the same way, using the y division length and step[1].
        for (float y = -yLen; y <= yLen + divLen/2; y += divLen, n++) {
            if (!axisAppear.isShowAxis() || !equal(y, yy)) {
                geom.setCoordinate(i++, new Point3f(xLen, y, 0));
                geom.setCoordinate(i++, new Point3f(-xLen, y, 0));
                color = getGridLineColor(
                        n, 
                        step[1],
                        gridAppearance, 
                        tickLabelAppearanceY, 
                        true, 
                        axisAppear.isShowTickGrids());
                geom.setColor(i - 1, color);
                geom.setColor(i - 2, color);
            }
        }
        
        Shape3D shape = new Shape3D(geom);
        bg.addChild(shape);
        return bg;
    }
    
    protected BranchGroup makeTickLabels(float xLen, float yLen) {
        // The negative offset pushes x labels below the bottom edge and y labels left of the left
        // edge, both measured from the corner (-xLen, -yLen).
        float labelOffset = -0.2f;
        BranchGroup bg = new BranchGroup();
        if (axisAppear.isShowTickLabels(0))
            bg.addChild(makeTickLabelsForAxis(
                    AxisType.X,
                    xLen,
                    new Vector3f(-xLen, -yLen + labelOffset, 0),
                    tickLabelAppearanceX,
                    false,
                    false));
        if (axisAppear.isShowTickLabels(1))
            bg.addChild(makeTickLabelsForAxis(
                    AxisType.Y,
                    yLen,
                    new Vector3f(-xLen + labelOffset, -yLen, 0),
                    tickLabelAppearanceY,
                    false,
                    false));
        return bg;
    }

    protected BranchGroup makeAxis(float xLen, float yLen, float x, float y) {
        BranchGroup bg = new BranchGroup();
        // One Transform3D is reused, and the y axis goes first while it holds no rotation;
        // setTranslation keeps any rotation already set, so reversing the order would carry the x
        // axis rotation over.
        Transform3D trans = new Transform3D();
        if (axisAppear.isShowAxis(1)) {
            // y axis.
            Appearance appear = axisAppearanceY;
            TransformGroup tg = makeArrow(yLen, appear);
            // Places the arrow group's origin at (x, -yLen), on the bottom edge.
            trans.setTranslation(new Vector3f(x, -yLen, 0));
            tg.setTransform(trans);
            bg.addChild(tg); // y axis
            // The y label goes above the top, one font size past yLen.
            bg.addChild(makeText(
                    new TextUserData(axisAtt.getLabelY(), AxisType.Y, false, true),
                    0.5f,
                    appear,
                    new Vector3f(x, yLen + 1.0f * axisAtt.getFontSize(), 0),
                    false,
                    false,
                    false,
                    true,
                    false));
        }
        if (axisAppear.isShowAxis(0)) {
            // x axis.
            Appearance appear = axisAppearanceX;
            TransformGroup tg = makeArrow(xLen, appear);
            trans.setTranslation(new Vector3f(-xLen, y, 0));
            // Rotating by -π/2 about z turns +y into +x, so an arrow shaped like the y axis one
            // points along x.
            trans.setRotation(new AxisAngle4f(0, 0, 1, (float)-Math.PI/2));
            tg.setTransform(trans);
            bg.addChild(tg);
            // The x label sits right of xLen by 0.75 of the font size.
            bg.addChild(makeText(
                    new TextUserData(axisAtt.getLabelX(), AxisType.X, false, true),
                    0.5f,
                    appear,
                    new Vector3f(xLen + 0.75f * axisAtt.getFontSize(), y, 0),
                    false,
                    true,
                    false,
                    false,
                    false));
        }
        return bg;
    }
}

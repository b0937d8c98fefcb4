/*
 * Builds the Java 3D scene for a 3D plot's axis frame, adding it under the inherited root node.
 * Two frames can be drawn. A surround frame sits with its axes along the minimum edges of the box,
 * and a center frame crosses where each coordinate is zero. Each frame is made of tick labels,
 * grid lines, axis arrows with names, and translucent plates split into quadrants. The inherited
 * axisAppear field and the isDrawingSurroundAxis flag hold the current pass, so the helper methods
 * must run only after draw() has set them for that frame.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Vector3f;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;

/**
 * The X-Y-Z axis for a 3D grapher. It includes an axis plus tick labels, scale,
 * grids, and titles.
 */
public class Axis3D extends Axis {
  /**
   * True only while draw() is building the surround frame. It lets draw(int...), makeTickLabels,
   * makeAxis and isAxisNameShownBelowAxis tell that pass from the center pass.
   */
  private boolean isDrawingSurroundAxis = false;

  /**
   * Constructs a new X-Y-Z axis.
   */
  public Axis3D() {
    super(new AxisAttributes(true));
  }

  @Override
  public void draw() {
    // The base class draws first, and this frame's BranchGroup is then added to root at the end.
    super.draw();

    BranchGroup bg = new BranchGroup();

    // ALLOW_DETACH lets this whole frame be detached from the live scene as one unit.
    bg.setCapability(BranchGroup.ALLOW_DETACH);

    float xLen = axisAtt.getAxisLengthX().floatValue();
    float yLen = axisAtt.getAxisLengthY().floatValue();
    float zLen = axisAtt.getAxisLengthZ().floatValue();

    // The halved lengths are half-extents, so the box spans -xLen to xLen on each axis and all
    // later coordinates are centred on the origin.
    xLen /= 2f;
    yLen /= 2f;
    zLen /= 2f;

    // axisAppear is reassigned before each pass because the helpers read it instead of taking it
    // as a parameter.
    if (axisAtt.isSurroundAxis()) {
      axisAppear = axisAtt.getSurroundAxisAppearance();
      updateAppearance(axisAppear);
      isDrawingSurroundAxis = true;
      // The surround frame is centred at the minimum corner, so its axes run along the box's lower
      // edges.
      bg.addChild(draw(1, xLen, yLen, zLen, -xLen, -yLen, -zLen,
          axisAppear.isShowGrids(), axisAppear.isShowTickGrids(),
          axisAppear.isShowPlates(), axisAppear.isShowGridsX(),
          axisAppear.isShowGridsY(), axisAppear.isShowGridsZ(), gridAppearance));
      // The flag must be cleared before the center pass, or that pass would be handled as the
      // surround one.
      isDrawingSurroundAxis = false;
    }

    // These default to 0 and stay 0 when there is no center frame, so the surround plates below
    // are then split at the box centre.
    float x = 0f;
    float y = 0f;
    float z = 0f;
    if (axisAtt.isCenterAxis()) {
      axisAppear = axisAtt.getCenterAxisAppearance();
      updateAppearance(axisAppear);
      // s[i] first holds the fraction of the way from "from" to "to" at which zero falls, clamped
      // to 0 or 1 when zero lies outside the range.
      float[] s = new float[3];
      for (int i = 0; i < 3; i++) {
        // If the axis scale does not extend negative into the plate, then
        // center the axis along one of its edges.
        if (axisAtt.getFrom(i).compareTo(BigDecimal.ZERO) > 0) {
          s[i] = 0f;
        } else if (axisAtt.getTo(i).compareTo(BigDecimal.ZERO) < 0) {
          s[i] = 1f;
        } else {
          // Zero lies inside the range, so its position is interpolated with the evaluator's
          // number type.
          MathLib<Number> math = Evaluator.getInstance().getMath();
          Number from = math.createNumber(axisAtt.getFrom(i));
          Number to = math.createNumber(axisAtt.getTo(i));
          Number n1 = math.subtract(math.zero(), from);
          Number n2 = math.subtract(to, from);
          // For example, from = -2 and to = 6 give (0 - (-2)) / (6 - (-2)) = 0.25.
          s[i] = math.divide(n1, n2).floatValue();
        }
        // This maps the fraction from 0..1 to -1..1, so 0.25 becomes -0.5 and the center axis then
        // sits at -0.5 * xLen.
        s[i] = (s[i] - 0.5f) * 2f;
      }
      x = s[0] * xLen;
      y = s[1] * yLen;
      z = s[2] * zLen;
      bg.addChild(draw(2, xLen, yLen, zLen, x, y, z, axisAppear.isShowGrids(),
          axisAppear.isShowTickGrids(), axisAppear.isShowPlates(),
          axisAppear.isShowGridsX(), axisAppear.isShowGridsY(), axisAppear
              .isShowGridsZ(), gridAppearance));
    }

    // Center plates pass the center point both as their depth and as their quadrant split point,
    // so they pass through the crossing point of the axes.
    if (axisAtt.isCenterAxis()
        && axisAtt.getCenterAxisAppearance().isShowPlates()) {
      axisAppear = axisAtt.getCenterAxisAppearance();
      bg.addChild(makePlates(xLen, yLen, zLen, x, y, z, x, y, z, axisAppear
          .isShowPlateX(), axisAppear.isShowPlateY(),
          axisAppear.isShowPlateZ(), platesAppearance));
    }

    // Surround plates lie on the minimum faces of the box but are still split at the center-axis
    // position (x, y, z).
    if (axisAtt.isSurroundAxis()
        && axisAtt.getSurroundAxisAppearance().isShowPlates()) {
      axisAppear = axisAtt.getSurroundAxisAppearance();
      bg.addChild(makePlates(xLen, yLen, zLen, -xLen, -yLen, -zLen, x, y, z,
          axisAppear.isShowPlateX(), axisAppear.isShowPlateY(), axisAppear
              .isShowPlateZ(), platesAppearance));
    }

    root.addChild(bg);
  }

  /**
   * Draws a 3D X-Y-Z axis, without any plates, centered at the given x, y, z
   * location. It includes an axis plus tick labels, scale, grids, and titles.
   * 
   * @param divNum 1=surrounding axis, 2=center axis
   * 
   * @param xLen Length of x-axis.
   * 
   * @param yLen Length of y-axis.
   * 
   * @param zLen Length of z-axis.
   * 
   * @param x X-coordinate to center the axis.
   * 
   * @param y Y-coordinate to center the axis.
   * 
   * @param z Z-coordinate to center the axis.
   * 
   * @param showGrids True to show grids.
   * 
   * @param showTickGrids True to show the tick grids in a different color.
   * 
   * @param showPlates True to show the tranparent plates.
   * 
   * @param showGridsX True to show the grids in the plane normal to the x-axis.
   * 
   * @param showGridsY True to show the grids in the plane normal to the y-axis.
   * 
   * @param showGridsZ True to show the grids in the plane normal to the z-axis.
   * 
   * @param gridsAppear The grids appearance.
   * 
   * @return The BranchGroup of an axis.
   */
  private BranchGroup draw(int divNum, float xLen, float yLen, float zLen,
      float x, float y, float z, boolean showGrids, boolean showTickGrids,
      boolean showPlates, boolean showGridsX, boolean showGridsY,
      boolean showGridsZ, Appearance gridsAppear) {
    BranchGroup bg = new BranchGroup();

    // When both frames exist and the surround frame shows tick labels, the center frame skips its
    // own, so the labels appear only once.
    if (axisAppear.isShowTickLabels()
        && (isDrawingSurroundAxis || !axisAtt.isSurroundAxis() || !axisAtt
            .getSurroundAxisAppearance().isShowTickLabels())) {
      bg.addChild(makeTickLabels(xLen, yLen, zLen, x, y, z));
    }

    if (showGrids) {
      bg.addChild(makeGrids(xLen, yLen, zLen, x, y, z, showTickGrids,
          showGridsX, showGridsY, showGridsZ, gridsAppear));
    }

    if (axisAppear.isShowAxis()) {
      bg.addChild(makeAxis(xLen, yLen, zLen, x, y, z));
    }

    return bg;
  }

  /**
   * Fills a fixed-size GeometryArray one vertex after another. Any point added after the vertex
   * count is reached is dropped without error.
   */
  private class GridGeom {
    GeometryArray geom;
    int i = 0;
    final int n;

    public GridGeom(GeometryArray geom) {
      this.geom = geom;
      n = geom.getVertexCount();
    }

    public void add(float x, float y, float z) {
      if (i < n) {
        geom.setCoordinate(i++, newPoint3f(x, y, z));
      }
    }
  }

  /**
   * Draws the grids for the X-Y-Z axis, centered at the given x, y, z location.
   */
  protected BranchGroup makeGrids(float xLen, float yLen, float zLen, float xx,
      float yy, float zz, boolean showTickGrids, boolean showGridsX,
      boolean showGridsY, boolean showGridsZ, Appearance gridsAppear) {
    BranchGroup bg = new BranchGroup();

    // This sizes the shared grid array from the total division counts. When tick-coloured grids
    // are on, the coloured arrays' sizes are taken out of it below.
    int arraySize = 30 + 4
        * (int) (axisAtt.getTotalDivisionsX().floatValue()
            + axisAtt.getTotalDivisionsY().floatValue() + axisAtt
            .getTotalDivisionsZ().floatValue());

    GridGeom colorGeomX = null;
    GridGeom colorGeomY = null;
    GridGeom colorGeomZ = null;

    if (showTickGrids) {
      // The vertex count is rounded up to an even number, because a LineArray uses two vertices
      // per segment. For example, 10 divisions with step 2 give 8 + 40 / 2 = 28.
      int nn = 8 + 4 * (int) axisAtt.getTotalDivisionsX().floatValue()
          / step[0];
      if (nn % 2 != 0) {
        ++nn;
      }
      arraySize -= nn;
      colorGeomX = new GridGeom(new LineArray(nn, LineArray.COORDINATES));
      nn = 8 + 4 * (int) (axisAtt.getTotalDivisionsY().floatValue() / step[1]);
      if (nn % 2 != 0) {
        ++nn;
      }
      arraySize -= nn;
      colorGeomY = new GridGeom(new LineArray(nn, LineArray.COORDINATES));
      nn = 8 + 4 * (int) (axisAtt.getTotalDivisionsZ().floatValue() / step[2]);
      if (nn % 2 != 0) {
        ++nn;
      }
      arraySize -= nn;
      colorGeomZ = new GridGeom(new LineArray(nn, LineArray.COORDINATES));
    }

    GridGeom gridGeom = null;
    // When nothing is left for the plain grid, gridGeom stays null.
    if (arraySize != 0) {
      gridGeom = new GridGeom(new LineArray(arraySize, LineArray.COORDINATES));
    }

    // Grid lines in the plane z = zz. Each loop adds one two-vertex segment per division.
    if (showGridsZ) {
      // Plane parallel to x-y plane
      int n = 0;
      float divLen = axisAtt.getDivisionLengthX().floatValue();
      int stp = step[0];
      GridGeom geom;
      GridGeom colorGeom = colorGeomX;
      // The half-division slack in the bound lets float rounding still reach xLen. With xLen = 5
      // and divLen = 1 it yields the 11 lines from x = -5 to x = 5. n counts every division, even
      // the skipped ones, because ++n sits in the loop update and still runs on continue.
      for (float x = -xLen; x <= xLen + divLen / 2f; x += divLen, ++n) {
        // A line at x = xx in this plane runs through the y-axis arrow, so it is left out when
        // that arrow is shown.
        if (axisAppear.isShowAxis(1)
            && equal(x, xx)) {
          continue;
        }
        // isGridTickColor picks the per-axis coloured array or the shared plain array for division
        // n.
        if(isGridTickColor(n, stp, showTickGrids)) {
          geom = colorGeom;
        } else {
          geom = gridGeom;
        }
        geom.add(x, -yLen, zz);
        geom.add(x, yLen, zz);
      }
      n = 0;
      divLen = axisAtt.getDivisionLengthY().floatValue();
      stp = step[1];
      colorGeom = colorGeomY;
      for (float y = -yLen; y <= yLen + divLen / 2f; y += divLen, ++n) {
        // A line at y = yy here runs along the x-axis arrow.
        if (axisAppear.isShowAxis(0)
            && equal(y, yy)) {
          continue;
        }
        if(isGridTickColor(n, stp, showTickGrids)) {
          geom = colorGeom;
        } else {
          geom = gridGeom;
        }
        geom.add(-xLen, y, zz);
        geom.add(xLen, y, zz);
      }
    }
    if (showGridsY) {
      // Plane parallel to x-z plane
      int n = 0;
      float divLen = axisAtt.getDivisionLengthX().floatValue();
      int stp = step[0];
      GridGeom geom;
      GridGeom colorGeom = colorGeomX;
      for (float x = -xLen; x <= xLen + divLen / 2f; x += divLen, ++n) {
        // In the plane y = yy, the line at x = xx runs along the z-axis arrow, and the line at z =
        // zz runs along the x-axis arrow.
        if (axisAppear.isShowAxis(2)
            && equal(x, xx)) {
          continue;
        }
        if(isGridTickColor(n, stp, showTickGrids)) {
          geom = colorGeom;
        } else {
          geom = gridGeom;
        }
        geom.add(x, yy, -zLen);
        geom.add(x, yy, zLen);
      }
      n = 0;
      divLen = axisAtt.getDivisionLengthZ().floatValue();
      stp = step[2];
      colorGeom = colorGeomZ;
      for (float z = -zLen; z <= zLen + divLen / 2f; z += divLen, ++n) {
        if (axisAppear.isShowAxis(0)
            && equal(z, zz)) {
          continue;
        }
        if(isGridTickColor(n, stp, showTickGrids)) {
          geom = colorGeom;
        } else {
          geom = gridGeom;
        }
        geom.add(-xLen, yy, z);
        geom.add(xLen, yy, z);
      }
    }
    if (showGridsX) {
      // Plane parallel to y-z plane
      int n = 0;
      float divLen = axisAtt.getDivisionLengthY().floatValue();
      int stp = step[1];
      GridGeom geom;
      GridGeom colorGeom = colorGeomY;
      for (float y = -yLen; y <= yLen + divLen / 2f; y += divLen, ++n) {
        // In the plane x = xx, the line at y = yy runs along the z-axis arrow, and the line at z =
        // zz runs along the y-axis arrow.
        if (axisAppear.isShowAxis(2)
            && equal(y, yy)) {
          continue;
        }
        if(isGridTickColor(n, stp, showTickGrids)) {
          geom = colorGeom;
        } else {
          geom = gridGeom;
        }
        geom.add(xx, y, -zLen);
        geom.add(xx, y, zLen);
      }
      n = 0;
      divLen = axisAtt.getDivisionLengthZ().floatValue();
      stp = step[2];
      colorGeom = colorGeomZ;
      for (float z = -zLen; z <= zLen + divLen / 2f; z += divLen, ++n) {
        if (axisAppear.isShowAxis(1)
            && equal(z, zz)) {
          continue;
        }
        if(isGridTickColor(n, stp, showTickGrids)) {
          geom = colorGeom;
        } else {
          geom = gridGeom;
        }
        geom.add(xx, -yLen, z);
        geom.add(xx, yLen, z);
      }
    }

    bg.addChild(new Shape3D(gridGeom.geom, gridsAppear));

    // Each coloured grid copies its axis's colour but keeps the grid's line attributes, so X-grid
    // lines share the X arrow's colour and the plain grid's width.
    if (showTickGrids) {

      Appearance appear;

      appear = new Appearance();
      appear.setColoringAttributes(axisAppearanceX.getColoringAttributes());
      appear.setLineAttributes(gridsAppear.getLineAttributes());
      bg.addChild(new Shape3D(colorGeomX.geom, appear));

      appear = new Appearance();
      appear.setColoringAttributes(axisAppearanceY.getColoringAttributes());
      appear.setLineAttributes(gridsAppear.getLineAttributes());
      bg.addChild(new Shape3D(colorGeomY.geom, appear));

      appear = new Appearance();
      appear.setColoringAttributes(axisAppearanceZ.getColoringAttributes());
      appear.setLineAttributes(gridsAppear.getLineAttributes());
      bg.addChild(new Shape3D(colorGeomZ.geom, appear));
    }

    return bg;
  }

  /**
   * Draws the tick labels for the X-Y-Z axis, centered at the given x, y, z
   * location.
   */
  protected BranchGroup makeTickLabels(float xLen, float yLen, float zLen,
      float x, float y, float z) {
    BranchGroup bg = new BranchGroup();

    // Each axis gets two label rows, on opposite edges of the box, that differ only in their
    // position and final flag.
    if (axisAppear.isShowTickLabels(0)) {

      // X-labels on y-min plane

      bg.addChild(makeTickLabelsForAxis(Axis.AxisType.X, xLen, new Vector3f(-xLen,
          -yLen, z), tickLabelAppearanceX, true, false));

      // X-labels on y-max plane

      bg.addChild(makeTickLabelsForAxis(Axis.AxisType.X, xLen, new Vector3f(-xLen,
          yLen, z), tickLabelAppearanceX, true, true));
    }

    if (axisAppear.isShowTickLabels(1)) {

      // Y-labels on x-min plane

      bg.addChild(makeTickLabelsForAxis(Axis.AxisType.Y, yLen, new Vector3f(-xLen,
          -yLen, z), tickLabelAppearanceY, true, false));

      // Y-labels on x-max plane

      bg.addChild(makeTickLabelsForAxis(Axis.AxisType.Y, yLen, new Vector3f(xLen,
          -yLen, z), tickLabelAppearanceY, true, true));
    }

    if (axisAppear.isShowTickLabels(2)) {

      // Z-labels on x-min plane

      bg.addChild(makeTickLabelsForAxis(Axis.AxisType.Z, zLen, new Vector3f(x,
          -yLen, -zLen), tickLabelAppearanceZ, true, false));

      // Z-labels on x-max plane

      if (isDrawingSurroundAxis) {
        // In the surround pass, the second Z row sits on the box's bottom edge. In the center pass
        // it is raised to the center axis's height y.
        bg.addChild(makeTickLabelsForAxis(Axis.AxisType.Z, zLen, new Vector3f(xLen,
            -yLen, -zLen), tickLabelAppearanceZ, true, true));
      } else {
        bg.addChild(makeTickLabelsForAxis(Axis.AxisType.Z, zLen, new Vector3f(xLen,
            y, -zLen), tickLabelAppearanceZ, true, true));
      }
    }

    return bg;
  }

  /**
   * Draws an 3-axis arrows centered at the given point, but only those that are
   * enabled.
   */
  protected BranchGroup makeAxis(float xLen, float yLen, float zLen, float x,
      float y, float z) {
    BranchGroup bg = new BranchGroup();

    // One Transform3D is shared by all three arrows. The Y arrow is built first, while its
    // rotation is still the identity. Z and X each set their own rotation, so reordering these
    // blocks would tilt the Y arrow.
    Transform3D trans = new Transform3D();
    // Axis names come from the surround frame, or from the center frame only when there is no
    // surround frame.
    boolean drawAxisNames = isDrawingSurroundAxis || !axisAtt.isSurroundAxis();

    if (axisAppear.isShowAxis(1)) {
      Appearance appear = axisAppearanceY;
      TransformGroup tg = makeArrow(yLen, appear);
      // The arrow starts at -yLen and extends along +y, passing through the center point.
      trans.setTranslation(newVector3f(x, -yLen, z));
      tg.setTransform(trans);
      bg.addChild(tg);
      if (drawAxisNames) {
        if (isAxisNameShownBelowAxis()) {
          bg.addChild(makeText(new Axis.TextUserData(axisAtt.getLabelY(), Axis.AxisType.Y,
              true), 3f, appear, newVector3f(-x, 0f, z), true, false, false,
              false, true));
          bg.addChild(makeText(new Axis.TextUserData(axisAtt.getLabelY(), Axis.AxisType.Y,
              false), 3f, appear, newVector3f(x, 0f, z), true, false, false,
              false, true));
        } else {
          bg.addChild(makeText(
              new Axis.TextUserData(axisAtt.getLabelY(), Axis.AxisType.Y, false, true),
              .5f, appear, newVector3f(x, yLen + .8f * axisAtt
                  .getFontSize(), z), true, false, true, false, true));
        }
      }
    }
    if (axisAppear.isShowAxis(2)) {
      Appearance appear = axisAppearanceZ;
      TransformGroup tg = makeArrow(zLen, appear);
      trans.setTranslation(newVector3f(x, y, -zLen));
      // Rotating +pi/2 about X turns the arrow's +y direction into +z, so it runs from z = -zLen
      // upward.
      trans.setRotation(new AxisAngle4f(1f, 0f, 0f, (float) Math.PI / 2f));
      tg.setTransform(trans);
      bg.addChild(tg);
      if (drawAxisNames) {
        bg.addChild(makeText(new Axis.TextUserData(axisAtt.getLabelZ(), Axis.AxisType.Z,
            false, true, true), 0f, appear, newVector3f(x, y, zLen + .9f
            * axisAtt.getFontSize()), true, false, false, true, false));
      }
    }
    if (axisAppear.isShowAxis(0)) {
      Appearance appear = axisAppearanceX;
      TransformGroup tg = makeArrow(xLen, appear);
      trans.setTranslation(newVector3f(-xLen, y, z));
      // Rotating -pi/2 about Z turns +y into +x, so the X arrow starts at -xLen.
      trans.setRotation(new AxisAngle4f(0f, 0f, 1f, -(float) Math.PI / 2f));
      tg.setTransform(trans);
      bg.addChild(tg);
      if (drawAxisNames) {
        if (isAxisNameShownBelowAxis()) {
          bg.addChild(makeText(new Axis.TextUserData(axisAtt.getLabelX(), Axis.AxisType.X,
              false), 3f, appear, newVector3f(0f, y, z), true, false, false,
              false, false));
          bg.addChild(makeText(new Axis.TextUserData(axisAtt.getLabelX(), Axis.AxisType.X,
              true), 3f, appear, newVector3f(0f, -y, z), true, false, false,
              false, false));
        } else {
          bg.addChild(makeText(
              new Axis.TextUserData(axisAtt.getLabelX(), Axis.AxisType.X, false, true),
              .5f, appear, newVector3f(xLen + .8f * axisAtt.getFontSize(),
                  y, z), true, true, false, false, false));
        }
      }
    }

    return bg;
  }

  /**
   * Each plate is built in the x-y plane and then rotated into place. (xx, yy, zz) gives each
   * plate's depth, and (cx, cy, cz) gives the point where it is split into quadrants.
   */
  private BranchGroup makePlates(float xLen, float yLen, float zLen, float xx,
      float yy, float zz, float cx, float cy, float cz, boolean showPlateX,
      boolean showPlateY, boolean showPlateZ, Appearance appear) {
    BranchGroup bg = new BranchGroup();

    if (showPlateZ) {
      BranchGroup transparentPlate = makeTransparentPlates(xLen, yLen, cx, cy,
          zz, appear);
      bg.addChild(transparentPlate);
    }

    if (showPlateY) {
      // rotX(-pi/2) maps (a, b, yy) to (a, yy, -b), so the split at -cz lands at z = cz and the
      // plate lies at y = yy.
      BranchGroup transparentPlate = makeTransparentPlates(xLen, zLen, cx, -cz,
          yy, appear);
      Transform3D trans = new Transform3D();
      trans.rotX(-Math.PI / 2);
      TransformGroup tg = new TransformGroup(trans);
      tg.addChild(transparentPlate);
      bg.addChild(tg);
    }

    if (showPlateX) {
      // rotY(pi/2) maps (a, b, xx) to (xx, b, -a), so the z length goes on the first axis and -cz
      // becomes z = cz.
      BranchGroup transparentPlate = makeTransparentPlates(zLen, yLen, -cz, cy,
          xx, appear);
      Transform3D trans = new Transform3D();
      trans.rotY(Math.PI / 2);
      TransformGroup tg = new TransformGroup(trans);
      tg.addChild(transparentPlate);
      bg.addChild(tg);
    }

    return bg;
  }

  // Splits the plane at (x, y) into up to four quadrant plates, skipping those
  // with zero length or width.
  private BranchGroup makeTransparentPlates(float xLen, float yLen, float x,
      float y, float z, Appearance appear) {
    BranchGroup bg = new BranchGroup();

    // lx1 and lx2 are the widths left and right of x, and ly1 and ly2 are the heights below and
    // above y. For example, xLen = 5 and x = -5 give lx1 = 0 and lx2 = 10, so only the right-hand
    // quadrants are built.
    float lx1 = x + xLen;
    float ly1 = y + yLen;
    if (!equal(lx1, 0f) && !equal(ly1, 0f)) {
      bg.addChild(makeTransparentPlate(-xLen, -yLen, lx1, ly1, z, appear));
    }
    float ly2 = yLen - y;
    if (!equal(lx1, 0f) && !equal(ly2, 0f)) {
      bg.addChild(makeTransparentPlate(-xLen, y, lx1, ly2, z, appear));
    }
    float lx2 = xLen - x;
    if (!equal(lx2, 0f) && !equal(ly1, 0f)) {
      bg.addChild(makeTransparentPlate(x, -yLen, lx2, ly1, z, appear));
    }
    if (!equal(lx2, 0f) && !equal(ly2, 0f)) {
      bg.addChild(makeTransparentPlate(x, y, lx2, ly2, z, appear));
    }

    return bg;
  }

  private BranchGroup makeTransparentPlate(float x, float y, float iLen,
      float jLen, float pos, Appearance appear) {

    // Builds an iLen by jLen rectangle from corner (x, y) at depth pos, split into numOfDivisions
    // squared quads. The vertices go counter-clockwise when seen from +z, matching the +z normal.
    BranchGroup bg = new BranchGroup();

    Vector3f normal = new Vector3f(0f, 0f, 1f);

    // With one division, each plate is a single quad.
    int numOfDivisions = 1;
    float iStep = iLen / numOfDivisions;
    float jStep = jLen / numOfDivisions;

    for (int i = 0; i < numOfDivisions; i++) {
      for (int j = 0; j < numOfDivisions; j++) {
        QuadArray platesGeom = new QuadArray(4, QuadArray.COORDINATES
            | QuadArray.NORMALS);

        int index = 0;
        float ii = x + i * iStep;
        float jj = y + j * jStep;
        platesGeom.setCoordinate(index++, newPoint3f(ii, jj, pos));
        platesGeom.setNormal(index - 1, normal);
        platesGeom.setCoordinate(index++, newPoint3f(ii + iStep, jj, pos));
        platesGeom.setNormal(index - 1, normal);
        platesGeom
            .setCoordinate(index++, newPoint3f(ii + iStep, jj + jStep, pos));
        platesGeom.setNormal(index - 1, normal);
        platesGeom.setCoordinate(index++, newPoint3f(ii, jj + jStep, pos));
        platesGeom.setNormal(index - 1, normal);

        bg.addChild(new Shape3D(platesGeom, appear));
      }
    }

    return bg;
  }

  @Override
  protected boolean isAxisNameShownBelowAxis() {
    // The center frame always puts its axis names at the arrow tips. Only the surround pass can
    // use the base class's below-axis placement.
    return isDrawingSurroundAxis && super.isAxisNameShownBelowAxis();
  }
}

/*
 * Turns one equation panel entry, or a table of points, into a Java 3D branch that a sheet
 * displays. drawNow runs the pipeline: compute fills coordinates with rows of up to nine numbers,
 * sampled by computeCoordinates, produced by ImplicitGraph or taken from the table.
 * computeGeomCoords then maps them to float axis coordinates, computeGeomIndices2D or
 * computeGeomIndices3D builds line or quad indices and normals, and makeShape and its helpers
 * build the shapes. The shapes go under a Switch whose child order matches the bits of childMask
 * (surface, wireframe, inequality region, clip planes, contours, intersection lines), so
 * updateVisibility can toggle them without recomputing. The static evaluator, math library and
 * numbersCache are refreshed at the start of each drawNow, and computeCoordinates sets xmax and
 * ymax, which the index and inequality builders then rely on.
 */
package soltevan.grapher.math;

import java.awt.Font;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.ModelClip;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;
import org.jogamp.vecmath.Vector4d;
import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.NAResultException;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.ContourDialog;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.StatisticsGC3;
import soltevan.grapher.util.TriangleTriangleIntersect;
import soltevan.grapher.util.Util3D;

/**
 * equation comes from the superclass; equation2 and equation3 are added here for the second and
 * third parametric components.
 */
public class Graph extends Function {
	/**
	 * Width of every coordinate row: columns 0 and 1 hold parametric parameter values, 2 to 4
	 * polar inputs, 5 to 7 Cartesian x, y, z, and 8 a table color index (ROW_INDEX_X + 3).
	 */
	public static final int MAX_TABLE_COLS = 9;
	public static final int ROW_INDEX_X = 5;
	public static final int ROW_INDEX_THETA = 2;
	/**
	 * Divisor in makeSpheres: thickness 3 gives a radius of (3 * 2 - 1) / 100 = 0.05.
	 */
	public static final float SPHERE_RADIUS_DIV = 100;
	/**
	 * Maps range and unit values to Numbers of the current math library; drawNow clears it so
	 * entries made under another library are not reused. BigDecimal keys compare by scale too, so
	 * 1.0 and 1.00 are separate entries.
	 */
	private static final Map<BigDecimal, Number> numbersCache = new HashMap<BigDecimal, Number>();

	/**
	 * Memoizes createNumber: the first request for a value builds the Number through the current
	 * Evaluator's math library and stores it, and later requests return that same instance until
	 * drawNow clears the map.
	 */
	public static Number getCache(BigDecimal val) {
		Number n = numbersCache.get(val);
		if (n != null)
			return n;
		n = Evaluator.getInstance().getMath().createNumber(val);
		numbersCache.put(val, n);
		return n;
	}
	/**
	 * Shared by all graphs and reassigned by every constructor and drawNow, so the latest
	 * Evaluator instance and its library are the ones used for a draw.
	 */
	private static Evaluator<Number> evaluator;
	private static MathLib<Number> math;
	/**
	 * Vertices per sampled point in an inequality region: the point itself plus ten equal steps
	 * toward the range limit, stored as one block in ineqCoords.
	 */
	private static final int INEQ_PER_COORD = 11;

	/**
	 * Visibility bits for rootSwitch children: 0 surface or spheres, 1 wireframe, 2 inequality
	 * region, 3 ModelClip, 4 contours, 5 intersection lines.
	 */
	private final BitSet childMask = new BitSet();
	/**
	 * One row of MAX_TABLE_COLS numbers per sample; for sampled surfaces the row index is i * ymax
	 * + j, which computeGeomIndices3D and makeShapeInequality depend on.
	 */
	private ArrayList<Number[]> coordinates;
	private ArrayList<String> labels;

	/**
	 * Points along intersection lines, in axis coordinates, filled by drawIntersectionLines.
	 */
	private ArrayList<Number[]> intersectionPoints;
	private DrawAttributes drawAtt = null;
	private AxisAttributes axisAtt;
	private BranchGroup root;
	private Sheet sheet;
	private String equationStrBackup;
	private MathExpression equation2, equation3;
	/**
	 * Color scale bounds found by findColorRange; if they stay null, updateColor gives every
	 * vertex colorFrom.
	 */
	private Number colorMinCoord, colorMaxCoord;
	private Shape3D surfaceShape, wireShape, contourShape;
	private Node intersectionLinesShape;
	private Switch rootSwitch;
	private Thread liveTableThread = null;
	/**
	 * Last seen modification time of the live table file; draw resets it to 0 to make the running
	 * thread reload.
	 */
	private long liveTableTimeStamp = 0;
	/**
	 * Sample counts along the two independent axes, set by computeCoordinates; 2D graphs store
	 * only xmax rows because their inner loop stops after one pass.
	 */
	private int xmax, ymax;
	private boolean isPreparedForTransparency = false;
	/**
	 * Set once compileAndAddToScene has attached the root; updateVisibility uses it to tell a
	 * first draw from a visibility change.
	 */
	private boolean isFirstDrawn = false;
	/**
	 * Set by computeGeomIndices3D when a 3D parametric grid has a cell that is degenerate in
	 * neither direction, and reset at each drawNow; while false the result is drawn as a curve.
	 */
	private boolean isParamatricDrawableAsSurface, isParamatricMissingU;
	public static int counter=0;
	
	/**
	 * Sets the static evaluator and math first because newRowZeros needs math. Attributes without
	 * stored rows start with a zero row and an empty row; computeGeomCoords leaves out a trailing
	 * row whose x or y is missing, so the empty row is not drawn.
	 */
	public Graph(Sheet sheet, EquationPanel eqPanel, DrawAttributes drawAtt) {
		super(eqPanel);
		evaluator = (Evaluator<Number>) Evaluator.getInstance();
		math = evaluator.getMath();
		
		this.sheet = sheet;
		this.eqPanel = eqPanel;
		setDrawAtt(drawAtt);
		
		if (coordinates == null) {
			coordinates = new ArrayList<Number[]>();
			
			coordinates.add(newRowZeros());
			coordinates.add(newRow());
			
			if (drawAtt.isTableLabel()) {
				labels = new ArrayList<String>();
				labels.add("");
				labels.add("");
			}
		}
		
		// Initial backup of field 1; updateTableName replaces it before writing a table name into
		// that field, and tables start with an empty backup.
		equationStrBackup = drawAtt.isTable() ? "" : eqPanel.getEqTextField(1).getText();
	}
	
	// Parametric curves whose three equations share a single variable are drawn as lines without material.
	private void updateAppearanceForThinParametric() {
		// Requires all three equations to use exactly one variable, and the same one; the grid
		// then varies in one direction only, its quads collapse to lines, and POLYGON_LINE with no
		// material draws those edges without lighting.
		if (drawAtt.is3D() && !drawAtt.isDrawPoints() && !drawAtt.isDrawLines() && drawAtt.isParametric()
				&& equation != null && equation.getUsedValidVariables().size() == 1) {
			Appearance appearance = drawAtt.getAppearance();
			String var = equation.getUsedValidVariables().get(0);

			if (equation2 != null && equation2.getUsedValidVariables().size() == 1
					&& equation3 != null && equation3.getUsedValidVariables().size() == 1 && equation2.getUsedValidVariables().contains(var)
					&& equation3.getUsedValidVariables().contains(var)) {
				appearance.setMaterial(null);
				appearance.getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_LINE);
			}
		}
	}
	
	public DrawAttributes getDrawAttributes() {
		return drawAtt;
	}
	
	/**
	 * Takes the coordinate and label lists from the attributes, so the graph works on what drawAtt
	 * hands out; convertCoordinateTypes writes a rebuilt list back through setCoords.
	 */
	public void setDrawAtt(DrawAttributes drawAttributes) {
		this.drawAtt = drawAttributes;
		this.coordinates = drawAttributes.getCoords();
		this.labels = drawAttributes.getLabels();
	}
	
	public BranchGroup getRoot() {
		return root;
	}
	
	/**
	 * Plain graphs draw synchronously and record the point count for statistics. For a live table
	 * a single background thread is kept: a second call only resets the timestamp, so the running
	 * thread reloads on its next poll.
	 */
	public void draw() {
		if (drawAtt.getLiveTableFile() == null) {
			System.nanoTime();
			drawNow();
			StatisticsGC3.addPoints(coordinates.size()); 
		} else if (liveTableThread != null) { 		
			liveTableTimeStamp = 0;
		} else {
			// Polls every 500 ms while drawAtt still names a live table file; a different File
			// object or a changed lastModified triggers a reload into the table, a redraw and a
			// refresh. Cancellation is silent, other errors are reported and polling continues.
			liveTableThread = new Thread("Live Table") {
				File file = null;
				
				@Override
				public void run() {
					File currentFile = drawAtt.getLiveTableFile();
					
					while (currentFile != null) {
						// file != currentFile compares references, so a new File object for the
						// same path also counts as a change.
						if (file != currentFile || liveTableTimeStamp != currentFile.lastModified()) {
							file = currentFile;
							liveTableTimeStamp = currentFile.lastModified();
							
							try {
								TablePanel.getInstance().openFile(currentFile, Graph.this, true);
								drawNow();
								GraphRenderer.refresh();
							} catch (CancelException e) {
							} catch (Exception e) {
								Util.reportError(e);
							}
						}
						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						currentFile = drawAtt.getLiveTableFile();
					}
					
					// Cleared on exit so the next draw with a live file starts a fresh thread.
					liveTableThread = null;
				}
			};
			
			liveTableThread.start();
		}
	}
	
	/**
	 * Splits text of the form 'v op rhs', with v one of the graph variables (XYZ by default) and
	 * op one of =, > or <, and returns rhs; null means implicit or not an equation. With
	 * updateDrawAtt a match also sets regular mode, equationEqual to the variable's index and
	 * equationEqualType to the operator's index (0 '=', 1 '>', 2 '<').
	 */
	public String convertFromImplicitToRegular(String text, boolean updateDrawAtt) {
		// Clean up comments
		if (MathExpression.isComment(text)) {
			// A comment entry is never drawn; auto entries are switched to no graph.
			if (drawAtt.isAuto())
				drawAtt.setGraphType(DrawAttributes.GRAPH_NONE);
			return null;
		}
		
		// Clean up quotes
		text = MathExpression.removeQuotes(text);
		
		String[] var = drawAtt.getGraphVariables() == null ? DrawAttributes.XYZ : drawAtt.getGraphVariables();
		String[] sign = new String[] { "=", ">", "<" };
	
		String result = null;
		// Defaults to implicit; only a matching 'v op' prefix below switches to regular.
		drawAtt.setImplicit();
		
		for (int i = 0; i < var.length; i++) {
			for (int j = 0; j < sign.length; j++) {
				if (startsWith(text, var[i], sign[j])) {
					if (updateDrawAtt) {
						drawAtt.setRegular();
						drawAtt.setEquationEqual(i);
						drawAtt.setEquationEqualType(j);
						
						// An entry that was not a graph yet gets the current sheet, that sheet's
						// 2D or 3D type and the defaults for that type.
						if (!drawAtt.isGraph()) {
							setSheet(GraphManager.getInstance().getCurrentSheet());
							drawAtt.setGraphType(sheet.is3D() ? DrawAttributes.GRAPH_3D : DrawAttributes.GRAPH_2D);
							drawAtt.applyGraphDefaults();
						}
					}
					
					// indexOf finds the operator right after the variable, as startsWith checked.
					// Example: 'z >= x+y' matches z with '>', leaving '= x+y', and the step below
					// strips the '=' so '>=' acts as '>'.
					result = text.substring(text.indexOf(sign[j]) + 1).trim();
							
					// Handle => operator
					if (j > 0 && result.startsWith("="))
						result = result.substring(1);
					
					// A prefix with nothing after the operator is rejected, with the whole text in
					// the message.
					if (result.trim().equals(""))
						throw new RuntimeException("Missing right side of the " + sign[j] + " operator: " + text);				
					
					break;
				}
			}
		}
		
		if (result == null && updateDrawAtt && drawAtt.isAuto()) {
			// Pick the graph type from the kind of assignment
			int indexOfEqual = text.indexOf('=');
			
			// Example: 'a = 5' is a lone variable with a numeric right side and becomes a slider;
			// a definition the parser reports as a variable or function is set to no graph. A
			// parse failure only clears equation.
			if (indexOfEqual != -1) {
				try {
					MathExpression expression = new MathExpression(text, FunctionManager.getInstance().getValidVariables());
					
					if (expression.isVariable() && Util.isNumeric(text.substring(indexOfEqual + 1))) {
						// Number
						drawAtt.setGraphType(DrawAttributes.GRAPH_SLIDER);
					} else if (expression.isVariable() || expression.isFunction()) {
						// String or variable
						drawAtt.setGraphType(DrawAttributes.GRAPH_NONE);
					}
				} catch (Exception ex) {
					equation = null;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Case-insensitive after trimming. Exactly one character is dropped after the match, so var is
	 * treated as one character long, and spaces before the sign are allowed. Example: ' Y = 2x'
	 * with var 'y' and '=' leaves '= 2x' and returns true.
	 */
	public static boolean startsWith(String text, String var, String equalsign) {
		text = text.trim().toLowerCase();
		
		if (!text.startsWith(var))
			return false;
		
		text = text.substring(1).trim();
		
		return text.startsWith(equalsign);
	}
	
	/**
	 * Trims text at both ends; unlike the static overload, case matters.
	 */
	protected boolean startsWith(String text, String prefix) {
		return text.trim().startsWith(prefix);
	}
	
	/**
	 * Recomputes everything from the equations or table and replaces the previous scene branch. An
	 * empty entry clears the graph; a non-drawable one returns early and keeps what is shown.
	 */
	public void drawNow() {
		evaluator = (Evaluator<Number>) Evaluator.getInstance();
		math = evaluator.getMath();
		
		if (isEmpty()) {
			clear();
			return;
		}
		
		if (!isDrawable())
			return;

		isParamatricDrawableAsSurface = false;
		BigMath.checkThread();		
		
		System.out.println("Plot: " + toString());
		numbersCache.clear();
		this.axisAtt = sheet.getAxis().getAxisAttributes();
		updateAppearanceForThinParametric();
		isPreparedForTransparency = false;
		
		// equationEqual -1 means no 'v =' prefix was found, which is treated as implicit too.
		boolean isImplicit = drawAtt.getEquationEqual() == -1 || drawAtt.isImplicit();
		
		// result holds axis coordinates, inequality block vertices and per-vertex colors, in that
		// order; null means nothing drawable was produced.
		float[][] result = compute();

		if (result == null) {
			clear();
			return;
		}

		float[] coords = result[0];
		float[] ineqCoords = result[1];
		float[] colors = result[2];
		float[] normals = null;

		boolean isTable = drawAtt.isTable();
		boolean isPoints = isTable && drawAtt.getDrawStyle() == DrawAttributes.DRAW_POINTS;
		int[] indices = null;
		
		// Indices exist only for explicit lines in 2D and explicit surfaces in 3D; tables, points
		// and implicit results are drawn straight from coords.
		if (drawAtt.is2D() && !isImplicit && drawAtt.isDrawLines()) {
			indices = computeGeomIndices2D();
		} else if (drawAtt.is3D() && !isPoints && !isTable && !isImplicit) {
			Object[] indicesAndNormals = computeGeomIndices3D(coords);
			indices = (int[]) indicesAndNormals[0];
			normals = (float[]) indicesAndNormals[1];
		}

		// Create shape
		if (root != null)
			root.detach();
		
		// A fresh root each draw; ALLOW_DETACH lets the next draw or clear detach it while live,
		// and ALLOW_SWITCH_WRITE lets updateVisibility change the mask afterwards.
		root = new BranchGroup();
		root.setCapability(BranchGroup.ALLOW_DETACH);
		rootSwitch = new Switch(Switch.CHILD_MASK);
		rootSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		// Init
		wireShape = new Shape3D();
		wireShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		contourShape = new Shape3D();
		contourShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		intersectionLinesShape = null;

		Shape3D ineqShape = new Shape3D();
		
		// Shapes are built only when there is something to show: non-empty indices, or a mode that
		// draws coords without indices. Otherwise the new root stays empty and is never attached,
		// so the old graph simply disappears.
		if (!coordinates.isEmpty() && (indices != null && indices.length != 0 || drawAtt.isDrawPoints() || drawAtt.isTable() || isImplicit)) {
			surfaceShape = null;
			
			BranchGroup shapes = null;
			
			// Choice order: spheres for small point tables, one QuadArray per quad for transparent
			// explicit 3D surfaces, cones plus lines for vector tables, otherwise a single shape.
			if (isDrawAsSphere()) {
				shapes = makeSpheres(coords, colors);
			} else if (drawAtt.isTransparent() && drawAtt.is3D() && !isImplicit && !drawAtt.isTable()) {
				surfaceShape = makeGeometry3DManyGeoms(drawAtt.getColorStyle() != DrawAttributes.SOLID_COLOR, coords, indices, colors, normals, -1);
			} else {
				if (drawAtt.isTable() && drawAtt.isDrawVectors()) {
					// makeCones moves each vector's end vertex in coords back to the cone base, so
					// it must run before makeShape reads coords.
					shapes = makeCones(coords, colors);
					surfaceShape = makeShape(coords, indices, colors, normals);
					shapes.addChild(surfaceShape);
				} else {
					surfaceShape = makeShape(coords, indices, colors, normals);
				}
			}
			
			// Bits 0 to 2 and 4 are set before clip() runs, because clip writes the whole mask to
			// the switch.
			childMask.set(0);
			
			if (drawAtt.is3D() && drawAtt.getDrawStyle() == DrawAttributes.DRAW_WIREFRAME) {
				drawWireframe(surfaceShape);
				childMask.set(1);
			} else {
				childMask.clear(1);
			}

			int equationEqualType = drawAtt.getEquationEqualType();

			if (equationEqualType != 0) {
				ineqShape = makeShapeInequality(coords, ineqCoords, colors, equationEqualType == 1);
				childMask.set(2);
			} else {
				childMask.clear(2);
			}

			if (drawAtt.getDrawStyle() == DrawAttributes.DRAW_CONTOUR) {
				childMask.set(4);
			} else {
				childMask.clear(4);
			}
			
			if (surfaceShape != null) {
				surfaceShape.setAppearance(drawAtt.getAppearance());
				wireShape.setAppearance(drawAtt.getWireframeAppearance());
				contourShape.setAppearance(drawAtt.getWireframeAppearance());
			}
			
			// Positions 0 to 4 here are the bit numbers used in childMask; inserting or reordering
			// children would shift every bit.
			rootSwitch.addChild(shapes != null ? shapes : surfaceShape);
			rootSwitch.addChild(wireShape);
			rootSwitch.addChild(ineqShape);
			rootSwitch.addChild(clip());
			rootSwitch.addChild(contourShape);
			
			// In intersection mode the root is left uncompiled and unattached so
			// drawIntersectionLines can still append child 5; compileAndAddToScene has to follow
			// it.
			if (!drawAtt.isDrawIntersection())
				compileAndAddToScene();
		}
		
		setResultStr("Plotted.");
	}
	
	/**
	 * The limit counts point tables across every equation panel, so adding a large point table
	 * elsewhere switches this one from spheres to plain points as well.
	 */
	private boolean isDrawAsSphere() {
		if (drawAtt.isTable() && drawAtt.getDrawStyle() == DrawAttributes.DRAW_POINTS) {
			int totalCoords = 0;
			
			for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
				Graph graph = GraphManager.getInstance().get(eqPanel);
				DrawAttributes drawAtt = graph.getDrawAttributes();
				
				if (drawAtt.isTable() && drawAtt.getDrawStyle() == DrawAttributes.DRAW_POINTS) {
					totalCoords += graph.getCoordinates().size();
				}
			}
			
			// Draw as spheres only if all point tables together hold 10,000 points or fewer
			if (totalCoords > 10000) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Tables need no equation. Other graphs need equation, parametric ones also equation2, and 3D
	 * parametric ones equation3; none and slider entries are never drawn.
	 */
	public boolean isDrawable() {
		if (isEmpty() || drawAtt.isNone() || drawAtt.isSlider())
			return false;
		
		boolean isInvalid = !drawAtt.isTable() && (equation == null || drawAtt.isParametric() && 
				(equation2 == null || drawAtt.is3D() && equation3 == null));
		
		return !isInvalid;
	}
	
	/**
	 * The branch is compiled before it goes live; 2D graphs are inserted in panel order in the
	 * sheet root, 3D graphs are appended. Marks the first draw for updateVisibility.
	 */
	public void compileAndAddToScene() {
		root.addChild(rootSwitch);
		root.compile();
		
		if (drawAtt.is2D())
			addToOrderedGroup();
		else
			sheet.getRoot().addChild(root);

		isFirstDrawn = true;
	}

	/**
	 * Counts 2D graphs that come before this one in panel order and are already children of the
	 * sheet root, then inserts after them; the + 1 keeps child 0 of the sheet root ahead of every
	 * graph. Example: panels A (2D, attached), B (3D), then this one give index 1, so the root
	 * goes to position 2.
	 */
	protected void addToOrderedGroup() {
		Group group = sheet.getRoot();
		ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
		int index = 0;

		for (int i = 0; i < eqPanels.size(); i++) {
			Graph graph = GraphManager.getInstance().get(eqPanels.get(i));

			if (graph == this) {
				group.insertChild(root, index + 1);
				break;
			} else if (graph.getDrawAttributes().is2D() && group.indexOfChild(graph.getRoot()) != -1) {
				index++;
			}
		}
	}	
	
	/**
	 * Removes the branch from the scene and empties coordinates and labels; equation graphs get
	 * the same zero row and empty row as the constructor, tables are left empty.
	 */
	public void clear() {
		if (root != null) {
			root.detach();
			root = null;
		}

		coordinates.clear();
		labels = null;
		
		if (drawAtt.isGraph()) {
			coordinates.add(newRowZeros());
			coordinates.add(newRow());
		}
	}
	
	/**
	 * Removes previous contour lines, then calls draw once per contour height in axis Z
	 * coordinates. Custom heights come from the dialog's list, and bad entries are printed and
	 * skipped; otherwise heights run from the Z range start to its end in steps of the Z unit, so
	 * -2 to 2 with unit 1 gives five planes.
	 */
	private void drawContours(Consumer<Float> draw) {
		this.contourShape.removeAllGeometries();
		float coord;
		
		if (drawAtt.isContoursCustom() && drawAtt.getContours() != null) {
			String[] contours = ContourDialog.getContoursAsList(drawAtt.getContours());
			
			for (String z : contours) {
				if (!z.isEmpty()) {
					try {
						coord = axisAtt.toAxisCoordZ(math.createNumber(z)).floatValue();
						draw.accept(convertInfiniti(coord));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Number step = getCache(axisAtt.getUnitZ());
			
			for (Number z = getFrom(2); math.compare(z, getTo(2)) <= 0; z = math.add(z, step)) {
				coord = axisAtt.toAxisCoordZ(z).floatValue();
				draw.accept(convertInfiniti(coord));
			}
		}
	}

	/**
	 * Draw intersections with all other 3D shapes.
	 */
	public void drawIntersectionLines() {
		// Make sure we have the main triangles
		if (surfaceShape == null)
			return;
		
		// Each triangle of this surface is tested against each triangle of every other qualifying
		// graph, so the work grows with the product of the two triangle counts; the bounding-box
		// test skips most pairs cheaply.
		List<Vector3d> linePoints = new ArrayList<Vector3d>();
		Vector3d[] triangle1 = new Vector3d[] {new Vector3d(), new Vector3d(), new Vector3d()};
		Vector3d[] triangle2 = new Vector3d[] {new Vector3d(), new Vector3d(), new Vector3d()};
		Point3d[] bounds = new Point3d[] {new Point3d(), new Point3d()};
		Point3d[] otherBounds = new Point3d[] {new Point3d(), new Point3d()};
		int i, j;
		
		// Convert main triangles to coords
		float[] coords1 = extractTrianglesCoords(surfaceShape);

		// Compare main triangles against the triangles of all other graphs, skipping points, lines and vectors
		for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
			Graph otherGraph = GraphManager.getInstance().get(eqPanel);
			DrawAttributes drawAttributes = otherGraph.getDrawAttributes();
			
			if (otherGraph != this && otherGraph.isDrawable() && !drawAttributes.isDrawPoints() && !drawAttributes.isDrawLines() 
					&& !drawAttributes.isDrawVectors()) {
				System.out.println("Plotting intersection with: " + otherGraph);
				// Progress counts this graph's triangles, nine floats each.
				MainPanel.getInstance().initProgressBar(true, "Plotting intersection...", coords1.length / 9);

				// Convert other triangles to coords
				float[] otherCoords = extractTrianglesCoords(otherGraph.surfaceShape);

				for (i = 0; i < coords1.length;) {
					MainPanel.getInstance().progress();
					triangle1[0].set(coords1[i++], coords1[i++], coords1[i++]);
					triangle1[1].set(coords1[i++], coords1[i++], coords1[i++]);
					triangle1[2].set(coords1[i++], coords1[i++], coords1[i++]);
					
					// Optimization use bounds to reduce calculations
					makeTriangleBounds(bounds, triangle1);
					
					for (j = 0; j < otherCoords.length;) {
						BigMath.checkThread();
						triangle2[0].set(otherCoords[j++], otherCoords[j++], otherCoords[j++]);
						triangle2[1].set(otherCoords[j++], otherCoords[j++], otherCoords[j++]);
						triangle2[2].set(otherCoords[j++], otherCoords[j++], otherCoords[j++]);

						makeTriangleBounds(otherBounds, triangle2);
						// Axis-aligned boxes overlap only if they overlap on all three axes;
						// triangles whose boxes are apart cannot intersect.
						boolean isBoundsCollision = (bounds[1].x >= otherBounds[0].x && otherBounds[1].x >= bounds[0].x 
						&& bounds[1].y >= otherBounds[0].y && otherBounds[1].y >= bounds[0].y 
						&& bounds[1].z >= otherBounds[0].z && otherBounds[1].z >= bounds[0].z);
						
						if (!isBoundsCollision)
							continue;
						Vector3d[] intersectionLine = TriangleTriangleIntersect.findTriTriIntersectionLine(triangle1, triangle2);

						// A second endpoint marks a real segment; segments are stored as
						// consecutive point pairs, the layout LineArray expects.
						if (intersectionLine[1] != null) {
							linePoints.add(intersectionLine[0]);
							linePoints.add(intersectionLine[1]);
						}
					}
				}				
			}
		}
		
		if (linePoints.isEmpty())
			return;
		
		// Draw all of the line segments
		GeometryArray geometry = new LineArray(linePoints.size(), GeometryArray.COORDINATES);
		Point3d p = new Point3d();
		Point3d prevP = new Point3d();
		i = 0;
		intersectionPoints = new ArrayList<Number[]>();
		
		for (Vector3d v : linePoints) {
			p.set(v);
			geometry.setCoordinate(i++, p);
			
			// Keeps the first point and every point more than 0.1 from the one before it, so an
			// endpoint shared by consecutive segments is listed once.
			if (intersectionPoints.isEmpty() || prevP.distance(p) > 0.1) {
				intersectionPoints.add(new Number[] {p.x, p.y, p.z});
			}
			
			prevP.set(p);
		}
		
		intersectionLinesShape = new Shape3D(geometry, drawAtt.getWireframeAppearance());
		// drawNow added five children, so this shape becomes child 5, matching the bit set next.
		rootSwitch.addChild(intersectionLinesShape);
		childMask.set(5);
		rootSwitch.setChildMask(childMask);
	}
	
	/**
	 * Flattens a shape's geometries into a triangle list of x, y, z floats. The first pass sizes
	 * the array: each quad becomes two triangles of 18 floats, so a QuadArray of 8 vertices yields
	 * 36; other arrays add three floats per vertex. The second pass copies triangles as they are
	 * and splits a quad a-b-c-d into a-b-c and a-c-d.
	 */
	protected float[] extractTrianglesCoords(Shape3D shape) {
		int n = 0;
		
		for (int geometryIndex = 0; geometryIndex < shape.numGeometries(); geometryIndex++) {
			GeometryArray geometryArray = (GeometryArray) shape.getGeometry(geometryIndex);
			
			if (geometryArray instanceof QuadArray) {
				n += (geometryArray.getVertexCount() / 4) * 6 * 3;
			} else if (geometryArray instanceof IndexedGeometryArray) {
				n += (((IndexedGeometryArray) geometryArray).getIndexCount() / 4) * 6 * 3;
			} else {
				n += geometryArray.getVertexCount() * 3;
			}
		}		
		
		float[] newCoords = new float[n];
		int coordIndex = 0;
		
		for (int geometryIndex = 0; geometryIndex < shape.numGeometries(); geometryIndex++) {
			GeometryArray geometryArray = (GeometryArray) shape.getGeometry(geometryIndex);
			float[] coords = new float[geometryArray.getVertexCount() * 3];
			geometryArray.getCoordinates(0, coords);
			
			if (geometryArray instanceof TriangleArray) {
				for (int vertexIndex = 0; vertexIndex < coords.length; vertexIndex++) {
					newCoords[coordIndex++] = coords[vertexIndex];
				}
			} else if (geometryArray instanceof QuadArray) {
				// Convert Quad to two triangles
				for (int vertexIndex = 0; vertexIndex < coords.length; vertexIndex += 12) {
					// Triangle 1
					newCoords[coordIndex++] = coords[vertexIndex];
					newCoords[coordIndex++] = coords[vertexIndex + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 2];
					
					newCoords[coordIndex++] = coords[vertexIndex + 3];
					newCoords[coordIndex++] = coords[vertexIndex + 3 + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 3 + 2];
					
					newCoords[coordIndex++] = coords[vertexIndex + 6];
					newCoords[coordIndex++] = coords[vertexIndex + 6 + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 6 + 2];
					
					// Triangle 2
					newCoords[coordIndex++] = coords[vertexIndex];
					newCoords[coordIndex++] = coords[vertexIndex + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 2];

					newCoords[coordIndex++] = coords[vertexIndex + 6];
					newCoords[coordIndex++] = coords[vertexIndex + 6 + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 6 + 2];
					
					newCoords[coordIndex++] = coords[vertexIndex + 9];
					newCoords[coordIndex++] = coords[vertexIndex + 9 + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 9 + 2];
				}
			} else if (geometryArray instanceof IndexedGeometryArray) {
				// Indexed quads are read through their coordinate indices, four per quad; each
				// index times three is the float offset of its vertex in coords.
				int[] indices = new int[((IndexedGeometryArray) geometryArray).getIndexCount()];
				((IndexedGeometryArray) geometryArray).getCoordinateIndices(0, indices);
				
				// Convert Quad to two triangles
				for (int indicesIndex = 0; indicesIndex < indices.length; indicesIndex += 4) {
					// Triangle 1
					int vertexIndex = indices[indicesIndex] * 3;
					newCoords[coordIndex++] = coords[vertexIndex];
					newCoords[coordIndex++] = coords[vertexIndex + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 2];
					
					vertexIndex = indices[indicesIndex + 1] * 3;
					newCoords[coordIndex++] = coords[vertexIndex];
					newCoords[coordIndex++] = coords[vertexIndex + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 2];
					
					vertexIndex = indices[indicesIndex + 2] * 3;
					newCoords[coordIndex++] = coords[vertexIndex];
					newCoords[coordIndex++] = coords[vertexIndex + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 2];
					
					// Triangle 2
					vertexIndex = indices[indicesIndex] * 3;
					newCoords[coordIndex++] = coords[vertexIndex];
					newCoords[coordIndex++] = coords[vertexIndex + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 2];

					vertexIndex = indices[indicesIndex + 2] * 3;
					newCoords[coordIndex++] = coords[vertexIndex];
					newCoords[coordIndex++] = coords[vertexIndex + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 2];
					
					vertexIndex = indices[indicesIndex + 3] * 3;
					newCoords[coordIndex++] = coords[vertexIndex];
					newCoords[coordIndex++] = coords[vertexIndex + 1];
					newCoords[coordIndex++] = coords[vertexIndex + 2];
				}
				
				coords = newCoords;
			}
		}		
		
		return newCoords;
	}	
	
	/**
	 * Writes the box corners into bounds[0] (minimum) and bounds[1] (maximum). The else branches
	 * suffice because min and max start equal, so one value cannot be both below min and above
	 * max.
	 */
	protected void makeTriangleBounds(Point3d[] bounds, Vector3d[] triangle) {
		double minX, maxX, minY, maxY, minZ, maxZ;
		minX = maxX = triangle[0].x;
		minY = maxY = triangle[0].y;
		minZ = maxZ = triangle[0].z;
		
		for (int index = 1; index < 3; index++) {
			if (triangle[index].x < minX)
				minX = triangle[index].x;
			else if (triangle[index].x > maxX)
				maxX = triangle[index].x;

			if (triangle[index].y < minY)
				minY = triangle[index].y;
			else if (triangle[index].y > maxY)
				maxY = triangle[index].y;
			
			if (triangle[index].z < minZ)
				minZ = triangle[index].z;
			else if (triangle[index].z > maxZ)
				maxZ = triangle[index].z;
		}
		
		bounds[0].set(minX, minY, minZ);
		bounds[1].set(maxX, maxY, maxZ);
	}
	
	/**
	 * Builds one sphere with 20 divisions per point, translated to its coordinates; thickness 5
	 * gives radius 9 / 100 = 0.09. Labels are Text3D shapes in the point's appearance, raised by
	 * 0.9 of the text height, scaled by 0.5 + (thickness - 5) / 10 and turned toward the viewer by
	 * a Billboard acting on tgLabel.
	 */
	private BranchGroup makeSpheres(float[] coords, float[] colors) {
		final boolean isSolid = drawAtt.getColorStyle() == DrawAttributes.SOLID_COLOR;
		Appearance solidAppearance = null;
		
		if (isSolid) {
			Material material = new Material();
			material.setDiffuseColor(drawAtt.getColorFrom());
			material.setSpecularColor(0, 0, 0);
			material.setShininess(1);

			solidAppearance = new Appearance();
			solidAppearance.setMaterial(material);
		}
		
		Bounds bounds = new BoundingSphere(new Point3d(), Double.MAX_VALUE);
		BranchGroup root = new BranchGroup();
		Appearance appearance;
		final int resolution = 20;
		
		for (int i = 0; i < coords.length; i += 3) {
			appearance = makeAppearanceForPoint(colors, i);
			float radius = (drawAtt.getThickness() * 2 - 1) / SPHERE_RADIUS_DIV;
			Sphere sphere = new Sphere(radius, Sphere.GENERATE_NORMALS, resolution, appearance);
			Transform3D trans = new Transform3D();
			trans.setTranslation(new Vector3f(coords[i], coords[i + 1], coords[i + 2]));
			TransformGroup tg = new TransformGroup(trans);
			
			tg.addChild(sphere);
			
			if (drawAtt.isTableLabel()) {
				// coords holds three floats per point, so i / 3 is the row and therefore the label
				// index.
				String label = getLabels().get(i / 3);
				Font3D font3d = new Font3D(new Font("Arial", Font.PLAIN, 1), null);
				
				if (!label.isEmpty()) {
					TransformGroup tgLabel = new TransformGroup();
					tgLabel.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
					Text3D text3D = new Text3D(font3d, label);
					text3D.setAlignment(Text3D.ALIGN_CENTER);
					BoundingBox bounds2 = new BoundingBox();
					text3D.getBoundingBox(bounds2);
					Point3d lowerPoint = new Point3d();
					Point3d upperPoint = new Point3d();
					bounds2.getLower(lowerPoint);
					bounds2.getUpper(upperPoint);
					text3D.setPosition(new Point3f(0, (float) (upperPoint.y - lowerPoint.y) * 0.9f, 0));
					Transform3D scaleTrans = new Transform3D();
					scaleTrans.setScale(0.5 + (drawAtt.getThickness() - 5f) / 10f);
					TransformGroup tgScale = new TransformGroup(scaleTrans);
					tgScale.addChild(new Shape3D(text3D, appearance));
					tgLabel.addChild(tgScale);
					Billboard billboard = new Billboard(tgLabel, Billboard.ROTATE_ABOUT_POINT, new Point3f(0, 0, 0));
					
					// Unbounded scheduling bounds keep the billboard active wherever the view is.
					billboard.setSchedulingBounds(bounds);
					tg.addChild(billboard);
					tg.addChild(tgLabel);
				}
			}
			
			root.addChild(tg);
		}
		
		return root;
	}
	
	/**
	 * coords holds vectors as start and end pairs, six floats each, and i points at each end
	 * vertex. A cone is placed only when the vector is longer than the cone: coneSize = (2 +
	 * thickness) / 30, so thickness 4 gives radius 0.2 and height 0.4.
	 */
	private BranchGroup makeCones(float[] coords, float[] colors) {
		float coneSize = (2 + drawAtt.getThickness()) / 30f;
		float coneHeight = 2.0f * coneSize;
		BranchGroup root = new BranchGroup();
		Point3f p1, p2;
		Vector3f v;
		Cone cone;
		
		for (int i = 3; i < coords.length; i+=6) {
			p1 = new Point3f(coords[i - 3], coords[i - 2], coords[i - 1]);
			p2 = new Point3f(coords[i], coords[i + 1], coords[i + 2]);
			v = new Vector3f();
			v.sub(p2, p1);
			
			if (v.length() > coneHeight) {
				v.normalize();
				Transform3D trans = new Transform3D();
				// Cone is built along +Y around its center, so the rotation maps +Y onto the
				// vector and the center is set coneHeight / 2 back from the end, putting the tip
				// on it.
				trans.set(Util3D.fromVectorToVector(new Vector3f(0, 1, 0), v));
				Vector3f coneCenter = new Vector3f(v);
				coneCenter.scaleAdd(-coneHeight / 2.0f, new Vector3f(p2));
				trans.setTranslation(coneCenter);
				
				// Shorten the line so it ends at the base of the cone
				v.scaleAdd(-coneHeight, new Vector3f(p2));
				coords[i] = v.x;
				coords[i + 1] = v.y;
				coords[i + 2] = v.z;
				
				// The cone takes the color of the vector's end vertex.
				cone = new Cone(coneSize, coneHeight, Cone.GENERATE_NORMALS, makeAppearanceForPoint(colors, i));
				TransformGroup tg = new TransformGroup(trans);
				
				tg.addChild(cone);
				root.addChild(tg);
			}
		}

		return root;
	}

	/**
	 * Per-point appearance from the single color or the color at offset i. Shaded points get a
	 * Material with no specular highlight, others a flat ColoringAttributes color; transparency
	 * follows drawAtt.
	 */
	private Appearance makeAppearanceForPoint(float[] colors, int i) {
		Appearance appearance = new Appearance();
		Color3f color = drawAtt.isColorSingle() ? drawAtt.getColorFrom() : new Color3f(colors[i], colors[i + 1], colors[i + 2]);
		
		if (drawAtt.isShade()) {
			Material material = new Material();
			material.setDiffuseColor(color);
			material.setSpecularColor(0, 0, 0);
			material.setShininess(1);
			appearance.setMaterial(material);
		} else {
			appearance.setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.NICEST));
		}

		if (drawAtt.isTransparent()) {
			appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, drawAtt.getTransparency()));
		}
		
		return appearance;
	}
	
	/**
	 * Six planes enclose the visible range, each 0.001 outside it so points exactly on the
	 * boundary stay. Plane 0 lies at z = zFrom - 0.001 and plane 1 at z = zTo + 0.001; in 2D both
	 * use 5, giving a z band from -5.001 to 5.001. Polar and parametric graphs clip to the axis
	 * range via getFromCartesian.
	 */
	private ModelClip clip() {
		ModelClip modelClip = new ModelClip();
		modelClip.setInfluencingBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
		
		boolean[] enables = { true, true, true, true, true, true };

		modelClip.setEnables(enables);

		double C = 0.001;
		int axis = 2;
		double d1 = (drawAtt.is2D() ? -5.0f : axisAtt.toAxisCoord(axis, getCache(getFromCartesian(axis))).floatValue()) - C;
		double d2 = (drawAtt.is2D() ? -5.0f : -axisAtt.toAxisCoord(axis, getCache(getToCartesian(axis))).floatValue()) - C;
		axis = 1;
		double d3 = axisAtt.toAxisCoord(axis, getCache(getFromCartesian(axis))).floatValue() - C;
		double d4 = -axisAtt.toAxisCoord(axis, getCache(getToCartesian(axis))).floatValue() - C;
		axis = 0;
		double d5 = axisAtt.toAxisCoord(axis, getCache(getFromCartesian(axis))).floatValue() - C;
		double d6 = -axisAtt.toAxisCoord(axis, getCache(getToCartesian(axis))).floatValue() - C;

		modelClip.setPlane(0, new Vector4d(0, 0, -1, d1));
		modelClip.setPlane(1, new Vector4d(0, 0, 1, d2));
		modelClip.setPlane(2, new Vector4d(0, -1, 0, d3));
		modelClip.setPlane(3, new Vector4d(0, 1, 0, d4));
		modelClip.setPlane(4, new Vector4d(-1, 0, 0, d5));
		modelClip.setPlane(5, new Vector4d(1, 0, 0, d6));

		// The scope keeps other graphs unclipped; the mask written here also carries the bits
		// drawNow set just before.
		modelClip.addScope(root);
		childMask.set(3, drawAtt.isClip());
		rootSwitch.setChildMask(childMask);
		
		return modelClip;
	}
	
	/**
	 * Copies each group of four indices into its own four-vertex QuadArray with coordinates,
	 * normals and optionally colors, looked up through the indices; n limits how many indices are
	 * used and a negative n means all. Example: indices 0, 1, 12, 11 copy floats 0-2, 3-5, 36-38
	 * and 33-35. normals must cover every indexed vertex.
	 */
	private Shape3D makeGeometry3DManyGeoms(boolean hasColor, float[] coords, int[] indices, float[] colors, float[] normals,
			int n) {
		// Builds one QuadArray per quad of the index list
		int vertexFormat = GeometryArray.COORDINATES | GeometryArray.NORMALS;
		
		if (hasColor)
			vertexFormat |= GeometryArray.COLOR_3;
		
		if (n < 0)
			n = indices.length;
		
		Shape3D shape = new Shape3D();
		// A new Shape3D starts with one empty geometry slot; clearing it leaves only the quads
		// added below.
		shape.removeAllGeometries();
		GeometryArray geom = null;

		for (int i = 0; i < n; i += 4) {
			BigMath.checkThread();
			float[] smallCoords = null;
			float[] smallColors = null;
			float[] smallNormals = null;
			smallCoords = new float[12];
			smallNormals = new float[12];
			
			if (hasColor)
				smallColors = new float[12];
			
			for (int ii = 0; ii < 4; ii++) {
				for (int j = 0; j < 3; j++) {
					int index = ii * 3 + j;
					int indicesIndex = indices[i + ii] * 3 + j;
				 
					smallCoords[index] = coords[indicesIndex];
					smallNormals[index] = normals[indicesIndex];
					
					if (hasColor) {
						smallColors[index] = colors[indicesIndex];
					}
				}
			}
			
			geom = new QuadArray(4, vertexFormat);
			geom.setCoordinates(0, smallCoords);
			
			if (hasColor)
				geom.setColors(0, smallColors);
			
			geom.setNormals(0, smallNormals);
			shape.addGeometry(geom);
		}

		return shape;
	}
	
	/**
	 * ineqCoords holds, per sampled point, a block of 11 vertices running from the surface point
	 * to the range limit; a block whose first x is Float.MAX_VALUE is undefined. In 2D consecutive
	 * blocks are joined by ten quads each, filling the area between curve and limit. In 3D the
	 * region gets vertical walls along the edge of the defined area, plus a top and a bottom quad
	 * for each fully defined cell.
	 */
	private Shape3D makeShapeInequality(float[] coords, float[] ineqCoords, float[] colors, boolean moreThan) {
		boolean reverse = !moreThan;
		// Room for ten quads of four indices per grid cell.
		int[] indices = new int[(xmax - 1) * (ymax - 1) * 4 * 10];
		float[] normals = new float[ineqCoords.length];
		int n = 0;
		int size = (xmax - 1) * INEQ_PER_COORD;
		
		if (drawAtt.is3D())
			size *= (ymax - 1);

		float NA = Float.MAX_VALUE;
		
		if (drawAtt.is2D()) {
			for (int i = 0; i < size; i++) {
				// Skips the whole block when this column or the next is undefined; the loop's own
				// increment supplies the eleventh step.
				if (ineqCoords[i * 3] == NA || ineqCoords[(i + INEQ_PER_COORD) * 3] == NA) {
					i += INEQ_PER_COORD - 1;
					continue;
				}
				
				// The last vertex of a block has nothing above it, so it starts no quad. Example:
				// i = 0 gives the quad 0, 1, 12, 11.
				if (i % INEQ_PER_COORD != INEQ_PER_COORD - 1) {
					indices[n++] = i;
					indices[n++] = i + 1;
					indices[n++] = i + INEQ_PER_COORD + 1;
					indices[n++] = i + INEQ_PER_COORD;
				}
			}
		} else {
			for (int i = 0; i < xmax; i++) {
				for (int j = 0; j < ymax; j++) {
					// Block starts of the point and its neighbours in grid order i * ymax + j: p1
					// south, p2 south-east, p3 east, p4 north-east, p5 north, p6 north-west, p7
					// west.
					int current = (i * ymax + j) * INEQ_PER_COORD;
					int p1 = (i * ymax + j - 1) * INEQ_PER_COORD;
					int p2 = ((i + 1) * ymax + j - 1) * INEQ_PER_COORD;
					int p3 = ((i + 1) * ymax + j) * INEQ_PER_COORD;
					int p4 = ((i + 1) * ymax + j + 1) * INEQ_PER_COORD;
					int p5 = (i * ymax + j + 1) * INEQ_PER_COORD;
					int p6 = ((i - 1) * ymax + j + 1) * INEQ_PER_COORD;
					int p7 = ((i - 1) * ymax + j) * INEQ_PER_COORD;

					// Undefined points start no wall or face.
					if (ineqCoords[current * 3] == NA)
						continue;

					// North
					if (j < ymax - 1 && ineqCoords[p5 * 3] != NA && (i == 0 || i == xmax - 1 || (ineqCoords[p7 * 3] == NA ^ ineqCoords[p3 * 3] == NA)
							&& (ineqCoords[p6 * 3] == NA ^ ineqCoords[p4 * 3] == NA))) {
						// A wall toward a neighbour is drawn only on the grid border or where the
						// flanking neighbours differ in being defined, which puts walls on the
						// region's edge; the last argument picks the winding from which side is
						// undefined and from '>' or '<'.
						n = drawAreaAt(ineqCoords, indices, normals, n, current, p5, (i == 0 || ineqCoords[p7 * 3] == NA) ^ !reverse);
					}

					// East
					if (i < xmax - 1 && ineqCoords[p3 * 3] != NA && (j == 0 || j == ymax - 1 || (ineqCoords[p1 * 3] == NA ^ ineqCoords[p5 * 3] == NA)
							&& (ineqCoords[p2 * 3] == NA ^ ineqCoords[p4 * 3] == NA))) {
						n = drawAreaAt(ineqCoords, indices, normals, n, current, p3, (j != 0 && ineqCoords[p1 * 3] != NA) ^ !reverse);
					}

					// NE
					if (i < xmax - 1 && j < ymax - 1 && ineqCoords[p4 * 3] != NA && (ineqCoords[p3 * 3] == NA ^ ineqCoords[p5 * 3] == NA)) {
						n = drawAreaAt(ineqCoords, indices, normals, n, current, p4, ineqCoords[p5 * 3] == NA ^ !reverse);
					}

					// SE
					if (i < xmax - 1 && j > 0 && ineqCoords[p2 * 3] != NA && (ineqCoords[p1 * 3] == NA ^ ineqCoords[p3 * 3] == NA)) {
						n = drawAreaAt(ineqCoords, indices, normals, n, current, p2, ineqCoords[p3 * 3] == NA ^ !reverse);
					}

					// Center
					if (i < xmax - 1 && j < ymax - 1 && ineqCoords[p3 * 3] != NA && ineqCoords[p4 * 3] != NA && ineqCoords[p5 * 3] != NA) {
						// The top face uses the last vertex of each block, at the limit, and the
						// bottom face the first, on the surface, wound the opposite way.
						int i1 = current + INEQ_PER_COORD - 1;
						int i2 = p3 + INEQ_PER_COORD - 1;
						int i3 = p4 + INEQ_PER_COORD - 1;
						int i4 = p5 + INEQ_PER_COORD - 1;
						
						n = addQuad(indices, n, reverse, i1, i2, i3, i4);
						updateNormals(normals, ineqCoords, indices, n - 4);

						i1 = current;
						i2 = p3;
						i3 = p4;
						i4 = p5;
						
						n = addQuad(indices, n, reverse, i4, i3, i2, i1);
						updateNormals(normals, ineqCoords, indices, n - 4);
					}
				}
			}
		}

		Shape3D shape = makeGeometry3DManyGeoms(false, ineqCoords, indices, colors, normals, n);
		// The region is drawn half transparent.
		Appearance appear = new Appearance();
		appear.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.5f));

		if (drawAtt.is2D()) {
			// 2D regions are filled without culling, so either winding shows, in the graph's
			// coloring.
			appear.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true));

			if (drawAtt.is2D()) {
				appear.setColoringAttributes(drawAtt.getColoringAttributes());
			}
		} else {
			appear.setMaterial(drawAtt.getMaterial());

			// The region's first layer lies on the graph itself; the polygon offset moves it in
			// depth so the two surfaces do not fight.
			PolygonAttributes polygonAttributes = new PolygonAttributes();
			polygonAttributes.setPolygonOffset(2);
			polygonAttributes.setPolygonOffsetFactor(2);
			appear.setPolygonAttributes(polygonAttributes);
		}

		shape.setAppearance(appear);
		return shape;
	}
	
	/**
	 * Range start for axis i: drawAtt's own bound when set, otherwise the axis bound, as a cached
	 * Number.
	 */
	private Number getFrom(int i) {
		BigDecimal v = drawAtt.getFrom(i);
		
		if (v == null)
			return getCache(axisAtt.getFrom(i));
		else
			return getCache(v);
	}

	/**
	 * Range end, chosen the same way as getFrom.
	 */
	private Number getTo(int i) {
		BigDecimal v = drawAtt.getTo(i);
		
		if (v == null)
			return getCache(axisAtt.getTo(i));
		else
			return getCache(v);
	}
	
	/**
	 * Start of the axis range; polar and parametric graphs always use the axis range.
	 */
	private BigDecimal getFromCartesian(int i) {
		BigDecimal v = null;
		
		if (!(drawAtt.isPolar() || drawAtt.isParametric()))
			v = drawAtt.getFrom(i);
		
		if (v == null)
			return axisAtt.getFrom(i);
		
		return v;
	}
	
	/**
	 * End of the axis range; polar and parametric graphs always use the axis range.
	 */
	private BigDecimal getToCartesian(int i) {
		BigDecimal v = null;
		
		if (!(drawAtt.isPolar() || drawAtt.isParametric()))
			v = drawAtt.getTo(i);
		
		if (v == null)
			return axisAtt.getTo(i);
		
		return v;
	}

	/**
	 * Copies the values because computeCoordinates reuses one array p for every sample.
	 */
	private void addCoord(Number[] p) {
		Number[] coord = newRow();
		
		for (int index = 0; index < coord.length; index++)
			coord[index] = p[index];
		
		coordinates.add(coord);
	}
	
	/**
	 * Fills x, y, z (columns 5 to 7) from polar inputs in columns 2 to 4, going through doubles;
	 * rows missing an input are left unchanged. 2D: column 2 angle, 3 radius, so angle pi/2 with
	 * radius 2 gives about (0, 2, 0). Cylindrical: column 2 angle, 3 height copied to z, 4 radius.
	 * Spherical: column 2 azimuth, 3 angle from the z axis, 4 radius, so 0, pi/2, 1 gives about
	 * (1, 0, 0).
	 */
	public void convertToCartesian(Number[] p) {
		int polarIndex = ROW_INDEX_THETA;
		
		if (p[polarIndex] == null || p[polarIndex + 1] == null)
			return;
		
		double x1 = p[polarIndex].doubleValue();
		double y1 = p[polarIndex + 1].doubleValue();
		
		if (drawAtt.getGraphType() == DrawAttributes.GRAPH_2D) {
			// 2D
			Number x = math.createNumber(y1 * Math.cos(x1));
			Number y = math.createNumber(y1 * Math.sin(x1));
			p[ROW_INDEX_X] = x;
			p[ROW_INDEX_X + 1] = y;
			p[ROW_INDEX_X + 2] = math.zero();
		} else {
			if (p[polarIndex + 2] == null)
				return;
			
			double z1 = p[polarIndex + 2].doubleValue();

			if (drawAtt.getPolar3D() == DrawAttributes.POLAR_CYLINDRICAL) {
				// Cylindrical
				Number x = math.createNumber(z1 * Math.cos(x1));
				Number y = math.createNumber(z1 * Math.sin(x1));
				p[ROW_INDEX_X] = x;
				p[ROW_INDEX_X + 1] = y;
				p[ROW_INDEX_X + 2] = p[polarIndex + 1];
			} else {
				// Spherical
				Number x = math.createNumber(z1 * Math.sin(y1) * Math.cos(x1));
				Number y = math.createNumber(z1 * Math.sin(y1) * Math.sin(x1));
				Number z = math.createNumber(z1 * Math.cos(y1));
				p[ROW_INDEX_X] = x;
				p[ROW_INDEX_X + 1] = y;
				p[ROW_INDEX_X + 2] = z;
			}
		}
	}

	/**
	 * Turns consecutive rows into line segments of two indices each, skipping rows with a missing
	 * value. A segment is also dropped when its ends lie on different sides of both the range
	 * start and the range end, jumping across the whole range: with range -10 to 10, ends -1000
	 * and 1000 are dropped, -1000 and 0 kept. The result is trimmed to the segments kept.
	 */
	private int[] computeGeomIndices2D() {
		int indices[] = new int[(coordinates.size() - 1) * 2];
		int eqEqual = drawAtt.getEquationEqual();
		// Column of the dependent value: the x, y or z column, or the matching polar column.
		int index = ROW_INDEX_X + eqEqual;
		
		if (drawAtt.isPolar())
			index = ROW_INDEX_THETA + eqEqual;
		
		int j = 0;
		boolean parametric = drawAtt.isParametric();
		Number fromY, toY, fromX, toX;

		if (parametric) {
			// Parametric graphs use the smaller of drawAtt's and the axis bound at each end, for
			// the dependent axis and for x, and the x column (index - 1) is tested the same way.
			fromY = math.createNumber(drawAtt.getFrom(eqEqual) == null ? axisAtt.getFrom(eqEqual) : drawAtt.getFrom(eqEqual).min(axisAtt.getFrom(eqEqual)));
			toY = math.createNumber(drawAtt.getTo(eqEqual) == null ? axisAtt.getTo(eqEqual) : drawAtt.getTo(eqEqual).min(axisAtt.getTo(eqEqual)));
			fromX = math.createNumber(drawAtt.getFrom(0) == null ? axisAtt.getFrom(0) : drawAtt.getFrom(0).min(axisAtt.getFrom(0)));
			toX = math.createNumber(drawAtt.getTo(0) == null ? axisAtt.getTo(0) : drawAtt.getTo(0).min(axisAtt.getTo(0)));
		} else {
			fromY = getFrom(eqEqual);
			toY = getTo(eqEqual);
			fromX = toX = null;
		}
		
		for (int i = 0; i < coordinates.size() - 1; i++) {
			Number p1 = coordinates.get(i)[index];
			Number p2 = coordinates.get(i + 1)[index];

			if (p1 == null || p2 == null || math.compare(p1, fromY) != math.compare(p2, fromY) && math.compare(p1, toY) != math.compare(p2, toY))
				continue;
			
			if (parametric) {
				Number p1x = coordinates.get(i)[index - 1];
				Number p2x = coordinates.get(i + 1)[index - 1];
				
				if (p1 == null || p2 == null || math.compare(p1x, fromX) != math.compare(p2x, fromX) && math.compare(p1x, toX) != math.compare(p2x, toX))
					continue;
			}
			
			indices[j] = i;
			indices[j + 1] = i + 1;
			j += 2;
		}
		
		if (j == indices.length)
			return indices;
		
		int[] compactIndices = new int[j];
		System.arraycopy(indices, 0, compactIndices, 0, j);
		
		return compactIndices;
	}

	/**
	 * Adds ten quads joining the 11 stacked vertices of block current to those of block p: quad w
	 * uses vertices w and w + 1 of each block, and each quad gets its normal.
	 */
	private int drawAreaAt(float[] ineqCoords,int[] indices, float[] normals, int n, int current, int p, boolean reverse) {
		if (n > indices.length - 4) {
			System.err.println("OUUUUUUUUUUUUUUUUUUUUUUUUUUUUT OF BOUND: Graph.java");
			return 0;
		}
		
		for (int w = 0; w < 10; w++) {
			int i1 = current + w;
			int i2 = current + w + 1;
			int i3 = p + w + 1;
			int i4 = p + w;
			n = addQuad(indices, n, reverse, i1, i2, i3, i4);
			updateNormals(normals, ineqCoords, indices, n - 4);
		}
		
		return n;
	}

	/**
	 * Appends four indices, reversed when reverse is set, which flips the face's winding and so
	 * its front side; returns the next free slot.
	 */
	private int addQuad(int[] indices, int n, boolean reverse, int i1, int i2, int i3, int i4) {
		if (!reverse) {
			indices[n++] = i1;
			indices[n++] = i2;
			indices[n++] = i3;
			indices[n++] = i4;
		} else {
			indices[n++] = i4;
			indices[n++] = i3;
			indices[n++] = i2;
			indices[n++] = i1;
		}
		
		return n;
	}
	
	/**
	 * Picks the geometry from the drawing mode. Tables draw points, line pairs, quads or a
	 * triangulated surface; implicit results are line pairs in 2D and a triangle list in 3D;
	 * explicit 2D and curve-like parametric graphs use indexed lines and surfaces indexed quads.
	 * Contour lines are computed for 3D surfaces whatever the style, and bit 4 decides whether
	 * they show.
	 */
	private Shape3D makeShape(float[] coords, int[] indices,float[] colors,float[] normals) {
		// Per-vertex colors are stored only when the color is not single.
		int vertextFormat = GeometryArray.COORDINATES | (drawAtt.isColorSingle() ? 0 : GeometryArray.COLOR_3);
		int n = coords.length / 3;
		
		if (drawAtt.isTable()) {
			if (drawAtt.isDrawPoints()) {
				PointArray geom = new PointArray(n, vertextFormat);
				geom.setCoordinates(0, coords);
				
				if (!drawAtt.isColorSingle())
					geom.setColors(0, colors);
					
				return new Shape3D(geom);
			} else if (drawAtt.isDrawLines() || drawAtt.isDrawVectors()) {
				// LineArray needs an even vertex count, so an odd table repeats its last point: 5
				// points give 6 vertices with the last two equal.
				boolean even = n % 2 == 0;
				LineArray geom = new LineArray(even ? n : n + 1, vertextFormat);
				geom.setCoordinates(0, coords);
				
				if (!even) {
					geom.setCoordinate(n, new Point3f(coords[n*3-3], coords[n*3-2], coords[n*3-1]));
				}
				
				if (!drawAtt.isColorSingle())
					geom.setColors(0, colors);
					
				return new Shape3D(geom);
			} else if (drawAtt.isDrawPlanes()) {
				// Vertex count is rounded up to a multiple of 4, so 6 points give 8 vertices.
				QuadArray geom = new QuadArray(n % 4 == 0 ? n : (n / 4 + 1) * 4, vertextFormat);
				geom.setCoordinates(0, coords);
				
				if (!drawAtt.isColorSingle())
					geom.setColors(0, colors);
					
				return new Shape3D(geom);
			} else {
				GeometryArray geom = makeShapeFromPoints(coords, colors);
			
				return new Shape3D(geom);
			}
		} else if (drawAtt.isImplicit() || drawAtt.getEquationEqual() == -1) {
			if (drawAtt.is2D()) {
				if (drawAtt.isDrawPoints()) {
					PointArray geom = new PointArray(n, vertextFormat);
					geom.setCoordinates(0, coords);
					
					if (!drawAtt.isColorSingle())
						geom.setColors(0, colors);
					
					return new Shape3D(geom);
				} else {
					LineArray geom = new LineArray(n, vertextFormat);
					geom.setCoordinates(0, coords);
					
					if (!drawAtt.isColorSingle()) {
						geom.setColors(0, colors);
					}
					
					return new Shape3D(geom);
				}
			} else {
				drawContours(z -> computeContourTriangles(coords, z));

				GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
				geometryInfo.setCoordinates(coords);
				
				if (!drawAtt.isColorSingle()) {
					geometryInfo.setColors3(colors);
				}
				
				NormalGenerator ng = new NormalGenerator();
				ng.generateNormals(geometryInfo);
				return new Shape3D(geometryInfo.getGeometryArray());
			}
		} else {
			if (drawAtt.is2D() || drawAtt.isParametric() && !isParamatricDrawableAsSurface) {
				if (drawAtt.isDrawPoints()) {
					PointArray geom = new PointArray(n, vertextFormat);
					geom.setCoordinates(0, coords);
					
					if (!drawAtt.isColorSingle())
						geom.setColors(0, colors);
					
					return new Shape3D(geom);
				} else {
					// USE_COORD_INDEX_ONLY lets colors share the coordinate indices.
					IndexedLineArray geom = new IndexedLineArray(n, vertextFormat | GeometryArray.USE_COORD_INDEX_ONLY, indices.length);
					geom.setCoordinates(0, coords);
					
					if (!drawAtt.isColorSingle())
						geom.setColors(0, colors);
					
					geom.setCoordinateIndices(0, indices);
	
					return new Shape3D(geom);
				}
			} else {
				drawContours(z -> computeContourQuads(coords, indices, z));
				IndexedQuadArray geom = new IndexedQuadArray(n, vertextFormat | GeometryArray.USE_COORD_INDEX_ONLY
						| GeometryArray.NORMALS, indices.length);
				geom.setCoordinates(0, coords);
				
				if (!drawAtt.isColorSingle())
					geom.setColors(0, colors);
				
				geom.setCoordinateIndices(0, indices);
				geom.setNormals(0, normals);

				return new Shape3D(geom);
			}
		}
	}
	
	/**
	 * Triangulates scattered table points in the XY plane with poly2tri: the points are Steiner
	 * points inside a rectangle 1 unit larger than their XY bounds, and triangles touching that
	 * rectangle are removed by isInside. Example: x from 0 to 4 puts corners at -1 and 5, so any
	 * triangle using them fails. Colors are matched back through pointToColorMap, normals are
	 * generated, and contour lines come from the resulting triangles.
	 */
	private GeometryArray makeShapeFromPoints(float[] coords, float[] colors) {
		Point3f p = new Point3f();
		float C = 1;
		Point3f max = new Point3f(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		Point3f min = new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		Map<PolygonPoint, float[]> pointToColorMap = new HashMap<PolygonPoint, float[]>();
		List<TriangulationPoint> steingerPoints = new ArrayList<TriangulationPoint>(coords.length / 3);
		
		// Update min / max and collect the Steiner points for the tesselation
		for (int i = 0; i < coords.length; i += 3) {
			p.set(coords[i], coords[i + 1], coords[i + 2]);
			PolygonPoint polygonPoint = new PolygonPoint(p.x, p.y, p.z);
			
			steingerPoints.add(polygonPoint);
			
			if (!drawAtt.isColorSingle())
				pointToColorMap.put(polygonPoint, new float[] {colors[i], colors[i + 1], colors[i + 2]});
			
			min.x = Math.min(min.x, p.x);
			min.y = Math.min(min.y, p.y);
			min.z = Math.min(min.z, p.z);
			max.x = Math.max(max.x, p.x);
			max.y = Math.max(max.y, p.y);
			max.z = Math.max(max.z, p.z);
		}
		
		List<PolygonPoint> polygonPoints = new ArrayList<PolygonPoint>(4);
		
		polygonPoints.add(new PolygonPoint(min.x - C, min.y - C, min.z));
		polygonPoints.add(new PolygonPoint(max.x + C, min.y - C, min.z));
		polygonPoints.add(new PolygonPoint(max.x + C, max.y + C, min.z));
		polygonPoints.add(new PolygonPoint(min.x - C, max.y + C, min.z));
		
		Polygon polygon = new Polygon(polygonPoints);
		
		polygon.addSteinerPoints(steingerPoints);
		Poly2Tri.triangulate(polygon);
		
		int i = 0;
		float[] newCoords, newColors;
		newCoords = new float[polygon.getTriangles().size() * 9];
		newColors = new float[newCoords.length];
		
		for (DelaunayTriangle triangle : polygon.getTriangles()) {
			if (isInside(triangle, min, max)) { // Only output triangles within matrix, removes huge triangles
				for (int triangleIndex = 0; triangleIndex < 3; triangleIndex++) {
					TriangulationPoint tp = triangle.points[triangleIndex];
					newCoords[i] = tp.getXf();
					newCoords[i + 1] = tp.getYf();
					newCoords[i + 2] = tp.getZf();
					
					// Points without a color get black
					float []black = new float[] {0, 0, 0};
					
					if (!drawAtt.isColorSingle()) {
						float[] color = pointToColorMap.get(tp);
						if (color == null) {
							color = black;
						}
						newColors[i] = color[0];
						newColors[i + 1] = color[1];
						newColors[i + 2] = color[2];
					}

					i += 3;
				}
			}
		}
		
		GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		geometryInfo.setCoordinates(newCoords);
		
		if (!drawAtt.isColorSingle())
			geometryInfo.setColors3(newColors);
		
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(geometryInfo);
		
		drawContours(z -> computeContourTriangles(newCoords, z));
		
		return geometryInfo.getGeometryArray();
	}
	
	/**
	 * Checks only x and y against the data bounds; z is ignored.
	 */
	private boolean isInside(DelaunayTriangle triangle, Point3f min, Point3f max) {
		for (TriangulationPoint tp : triangle.points)
			if (tp.getX() < min.getX() || tp.getX() > max.getX() || tp.getY() < min.getY() || tp.getY() > max.getY())
				return false;
		
		return true;
	}

	/**
	 * Fills coordinates according to the graph kind, converts polar rows to Cartesian, finds the
	 * color range when colors vary, then converts to float geometry; returns null when there are
	 * no rows or no usable point.
	 */
	private float[][] compute() {
		boolean isTable = drawAtt.isTable();
		boolean isImplicit = drawAtt.getEquationEqual() == -1 || drawAtt.isImplicit();
		
		if (isTable) {
			convertCoordinateTypes();
		} else if (isImplicit) {
			if (drawAtt.is2D()) {
				// ImplicitGraph returns a new list, which replaces coordinates.
				coordinates = ImplicitGraph.plotImplicit2D(equation, drawAtt,
						getFrom(0).floatValue(), getTo(0).floatValue(), getFrom(1).floatValue(), getTo(1)
								.floatValue());
			} else {				
				coordinates = ImplicitGraph.plotImplicit3D(equation, drawAtt,
						getFrom(0).floatValue(), getTo(0).floatValue(), getFrom(1).floatValue(), getTo(1)
								.floatValue(), getFrom(2).floatValue(), getTo(2).floatValue());
			}
		} else {
			computeCoordinates();
		}
		
		coordinates.trimToSize();

		if (drawAtt.isPolar()) {
			for (Number[] p : coordinates)
				convertToCartesian(p);
		}

		if (coordinates.isEmpty())
			return null;

		if (!drawAtt.isColorSingle()) {
			findColorRange();
		}

		return computeGeomCoords(drawAtt.getEquationEqualType() != 0, 
				drawAtt.getEquationEqualType() == 1);
	}
	
	/**
	 * Scan coordinate grid and ensure points are of the current math library's number type
	 */
	public void convertCoordinateTypes() {
		// Table cells may be Numbers of another class than the current library creates. The scan
		// decides from the class of sampled non-null cells; when conversion is needed, every
		// non-null cell is rebuilt from its string form into a new list, stored back in drawAtt,
		// and the table view refreshes if this graph is current.
		Class<? extends Number> targetClass = math.zero().getClass();
		Boolean convert = null;
		
		// Scan to discover whether we need the conversion or not
		for (Number[] row : coordinates) {
			for (Number cell : row) {
				if (cell != null) { 
					if (cell.getClass() == targetClass) {
						convert = false;
						break;
					} else {
						convert = true;
						break;
					}
				}
				
				if (convert != null)
					break;
			}
		}
		
		// Recreate values
		if (Boolean.TRUE.equals(convert)) {
			ArrayList<Number[]> newCoordinates = new ArrayList<Number[]>(coordinates.size());
			
			for (Number[] row : coordinates) {
				Number[] newRow = new Number[row.length];
				newCoordinates.add(newRow);
				
				for (int i = 0; i < row.length; i++) {				
					if (row[i] != null)
						newRow[i] = math.createNumber(row[i].toString());
				}
			}
			
			coordinates = newCoordinates;
			drawAtt.setCoords(newCoordinates);
			
			if (GraphManager.getInstance().getCurrentGraph() == this)
				TablePanel.getInstance().update();
		}
	}
	
	/**
	 * Finds the smallest and largest value of the coloring column, ignoring null and NaN: column 8
	 * for a table color index, otherwise axis colorStyle - 1. With clipping on, the range is
	 * narrowed to the visible range, so values -50 to 50 with a range of -10 to 10 give -10 to 10
	 * and the gradient spans what is shown.
	 */
	private void findColorRange() {
		colorMinCoord = null;
		colorMaxCoord = null;
		int colorAxis = drawAtt.getColorStyle() - 1;
		
		for (Number[] p : coordinates) {
			int i = ROW_INDEX_X + (drawAtt.isTableColorIndex() ? 3 : colorAxis);
			Number value = p[i];
			
			if (value != null && !Double.isNaN(value.doubleValue())) {
				if (colorMaxCoord == null || math.compare(value, colorMaxCoord) > 0) {
					colorMaxCoord = value;
				}
				if (colorMinCoord == null || 
						math.compare(value, colorMinCoord) < 0) {
					colorMinCoord = value;
				}
			}
		}
		
		if (drawAtt.isClip() && !drawAtt.isTableColorIndex()) {
			Number f, t;
			
			if (drawAtt.isPolar() || drawAtt.isParametric()) {
				f = getCache(axisAtt.getFrom(colorAxis));
				t = getCache(axisAtt.getTo(colorAxis));
			} else {
				f = getFrom(colorAxis);
				t = getTo(colorAxis);
			}
			
			colorMinCoord = math.max(colorMinCoord, f);
			colorMaxCoord = math.min(colorMaxCoord, t);
		}
	}
	
	/**
	 * Copies each surface geometry without colors and normals so the wireframe appearance alone
	 * colors it; curve-like parametric graphs get no wireframe.
	 */
	private void drawWireframe(Shape3D surfaceShape) {
		wireShape.removeAllGeometries();
		
		if (drawAtt.isParametric() && !isParamatricDrawableAsSurface) {
			// Empty shape
			return;
		}
		
		for (int i = 0; i < surfaceShape.numGeometries(); i++) {
			GeometryInfo geomInfo = new GeometryInfo((GeometryArray) surfaceShape.getGeometry(i));
			geomInfo.setColorIndices(null);
			geomInfo.setColors((Color3f[]) null);
			geomInfo.setNormalIndices(null);
			geomInfo.setNormals((float[]) null);
			wireShape.addGeometry(geomInfo.getGeometryArray());
		}
	}
	
	/**
	 * Samples the equation on a grid over the two independent axes; eqEqual names the dependent
	 * one, so 0 samples y and z, 1 samples x and z, anything else x and y. Step is the axis unit
	 * over the resolution: unit 1 and resolution 10 over -5 to 5 give 1 + ceil(10 / 0.1) = 101
	 * samples, the last clamped to the end.
	 */
	private void computeCoordinates() {
		this.coordinates.clear();
		boolean is3D = drawAtt.is3D();
		String[] var = drawAtt.getParamVariables();
		int eqEqual = drawAtt.getEquationEqual();
		int ii = 0, jj = 0;
		
		switch (eqEqual) {
		case 0: ii = 1; jj = 2; break;
		case 1: ii = 0; jj = 2; break;
		default: ii = 0; jj = 1;
		}
		
		Evaluator<Number> evaluator = (Evaluator<Number>) Evaluator.getInstance();
		MathLib<Number> math = evaluator.getMath();
		Number res = math.createNumber(drawAtt.getResolution());
		Number stepX = math.divide(math.createNumber(axisAtt.getUnit(ii)), res);
		Number stepY = math.divide(math.createNumber(axisAtt.getUnit(jj)), res);
		Number fromX = getFrom(ii);
		Number toX = getTo(ii);
		Number fromY = getFrom(jj);
		Number toY = getTo(jj);
		
		xmax = 1 + (int) (Math.ceil(math.divide(math.subtract(toX, fromX), stepX).doubleValue()));
		ymax = 1 + (int) (Math.ceil(math.divide(math.subtract(toY, fromY), stepY).doubleValue()));
		Number p[] = new Number[MAX_TABLE_COLS];
		// iii and jjj keep the axis numbers for the variable names, while ii and jj become the row
		// columns the inputs are stored in.
		int iii = ii;
		int jjj = jj;
		
		boolean isPolar = drawAtt.isPolar();
		int calculateIndex = isPolar ? ROW_INDEX_THETA : ROW_INDEX_X;
		
		if (drawAtt.isParametric()) {
			ii = 0;
			jj = 1;
		} else {
			if (isPolar) {
				// r
				ii += ROW_INDEX_THETA;
				jj += ROW_INDEX_THETA;
			} else {
				// rect
				ii += ROW_INDEX_X;
				jj += ROW_INDEX_X;
			}
		}
		
		MainPanel.getInstance().initProgressBar(true, "Plotting...",
				2 * xmax * ymax);
		boolean isDoubleMathLibrary = Config.getInstance().getMathLibrary() == 1;
		
		for (int i = 0; i < xmax; i++) {
			// Each sample is fromX + i * stepX, with min keeping the last one at toX.
			p[ii] = (i == 0) ? fromX : math.min(math.add(fromX, math.multiply(math.createNumber(i), stepX)), toX);
			
			for (int j = 0; j < ymax; j++) {
				p[jj] = (j == 0) ? fromY : math.min(math.add(fromY, math.multiply(math.createNumber(j), stepY)), toY);
				
				BigMath.checkThread();
				MainPanel.getInstance().progress();
				// Inputs go into the evaluator's variable table under the graph's parameter names
				// before each evaluation.
				evaluator.getVarTable().put(var[iii], p[ii]);

				if (is3D)
					evaluator.getVarTable().put(var[jjj], p[jj]);
				
				try {
					if (drawAtt.isParametric()) {
						// Parametric graphs fill two or three result columns from calculateIndex;
						// others fill only the dependent column.
						p[calculateIndex + 0] = evaluator.evaluate(equation, false);
						p[calculateIndex + 1] = evaluator.evaluate(equation2, false);

						if (is3D) {
							p[calculateIndex + 2] = evaluator.evaluate(equation3, false);
						}
					} else {
						p[calculateIndex + eqEqual] = evaluator.evaluate(equation, false);
					}
					
					// Infinite results count as undefined
					if (isDoubleMathLibrary && (!Double.isFinite((Double) p[calculateIndex + eqEqual])))
						p[calculateIndex + eqEqual] = null;
				} catch (NAResultException e) {
					p[calculateIndex + eqEqual] = null;
				} catch (ArithmeticException e) {
					// Divide by 0
					p[calculateIndex + eqEqual] = null;
				} catch (NumberFormatException e) {
					p[calculateIndex + eqEqual] = null;
				}
	
				addCoord(p);
				
				// 2D graphs take one sample per i, so the j loop runs once.
				if (!is3D)
					break;
			}
		}
	}
	
	/**
	 * Converts coordinates into geometry points
	 */
	private float[][] computeGeomCoords(boolean inequality, boolean moreThan) {
		// Converts rows to float axis coordinates, colors and, for inequalities, the 11-vertex
		// blocks; returns coords, ineqCoords and colors, or null when no row is usable.
		float[] coords, ineqCoords = null, colors = null;
		// Last coordinate
		Number[] last = coordinates.get(coordinates.size() - 1);
		int size;
		
		// A trailing row without x or y, or without z in 3D, such as the empty row the constructor
		// adds, is left out.
		if (last[ROW_INDEX_X] != null && last[ROW_INDEX_X + 1] != null && (last[ROW_INDEX_X + 2] != null || !drawAtt.is3D()))
			size = coordinates.size();
		else
			size = coordinates.size() - 1;
		
		if (size <= 0)
			return null;
		
		size *= 3;
		
		if (inequality) {
			coords = new float[size * 2];
			// size already counts three floats per row, so (size + 1) * 11 floats give room for
			// one block of 11 vertices per row plus one more.
			ineqCoords = new float[(size + 1) * INEQ_PER_COORD];
		} else {
			coords = new float[size];
		}
		
		boolean solidColor = drawAtt.isColorSingle();
		
		if (!solidColor)
			colors = new float[size];
		
		boolean polar = drawAtt.isPolar();
		int eq = drawAtt.getEquationEqual() == -1 ? 0 : drawAtt.getEquationEqual();
		Number to = getTo(eq);
		Number from = getFrom(eq);
		Number limit = moreThan ? to : from;
		int calculateIndex = polar ? ROW_INDEX_THETA : ROW_INDEX_X;
		int i, c, coordCount = 0, ineqCount = 0;
		
		// 2D point graphs and tables pack their vertices; all others keep vertex i at row i so the
		// indices from computeGeomIndices2D and computeGeomIndices3D address the right vertex,
		// leaving zeros where a row is undefined.
		boolean trimArray = drawAtt.isDrawPoints() && (drawAtt.is2D() || drawAtt.isTable());
		
		for (i = 0; i < size / 3; i++) {
			BigMath.checkThread();
			MainPanel.getInstance().progress();
			Number[] coord = coordinates.get(i);
			
			if (coord[ROW_INDEX_X] == null || coord[ROW_INDEX_X + 1] == null || (coord[ROW_INDEX_X + 2] == null && drawAtt.is3D())) {
				// Undefined points still take their whole block in ineqCoords, marked by
				// Float.MAX_VALUE, so block positions stay aligned with rows.
				if (inequality) {
					ineqCoords[ineqCount] = Float.MAX_VALUE;
					ineqCount += 3 * INEQ_PER_COORD;
				}
				
				// Tables draw incomplete rows by writing zero into the missing cells of the row
				// itself.
				if (drawAtt.isTable()) {
					if (coord[ROW_INDEX_X] == null)
						coord[ROW_INDEX_X] = math.zero();
					if (coord[ROW_INDEX_X + 1] == null)
						coord[ROW_INDEX_X + 1] = math.zero();
						
					if (coord[ROW_INDEX_X + 2] == null && drawAtt.is3D())
						coord[ROW_INDEX_X + 2] = math.zero();
					
					if (coord[ROW_INDEX_X + 3] == null && drawAtt.isTableColorIndex())
						coord[ROW_INDEX_X + 3] = math.zero();
				} else {
					continue;
				}
			}
			
			int jj = trimArray ? coordCount : i * 3;
			updateCoord(coords, jj, coord, polar);

			if (!solidColor)
				updateColor(colors, jj, i);
			
			coordCount += 3;
			
			if (inequality) {
				Number[] ineqCoord = null;
				Number[] d = null;

				// Check boundary
				if (math.compare(coord[ROW_INDEX_X + eq], to) > 0) {
					if (moreThan) {
						ineqCoords[ineqCount] = Float.MAX_VALUE;
						ineqCount += 3 * INEQ_PER_COORD;
						continue;
					} else {
						coord[ROW_INDEX_X + eq] = to;
					}
				}
				
				if (math.compare(coord[ROW_INDEX_X + eq], from) < 0) {
					if (!moreThan) {
						ineqCoords[ineqCount] = Float.MAX_VALUE;
						ineqCount += 3 * INEQ_PER_COORD;
						continue;
					} else {
						coord[ROW_INDEX_X + eq] = from;
					}
				}
				
				// Compute per-point step size
				ineqCoord = new Number[coord.length];
				ineqCoord[calculateIndex + 0] = coord[calculateIndex + 0];
				ineqCoord[calculateIndex + 1] = coord[calculateIndex + 1];
				ineqCoord[calculateIndex + 2] = coord[calculateIndex + 2];
				ineqCoord[calculateIndex + eq] = limit;
				d = new Number[3];
				c = 0;
				d[c] = math.divide(math.subtract(ineqCoord[calculateIndex + c], 
						coord[calculateIndex + c]), math.ten());
				c++;
				d[c] = math.divide(math.subtract(ineqCoord[calculateIndex + c], 
						coord[calculateIndex + c]), math.ten());
				c++;
				d[c] = math.divide(math.subtract(ineqCoord[calculateIndex + c], 
						coord[calculateIndex + c]), math.ten());

				// Reset to the point before stepping, since the dependent column held the limit
				// only to compute the steps.
				ineqCoord[calculateIndex + 0] = coord[calculateIndex + 0];
				ineqCoord[calculateIndex + 1] = coord[calculateIndex + 1];
				ineqCoord[calculateIndex + 2] = coord[calculateIndex + 2];
				
				if (polar)
					convertToCartesian(ineqCoord);
				
				updateCoord(ineqCoords, ineqCount, ineqCoord, polar);
				ineqCount += 3;

				// Linearly interpolate between current point and the limit
				for (c = 1; c < INEQ_PER_COORD; c++) {
					ineqCoord[calculateIndex + 0] = math.add(ineqCoord[calculateIndex + 0], d[0]);
					ineqCoord[calculateIndex + 1] = math.add(ineqCoord[calculateIndex + 1], d[1]);
					ineqCoord[calculateIndex + 2] = math.add(ineqCoord[calculateIndex + 2], d[2]);
					
					if (polar)
						convertToCartesian(ineqCoord);
					
					updateCoord(ineqCoords, ineqCount, ineqCoord, polar);
					ineqCount += 3;
				}
			}			
		}
		
		if (coordCount == 0)
			return null;
		
		if (trimArray && coords.length != coordCount) {
			// Truncate array
			float[] compactCoords = new float[coordCount];
			System.arraycopy(coords, 0, compactCoords, 0, coordCount);
			float[] compactColors = null;
			
			if (colors != null) {
				compactColors = new float[coordCount];
				System.arraycopy(colors, 0, compactColors, 0, coordCount);
			}
			
			return new float[][] { compactCoords, ineqCoords, compactColors };
		}
		
		return new float[][] { coords, ineqCoords, colors };
	}
	
	/**
	 * Writes one vertex at offset i through the axis transforms; in 2D z keeps its zero default.
	 */
	private void updateCoord(float[] coords, int i, Number[] coord, boolean polar) {
		coords[i] = convertInfiniti(axisAtt.toAxisCoordX(coord[ROW_INDEX_X]).floatValue());
		coords[i + 1] = convertInfiniti(axisAtt.toAxisCoordY(coord[ROW_INDEX_X + 1]).floatValue());
		
		if (drawAtt.is3D()) {
			coords[i + 2] = convertInfiniti(axisAtt.toAxisCoordZ(coord[ROW_INDEX_X + 2]).floatValue());
		}
	}
	
	/**
	 * Maps positive and negative infinity to plus and minus Float.MAX_VALUE; other values, NaN
	 * included, pass through.
	 */
	public float convertInfiniti(float value) {
		if (value == Float.POSITIVE_INFINITY)
			value = Float.MAX_VALUE;
		else if (value == Float.NEGATIVE_INFINITY)
			value = -Float.MAX_VALUE;
		
		return value;
	}
	
	/**
	 * Builds one quad per grid cell from rows i * ymax + j, with a flat normal per quad. Cells
	 * with a missing dependent value are skipped, as are cells whose corners lie on different
	 * sides of both the range start and the range end, as in the 2D jump test. Returns the trimmed
	 * index array and the normals.
	 */
	private Object[] computeGeomIndices3D(float[] coords) {
		float[] normals = new float[coords.length];
		int indices[] = new int[xmax * ymax * 4];
		int i1, i2, i3, i4, n = 0;
		
		for (int i = 0; i < xmax - 1; i++) {
			for (int j = 0; j < ymax - 1; j++) {
				//
				// 4 - 3
				// | |
				// 1 - 2
				//
				i1 = i * ymax + j; // Bottom-Left
				i4 = i * ymax + j + 1; // Top-Left
				i3 = (i + 1) * ymax + j + 1; // Top-Right
				i2 = (i + 1) * ymax + j; // Bottom-Right

				int eqEqual = drawAtt.getEquationEqual();				
				int index = ROW_INDEX_X + eqEqual;
				
				if (drawAtt.isPolar())
					index = ROW_INDEX_THETA + eqEqual;
				
				Number p1 = coordinates.get(i1)[index];
				Number p2 = coordinates.get(i2)[index];
				Number p3 = coordinates.get(i3)[index];
				Number p4 = coordinates.get(i4)[index];
				
				if (p1 == null || p2 == null || p3 == null || p4 == null)
					continue;
				
				int f = math.compare(p1, getFrom(eqEqual));
				int t = math.compare(p1, getTo(eqEqual));
				
				if (f != math.compare(p2, getFrom(eqEqual)) || f != math.compare(p3, getFrom(eqEqual)) 
						|| f != math.compare(p4, getFrom(eqEqual)))
					if (t != math.compare(p2, getTo(eqEqual)) || t != math.compare(p3, getTo(eqEqual)) 
							|| t != math.compare(p4, getTo(eqEqual)))
						continue;
				
				// For 3D parametric results, tells a surface from a curve: a cell whose edges 1-4
				// and 2-3 collapse, or else whose edges 1-2 and 3-4 collapse, belongs to a curve.
				// The first cell that is neither sets isParamatricDrawableAsSurface, which stays
				// set for the rest of this draw.
				if (!isParamatricDrawableAsSurface && drawAtt.is3D() && drawAtt.isParametric()) {
					boolean same = true;
					
					// Check whether the edges 1-4 and 2-3 collapse to points
					for (int index1 = 0; same && index1 < 3; index1++) {
						if (coords[i1 * 3 + index1] != coords[i4 * 3 + index1] || coords[i2 * 3 + index1] != coords[i3 * 3 + index1])
							same = false;
					}
					
					if (same) {
						isParamatricMissingU = false;
					} else {
						isParamatricMissingU = true;
						same = true;
						
						// Check whether the edges 1-2 and 3-4 collapse to points
						for (int index1 = 0; same && index1 < 3; index1++) {
							if (coords[i1 * 3 + index1] != coords[i2 * 3 + index1] || coords[i3 * 3 + index1] != coords[i4 * 3 + index1])
								same = false;
						}
					}
					
					if (!same) {
						isParamatricDrawableAsSurface = true;
					}						
				}
				
				// For a curve the quad is written so it degenerates into the line along its
				// non-collapsed edge.
				if (isParamatricDrawableAsSurface || !isParamatricMissingU) {
					indices[n++] = i1;
					indices[n++] = i2;
					indices[n++] = i3;
					indices[n++] = i4;
				} else {
					// Degenerate quad drawn as the line 1-4
					indices[n++] = i1;
					indices[n++] = i4;
					indices[n++] = i1;
					indices[n++] = i4;
				}
				
				updateNormals(normals, coords, indices, n - 4);
			}
		}
		
		int[] newIndices = new int[n];
		
		for (int g = 0; g < n; g++) {
			newIndices[g] = indices[g];
		}
		
		return new Object[] { newIndices, normals };
	}

	/**
	 * Scratch vectors reused by updateNormals and updateNormal so no vector is allocated per quad.
	 */
	private final Vector3f v1 = new Vector3f(), v2 = new Vector3f(), v3 = new Vector3f();
	
	/**
	 * Flat normal of the quad starting at indices[n]: (v2 - v1) x (v4 - v1), normalized and
	 * written to all four vertices. A vertex shared by several quads keeps the normal of the last
	 * one processed. updateNormal overwrites v2, so it may run only after the cross product.
	 */
	private void updateNormals(float[] normals, float[] coords, int[] indices, int n) {
		int i1 = indices[n++] * 3;
		int i2 = indices[n++] * 3;
		int i3 = indices[n++] * 3;
		int i4 = indices[n++] * 3;
		v1.set(coords[i1], coords[i1 + 1], coords[i1 + 2]);
		v2.set(coords[i2], coords[i2 + 1], coords[i2 + 2]);
		v3.set(coords[i4], coords[i4 + 1], coords[i4 + 2]);
		v2.sub(v1);
		v3.sub(v1);
		v1.cross(v2, v3);
		v1.normalize();
		updateNormal(normals, i1, v1);
		updateNormal(normals, i2, v1);
		updateNormal(normals, i3, v1);
		updateNormal(normals, i4, v1);
	}
	
	private void updateNormal(float[] normals, int i, Vector3f v) {		
		v2.set(v);
		normals[i] = v2.x;
		normals[i + 1] = v2.y;
		normals[i + 2] = v2.z;
	}
	
	/**
	 * Colors vertex index from row coordIndex. Two-color mode blends linearly: with range 0 to 10,
	 * a value of 2.5 gives scale 0.25 and colorFrom + colorDiff * 0.25, and an empty range gives
	 * scale 0. Gradient mode finds the first stop at or above the value and blends from the stop
	 * before it; below the first stop the first color is used, above the last the last color.
	 * Without a range every vertex gets colorFrom.
	 */
	private void updateColor(float[] colors, int index, int coordIndex) {
		Color3f colorDiff = drawAtt.getColorDiff();
		Color3f colorFrom = drawAtt.getColorFrom();
		
		if (colorMinCoord != null && colorMaxCoord != null) {
			int colorAxis = drawAtt.getColorStyle() - 1;
			Number div = math.subtract(colorMaxCoord, colorMinCoord);
			Number value;
			
			if (this.drawAtt.isTableColorIndex()) {
				if (coordinates.get(coordIndex)[ROW_INDEX_X + 3] != null)
					value = coordinates.get(coordIndex)[ROW_INDEX_X + 3];
				else
					value = math.zero();
			} else {
				value = coordinates.get(coordIndex)[ROW_INDEX_X + colorAxis];
			}
			
			if (value == null) {
				System.out.println("Unexpected null value found: " + coordIndex + "/" + coordinates.size() + " -> " + colorAxis);
				
				for (int i = 0; i < 8; i++) {
					System.out.print(coordinates.get(coordIndex)[i] + ", ");
				}
				
				System.out.println();
			}

			if (drawAtt.isColorDouble()) {
				float scale;
				
				if (math.compare(div, math.zero()) != 0)
					scale = math.divide(math.subtract(value, colorMinCoord), div).floatValue();
				else
					scale = 0;

				colors[index] = colorFrom.x + colorDiff.x * scale;
				colors[index + 1] = colorFrom.y + colorDiff.y * scale;
				colors[index + 2] = colorFrom.z + colorDiff.z * scale;
			} else if (drawAtt.isColorMulti() && !drawAtt.getColorGradiens().isEmpty()) {
				List<ColorGradient> gradienColors = drawAtt.getColorGradiens();
				Color3f color = null;
				int i = 0;
				
				// Example: stops 0 (red) and 10 (blue) with value 4 give scale 0.4, red moved 40%
				// of the way toward blue.
				while (i < gradienColors.size()) {
					ColorGradient current = gradienColors.get(i);
					Number currentValue = getCache(current.value);
					
					if (math.compare(value, currentValue) <= 0) {
						if (i == 0) {
							color = current.color;
						} else {
							ColorGradient previous = gradienColors.get(i - 1);
							Number previousValue = getCache(previous.value);
							Number diff = math.subtract(currentValue, previousValue);
							Number scale = math.divide(math.subtract(value, previousValue), diff);
							
							color = new Color3f(current.color);
							color.sub(previous.color);
							color.scale(scale.floatValue());
							color.add(previous.color);
						}
						
						break;
					}
					
					i++;
				}
				
				if (color == null)
					color = gradienColors.get(gradienColors.size() - 1).color;
				
				colors[index] = color.x;
				colors[index + 1] = color.y;
				colors[index + 2] = color.z;
			}
		} else {
			colors[index] = colorFrom.x;
			colors[index + 1] = colorFrom.y;
			colors[index + 2] = colorFrom.z;
		}
	}

	public Sheet getSheet() {
		return sheet;
	}
	
	/**
	 * Moves the graph to another sheet: the branch is removed from the old sheet's root and the
	 * axis attributes come from the new one; the new sheet gets a branch when compileAndAddToScene
	 * next runs.
	 */
	public void setSheet(Sheet sheet) {
		if (this.sheet == sheet)
			return;
		
		if (root != null)
			this.sheet.getRoot().removeChild(root);

		this.sheet = sheet;
		this.axisAtt = sheet.getAxis().getAxisAttributes();
	}
	
	/**
	 * Applies the current attributes to the existing switch without recomputing. Returns true only
	 * while the graph has not been drawn yet, meaning a full draw is still needed; a disabled
	 * graph hides every child.
	 */
	public boolean updateVisibility() {
		// Returns true if the graph still has to be drawn for the first time
		if (root == null || !isFirstDrawn) {
			return !isFirstDrawn;
		}
		
		if (!isEnabled()) {
			childMask.clear();
		} else {
			childMask.set(0);
			
			if (drawAtt.getDrawStyle() == DrawAttributes.DRAW_WIREFRAME) {
				// The wireframe is built lazily: the branch is detached while its shape changes
				// and then appended back to the sheet root.
				if (wireShape.numGeometries() <= 1) {
					root.detach();
					drawWireframe(surfaceShape);
					sheet.getRoot().addChild(root);
				}
				
				childMask.set(1);
			} else {
				childMask.clear(1);
			}

			if (drawAtt.getEquationEqualType() != 0) {
				childMask.set(2);
			} else {
				childMask.clear(2);
			}
			
			if (drawAtt.isClip()) {
				childMask.set(3);
			} else {
				childMask.clear(3);
			}
			
			if (drawAtt.getDrawStyle() == DrawAttributes.DRAW_CONTOUR) {
				childMask.set(4);
			} else {
				childMask.clear(4);
			}
			
			if (drawAtt.isDrawIntersection()) {
				// Missing intersection lines are computed by a full redraw.
				if (intersectionLinesShape == null)
					MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);

				childMask.set(5);
			} else {
				childMask.clear(5);
			}
		}
		
		rootSwitch.setChildMask(childMask);
		Sheet.render();
		return false;
	}
	
	@Override
	public EquationPanel getEqPanel() {
		return eqPanel;
	}
	
	public ArrayList<Number[]> getCoordinates() {
		return coordinates;
	}

	public ArrayList<Number[]> getIntersections() {
		return intersectionPoints;
	}
	
	/**
	 * Creates one empty label per row on first use, so label indices line up with rows.
	 */
	public ArrayList<String> getLabels() {
		// Create empty labels on first use
		if (labels == null) {
			labels = new ArrayList<String>(coordinates.size());
			
			for (int i = 0; i < coordinates.size(); i++) {
				labels.add("");
			}
		}
		
		return labels;
	}
	
	public void clearLabels() {
		if (labels != null)
			labels.clear();
	}
	
	/**
	 * Writes a bracketed name into field 1 for tables: an existing '[Table ...' name is kept,
	 * stripped of its live-file part, or given the current live file's name; otherwise the
	 * smallest free table number, or a '[Live: file]' name, is used. The first time, the typed
	 * equation is kept in equationStrBackup before it is replaced.
	 */
	public void updateTableName() {
		if (drawAtt.isTable()) {
			String tableName;
			
			if (eqPanel.getEqTextField(1).getText().startsWith("[Table") && 
					(!drawAtt.isLiveTable() || eqPanel.getEqTextField(1).getText().indexOf(':') != -1)) {
				if (drawAtt.getLiveTableFile() == null) {
					if (eqPanel.getEqTextField(1).getText().indexOf(':') == -1) {
						// Preserve table name
						tableName = eqPanel.getEqTextField(1).getText();
					} else {
						// Remove live table
						tableName = eqPanel.getEqTextField(1).getText().substring(0, 
								eqPanel.getEqTextField(1).getText().indexOf(':')) + "]";
					}
				} else {
					// Update live table
					tableName = eqPanel.getEqTextField(1).getText().substring(0, 
							eqPanel.getEqTextField(1).getText().indexOf(':')) + ": " 
							+ drawAtt.getLiveTableFile().getName() + "]";
				}
			} else {
				int smallestAvailableID = 1; 
				
				// Generate new table ID
				while (true) {
					boolean found = false;
					String name = "[Table " + smallestAvailableID;
					
					// Check whether another table already uses this ID
					for (Function f : GraphManager.getInstance().getAll()) {
						Graph graph = (Graph) f;
						
						if (graph != this && graph.getDrawAttributes().isTable() && 
								(graph.getEqPanel().getEqTextField(1).getText().startsWith(name + "]") 
										|| graph.getEqPanel().getEqTextField(1).getText().startsWith(name + ":"))) {
							smallestAvailableID++;
							found = true;
							break;
						}
					}
					
					if (!found) {
						if (drawAtt.isLiveTable()) {
							tableName = "[Live: " + drawAtt.getLiveTableFile().getName() + "]";
						} else {
							tableName = "[Table " + smallestAvailableID + "]";
						}
						
						break;
					}
				}
			}
			
			// Remember equation if very first time adding backup
			if (!eqPanel.getEqTextField(1).getText().startsWith("["))
				equationStrBackup = eqPanel.getEqTextField(1).getText();
			
			eqPanel.getEqTextField(1).setText(tableName);
		} else if (equationStrBackup != null) {
			// Forget the backup
			equationStrBackup = null;
		}
	}
	
	public boolean isPreparedForTransparency() {
		return isPreparedForTransparency;
	}
	
	/**
	 * Every cell starts null, which marks an undefined value throughout.
	 */
	public static Number[] newRow() {
		return new Number[MAX_TABLE_COLS];
	}

	/**
	 * Uses the static math, so a Graph must have been constructed first.
	 */
	public static Number[] newRowZeros() {
		Number[] row = new Number[MAX_TABLE_COLS];
		
		for (int i = 0; i < row.length; i++)
			row[i] = math.zero();
		
		return row;
	}

	public int getXIndex() {
		return Graph.ROW_INDEX_X;
	}
	
	/**
	 * Summary used in the plot log: the parametric equations in brackets, or mode tags followed by
	 * equation 1; theta and phi are written as '@' and '&'.
	 */
	@Override
	public String toString() {
		if (drawAtt.isTable())
			return "Table";
		
		String s = "", newS = "";
		String[] equalVariables;
		
		if (drawAtt.is2D()) {
			if (drawAtt.isPolar()) {
				equalVariables = DrawAttributes.POLAR;
			} else {
				equalVariables = DrawAttributes.XY;
			}
		} else {
			if (drawAtt.isPolar()) {
				if (drawAtt.getPolar3D() == DrawAttributes.POLAR_CYLINDRICAL) {
					equalVariables = DrawAttributes.CYLINDRICAL;
				} else {
					equalVariables = DrawAttributes.SPHERICAL;
				}
			} else {
				equalVariables = DrawAttributes.XYZ;
			}
		}
		
		if (drawAtt.isParametric()) {
			s += "[" + equalVariables[0] + " = " + eqPanel.getEqTextField(1).getText();
			s += ", " + equalVariables[1] + " = " + eqPanel.getEqTextField(2).getText();
			
			if (drawAtt.is3D()) {
				s += ", " + equalVariables[2] + " = " + eqPanel.getEqTextField(3).getText();
			}
			s += "]";
		} else {
			if (drawAtt.is2D())
				s += "[2D]";
			
			if (drawAtt.is3D())
				s += "[3D]";
			
			if (drawAtt.isNone())
				s += "[None]";
			
			if (drawAtt.isSlider())
				s += "[Slider]";
			
			if (drawAtt.isSpherical())
				s += "[Spherical]";
			else if (drawAtt.isCylindrical())
				s += "[Cylindrical]";		
			else if (drawAtt.isPolar())
				s += "[Polar]";
			
			if (drawAtt.isImplicit())
				s += "[Implicit]";
			
			if (drawAtt.isDrawPoints()) {
				s += "[Points]";
			} else if (drawAtt.isDrawLines()) {
				s += "[Lines]";
			} else if (drawAtt.isDrawSurface()) {
				s += "[Surface]";
			} else if (drawAtt.isDrawWireframe()) {
				s += "[Wireframe]";
			} else if (drawAtt.isDrawContour()) {
				s += "[Contour]";
			} else if (drawAtt.isDrawPlanes()) {
				s += "[Planes]";
			} else if (drawAtt.isDrawIntersection()) {
				s += "[Intersection]";
			} else if (drawAtt.isDrawVectors()) {
				s += "[Vectors]";
			}
			
			if (!s.isEmpty())
				s += " ";
			
			s += eqPanel.getEqTextField(1).getText();
		}
		
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			
			if (c == '\u03b8') {
				newS += "@";
			} else if (c == '\u03c6') {
				newS += "&";
			} else {
				newS += c;
			}
		}
		
		return newS;
	}
	
	public boolean isEnabled() {
		return drawAtt.isEnabled();
	}
	
	public void setEnabled(boolean enabled) {
		drawAtt.setEnabled(enabled);
	}
	  
	public boolean isLiveTableThreadRunning() {
		return liveTableThread != null;
	}
	
	public boolean isParamatricDrawableAsSurface() {
		return isParamatricDrawableAsSurface;
	}
	
	/**
	 * Disabled graphs count as empty and tables never do; otherwise field 1 must have text, and
	 * for parametric graphs field 2 and, in 3D, field 3 as well.
	 */
	public boolean isEmpty() {
		if (!isEnabled())
			return true;
		
		if (drawAtt.isTable())
			return false;
		
		if (Util.isEmpty(eqPanel.getEqTextField(1)))
			return true;
		
		if (drawAtt.isParametric()) {
			if (Util.isEmpty(eqPanel.getEqTextField(2)))
				return true;
			
			if (drawAtt.is3D() && Util.isEmpty(eqPanel.getEqTextField(3)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Stores the expression for fields 1 to 3; other indices are ignored. A new first equation in
	 * plain 2D mode is rejected when it introduces the name y, since 2D sampling sets only one
	 * variable.
	 */
	@Override
	public void setEquation(int index, MathExpression newEquation) {
		if (index == 1)
			equation = newEquation;
		else if (index == 2)
			equation2 = newEquation;
		else if (index == 3)
			equation3 = newEquation;
		
		if (index == 1 && newEquation != null) {
			if (drawAtt.is2D() && !drawAtt.isParametric() && !drawAtt.isPolar()) {
				for (Iterator<String> itr = equation.getNewExpressionNames().iterator(); itr.hasNext(); ) {
					if (itr.next().equalsIgnoreCase("y"))
						throw new RuntimeException("Variable 'y' may only be used in 3D mode. Switch to 3D mode or use 'x' variable only.");
				}
			}
		}
	}
	
	@Override
	public MathExpression getEquation(int index) {
		if (index == 1)
			return equation;
		else if (index == 2)
			return equation2;
		else if (index == 3)
			return equation3;
		else
			return null;
	}

	/**
	 * Cuts each triangle of a triangle list with the plane at height z and collects the crossing
	 * segments into one LineArray added to contourShape; a triangle yields a segment only when two
	 * distinct crossings are found.
	 */
	public void computeContourTriangles(float[] coords, float z) {
		ArrayList<Vector3f> linePoints = new ArrayList<Vector3f>();
		Vector3f p1 = new Vector3f();
		Vector3f p2 = new Vector3f();
		Vector3f p3 = new Vector3f();

		for (int i = 0; i < coords.length;) {
			p1.set(coords[i++], coords[i++], coords[i++]);
			p2.set(coords[i++], coords[i++], coords[i++]);
			p3.set(coords[i++], coords[i++], coords[i++]);
			Vector3f[] lineP = new Vector3f[2]; // Store two intersection points of line and triangle

			findIntersectLinePlaneZ(lineP, p1, p2, z);
			findIntersectLinePlaneZ(lineP, p2, p3, z);

			// Only one crossing found on the first two edges? Then the third edge has the other
			if (lineP[0] != null && lineP[1] == null)
				findIntersectLinePlaneZ(lineP, p3, p1, z);

			if (lineP[0] != null && lineP[1] != null) {
				linePoints.add(lineP[0]);
				linePoints.add(lineP[1]);
			}
		}

		if (!linePoints.isEmpty()) {
			float[] lineCoords = new float[linePoints.size() * 3];

			for (int i = 0; i < linePoints.size(); i++) {
				Vector3f p = linePoints.get(i);
				lineCoords[i * 3] = p.x;
				lineCoords[i * 3 + 1] = p.y;
				lineCoords[i * 3 + 2] = p.z;
			}

			LineArray geom = new LineArray(linePoints.size(), GeometryArray.COORDINATES);
			geom.setCoordinates(0, lineCoords);
			contourShape.addGeometry(geom);
		}
	}

	/**
	 * Same as computeContourTriangles for indexed quads: edges are tried in the order 1-2, 2-3,
	 * then 3-4 and 4-1 only while a second crossing is still missing.
	 */
	public void computeContourQuads(float[] coords, int[] indices, float z) {
		ArrayList<Vector3f> linePoints = new ArrayList<Vector3f>();
		Vector3f p1 = new Vector3f();
		Vector3f p2 = new Vector3f();
		Vector3f p3 = new Vector3f();
		Vector3f p4 = new Vector3f();

		for (int i = 0; i < indices.length;) {
			p1.set(coords[indices[i] * 3], coords[indices[i] * 3 + 1], coords[indices[i++] * 3 + 2]);
			p2.set(coords[indices[i] * 3], coords[indices[i] * 3 + 1], coords[indices[i++] * 3 + 2]);
			p3.set(coords[indices[i] * 3], coords[indices[i] * 3 + 1], coords[indices[i++] * 3 + 2]);
			p4.set(coords[indices[i] * 3], coords[indices[i] * 3 + 1], coords[indices[i++] * 3 + 2]);
			Vector3f[] lineP = new Vector3f[2]; // Store two intersection points of line and quad

			findIntersectLinePlaneZ(lineP, p1, p2, z);
			findIntersectLinePlaneZ(lineP, p2, p3, z);

			if (lineP[1] == null)
				findIntersectLinePlaneZ(lineP, p3, p4, z);

			// Still only one crossing? Then the fourth edge has the other
			if (lineP[0] != null && lineP[1] == null)
				findIntersectLinePlaneZ(lineP, p4, p1, z);

			if (lineP[0] != null && lineP[1] != null) {
				linePoints.add(lineP[0]);
				linePoints.add(lineP[1]);
			}
		}

		if (!linePoints.isEmpty()) {
			float[] lineCoords = new float[linePoints.size() * 3];

			for (int i = 0; i < linePoints.size(); i++) {
				Vector3f p = linePoints.get(i);
				lineCoords[i * 3] = p.x;
				lineCoords[i * 3 + 1] = p.y;
				lineCoords[i * 3 + 2] = p.z;
			}

			LineArray geom = new LineArray(linePoints.size(), GeometryArray.COORDINATES);
			geom.setCoordinates(0, lineCoords);
			contourShape.addGeometry(geom);
		}
	}

	/**
	 * An edge crosses z when its ends have different signs relative to z, and an end exactly on z
	 * counts as a sign of its own. t = (z - z1) / (z2 - z1): ends at z 0 and 4 with plane 1 give t
	 * = 0.25, a quarter of the way along. The first crossing fills lineP[0]; a later one fills
	 * lineP[1] only if more than 0.01 away.
	 */
	private static void findIntersectLinePlaneZ(Vector3f[] lineP, Vector3f p1, Vector3f p2, float z) {
		if (Math.signum(p1.z - z) != Math.signum(p2.z - z)) {
			// Different sides of plane are found, so line crosses plane z
			// Interpolate z against position of line
			Vector3f dir = new Vector3f();
			dir.sub(p2, p1);
			float t = (z - p1.z) / (p2.z - p1.z);
			dir.scale(t);
			dir.add(p1);

			if (lineP[0] == null) {
				lineP[0] = dir;
			} else {
				Vector3f distance = new Vector3f();
				distance.sub(lineP[0], dir);

				if (distance.length() > 0.01) // Make sure we're not sharing same point, may have had floating error that would mess things up
					lineP[1] = dir;
			}
		}
	}
	
	/**
	 * Among graph entries, only none and slider entries, which are never drawn, go on to the
	 * inherited evaluation check.
	 */
	@Override
	public boolean isEvaluate() {
		return super.isEvaluate() && (drawAtt.isNone() || drawAtt.isSlider());
	}
}

package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.MathNode;
import soltevan.calculator.math.NAResultException;

/**
 * Samples an implicit equation or inequality on a grid over the axis range and returns its points:
 * 2D as line segments (two rows each, marching squares), 3D as triangles (three rows each, marching tetrahedra).
 * An equation is drawn where right side - left side changes sign; an inequality (<=, >=, ...) as the outline of
 * the region where it holds, closed at the edges of the range, and in 2D filled with one line per grid row.
 */
public class ImplicitGraph {
	/** Grid cells per axis for each unit of resolution, as many as the axis has divisions by default */
	private static final int CELLS_PER_RESOLUTION = 10;
	/**
	 * Each bisection halves the interval; 6 leave 1/64 of the edge.
	 */
	private static final int BISECTIONS = 6;
	/**
	 * Compared by identity; null in edgePoints instead means the edge has no sign change.
	 */
	private static final double[] NO_CROSSING = new double[0];
	/** Corners of the six tetrahedra of a cube, corner c at (c & 1, c >> 1 & 1, c >> 2 & 1) */
	private static final int[][] TETRAHEDRA = { { 0, 1, 3, 7 }, { 0, 3, 2, 7 }, { 0, 2, 6, 7 }, { 0, 6, 4, 7 },
			{ 0, 4, 5, 7 }, { 0, 5, 1, 7 } };

	private final MathExpression equation;
	private final Evaluator<Number> evaluator;
	private final MathLib<Number> math;
	private final String[] variables;
	private final int valueIndex;
	private final int dimensions;
	private final int cells;
	private final boolean isInequality;
	private final double[] from, step;
	/** Inequalities sample one node beyond the range on each side, always outside, so that their outline closes */
	private final int first, last, nodesPerAxis;
	private final Map<Long, double[]> crossings = new HashMap<Long, double[]>();
	private final ArrayList<Number[]> coordinates = new ArrayList<Number[]>();
	private final MainPanel progress = MainPanel.getInstance();

	@SuppressWarnings("unchecked")
	private ImplicitGraph(MathExpression equation, DrawAttributes drawAtt, float[] range) {
		this.equation = equation;
		evaluator = (Evaluator<Number>) Evaluator.getInstance();
		math = evaluator.getMath();
		variables = drawAtt.getParamVariables();
		valueIndex = drawAtt.isPolar() ? Graph.ROW_INDEX_THETA : Graph.ROW_INDEX_X;
		dimensions = range.length / 2;
		// For example resolution 5 gives 50 cells per axis, never fewer than 2.
		cells = Math.max(2, drawAtt.getResolution().intValue() * CELLS_PER_RESOLUTION);
		isInequality = isInequality(equation.getExpression());
		from = new double[dimensions];
		step = new double[dimensions];

		for (int k = 0; k < dimensions; k++) {
			from[k] = range[2 * k];
			// Widened to double before subtracting, so the float ends are not subtracted in float.
			step[k] = ((double) range[2 * k + 1] - range[2 * k]) / cells;
		}

		// With 50 cells an equation samples nodes 0..50 (51 per axis), an inequality -1..51 (53).
		first = isInequality ? -1 : 0;
		last = isInequality ? cells + 1 : cells;
		nodesPerAxis = last - first + 1;
	}

	public static ArrayList<Number[]> plotImplicit2D(MathExpression equation, DrawAttributes drawAtt,
			float fromX, float toX, float fromY, float toY) {
		ImplicitGraph graph = new ImplicitGraph(equation, drawAtt, new float[] { fromX, toX, fromY, toY });
		graph.plot2D(drawAtt.isDrawPoints());
		return graph.coordinates;
	}

	public static ArrayList<Number[]> plotImplicit3D(MathExpression equation, DrawAttributes drawAtt,
			float fromX, float toX, float fromY, float toY, float fromZ, float toZ) {
		ImplicitGraph graph = new ImplicitGraph(equation, drawAtt, new float[] { fromX, toX, fromY, toY, fromZ, toZ });
		graph.plot3D();
		return graph.coordinates;
	}

	/** Whether the expression is a comparison (true = 1, false = 0) rather than the difference of two sides */
	private static boolean isInequality(MathNode root) {
		if (root == null || root.getChildren().size() < 2)
			return false;

		for (Byte operator : root.getOperators()) {
			if (operator != null && operator >= 15 && operator <= 22)
				return true;
		}

		return false;
	}

	private void plot2D(boolean isPoints) {
		initProgress(nodesPerAxis * nodesPerAxis);
		double[][] values = new double[nodesPerAxis][nodesPerAxis];

		for (int i = first; i <= last; i++) {
			for (int j = first; j <= last; j++)
				values[i - first][j - first] = sample(i, j, 0);
		}

		int[][] corners = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		double[][] edgePoints = new double[4][];

		for (int i = first; i < last; i++) {
			for (int j = first; j < last; j++) {
				boolean[] inside = new boolean[4];
				boolean isDefined = true;
				double sum = 0;

				for (int c = 0; c < 4; c++) {
					double value = values[i + corners[c][0] - first][j + corners[c][1] - first];
					isDefined &= !Double.isNaN(value);
					// Zero counts as outside, so a node exactly on the graph sits on the outside.
					inside[c] = value > 0;
					sum += value;
				}

				// Any undefined corner drops the whole cell, leaving a gap around undefined
				// regions.
				if (!isDefined)
					continue;

				// Edge e joins corner e to corner e + 1
				int crossingCount = 0;

				for (int e = 0; e < 4; e++) {
					int c1 = e, c2 = (e + 1) % 4;
					edgePoints[e] = null;

					if (inside[c1] != inside[c2]) {
						int in = inside[c1] ? c1 : c2, out = inside[c1] ? c2 : c1;
						int ai = i + corners[in][0], aj = j + corners[in][1], bi = i + corners[out][0], bj = j + corners[out][1];
						edgePoints[e] = crossing(ai, aj, 0, bi, bj, 0, values[ai - first][aj - first], values[bi - first][bj - first]);

						// A sign change through a discontinuity on any edge drops the whole cell.
						if (edgePoints[e] == NO_CROSSING) {
							crossingCount = -1;
							break;
						}

						crossingCount++;
					}
				}

				// Sign changes around a closed square come in pairs, so the count is 0, 2 or 4, or
				// -1 after a discontinuity.
				if (crossingCount == 2) {
					int e1 = -1, e2 = -1;

					for (int e = 0; e < 4; e++) {
						if (edgePoints[e] != null) {
							if (e1 == -1)
								e1 = e;
							else
								e2 = e;
						}
					}

					addSegment(edgePoints[e1], edgePoints[e2]);
				} else if (crossingCount == 4) {
					// Saddle: cut off the corners on the other side than the cell's centre
					boolean centerInside = sum > 0;

					for (int c = 0; c < 4; c++) {
						if (inside[c] != centerInside)
							addSegment(edgePoints[(c + 3) % 4], edgePoints[c]);
					}
				}
			}
		}

		if (isInequality) {
			if (isPoints) {
				// Only nodes within the range, 0..cells, become points.
				for (int i = 0; i <= cells; i++) {
					for (int j = 0; j <= cells; j++) {
						if (values[i - first][j - first] > 0)
							addPoint(position(i, j, 0));
					}
				}
			} else {
				fillRows(values);
			}
		}
	}

	/**
	 * Fills the region of a 2D inequality with a line along each grid row, from boundary to boundary.
	 */
	private void fillRows(double[][] values) {
		for (int j = 0; j <= cells; j++) {
			int i = 0;

			while (i <= cells) {
				if (values[i - first][j - first] <= 0) {
					i++;
					continue;
				}

				int start = i;

				// Stops at the last in-range node; past it node cells + 1 is always outside.
				while (i < cells && values[i + 1 - first][j - first] > 0)
					i++;

				// The node before the run is outside; when it is node -1 the crossing falls on the
				// range edge at node start.
				double[] p1 = crossing(start, j, 0, start - 1, j, 0, values[start - first][j - first],
						values[start - 1 - first][j - first]);
				double[] p2 = crossing(i, j, 0, i + 1, j, 0, values[i - first][j - first], values[i + 1 - first][j - first]);

				// Leaves out a segment of zero length.
				if (p1[0] != p2[0])
					addSegment(p1, p2);

				i++;
			}
		}
	}

	private void plot3D() {
		int nodesPerLayer = nodesPerAxis * nodesPerAxis;
		initProgress(nodesPerLayer * nodesPerAxis);
		double[][] lower = sampleLayer(first), upper;
		double[] values = new double[8];
		int[][] cornerNodes = new int[8][3];

		for (int k = first; k < last; k++, lower = upper) {
			// Only two layers of samples are held at a time.
			upper = sampleLayer(k + 1);

			// Forget the crossings of edges below this layer
			long firstKept = (long) (k - first) * nodesPerLayer;
			crossings.keySet().removeIf(key -> key / ((long) nodesPerLayer * nodesPerAxis) < firstKept);

			for (int i = first; i < last; i++) {
				for (int j = first; j < last; j++) {
					for (int c = 0; c < 8; c++) {
						int[] node = cornerNodes[c];
						node[0] = i + (c & 1);
						node[1] = j + (c >> 1 & 1);
						node[2] = k + (c >> 2 & 1);
						// Bit 2 of the corner picks the lower or the upper layer.
						values[c] = ((c >> 2 & 1) == 0 ? lower : upper)[node[0] - first][node[1] - first];
					}

					// All six tetrahedra share the diagonal 0-7, so neighbouring cubes cut their
					// shared face along the same diagonal and the surface has no cracks.
					for (int[] tetrahedron : TETRAHEDRA)
						addTetrahedron(tetrahedron, cornerNodes, values);
				}
			}
		}
	}

	private double[][] sampleLayer(int k) {
		double[][] layer = new double[nodesPerAxis][nodesPerAxis];

		for (int i = first; i <= last; i++) {
			for (int j = first; j <= last; j++)
				layer[i - first][j - first] = sample(i, j, k);
		}

		return layer;
	}

	private void addTetrahedron(int[] tetrahedron, int[][] cornerNodes, double[] values) {
		int insideCount = 0;

		for (int c : tetrahedron) {
			if (Double.isNaN(values[c]))
				return;

			if (values[c] > 0)
				insideCount++;
		}

		// All corners on one side: no surface passes through.
		if (insideCount == 0 || insideCount == 4)
			return;

		int[] in = new int[insideCount], out = new int[4 - insideCount];
		int n = 0, m = 0;

		for (int c : tetrahedron) {
			if (values[c] > 0)
				in[n++] = c;
			else
				out[m++] = c;
		}

		if (insideCount == 2) {
			// Each edge shares a corner with the next, so p1..p4 go round a quadrilateral, split
			// into two triangles.
			double[] p1 = edgeCrossing(in[0], out[0], cornerNodes, values);
			double[] p2 = edgeCrossing(in[0], out[1], cornerNodes, values);
			double[] p3 = edgeCrossing(in[1], out[1], cornerNodes, values);
			double[] p4 = edgeCrossing(in[1], out[0], cornerNodes, values);

			if (p1 == NO_CROSSING || p2 == NO_CROSSING || p3 == NO_CROSSING || p4 == NO_CROSSING)
				return;

			addTriangle(p1, p2, p3, cornerNodes[in[0]], cornerNodes[out[0]]);
			addTriangle(p1, p3, p4, cornerNodes[in[0]], cornerNodes[out[0]]);
		} else {
			// One corner alone on its side: the triangle cuts it off
			boolean isAloneInside = insideCount == 1;
			int alone = isAloneInside ? in[0] : out[0];
			int[] others = isAloneInside ? out : in;
			double[][] p = new double[3][];

			for (int e = 0; e < 3; e++) {
				// crossing always takes the inside node first.
				p[e] = isAloneInside ? edgeCrossing(alone, others[e], cornerNodes, values)
						: edgeCrossing(others[e], alone, cornerNodes, values);

				if (p[e] == NO_CROSSING)
					return;
			}

			addTriangle(p[0], p[1], p[2], cornerNodes[isAloneInside ? alone : others[0]],
					cornerNodes[isAloneInside ? others[0] : alone]);
		}
	}

	private double[] edgeCrossing(int in, int out, int[][] cornerNodes, double[] values) {
		int[] a = cornerNodes[in], b = cornerNodes[out];
		return crossing(a[0], a[1], a[2], b[0], b[1], b[2], values[in], values[out]);
	}

	/**
	 * The point between node a (inside, value > 0) and node b (outside) where the graph crosses the edge,
	 * NO_CROSSING when the sign changes across a discontinuity rather than through zero.
	 */
	private double[] crossing(int ai, int aj, int ak, int bi, int bj, int bk, double valueA, double valueB) {
		long idA = nodeId(ai, aj, ak), idB = nodeId(bi, bj, bk);
		// Key of an unordered edge: ids stay below nodesPerAxis^dimensions, so with 53 nodes in
		// 2D, min * 2809 + max is unique.
		long key = Math.min(idA, idB) * (long) Math.pow(nodesPerAxis, dimensions) + Math.max(idA, idB);
		double[] point = crossings.get(key);

		if (point != null)
			return point;

		double[] a = position(ai, aj, ak), b = position(bi, bj, bk);

		// Only inequalities have nodes beyond the range; their outline closes along its edge, at
		// the inside node.
		if (isOutsideRange(bi, bj, bk)) {
			point = a; // The region ends at the edge of the range
		} else if (isInequality) {
			// Inequality values are only 1 or -1, so interpolation tells nothing; bisection
			// narrows the sign change instead.
			for (int n = 0; n < BISECTIONS; n++) {
				double[] middle = interpolate(a, b, 0.5);

				if (evaluate(middle) > 0)
					a = middle;
				else
					b = middle;
			}

			point = interpolate(a, b, 0.5);
		} else {
			// valueA > 0 >= valueB, so t lies in (0, 1]: valueA 3 and valueB -1 give t = 0.75.
			point = interpolate(a, b, valueA / (valueA - valueB));
			double value = evaluate(point);

			// A value larger than at both ends, or NaN, marks a pole such as 1/x rather than a
			// zero; the negated <= also catches NaN.
			if (!(Math.abs(value) <= Math.max(Math.abs(valueA), Math.abs(valueB))))
				point = NO_CROSSING;
		}

		// Cached, so cells sharing the edge get the same array, NO_CROSSING included.
		crossings.put(key, point);

		return point;
	}

	private boolean isOutsideRange(int i, int j, int k) {
		return i < 0 || i > cells || j < 0 || j > cells || dimensions == 3 && (k < 0 || k > cells);
	}

	private long nodeId(int i, int j, int k) {
		// In 2D k is 0 and first is not subtracted, so ids stay within nodesPerAxis².
		return ((long) (k - (dimensions == 3 ? first : 0)) * nodesPerAxis + (j - first)) * nodesPerAxis + (i - first);
	}

	private double[] position(int i, int j, int k) {
		int[] index = { i, j, k };
		double[] p = new double[dimensions];

		for (int d = 0; d < dimensions; d++)
			p[d] = index[d] == cells ? from[d] + step[d] * cells : from[d] + step[d] * index[d];

		return p;
	}

	private static double[] interpolate(double[] a, double[] b, double t) {
		double[] p = new double[a.length];

		for (int d = 0; d < a.length; d++)
			p[d] = a[d] + (b[d] - a[d]) * t;

		return p;
	}

	/** The value at a node of the grid: nodes beyond the range are outside */
	private double sample(int i, int j, int k) {
		if (progress != null)
			progress.progress();

		if (isOutsideRange(i, j, k))
			return -1;

		return evaluate(position(i, j, k));
	}

	/**
	 * Right side - left side of an equation, or 1 / -1 where an inequality holds / fails; NaN where undefined.
	 */
	private double evaluate(double[] p) {
		BigMath.checkThread();

		for (int d = 0; d < dimensions; d++)
			evaluator.getVarTable().put(variables[d], math.createNumber(p[d]));

		double value;

		try {
			Number result = evaluator.evaluate(equation, false);
			value = result == null ? Double.NaN : result.doubleValue();
		} catch (NAResultException e) {
			value = Double.NaN;
		} catch (ArithmeticException e) {
			// Divide by 0
			value = Double.NaN;
		} catch (NumberFormatException e) {
			value = Double.NaN;
		}

		if (isInequality)
			return value >= 1 ? 1 : -1;

		// Infinities become NaN, so a pole reads as undefined.
		return Double.isFinite(value) ? value : Double.NaN;
	}

	private void addSegment(double[] p1, double[] p2) {
		addPoint(p1);
		addPoint(p2);
	}

	/**
	 * Adds the triangle facing away from the inside corner, towards the outside one; leaves out flat ones.
	 */
	private void addTriangle(double[] p1, double[] p2, double[] p3, int[] insideNode, int[] outsideNode) {
		double[] u = new double[3], v = new double[3], outward = new double[3];
		double[] in = position(insideNode[0], insideNode[1], insideNode[2]);
		double[] out = position(outsideNode[0], outsideNode[1], outsideNode[2]);

		for (int d = 0; d < 3; d++) {
			u[d] = p2[d] - p1[d];
			v[d] = p3[d] - p1[d];
			outward[d] = out[d] - in[d];
		}

		double nx = u[1] * v[2] - u[2] * v[1];
		double ny = u[2] * v[0] - u[0] * v[2];
		double nz = u[0] * v[1] - u[1] * v[0];
		double dot = nx * outward[0] + ny * outward[1] + nz * outward[2];

		// A flat triangle, such as two crossings falling on the same node, has no normal.
		if (nx == 0 && ny == 0 && nz == 0)
			return;

		addPoint(p1);

		// Orders the corners so that the normal p1p2 x p1p3 points from the inside node towards
		// the outside one.
		if (dot >= 0) {
			addPoint(p2);
			addPoint(p3);
		} else {
			addPoint(p3);
			addPoint(p2);
		}
	}

	private void addPoint(double[] p) {
		Number[] row = Graph.newRow();

		// Fills dimensions consecutive columns from valueIndex.
		for (int d = 0; d < dimensions; d++)
			row[valueIndex + d] = math.createNumber(p[d]);

		coordinates.add(row);
	}

	private void initProgress(int total) {
		if (progress != null)
			progress.initProgressBar(true, "Plotting...", total);
	}
}

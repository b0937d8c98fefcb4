/*
 * Checks the geometry that the implicit plotters return for a circle, a filled disc and a sphere.
 * init swaps the global Evaluator for a double-based one, and restore puts the old one back after
 * all tests. drawAtt and expression build the plotter inputs, and point reads consecutive
 * coordinates from a row starting at Graph.ROW_INDEX_X. Rows from the 2D plotter are read in pairs
 * as segments, and rows from the 3D plotter in threes as triangles.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;

class ImplicitGraphTest {
	/**
	 * Kept so the Evaluator shared by other tests is restored afterwards.
	 */
	private static Evaluator<? extends Number> previous;

	@BeforeAll
	static void init() {
		if (Config.getInstance() == null)
			Config.init();

		previous = Evaluator.getInstance();
		Evaluator.setInstance(new Evaluator<Double>(new DoubleMathLib()));
	}

	@AfterAll
	static void restore() {
		Evaluator.setInstance(previous);
	}

	private static DrawAttributes drawAtt(int graphType, int resolution) {
		DrawAttributes drawAtt = new DrawAttributes();
		drawAtt.setGraphType(graphType);
		// 2D graphs are drawn as lines, and every other type as a surface.
		drawAtt.setDrawStyle(graphType == DrawAttributes.GRAPH_2D ? DrawAttributes.DRAW_LINES : DrawAttributes.DRAW_SURFACE);
		drawAtt.setResolution(new BigDecimal(resolution));
		return drawAtt;
	}

	private static MathExpression expression(String text, String... variables) {
		return new MathExpression(text, new ArrayList<String>(Arrays.asList(variables)), true, true);
	}

	private static double[] point(Number[] row, int n) {
		double[] p = new double[n];

		for (int d = 0; d < n; d++)
			p[d] = row[Graph.ROW_INDEX_X + d].doubleValue();

		return p;
	}

	@Test
	void circleIsChainOfSegmentsOnTheCircle() {
		List<Number[]> rows = ImplicitGraph.plotImplicit2D(expression("x^2+y^2=4", "x", "y"),
				drawAtt(DrawAttributes.GRAPH_2D, 5), -5, 5, -5, 5);
		// An even count is needed for the pairwise reading below.
		assertTrue(rows.size() > 20 && rows.size() % 2 == 0, "segments: " + rows.size());
		double length = 0;

		for (int i = 0; i < rows.size(); i += 2) {
			double[] a = point(rows.get(i), 2), b = point(rows.get(i + 1), 2);
			// Each endpoint lies within 0.01 of radius 2.
			assertEquals(2, Math.hypot(a[0], a[1]), 0.01);
			assertEquals(2, Math.hypot(b[0], b[1]), 0.01);
			length += Math.hypot(a[0] - b[0], a[1] - b[1]);
		}

		// The segments add up to the circumference 2π·2 = 4π ≈ 12.57, within 0.1.
		assertEquals(4 * Math.PI, length, 0.1);
	}

	@Test
	void discInequalityIsOutlinedAndFilled() {
		List<Number[]> rows = ImplicitGraph.plotImplicit2D(expression("x^2+y^2<=4", "x", "y"),
				drawAtt(DrawAttributes.GRAPH_2D, 5), -5, 5, -5, 5);
		boolean diameter = false;

		for (int i = 0; i < rows.size(); i += 2) {
			double[] a = point(rows.get(i), 2), b = point(rows.get(i + 1), 2);
			assertTrue(Math.hypot(a[0], a[1]) < 2.05 && Math.hypot(b[0], b[1]) < 2.05);
			// The y = 0 row spans the diameter, from x = -2 to x = 2 (length 4), so a segment on
			// it longer than 3.9 shows that the inside is filled.
			diameter |= Math.abs(a[1]) < 1e-9 && Math.abs(b[1]) < 1e-9 && Math.abs(a[0] - b[0]) > 3.9;
		}

		assertTrue(diameter, "the row y=0 is filled from x=-2 to x=2");
	}

	@Test
	void sphereIsClosedSurfaceFacingOutwards() {
		List<Number[]> rows = ImplicitGraph.plotImplicit3D(expression("x^2+y^2+z^2=9", "x", "y", "z"),
				drawAtt(DrawAttributes.GRAPH_3D, 2), -5, 5, -5, 5, -5, 5);
		// Three rows per triangle.
		assertTrue(rows.size() > 300 && rows.size() % 3 == 0, "triangles: " + rows.size());
		double area = 0;

		for (int i = 0; i < rows.size(); i += 3) {
			double[] a = point(rows.get(i), 3), b = point(rows.get(i + 1), 3), c = point(rows.get(i + 2), 3);
			double[] u = { b[0] - a[0], b[1] - a[1], b[2] - a[2] }, v = { c[0] - a[0], c[1] - a[1], c[2] - a[2] };
			// The cross product u × v is normal to the triangle, and its length is twice the
			// triangle's area.
			double[] n = { u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0] };

			for (double[] p : new double[][] { a, b, c })
				assertEquals(3, Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]), 0.1);

			// The normal dotted with the sum of the vertices (three times the centroid) is
			// positive only when a, b, c wind so that the normal points away from the centre.
			assertTrue(n[0] * (a[0] + b[0] + c[0]) + n[1] * (a[1] + b[1] + c[1]) + n[2] * (a[2] + b[2] + c[2]) > 0);
			area += Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]) / 2;
		}

		// The area must be within 5 % of 4π·9 ≈ 113.1, that is about ±5.65.
		assertEquals(4 * Math.PI * 9, area, 4 * Math.PI * 9 * 0.05);
	}
}

package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.jogamp.vecmath.Color3f;
import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Config;

/** The draw and axis presets keep clones of the current attributes, which later changes on either side leave alone. */
class PresetCopiesTest {

	@Test
	void clonesKeepTheirOwnValues() {
		if (Config.getInstance() == null)
			Config.init();

		DrawAttributes drawAtt = new DrawAttributes();
		drawAtt.setGraphType(DrawAttributes.GRAPH_3D);
		// The graph uses its own range, so its from value of -3 can be checked against the clone.
		drawAtt.setUseAxis(false); // its own ranges
		// Changing the clone's range and thickness must leave the original at -3 and line width 1.
		DrawAttributes drawClone = drawAtt.clone();
		drawClone.setFrom(0, BigDecimal.TEN);
		drawClone.setThickness(5);
		assertEquals(new BigDecimal("-3"), drawAtt.getFrom(0));
		assertEquals(1f, drawAtt.getAppearance().getLineAttributes().getLineWidth());

		AxisAttributes axisAtt = new AxisAttributes(true);
		AxisAppearance appearance = axisAtt.getSurroundAxisAppearance();
		appearance.setShowAxis(0, false);
		BigDecimal divisions = axisAtt.getTotalDivisions(0);
		// The clone's divisions, shown axes and grid colour must change apart from the original's,
		// which stays grey with axis 1 shown.
		AxisAttributes axisClone = axisAtt.clone();
		axisClone.setTotalDivisions(0, divisions.add(BigDecimal.ONE), true);
		axisClone.getSurroundAxisAppearance().setShowAxis(1, false);
		axisClone.getSurroundAxisAppearance().setGridColor(AxisAppearance.RED);
		assertEquals(divisions, axisAtt.getTotalDivisions(0));
		assertTrue(appearance.isShowAxis(1));
		Color3f color = new Color3f();
		appearance.getGridAppearance().getColoringAttributes().getColor(color);
		assertEquals(AxisAppearance.GREY, color);

		// the plates keep their colour when the appearances are made anew, as after opening a file
		appearance.setPlatesColor(AxisAppearance.BLUE);
		// initAppearance makes the appearances anew, yet the plates must keep the blue set before.
		axisAtt.initAppearance();
		appearance.getPlatesAppearance().getMaterial().getDiffuseColor(color);
		assertEquals(AxisAppearance.BLUE, color);
	}
}

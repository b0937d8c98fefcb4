/*
 * Holds the per-axis range and scaling of a graph for indices 0 to 2 (x, y, z), plus axis display
 * flags, labels, font size and the scene background. Six arrays are kept in step by two relations:
 * unit = (to - from) / div and divisionLength = axisLength / div. Changing a range end, unit or
 * division count recomputes the other values, and fixAxis chooses whether the scene axis length or
 * the division length stays put. toAxisCoord and toMathCoord use these values to convert between
 * math coordinates and scene coordinates centred on the range midpoint.
 */
package soltevan.grapher.math;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Config;

/**
 * Set of attributes for axis
 */

public class AxisAttributes implements Cloneable, Serializable
{	
	private static final long serialVersionUID = 1L;

	public static final int ADJUST_AXIS = 1;
	public static final int ADJUST_DIV = 2;
	public static final int ADJUST_UNIT = 3;
	
	
	/**
	 * Lower math bound per axis. Every array here is indexed 0 = x, 1 = y, 2 = z, and the defaults
	 * give a -5 to 5 range.
	 */
	private BigDecimal[] from = new BigDecimal[] 
	           {
		new BigDecimal("-5"),
		new BigDecimal("-5"),
		new BigDecimal("-5"),
		               		};
	private BigDecimal[] to = new BigDecimal[]
	       {
		new BigDecimal("5"),
		 new BigDecimal("5"),
		 new BigDecimal("5"),
		 			   };
	/**
	 * Math span of one division, kept equal to (to - from) / div; the defaults give 10 / 10 = 1.
	 */
	private BigDecimal[] unit = new BigDecimal[]
	        {
		BigDecimal.ONE,
		BigDecimal.ONE,
		BigDecimal.ONE,
		    		};
	/**
	 * Scene length of one division, kept equal to axisLength / div.
	 */
	private BigDecimal[] divisionLength = new BigDecimal[]
     {
		BigDecimal.ONE,
		BigDecimal.ONE,
		BigDecimal.ONE,
		};
	
	private BigDecimal[] axisLength = new BigDecimal[]
	       {
		BigDecimal.TEN,
		BigDecimal.TEN,
		BigDecimal.TEN,
		    						};
	/**
	 * Division count per axis. updateDivAndAxis derives it as (to - from) / unit, which need not
	 * be whole: a range of 10 with unit 3 gives 3.33…, rounded by the configured MathContext.
	 */
	private BigDecimal[] div = new BigDecimal[]
      {
		BigDecimal.TEN,
		BigDecimal.TEN,
		BigDecimal.TEN,
      };


	private AxisAppearance surroundAxisAppearance = new AxisAppearance();
	private AxisAppearance centerAxisAppearance = new AxisAppearance();
	private float zoom = 1f;
	
	private Color3f backgroundColor = new Color3f(0f, 0f, 0f);
	private boolean surroundAxis = true;
	private boolean centerAxis = false;
	
	/**
	 * Not serialized, so it is null after deserialization until initAppearance builds it again.
	 */
	private transient Background background;
	private String labelX;
	private String labelY;
	private String labelZ;
	
	private int fontSize;
	
	public AxisAttributes(boolean is3D)
	{
		if (!is3D)
		{
			setSurroundAxis(false);
			setCenterAxis(true);
		}
		initAppearance();
	}
	
	public void initAppearance()
	{
		surroundAxisAppearance.initAppearance();
		centerAxisAppearance.initAppearance();
		background = new Background(backgroundColor);
		// The color-write capability lets setBackgroundColor change the node after it is live in
		// the scene graph.
		background.setCapability(Background.ALLOW_COLOR_WRITE);
		background.setApplicationBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
	}
	
	public BigDecimal getAxisLength(int index)
	{
		return axisLength[index];
	}
	
	public BigDecimal getAxisLengthX()
	{
		return axisLength[0];
	}
	
	public BigDecimal getAxisLengthY()
	{
		return axisLength[1];
	}
	
	public BigDecimal getAxisLengthZ()
	{
		return axisLength[2];
	}
	
	public BigDecimal getDivisionLengthX()
	{
		return divisionLength[0];
	}
	
	public BigDecimal getDivisionLengthY()
	{
		return divisionLength[1];
	}
	
	public BigDecimal getDivisionLengthZ()
	{
		return divisionLength[2];
	}
	
	public BigDecimal getDivisionLength(int index)
	{
		return divisionLength[index];
	}
	
	public BigDecimal getFrom(int index)
	{
		return from[index];
	}
	
	public BigDecimal getFromX()
	{
		return from[0];
	}
	
	public BigDecimal getFromY()
	{
		return from[1];
	}
	
	public BigDecimal getFromZ()
	{
		return from[2];
	}
	
	public BigDecimal getTotalDivisionsX()
	{
		return getTotalDivisions(0);
	}
	
	public BigDecimal getTotalDivisionsY()
	{
		return getTotalDivisions(1);
	}
	
	public BigDecimal getTotalDivisionsZ()
	{
		return getTotalDivisions(2);
	}
	
	public BigDecimal getTotalDivisions(int index)
	{
		return div[index];
	}
	
	public BigDecimal getTo(int index)
	{
		return to[index];
	}
	
	public BigDecimal getToX()
	{
		return to[0];
	}
	
	public BigDecimal getToY()
	{
		return to[1];
	}
	
	public BigDecimal getToZ()
	{
		return to[2];
	}
	
	public BigDecimal getUnitX()
	{
		return unit[0];
	}
	
	public BigDecimal getUnitY()
	{
		return unit[1];
	}
	
	public BigDecimal getUnitZ()
	{
		return unit[2];
	}
	
	public BigDecimal getUnit(int index)
	{
		return unit[index];
	}
	
	public float getZoom()
	{
		return zoom;
	}
	
	public void setAxisLengthX(BigDecimal axisLength)
	{
		setAxisLength(0, axisLength);
	}
	
	public void setAxisLengthY(BigDecimal axisLength)
	{
		setAxisLength(1, axisLength);
	}
	
	public void setAxisLengthZ(BigDecimal axisLength)
	{
		setAxisLength(2, axisLength);
	}
	
	public void setAxisLength(int index, BigDecimal length)
	{
		axisLength[index] = length;
		// Keeps divisionLength = axisLength / div: a length of 20 with 10 divisions gives 2. The
		// range and unit are left unchanged.
		divisionLength[index] = axisLength[index].divide(getTotalDivisions(index), Config.getInstance().getMathContext());
	}
	
	public void setDivisionLengthX(BigDecimal unitLength)
	{
		// Only this array changes; axisLength is not recomputed.
		divisionLength[0] = unitLength;
	}
	
	public void setDivisionLengthY(BigDecimal unitLength)
	{
		divisionLength[1] = unitLength;
	}
	
	public void setDivisionLengthZ(BigDecimal unitLength)
	{
		divisionLength[2] = unitLength;
	}
	
	public void setFrom(int index, BigDecimal from, boolean fixAxis, boolean fixDiv)
	{
		this.from[index] = from;
		updateDivAndAxis(index, fixAxis, fixDiv);
	}
	
	public void setTotalDivisionsX(BigDecimal n, boolean fixAxis)
	{
		setTotalDivisions(0, n, fixAxis);
	}
	
	public void setTotalDivisionsY(BigDecimal n, boolean fixAxis)
	{
		setTotalDivisions(1, n, fixAxis);
	}
	
	public void setTotalDivisionsZ(BigDecimal n, boolean fixAxis)
	{
		setTotalDivisions(2, n, fixAxis);
	}
	
	public void setTotalDivisions(int index, BigDecimal n, boolean fixAxis)
	{
		div[index] = n;
		// A zero n makes these BigDecimal divisions throw ArithmeticException. For a range of -5
		// to 5 and n = 20, unit becomes 0.5. With fixAxis, divisionLength becomes 10 / 20 = 0.5;
		// without it, axisLength becomes 1 * 20 = 20.
		unit[index] = to[index].subtract(from[index]).divide(n, Config.getInstance().getMathContext());
		if (fixAxis)
		{
			divisionLength[index] = axisLength[index].divide(n, Config.getInstance().getMathContext());
		}
		else
		{
			axisLength[index] = divisionLength[index].multiply(n, Config.getInstance().getMathContext());
		}
	}
	
	public void setTo(int index, BigDecimal to, boolean fixAxis, boolean fixDiv)
	{
		this.to[index] = to;
		updateDivAndAxis(index, fixAxis, fixDiv);
		
	}

	private void updateDivAndAxis(int index, boolean fixAxis, boolean fixDiv)
	{
		//U = (T-F)/N
		//Dl = L/N
		
		BigDecimal n = null;
		// With fixDiv the count stays and setTotalDivisions recomputes unit from the new range.
		// Raising to from 5 to 10 with from -5 and 10 divisions gives unit 1.5.
		if (fixDiv)
		{
			// When D is fixed, first fix the division and then adjust axis
			n = getTotalDivisions(index);
		}
		
		if (fixDiv)
		{
			setTotalDivisions(index, n, fixAxis);
		}
		else
		{
			// Otherwise unit stays and the count follows: to 10, from -5 and unit 1 give div 15.
			div[index] = to[index].subtract(from[index]).divide(unit[index], Config.getInstance().getMathContext());
		}
		
		
		// Applies the fixAxis choice using the final count. Continuing the case above, fixAxis
		// gives divisionLength 10 / 15 ≈ 0.667; otherwise axisLength becomes 1 * 15 = 15.
		if (fixAxis)
		{
			divisionLength[index] = axisLength[index].divide(getTotalDivisions(index), Config.getInstance().getMathContext());
		}
		else
		{
			axisLength[index] = divisionLength[index].multiply(getTotalDivisions(index), Config.getInstance().getMathContext());
		}
	}

	public void setUnitX(BigDecimal unit, boolean fixAxis)
	{
		setUnit(0, unit, fixAxis);
	}
	
	public void setUnitY(BigDecimal unit, boolean fixAxis)
	{
		setUnit(1, unit, fixAxis);
	}
	
	public void setUnitZ(BigDecimal unit, boolean fixAxis)
	{
		setUnit(2, unit, fixAxis);
	}
	
	public void setUnit(int index, BigDecimal unit, boolean fixAxis)
	{
		this.unit[index] = unit;
		// fixDiv is false, so the division count is derived: unit 2 over a range of 10 gives 5
		// divisions.
		updateDivAndAxis(index, fixAxis, false);
	}
	
	public void setZoom(float zoom)
	{
		this.zoom = zoom;
	}	
	
	public Number toAxisCoordX(Number coord)
	{
		return toAxisCoord(0, coord);
	}
	
	public Number toAxisCoordY(Number coord)
	{
		return toAxisCoord(1, coord);
	}
	
	public Number toAxisCoordZ(Number coord)
	{
		return toAxisCoord(2, coord);
	}
	
	private final BigDecimal TWO = new BigDecimal("2");
	
	/**
	 * Computes (coord - midpoint of from and to) * divisionLength / unit. With a range of 0 to 10
	 * and unit and divisionLength both 1, coord 3 maps to (3 - 5) * 1 / 1 = -2.
	 */
	public Number toAxisCoord(int index, Number coord)
	{
		MathLib<Number> math = Evaluator.getInstance().getMath();
		Number to = Graph.getCache(this.to[index]);
		Number from = Graph.getCache(this.from[index]);
		
		// Original origin
		Number middle = math.divide(math.add(to, from), Graph.getCache(TWO));
		
		// Distance between origin and coord
		Number middleToCoordDistance = math.subtract(coord, middle);
		
		// Real position
		Number timesDivLength = math.multiply(middleToCoordDistance, Graph.getCache(divisionLength[index]));
		Number divideUnit = math.divide(timesDivLength, Graph.getCache(unit[index]));
		return divideUnit;
	}
	
	/**
	 * Inverse of toAxisCoord: coord / divisionLength * unit + midpoint. On a 0 to 10 axis with
	 * unit and divisionLength both 1, -2 maps back to 3.
	 */
	public Number toMathCoord(int index, double coord)
	{
		MathLib<Number> math = Evaluator.getInstance().getMath();
		Number to = Graph.getCache(this.to[index]);
		Number from = Graph.getCache(this.from[index]);
		
		// Original origin
		Number middle = math.divide(math.add(to, from), Graph.getCache(TWO));
		
		Number dividDivLength = math.divide(math.createNumber(coord), Graph.getCache(divisionLength[index]));
		Number timesUnit = math.multiply(dividDivLength, Graph.getCache(unit[index]));
		Number addMiddle = math.add(timesUnit, middle);
		
		return addMiddle;
	}

	public Color3f getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(Color3f backgroundColor)
	{
		this.backgroundColor = backgroundColor;
		// background is built by initAppearance, so on a deserialized instance initAppearance must
		// run before this.
		background.setColor(backgroundColor);
	}

	public boolean isCenterAxis()
	{
		return centerAxis;
	}

	public void setCenterAxis(boolean centerAxis)
	{
		this.centerAxis = centerAxis;
	}

	public boolean isSurroundAxis()
	{
		return surroundAxis;
	}

	public void setSurroundAxis(boolean surroundAxis)
	{
		this.surroundAxis = surroundAxis;
	}

	public AxisAppearance getSurroundAxisAppearance()
	{
		return surroundAxisAppearance;
	}

	public AxisAppearance getCenterAxisAppearance()
	{
		return centerAxisAppearance;
	}
	
	@Override
	public AxisAttributes clone()
	{
		try
		{
			// super.clone copies fields shallowly, so the arrays, appearances and color are
			// replaced with copies below. The BigDecimal elements are immutable and can be shared,
			// while the Background node stays shared with the original.
			AxisAttributes clone = (AxisAttributes) super.clone();
			clone.surroundAxisAppearance = surroundAxisAppearance.clone();
			clone.centerAxisAppearance = centerAxisAppearance.clone();
			clone.from = from.clone();
			clone.to = to.clone();
			clone.unit = unit.clone();
			clone.divisionLength = divisionLength.clone();
			clone.axisLength = axisLength.clone();
			clone.div = div.clone();
			clone.backgroundColor = (Color3f) backgroundColor.clone();
			return clone;
		} catch (CloneNotSupportedException e)
		{
			// Unreachable
			e.printStackTrace();
			return null;
		}
		
	}
	
	public Background getBackground()
	{
		return background;
	}

	public BigDecimal getUnitLength(int index)
	{
		// Gives the scene length per math unit: an axis length of 10 over a range of 10 gives 1.
		// If to equals from, the divide throws ArithmeticException.
		return getAxisLength(index).divide(getTo(index).subtract(getFrom(index)), Config.getInstance().getMathContext());
	}

	public void setLabelX(String label)
	{
		// The label must not be null because it is trimmed. A blank label is stored as empty, so
		// getLabelX falls back to X.
		this.labelX = label.trim();
	}
	
	public String getLabelX()
	{
		return labelX == null || labelX.isEmpty() ? "X" : labelX;
	}

	public void setLabelY(String label)
	{
		this.labelY = label.trim();
	}
	
	public String getLabelY()
	{
		return labelY == null || labelY.isEmpty() ? "Y" : labelY;
	}

	public void setLabelZ(String label)
	{
		this.labelZ = label.trim();
	}
	
	public String getLabelZ()
	{
		return labelZ == null || labelZ.isEmpty() ? "Z" : labelZ;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}
	
	public int getFontSize()
	{
		// Zero is the field's default and stands for unset, so 2 is reported instead.
		return fontSize == 0 ? 2 : fontSize;
	}

	public void resetAppearance()
	{
		surroundAxisAppearance = new AxisAppearance();
		centerAxisAppearance = new AxisAppearance();
	}
}

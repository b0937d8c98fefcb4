/*
 * Serializable pair of a numeric value and its color, held in public fields.
 */
package soltevan.grapher.math;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jogamp.vecmath.Color3f;

public class ColorGradient implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public BigDecimal value;
	public Color3f color;
}

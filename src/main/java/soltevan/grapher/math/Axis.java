/*
 * Builds the Java3D scene subgraph for a graph's axes: a root group holding a background, with
 * subclasses adding arrows, grid lines and numeric tick labels. draw resets the per-axis label
 * steps to 2 and rebuilds the background, and makeTickLabelsForAxis then writes each axis's chosen
 * step into the shared step array. Text nodes come from makeText, which measures each string with
 * the cached Font3D and stores its size in a TextUserData attached to the node.
 */
package soltevan.grapher.math;

import java.awt.Font;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Font3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Text3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Util;

public abstract class Axis 
{		
	public enum AxisType{X, Y, Z; 
							/**
							 * Index 0, 1 or 2, used for the step array and the per-axis attribute
							 * getters.
							 */
							int value(){
								if (this==X) 
									return 0;
								else if (this==Y)
									return 1;
								else
									return 2;
							}
	}
	
	
	
	/**
	 * Attached as user data to each text TransformGroup so other code can read its text, axis and
	 * measured size.
	 */
	public class TextUserData{
		public String text; //the text on this node or it's parent's TransformGroup
		public AxisType axis; 
		/**
		 * Set by makeText to twice the centered text's upper x bound; tick labels later replace it
		 * with the widest label on their axis.
		 */
		public double width;
		public double height;
		public boolean isFrontSide = false;
		public boolean isAxisName = false;
		public boolean isAlwaysFaceCamera = false;
		
		public TextUserData(String text, AxisType axis, boolean isFrontSide, boolean isAxisName, boolean isAlwaysFaceCamera){
			this.text = text;
			this.axis = axis;
			this.isFrontSide = isFrontSide;
			this.isAxisName = isAxisName;
			this.isAlwaysFaceCamera = isAlwaysFaceCamera;
		}

		public TextUserData(String text, AxisType axis, boolean isFrontSide, boolean isAxisName){
			this(text, axis, isFrontSide, isAxisName, false);
		}

		public TextUserData(String text, AxisType axis, boolean isFrontSide){
			this(text, axis, isFrontSide, false);
		}

	}

	//Member variables
	protected AxisAttributes axisAtt; 
	protected BranchGroup root;

	/**
	 * Label skip per axis, indexed by AxisType.value: only every step-th tick label is added.
	 */
	protected int[] step = new int[3];

	protected AxisAppearance axisAppear;
	protected Appearance gridAppearance = new Appearance();
	protected Appearance tickLabelAppearanceX = new Appearance();
	protected Appearance tickLabelAppearanceY = new Appearance();
	protected Appearance tickLabelAppearanceZ = new Appearance();
	protected Appearance axisAppearanceX = new Appearance();
	protected Appearance axisAppearanceY = new Appearance();
	protected Appearance axisAppearanceZ = new Appearance();
	protected Appearance platesAppearance = new Appearance();

	private BranchGroup backgroundBG;

	
	protected void updateAppearance(AxisAppearance axisAppear){
		gridAppearance = axisAppear.getGridAppearance();
		tickLabelAppearanceX = axisAppear.getTickLabelAppearanceX();
		tickLabelAppearanceY = axisAppear.getTickLabelAppearanceY();
		tickLabelAppearanceZ = axisAppear.getTickLabelAppearanceZ();
		axisAppearanceX = axisAppear.getAxisAppearanceX();
		axisAppearanceY = axisAppear.getAxisAppearanceY();
		axisAppearanceZ = axisAppear.getAxisAppearanceZ();
		platesAppearance = axisAppear.getPlatesAppearance();
	}

	public Axis(AxisAttributes axisAtt){
		this.axisAtt = axisAtt;
		root = new BranchGroup();
		root.setName("Axis");
		// These capabilities let children be read, replaced and added and the group be detached
		// after it is live; Java3D rejects such changes otherwise.
		root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		root.setCapability(BranchGroup.ALLOW_DETACH);
		root.setPickable(false);
	}
	public AxisAttributes getAxisAttributes(){
		return axisAtt;
	}
	public void setAxisAttributes(AxisAttributes axisAtt){
		this.axisAtt = axisAtt;
	}
	public BranchGroup getRoot(){
		return root;
	}
	public void setRoot(BranchGroup root){
		this.root = root;
	}



	//methods

	protected Color3f getGridLineColor(int n, int stepCount, Appearance gridsAppear, Appearance tickAppear, boolean drawFirstLine, boolean showTickGrids){
		Color3f color=new Color3f(); 
		gridsAppear.getColoringAttributes().getColor(color);
		if (n % stepCount == 0 && (n!=0 || drawFirstLine) && showTickGrids){
			tickAppear.getColoringAttributes().getColor(color);
		}
		return color;
	}
	
	protected boolean isGridTickColor(int n, int stepCount, boolean showTickGrids){
		return showTickGrids && (n % stepCount == 0);
	}

/****************************************/
/*
 * 3D Text generation
 */
///**************************************/	
	protected TransformGroup makeText(TextUserData userData, float verticalAlign, Appearance appear, Vector3f position, 
						boolean for3D, boolean shiftX, boolean shiftY, boolean alignBottom, boolean rot90){
		Vector3f pos=(Vector3f)position.clone();

	    Text3D textGeom = new Text3D(getFont3D(), userData.text);
	    textGeom.setAlignment(Text3D.ALIGN_CENTER);

	    BoundingBox bounds = new BoundingBox(); 
	    textGeom.getBoundingBox(bounds);
	    Point3d alignPos =  new Point3d();
	    bounds.getUpper(alignPos);
		// Tick labels get a gap of half their height below the anchor; axis names get none.
		float spaceToAxis = userData.isAxisName ? 0 : (float)alignPos.y * 0.5f;
	    // Text3D is centered, so the upper bound gives half the width in x and the height in y;
	    // verticalAlign 1 drops the text one full height below the anchor, 0 keeps its baseline
	    // there.
	    textGeom.setPosition(new Point3f(0,  - (float)alignPos.y * verticalAlign  - spaceToAxis, 0));
	    
	    Shape3D shape = new Shape3D(textGeom, appear);
		TransformGroup tg2 = new TransformGroup();
		tg2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tg2.addChild(shape);
		float textWidth = (float)alignPos.x * 0.5f;
		// shiftX or shiftY moves the anchor by half the text width so the text starts at the
		// position instead of centering on it.
		if (shiftX){
			pos.x += textWidth;
		}else if (shiftY){
			pos.y += textWidth;
		}
		Transform3D trans = new Transform3D();
		// for3D tilts the text a quarter turn about x so it stands up from the xy plane; rot90
		// turns it a quarter turn clockwise about z.
		trans.setEuler(new Vector3d(for3D?Math.PI/2.0:0.0,0.0,rot90?-Math.PI/2.0:0.0));
		trans.setTranslation(pos);
		trans.setScale(0.5);
		TransformGroup tg = new TransformGroup(trans);
		tg.addChild(tg2);
		
		Sheet sheet2D = GraphManager.getInstance().getSheet("0");
		// The billboard rotates tg2 toward the viewer, which is why tg2 allows transform writes;
		// it is skipped when this axis belongs to sheet "0".
		if (sheet2D!=null && sheet2D.getAxis() != this){
			//only makes sense for 3d
			FixedBillboard billboard = new FixedBillboard(tg2);
			billboard.setAlignmentMode(FixedBillboard.ROTATE_ABOUT_POINT);
			billboard.setSchedulingBounds(new BoundingSphere(new Point3d(0,0,0), Double.MAX_VALUE));
			tg.addChild(billboard);
		}
		// Sizes are in unscaled font units, before the 0.5 scale set on trans.
		userData.width = alignPos.x*2.0;
		userData.height = alignPos.y;
		tg.setUserData(userData);
		return tg;
	}

	private Font3D font3d = null;
	public Font3D getFont3D(){
		// The font is rebuilt only when missing or when the configured size has changed.
		if (font3d==null || font3d.getFont().getSize()!=axisAtt.getFontSize()){
			font3d = new Font3D(new Font("Arial", Font.PLAIN, axisAtt.getFontSize()), null);
		}
		return font3d;
	}


	/****************************************/
	/*
	 * 3D axis arrow
	 */
	///**************************************/
	protected TransformGroup makeArrow(float length, Appearance appear){
		float offset = 0.5f * axisAtt.getFontSize();
		float offsetStart;
		// With font size 12 the offset is 6, so the line starts at -6 for a 3D axis, -1.5 for
		// others and 0 for surround axes, and ends at twice length plus 6, where the cone sits.
		if (axisAtt.isSurroundAxis()){
			offsetStart = 0.0f;
		}else if (this instanceof Axis3D){
			offsetStart = offset;
		}else{
			offsetStart = offset/4.0f;
		}
		GeometryArray geom=new LineArray(2, LineArray.COORDINATES);
		geom.setCoordinate(0, new Point3f(0.0f, -offsetStart, 0.0f));
		geom.setCoordinate(1, new Point3f(0.0f, length*2+offset, 0.0f));
		Shape3D line=new Shape3D(geom,appear);
		Cone cone = new Cone(0.15f * axisAtt.getFontSize(), 0.25f * axisAtt.getFontSize(), 1,20,1, appear);
		Transform3D trans = new Transform3D();
		trans.setTranslation(new Vector3f(0, length*2 + offset, 0));
		TransformGroup coneTG = new TransformGroup(trans);
		coneTG.addChild(cone);
		BranchGroup bg = new BranchGroup();
		bg.addChild(coneTG);
		bg.addChild(line);
		TransformGroup tg2=new TransformGroup();
		tg2.addChild(bg);
		return tg2;
	}
	

	protected Point3f newPoint3f(float x, float y, float z) {
		return new Point3f(x, y, z);	
	}
	protected Vector3f newVector3f(float x, float y, float z) {
		return new Vector3f(x, y, z);	
	}

	/****************************************/
	/*
	 * Axis drawing methods
	 */
	///**************************************/
	public void draw(){
		System.out.println("Axis.draw()");

		// Each draw starts from the default skip of 2, which makeTickLabelsForAxis overwrites per
		// axis.
		step[0] = step[1] = step[2] = 2;
		
		root.removeAllChildren();

		if (backgroundBG != null){
			// Detaching the background from the previous group lets it be added to the new one,
			// since a Java3D node may have only one parent.
			backgroundBG.removeAllChildren();
		}
        backgroundBG = new BranchGroup();

		backgroundBG.addChild(axisAtt.getBackground());
		root.addChild(backgroundBG);

	}

	protected boolean equal(float n1, float n2){
		if (Math.abs(n1 - n2) < 0.000001){
			return true;
		}
		return false;
	}

	/****************************************/
	/*
	 * Axis value labels
	 */
	///**************************************/
	protected BranchGroup makeTickLabelsForAxis(AxisType axis, float len, Vector3f pos, Appearance appear, boolean for3D, boolean frontSide){

		BranchGroup bg = new BranchGroup();

		// One slot per division plus two, which also bounds the label loop.
		int n=2+((int)axisAtt.getTotalDivisions(axis.value()).floatValue());
		TransformGroup[] txtLabels = new TransformGroup[n];

		int i=0;
		MathLib<Number> math = Evaluator.getInstance().getMath();
		// Digits kept when rounding labels: if one divided by the unit truncates to 10 (unit 0.1),
		// decimalNum is 2 and tenPow 100; if it truncates to 0 (unit 2), log10 gives negative
		// infinity, decimalNum goes negative and tenPow stays 1.
		int decimalNum = 1 + (int)Math.log10(math.divide(math.one(), math.createNumber(axisAtt.getUnit(axis.value()))).intValue());
		int tenPow = 1;
		if (decimalNum>0){
			tenPow = (int)Math.pow(10, decimalNum);
		}
		Vector3f dPos = new Vector3f();
		float divLen = axisAtt.getDivisionLength(axis.value()).floatValue();
		if (axis == AxisType.X){
			dPos.x = divLen;
		}else if (axis == AxisType.Y){
			dPos.y = divLen;
		}else{
			dPos.z = divLen;
		}
		double maxTextW = 0.0, maxTextH = 0.0;
		float unit = axisAtt.getUnit(axis.value()).floatValue();

		// On the front side of X and Y the last division gets no label.
		double to = frontSide && axis!=AxisType.Z?len-divLen:len;
		float v = -len;
		float num = axisAtt.getFrom(axis.value()).floatValue();
		while(v <= to && i < n){
			String numberText = ""+Util.roundCalResult((float)Math.round(tenPow * num)/tenPow); //round to the unit's decimal digits to limit artifacts
			if (numberText.endsWith(".0")){
				numberText = numberText.substring(0, numberText.lastIndexOf(".0"));
			}
			TextUserData userData = new TextUserData(numberText, axis, frontSide);
	    	TransformGroup txt = makeText(userData, axis==AxisType.Z?0:1, appear, pos, for3D, false, false, false, axis == AxisType.Y);		
	    	txtLabels[i++] = txt;
	    	maxTextW = Math.max(maxTextW, userData.width);
	    	maxTextH = Math.max(maxTextH, userData.height);
	    	pos.add(dPos);
	    	v+=divLen;
	    	num += unit;
		}
		// All labels on an axis share the widest width and tallest height found.
		for (TransformGroup txt : txtLabels){
			if (txt!=null){
				TextUserData userData = (TextUserData)txt.getUserData();
				userData.width = maxTextW;
				userData.height = maxTextH;
			}
		}
		double maxTextLen;
		if (axis==AxisType.Z){
			maxTextLen = maxTextH/2;
		}else{
			maxTextLen = maxTextW/2;
		}
		maxTextLen *= 1.1f;
		// Example: len 10 and widest label 4 give maxTextLen 2.2 and divs 9; with 20 total
		// divisions, skip is ceil(20/9) = 3, so every third label is kept.
		int divs = (int)((len*2)/maxTextLen);
		int skip = Math.max(2, (int)Math.ceil(axisAtt.getTotalDivisions(axis.value()).floatValue()/divs));
		step[axis.value()] = skip;
    	// 3D axes leave out the first label by starting at skip rather than 0.
    	for (i=for3D?skip:0; i<n; i+=skip){
    		bg.addChild(txtLabels[i]);
    	}
		
		return bg;
	}
	
    protected boolean isAxisNameShownBelowAxis(){
    	// True when either the X or the Y label has five or more characters.
    	return axisAtt.getLabelX().length() >=5 || axisAtt.getLabelY().length() >=5;
    }
    
}

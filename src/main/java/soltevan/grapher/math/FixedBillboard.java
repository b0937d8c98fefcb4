package soltevan.grapher.math;

import java.util.Iterator;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.NodeReferenceTable;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Billboard behavior for axis labels that snaps the label orientation
 * and visibility depending on the current view of the axes.
 */
public class FixedBillboard extends Behavior
{
	private static Vector3d UNIT_Z = new Vector3d(0, 0, 1);
	
	public static final int ROTATE_ABOUT_AXIS  = 0;
	public static final int ROTATE_ABOUT_POINT = 1;
	
	/**
	 * A passive wakeup with 0 frames runs this behavior every frame without forcing extra frames
	 * to render.
	 */
	WakeupOnElapsedFrames wakeupFrame = new WakeupOnElapsedFrames(0, true);

	int mode = ROTATE_ABOUT_AXIS;
	Vector3f axis = new Vector3f(0.0f, 1.0f, 0.0f);
	Point3f rotationPoint = new Point3f(0.0f, 0.0f, 1.0f);
	/**
	 * Unit-length copy of axis. projectToPlane needs a unit normal.
	 */
	private final Vector3d nAxis = new Vector3d(0.0, 1.0, 0.0);
	
	TransformGroup tg = null;
	private final Point3d viewPosition = new Point3d();
	private final Vector3d eyeVec = new Vector3d();
	private final Vector3d zAxis = new Vector3d();
	private final Vector3d vector = new Vector3d();
	private final AxisAngle4d aa = new AxisAngle4d();
	
	static final double EPSILON = 1e-6;
	
	/**
	 * Constructs a new Billboard object that will orient
	 * any geometry under the specified target TransformGroup
	 * so that its Z-axis always points toward the current view
	 * position.
	 * <P>
	 * Note: The default alignment mode is Billboard.ROTATE_ABOUT_AXIS
	 */
	public FixedBillboard()
	{
		nAxis.x = 0;
		nAxis.y = 1;
		nAxis.z = 0;
	}

	/**
	 * Constructs a new Billboard object that will orient
	 * any geometry under the specified target TransformGroup
	 * so that its Z-axis always points toward the current view
	 * position.
	 * @param target the target transform group
	 * <P>
	 * Note: The default alignment mode is Billboard.ROTATE_ABOUT_AXIS
	 */
	public FixedBillboard(TransformGroup target)
	{
		this.tg = target;
		nAxis.x = 0;
		nAxis.y = 1;
		nAxis.z = 0;
	}

	/**
	 * Constructs a new Billboard object that will rotate
	 * any geometry under the specified target TransformGroup
	 * about the specified axis so that the its Z-axis
	 * points toward the current view position.
	 * @param target the target transform group
	 * @param align the alignment mode (Billboard.ROTATE_ABOUT_AXIS or
	 * Billboard.ROTATE_ABOUT_POINT)
	 * @param axisOfRot axis to rotate about (when using Billboard.ROTATE_ABOUT_AXIS
	 * align mode)
	 */
	public FixedBillboard(TransformGroup target, int align,
			Vector3f axisOfRot)
	{
		this.tg = target;
		this.mode = align;
		axis.set(axisOfRot);
		// A zero-length axis gives an infinite invMag and NaN components.
		double invMag = 1.0 / Math.sqrt(axisOfRot.x*axisOfRot.x +
				axisOfRot.y*axisOfRot.y +
				axisOfRot.z*axisOfRot.z);
		nAxis.x = axisOfRot.x*invMag;
		nAxis.y = axisOfRot.y*invMag;
		nAxis.z = axisOfRot.z*invMag;
	}

	/**
	 * Constructs a new Billboard object that will rotate
	 * any geometry under the specified target TransformGroup
	 * about the specified point so that the its Z-axis
	 * points toward the current view position.
	 * @param target the target transform group
	 * @param align the alignment mode (Billboard.ROTATE_ABOUT_AXIS or
	 * Billboard.ROTATE_ABOUT_POINT)
	 * @param pointOfRot point to rotate about (when using Billboard.ROTATE_ABOUT_POINT
	 * align mode)
	 */
	public FixedBillboard(TransformGroup target, int align,
			Point3f pointOfRot)
	{
		this.tg = target;
		this.mode = align;
		rotationPoint.set(pointOfRot);
	}

	/**
	 * Sets the align mode for this Billboard
	 * @param align the alignment mode
	 */
	public void setAlignmentMode(int align)
	{
		this.mode = align;
	}

	/**
	 * Gets the align mode for this Billboard
	 * @return the alignment mode
	 */
	public int getAlignmentMode()
	{
		return this.mode;
	}

	/**
	 * Sets the axis of rotation for this Billboard, which will
	 * be used in ROTATE_ABOUT_AXIS mode.
	 * @param axisOfRot axis to rotate about (when using Billboard.ROTATE_ABOUT_AXIS
	 * align mode)
	 */
	public void setAlignmentAxis(Vector3f axisOfRot)
	{
		axis.set(axisOfRot);
		double invMag = 1.0 / Math.sqrt(axisOfRot.x*axisOfRot.x +
				axisOfRot.y*axisOfRot.y +
				axisOfRot.z*axisOfRot.z);
		nAxis.x = axisOfRot.x*invMag;
		nAxis.y = axisOfRot.y*invMag;
		nAxis.z = axisOfRot.z*invMag;
	}

	/**
	 * Sets the axis of rotation for this Billboard, which will
	 * be used in ROTATE_ABOUT_AXIS mode.
	 * @param a1 x-coord of vector to rotate about
	 * @param a2 y-coord of vector to rotate about
	 * @param a3 z-coord of vector to rotate about
	 */
	public void setAlignmentAxis(float a1, float a2, float a3)
	{
		axis.set(a1, a2, a3);
		axis.set(axis);
		double invMag = 1.0 / Math.sqrt(axis.x*axis.x +
				axis.y*axis.y +
				axis.z*axis.z);
		nAxis.x = axis.x*invMag;
		nAxis.y = axis.y*invMag;
		nAxis.z = axis.z*invMag;
	}

	/**
	 * Gets the axis of rotation for ROTATE_ABOUT_AXIS mode.
	 * @param axisOfRotation the axis to rotate about
	 * (when using Billboard.ROTATE_ABOUT_AXIS mode)
	 */
	public void getAlignmentAxis(Vector3f axisOfRotation)
	{
		axisOfRotation.set(axis);
	}

	/**
	 * Sets the center of rotation for this Billboard, which will
	 * be used in ROTATE_ABOUT_POINT mode.
	 * @param pointOfRot point to rotate about (when using Billboard.ROTATE_ABOUT_POINT
	 * align mode)
	 */
	public void setRotationPoint(Point3f pointOfRot)
	{
		rotationPoint.set(pointOfRot);
	}

	/**
	 * Sets the center of rotation for this Billboard, which will
	 * be used in ROTATE_ABOUT_POINT mode.
	 * @param a1 x-coord of point to rotate about
	 * @param a2 y-coord of point to rotate about
	 * @param a3 z-coord of point to rotate about
	 */
	public void setRotationPoint(float a1, float a2, float a3)
	{
		rotationPoint.set(a1, a2, a3);
	}

	/**
	 * Gets the center of rotation for ROTATE_ABOUT_POINT mode.
	 * @param pointOfRotation vector
	 */
	public void getRotationPoint(Point3f pointOfRotation)
	{
		pointOfRotation.set(rotationPoint);
	}

	/**
	 * Sets the specified transform group to orient its Z-axis
	 * towards the current view position. This transform group
	 * should not have any other Behavior objects attached.
	 * @param target the target transform group
	 */
	public void setTarget(TransformGroup target)
	{
		tg = target;
	}

	/**
	 * Returns the specified transform group object for this
	 * leaf.
	 */
	public TransformGroup getTarget()
	{
		return tg;
	}

	public void initialize()
	{
		wakeupOn(wakeupFrame);
	}

	/**
	 * Each frame, this turns the target about nAxis toward the eye. It then snaps orientation and
	 * visibility per axis. The transform is written only when it changed.
	 */
	public void processStimulus(Iterator<WakeupCriterion> criteria)
	{

		double angle = 0;
		
		if (tg == null)
		{
			wakeupOn(wakeupFrame);
			return;
		}
		
		View v = getView();
		if (v == null)
		{
			wakeupOn(wakeupFrame);
			return;
		}
		
		Canvas3D canvas = Sheet.getCanvas().getOffscreenCanvas3D();
		Transform3D xform = new Transform3D();
		Transform3D bbXform = new Transform3D();
		Transform3D previousTransform = new Transform3D();
		
		// Kept so an unchanged transform is not written again every frame.
		tg.getTransform(previousTransform);

		// The eye position goes from image plate to virtual world, then into the target's local
		// space.
		canvas.getCenterEyeInImagePlate(viewPosition);

		canvas.getImagePlateToVworld(xform);

		xform.transform(viewPosition);

		tg.getLocalToVworld(xform);

		xform.invert();

		xform.transform(viewPosition);
		
		eyeVec.set(viewPosition);
		
		eyeVec.normalize();
		
		// When the eye lies along nAxis there is no usable direction, and the target is reset to
		// identity below.
		boolean status = projectToPlane(eyeVec, nAxis);
		
		if (status)
		{
			zAxis.x = 0.0;	
			zAxis.y = 0.0;	
			zAxis.z = 1.0;	
			
			status = projectToPlane(zAxis, nAxis);
			
		}
		
		tg.getTransform(xform);

		if (status){

			vector.cross(eyeVec,zAxis);

			double sign;
			// The cross-product direction relative to nAxis decides which way to turn.
			if(vector.dot(nAxis) > 0.0)
				sign = 1.0;
			else
				sign = -1.0;

			double dot = eyeVec.dot(zAxis);
			// Rounding can push the dot product just past ±1, which would make acos return NaN.
			if (dot > 1.0)
				dot = 1.0;
			else if (dot < -1.0)
				dot = -1.0;
			
			angle = sign*Math.acos(dot); // get angle

			// Returning here skips wakeupOn, so this behavior is not scheduled again.
			if (!(tg.getParent().getUserData() instanceof Axis.TextUserData))
				return;
			
			Axis.TextUserData userData = (Axis.TextUserData) tg.getParent().getUserData();
			
			// Only facing front (0) or back (π) is allowed. For example, 2.0 rad snaps to π.
			if (!userData.isAlwaysFaceCamera)
			{
				if (Math.abs(angle) > (Math.PI / 2))
					angle = Math.PI;
				else
					angle = 0;
			}
			
			aa.x = nAxis.x;	
			aa.y = nAxis.y;	
			aa.z = nAxis.z;	
	
			aa.angle = -angle;
			
			bbXform.set(aa);
			
			Transform3D rootTransform = new Transform3D();
			// World axis directions are transformed by the scene root. Their virtual-world z
			// component (dot with UNIT_Z) shows how each axis faces the viewer.
			GraphManager.getInstance().getCurrentSheet().getAnimTG().getChild(0).getLocalToVworld(rootTransform);
			Sheet.ViewMode viewMode = GraphManager.getInstance().getCurrentSheet().getViewMode();
			
			if (userData.axis == Axis.AxisType.X || userData.axis == Axis.AxisType.Y)
			{
				Vector3d z = new Vector3d(0.0, 0.0, 1.0);
				rootTransform.transform(z);
				// When the world z axis is mostly along view depth, the label is laid flat by a
				// ±90° turn about x.
				boolean isFlat = Math.abs(z.getZ()) > 0.6;
				
				if (isFlat)
				{
					aa.x = 1;
					aa.y = 0;
					aa.z = 0;
					
					aa.angle = -Math.signum(z.getZ()) * Math.PI/2;
					
					bbXform.setRotation(aa);
				}
				
				boolean isLookingFromBelow = z.getZ() < 0;

				boolean flip = false, visible = false;
				if (userData.axis == Axis.AxisType.X)
				{
					Vector3d y = new Vector3d(0.0, 1.0, 0.0);
					
					rootTransform.transform(y);
					boolean isFacingPostiveY = y.dot(UNIT_Z) > EPSILON;
					
					// Of a front/back label pair, exactly one is visible. The front one shows when
					// the axis faces positive.
					visible = isFacingPostiveY ^ !userData.isFrontSide;
					
					flip = isFacingPostiveY ^ isLookingFromBelow;
				}
				else if (userData.axis == Axis.AxisType.Y)
				{
					Vector3d x = new Vector3d(1.0, 0.0, 0.0);
				
					rootTransform.transform(x);
					boolean isFacingPostiveX = x.dot(UNIT_Z) > EPSILON;
					
					visible = isFacingPostiveX ^ !userData.isFrontSide;
					
					flip = isFacingPostiveX ^ isLookingFromBelow;
				}
					
				// Any view mode other than DEFAULT shows only back-side labels.
				if (viewMode != Sheet.ViewMode.DEFAULT)
				{
					visible = !userData.isFrontSide;
				}
				
				if (!visible && !userData.isAxisName)
				{
					// Zero scale hides the label without detaching it. Axis names are never hidden
					// here.
					bbXform.setScale(new Vector3d(0, 0, 0));
				}
				else if (flip && isFlat)
				{
					// Scaling x and y by -1 turns the text 180° in its plane so it reads upright
					// from the other side.
					bbXform.setScale(new Vector3d(-1, -1, 1));
				}
				else
				{
					bbXform.setScale(new Vector3d(1, 1, 1));
				}
			}
			else
			{
				// The diagonal (1,1,0) is normalized to length 1, so the 0.5 threshold applies to
				// a unit vector.
				Vector3d u = new Vector3d(1.0, 1.0, 0.0);
				
				u.normalize();
				
				Vector3d x = new Vector3d(1.0, 0.0, 0.0);
				
				rootTransform.transform(u);
				rootTransform.transform(x);
			
				boolean frontView = u.dot(UNIT_Z) > 0.5;
				
				double xDot = x.dot(UNIT_Z);
				boolean lookingFromSides;
				if (frontView)
				{
					// The side-view thresholds differ depending on whether the front view is
					// active.
					lookingFromSides = xDot > 0.9 || xDot < -0.8;
				}
				else
				{
					lookingFromSides = xDot > 0.5 || xDot < -0.8;
				}
				
				boolean visible = frontView ^ !userData.isFrontSide;
				
				if (viewMode != Sheet.ViewMode.DEFAULT || userData.isAxisName)
				{
					visible = !userData.isFrontSide;
				}
				
				if (visible == true)
				{
					bbXform.setScale(new Vector3d(1, 1, 1));
				}
				else
				{
					bbXform.setScale(new Vector3d(0, 0, 0));
				}
				
				if (lookingFromSides && !userData.isAlwaysFaceCamera)
				{
					aa.x = 0.0;	
					aa.y = 1.0;	
					aa.z = 0.0;	
		
					// A ±90° turn about y faces the text toward a viewer at the side.
					aa.angle = Math.signum(xDot) * Math.PI / 2;
		
					bbXform.setRotation(aa);
				}
				
				if (!userData.isAxisName)
				{
					// This assumes the child's bounds are a BoundingBox. The label moves so its
					// lower x edge sits 0.4 × height from the axis. For example, height 1 and
					// lower x -0.2 give an offset of 0.6.
					BoundingBox bounds = (BoundingBox) tg.getChild(0).getBounds();
					
					Point3d p = new Point3d();
					
					bounds.getLower(p);
					
					double spaceToAxis = 0.4;
					if (lookingFromSides)
					{
						bbXform.setTranslation(new Vector3d(0, 0, userData.height * spaceToAxis - p.getX()));
					}
					else
					{
						double d = userData.height * spaceToAxis - p.getX();
						bbXform.setTranslation(new Vector3d(userData.isFrontSide ? d : -d, 0, 0));
					}
				}
			}
			
			if (!previousTransform.epsilonEquals(bbXform, EPSILON))
			{
				tg.setTransform(bbXform);
			}
		}
		else{
			bbXform.setIdentity();
			if (!previousTransform.epsilonEquals(bbXform, EPSILON))
			{
				tg.setTransform(bbXform);
			}
		}

		wakeupOn(wakeupFrame);
	}

	// Project vector onto the plane with the given normal and normalize it to length 1.
	private boolean projectToPlane(Vector3d p, Vector3d v)
	{
		// v must have unit length. The method returns false when p is nearly parallel to v.
		double dis = v.dot(p);
		p.x -= v.x * dis;
		p.y -= v.y * dis;
		p.z -= v.z * dis;
		double length = p.length();
		if (length < EPSILON)
			return false;
		p.scale(1 / length);
		return true;		
	}

	public Node cloneNode(boolean forceDuplicate)
	{
		FixedBillboard b = new FixedBillboard();
		b.duplicateNode(this, forceDuplicate);
		return b;
	}

	@Override
	public void updateNodeReferences(NodeReferenceTable referenceTable)
	{
		// Repoints the target to its counterpart in the cloned scene graph.
		super.updateNodeReferences(referenceTable);
		TransformGroup g = this.getTarget();
		if (g != null)
			this.setTarget((TransformGroup) referenceTable.getNewObjectReference(g));
	}
}

/*
 * Turns horizontal mouse drags into rotations about z. Java 3D wakes the behaviour with AWT mouse
 * events, and doProcess turns each drag's x change into an angle. rotate applies that angle to the
 * transform group and tells the registered callbacks.
 */
package soltevan.grapher.math;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnAWTEvent;
import org.jogamp.java3d.utils.behaviors.mouse.MouseBehavior;
import org.jogamp.java3d.utils.behaviors.mouse.MouseBehaviorCallback;
import org.jogamp.vecmath.Vector3d;

/**
 * Mouse behaviour that turns a transform group about its z axis as the mouse is dragged sideways.
 */
public class MouseRotateZ extends MouseBehavior {
	private final List<MouseBehaviorCallback> callbacks = new ArrayList<MouseBehaviorCallback>();
	private final Transform3D transformZ = new Transform3D();
	private final Vector3d translation = new Vector3d();
	/**
	 * Radians per pixel of drag: at 0.03, a 10-pixel drag turns by 0.3.
	 */
	private double factor = 0.03;

	public MouseRotateZ(TransformGroup transformGroup) {
		super(transformGroup);
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public void setupCallback(MouseBehaviorCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	@Override
	public void processStimulus(Iterator<WakeupCriterion> criteria) {
		while (criteria.hasNext()) {
			WakeupCriterion wakeup = criteria.next();

			if (wakeup instanceof WakeupOnAWTEvent) {
				AWTEvent[] events = ((WakeupOnAWTEvent) wakeup).getAWTEvent();

				// Only the newest event of a batch is handled, as one drag step.
				if (events.length > 0 && events[events.length - 1] instanceof MouseEvent)
					doProcess((MouseEvent) events[events.length - 1]);
			}
		}

		// Re-arms the wakeup; without it no later mouse events would arrive.
		wakeupOn(mouseCriterion);
	}

	private void doProcess(MouseEvent evt) {
		processMouseEvent(evt);

		if (!buttonPress)
			return;

		int id = evt.getID();

		// In AWT, meta marks the right button and alt the middle one, so only left-button drags
		// rotate.
		if (id == MouseEvent.MOUSE_DRAGGED && !evt.isMetaDown() && !evt.isAltDown()) {
			x = evt.getX();
			y = evt.getY();

			// After a reset, the first drag only records its position, so there is no jump from a
			// stale x_last.
			if (!reset) {
				rotate((x - x_last) * factor);
			} else {
				reset = false;
			}

			x_last = x;
			y_last = y;
		} else if (id == MouseEvent.MOUSE_PRESSED) {
			x_last = evt.getX();
			y_last = evt.getY();
		}
	}

	/**
	 * Turns the transform group by the angle about the z axis of its parent, keeping its translation.
	 */
	void rotate(double angle) {
		transformZ.rotZ(angle);
		transformGroup.getTransform(currXform);
		currXform.get(translation);
		currXform.setTranslation(new Vector3d());
		// The rotation multiplies from the left, in the parent's frame. Translation was cleared
		// first, so the object turns in place rather than swinging around the origin.
		currXform.mul(transformZ, currXform);
		currXform.setTranslation(translation);
		transformGroup.setTransform(currXform);

		for (MouseBehaviorCallback callback : callbacks)
			callback.transformChanged(MouseBehaviorCallback.ROTATE, currXform);
	}
}

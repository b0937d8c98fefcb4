package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.scene.input.ScrollEvent;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.utils.behaviors.mouse.MouseBehavior;
import org.jogamp.java3d.utils.behaviors.mouse.MouseBehaviorCallback;
import org.jogamp.vecmath.Vector3d;

/**
 * Mouse behaviour that zooms by moving a transform group along z as the JavaFX scroll wheel turns.
 */
public class MouseWheelZoom extends MouseBehavior {
	private final List<MouseBehaviorCallback> callbacks = new ArrayList<MouseBehaviorCallback>();
	private final Transform3D transformZ = new Transform3D();
	private double factor = 0.1;

	public MouseWheelZoom(TransformGroup transformGroup) {
		super(transformGroup);
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public void setupCallback(MouseBehaviorCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	/**
	 * Zooms in when the wheel turns away from the user (positive delta), out when it turns back.
	 */
	public void doProcess(ScrollEvent scrollEvent) {
		// Zero delta is skipped, so callbacks fire only on a change.
		if (scrollEvent.getDeltaY() != 0)
			zoom(scrollEvent.getDeltaY());
	}

	@Override
	public void processStimulus(Iterator<WakeupCriterion> criteria) {
		// AWT events are ignored, since zoom comes through doProcess only; the wakeup is re-armed
		// to keep the behaviour active.
		wakeupOn(mouseCriterion);
	}

	private void zoom(double delta) {
		// A delta of 40 at factor 0.1 moves 4 units along z.
		transformZ.set(new Vector3d(0, 0, delta * factor));
		transformGroup.getTransform(currXform);
		// Premultiplying moves along the parent's z axis, whatever the group's rotation.
		currXform.mul(transformZ, currXform);

		transformGroup.setTransform(currXform);

		for (MouseBehaviorCallback callback : callbacks)
			callback.transformChanged(MouseBehaviorCallback.ZOOM, currXform);
	}
}

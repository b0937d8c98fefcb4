/*
 * A preset panel for axis settings: it saves the current sheet's AxisAttributes under a name in
 * the shared Presets table, applies a saved preset back to the sheet, and lists or removes the
 * names. The constructor records the instance, so getInstance returns null until one has been
 * constructed.
 */
package soltevan.grapher.gui;

import java.util.Hashtable;
import java.util.Set;

import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

public class PresetAxis extends PresetPanel {

	private static PresetPanel instance;
	
	public PresetAxis() {
		instance = this;
	}
	
	public static PresetPanel getInstance() {
		return instance;
	}
	
	@Override 
	protected void add(String name) {
		Hashtable<String, AxisAttributes> presets = Presets.getInstance().getAxisAttributes();
		// A clone is stored instead of the live attributes object held by the sheet's axis.
		presets.put(name, GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes().clone());		
	}
	
	@Override
	protected void select(String name) {
		Axis axis = GraphManager.getInstance().getCurrentSheet().getAxis();
		// "Default" is not looked up in the table; it builds fresh attributes that depend on
		// whether the sheet is 3D.
		if (name.equals("Default")) {
			axis.setAxisAttributes(new AxisAttributes(GraphManager.getInstance().getCurrentSheet().is3D()));
		} else {
			// The preset is cloned again before initAppearance and assignment, so the object held
			// in the table is not the one given to the axis.
			AxisAttributes presetAxisAttributes = Presets.getInstance().getAxisAttributes().get(name).clone();
			presetAxisAttributes.initAppearance();
			axis.setAxisAttributes(presetAxisAttributes);
		}
		AxisSetup.getInstance().update(RedrawAxis.All, false);
	}

	@Override
	protected Set<String> getKeys() {
		return Presets.getInstance().getAxisAttributes().keySet();
	}
	
	@Override
	protected void removeKey(String selectedItem) {
		Presets.getInstance().getAxisAttributes().remove(selectedItem);
	}
}

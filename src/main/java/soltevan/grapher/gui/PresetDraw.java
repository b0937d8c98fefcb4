/*
 * Stores and applies named drawing-style presets for the current graph, backed by the shared
 * Presets table, while the base panel drives the list and calls these hooks. Selecting a name
 * overwrites the current graph's draw attributes, then refreshes the setup panel and redraws.
 */
package soltevan.grapher.gui;

import java.util.Hashtable;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

public class PresetDraw extends PresetPanel {
	/**
	 * Set by the constructor, so it holds the most recently built panel.
	 */
	private static PresetPanel instance;

	@FXML protected Button apply;

	public PresetDraw(){ instance = this; }
	public static PresetPanel getInstance(){ return instance; }

	@Override protected void add(String name){
		Hashtable<String, DrawAttributes> presets = Presets.getInstance().getDrawAttributes();
		DrawAttributes clone = GraphManager.getInstance().getCurrentGraph().getDrawAttributes().clone();
		// Coordinates and labels are cleared so a preset carries only styling, not the graph's own
		// data.
		clone.setCoords(null);
		clone.setLabels(null);
		presets.put(name, clone);
	}

	@Override protected void select(String name){
		apply.setDisable(false);
		Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
		if (currentGraph==null) return;
		DrawAttributes currentDrawAttributes = currentGraph.getDrawAttributes();
		if (name.equals("Default")){
			// Default has no stored entry, so a fresh DrawAttributes plus the graph defaults
			// rebuilds it.
			currentDrawAttributes.copyFrom(new DrawAttributes());
			currentDrawAttributes.applyGraphDefaults();
		}else{
			currentDrawAttributes.copyFrom(Presets.getInstance().getDrawAttributes().get(name));
		}
		DrawSetup.getInstance().update(false);
		MainPanel.getInstance().draw(MainPanel.EVENT_DRAW_SETUP);
	}

	@Override protected Set<String> getKeys(){ return Presets.getInstance().getDrawAttributes().keySet(); }

	@Override protected void removeKey(String name){
		Presets.getInstance().getDrawAttributes().remove(name);
	}

	@Override void deselect(){
		super.deselect();
		apply.setDisable(true);
	}
}

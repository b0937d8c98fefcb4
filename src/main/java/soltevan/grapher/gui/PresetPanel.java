/*
 * Base panel for a list of named presets: it fills a choice box with Default followed by the
 * sorted subclass keys, and turns add, remove and selection events into calls on the abstract
 * hooks add, removeKey, getKeys and select. Each add or remove saves the Presets store afterwards,
 * and adding refreshes the list with the new name selected.
 */
package soltevan.grapher.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

public abstract class PresetPanel extends HBox {
	private static String DEFAULT = "Default";

	@FXML private void initialize(){
		updatePresetNames(null);
		// Any selection change, including one made in code, reaches select through handleList.
		list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleList());
	}

	/**
	 * Prefills the name prompt and keeps the last trimmed entry, so a rejected name is offered
	 * again.
	 */
	private String lastNameUsed = "Preset_1";

	@FXML protected Button remove;
	@FXML protected ChoiceBox<String> list;

	@FXML private void handleApply(){
		if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, "Apply current graph configurations to all graphs?", ButtonType.YES, ButtonType.NO)){
			DrawAttributes currentDrawAttributes = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
			for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()){
				Graph graph = GraphManager.getInstance().get(eqPanel);
				DrawAttributes drawAttributes = graph.getDrawAttributes();
				// Only graphs whose attributes report isGraph receive the copy.
				if (drawAttributes.isGraph()){
					drawAttributes.copyFrom(currentDrawAttributes);
				}
			}
			MainPanel.getInstance().recompute();
		}
	}

	@FXML private void handleAdd(){
		String name;
		while(true){
			name = Util.showInputAndWait("Enter a name for your preset:", lastNameUsed);
			if (name==null)return;
			name = name.trim();
			lastNameUsed = name;
			if (name.length()>30){
				Util.showAlertAndWait(Alert.AlertType.WARNING, "Name is too long!\nPlease try a shorter name with less than 20 characters.");
			}else if (getKeys().contains(name)){
				// YES drops the old entry before add stores the new one; NO loops back to the
				// prompt.
				if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.WARNING, "Name already exists! Do you want to override?", ButtonType.YES, ButtonType.NO)){
					removeKey(name);
					break;
				}
			}else{
				break;
			}
		}
		add(name);
		Presets.save();
		updatePresetNames(name);
	}

	protected abstract void add(String name);

	@FXML private void handleRemove(){
		String selectedItem = list.getSelectionModel().getSelectedItem();
		if (selectedItem==null || selectedItem.equals(DEFAULT))return;
		removeKey(selectedItem);
		list.getItems().remove(selectedItem);
		list.getSelectionModel().clearSelection();
		Presets.save();
	}

	protected abstract void removeKey(String name);

	private void updatePresetNames(String selected){
		// Keys are read and sorted on a worker thread, but the choice box is rebuilt inside
		// Platform.runLater because JavaFX controls must be changed on the application thread.
		Thread t = new Thread(() -> {
			List<String> keys = new ArrayList<>(getKeys());
			Collections.sort(keys);
			Platform.runLater(()->{
				list.getItems().clear();
				list.getItems().add(DEFAULT);
				for (String key : keys){
					list.getItems().add(key);
				}
				// With no name given, it selects whatever the selection model reports as selected
				// at this point.
				list.getSelectionModel().select(selected!=null?selected:list.getSelectionModel().getSelectedItem());
			});
		});
		t.start();
	}

	protected abstract Set<String> getKeys();

	void deselect(){
		list.getSelectionModel().clearSelection();
	}

	private void handleList(){
		String name = list.getValue();
		if (name!=null){
			// Default is built in and has no key, so it cannot be removed.
			remove.setDisable(name.equals(DEFAULT));
			select(name);
		}
	}

	protected abstract void select(String name);

}

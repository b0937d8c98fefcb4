/*
 * An editor for a multi-colour gradient. Each row in container holds a ColorPicker, a value
 * TextField, an add button and a remove button, in that child order, and the helper methods index
 * into it. Rows are shown with values decreasing from top to bottom, while the stored
 * ColorGradient list is in increasing order, so both updateGUI and ok reverse the list. A blank
 * row is kept at the bottom: typing in the last row appends a new one, and both validation and ok
 * skip it. ok builds ColorGradient entries from the non-blank rows, checks that there are at least
 * two and that they are strictly ordered, then stores them in one equation's attributes or in
 * every equation's attributes.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.jogamp.vecmath.Color3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.GUIException;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Util3D;

public class MultiColorDialog extends JavafxDialog {

	private static MultiColorDialog instance;
	
	@FXML private VBox container;

	public MultiColorDialog() {
		instance = this;
	}
	
	public static MultiColorDialog getInstance() {
		if (instance == null)
			load("MultiColorDialog.fxml", "Multi Color");
		return instance;
	}

	@Override
	protected void updateGUI() {
		container.getChildren().clear();
		// With no gradient yet, the default rows are 5 red, 0 green and -5 blue; since "-5" is not
		// empty, updateBlankRow then appends the blank row at index 3.
		if (drawAttributes.getColorGradiens() == null) {
			addColorRow(0, Color.RED, "5");
			addColorRow(1, Color.GREEN, "0");
			addColorRow(2, Color.BLUE, "-5");
			updateBlankRow();
		} else {
			List<ColorGradient> colorGradiens = new ArrayList<>(drawAttributes.getColorGradiens());
			// The list is copied before it is reversed, so the stored attributes keep their order.
			Collections.reverse(colorGradiens);
			int i = 0;
			for (ColorGradient gradien : colorGradiens) {
				addColorRow(i++, Util3D.toColor(gradien.color), gradien.value.toString());
			}
			// This adds the trailing blank row after the existing gradient rows.
			addColorRow(i);
		}
	}
	
	
	private void addColorRow(int index) {
		addColorRow(index, Color.WHITE, "");
	}
	
	private void addColorRow(int index, Color color, String value) {
		HBox row = new HBox(5);
		ColorPicker colorPicker = new ColorPicker(color);
		colorPicker.setStyle("-fx-color-label-visible: false"); // Hide the color name label
		row.getChildren().add(colorPicker);
		Util3D.addColoPickerToSyncList(colorPicker);
		TextField textField = new TextField(value);
		HBox.setHgrow(textField, Priority.ALWAYS);
		textField.setPrefColumnCount(10);
		// On each keystroke the blank row is kept in place and the value is checked silently: only
		// the tooltip is updated, and the exception is dropped.
		textField.textProperty().addListener((observable, oldValue, newValue) -> {
			updateBlankRow();
			try {
				checkCorrectValue(row);
			} catch (GUIException e) {
			}
		});
		// Pressing Enter checks the same value but shows the error in a dialog.
		textField.setOnAction(event -> {
			try {
				checkCorrectValue(row);
			} catch (Exception ex) {
				Util.showMessageDialogForException(ex);
			}
		});
		row.getChildren().add(textField);
		Button addButton = new Button("\uE109");
		addButton.getStyleClass().add("symbolButtonChoiceBox");
		// The index is looked up at click time because rows shift, so the new blank row is
		// inserted directly above this one.
		addButton.setOnAction(event -> addColorRow(container.getChildren().indexOf(row)));
		row.getChildren().add(addButton);
		Button removeButton = new Button("\uE108");
		removeButton.getStyleClass().add("symbolButtonChoiceBox");
		removeButton.setOnAction(event -> removeColorRow(row));
		row.getChildren().add(removeButton);
		
		textField.requestFocus();
		container.getChildren().add(index, row);
	}
	
	private void removeColorRow(Pane row) {
		// At least one row is kept, which updateBlankRow depends on when it reads the last row.
		if (container.getChildren().size() > 1) {
			container.getChildren().remove(row);
			updateBlankRow();
		}
	}
	
	private void updateBlankRow() {
		int n = container.getChildren().size();
		Pane lastRow = (Pane) container.getChildren().get(n-1);
		// The last row counts as blank only if its text is empty after trimming; otherwise a new
		// blank row is appended after it.
		if (!((TextField) lastRow.getChildren().get(1)).getText().trim().isEmpty()) {
			addColorRow(n);
		}
	}
	
	private void checkCorrectValue(Pane colorRowPanel)  throws GUIException {
		TextField textField = (TextField) colorRowPanel.getChildren().get(1);
		// The last row is the blank row and is never validated.
		if (colorRowPanel == container.getChildren().get(container.getChildren().size()-1)) { // Blank item
			return;
		}
		try {
			String text = textField.getText().trim();
			// Empty text passes and clears the tooltip; such rows are skipped later by
			// getRowValue.
			if (!text.isEmpty())
				new BigDecimal(text);
			textField.setTooltip(null);
		} catch (Exception e) {
			String errorMsg = "Invalid number: " + textField.getText();
			textField.setTooltip(new Tooltip(errorMsg));
			throw new GUIException(errorMsg);
		}
	}
	
	private BigDecimal getRowValue(Pane colorRowPanel) {
		TextField textField = (TextField) colorRowPanel.getChildren().get(1);
		if (textField.getText().trim().isEmpty()) // Blank item
			return null;
		else
			return new BigDecimal(textField.getText().trim());
	}
	
	private Color3f getRowColor(Pane colorRowPanel) {
		return Util3D.toColor3f(((ColorPicker) colorRowPanel.getChildren().get(0)).getValue());
	}
	
	@Override
	protected void ok(boolean all) throws GUIException {
		List<ColorGradient> gradienColors = new ArrayList<>();
		BigDecimal prev = null;
		// The loop stops one short of the end to skip the trailing blank row; blank rows in the
		// middle yield null and are skipped too.
		for (int index = 0; index < container.getChildren().size() - 1; index++) { // Last is blank
			ColorGradient gradien = new ColorGradient();
			Pane row = (Pane) container.getChildren().get(index);
			checkCorrectValue(row);
			gradien.value = getRowValue(row);
			if (gradien.value != null) {
				gradien.color = getRowColor(row);
				// The values must strictly decrease from top to bottom: 5, 0, -5 passes, but 5
				// followed by 5 fails. Because compareTo ignores scale, 1.0 followed by 1.00 also
				// fails.
				if (prev != null && prev.compareTo(gradien.value) <= 0)
					throw new GUIException("Values must be unique and sorted in the decreasing order.");
				gradienColors.add(gradien);
				prev = gradien.value;
			}
		}
		// No values gives the missing-value message, and exactly one gives the not-enough-colors
		// message.
		if (gradienColors.isEmpty())
			throw new GUIException("Missing value!\nEach color must be associated with a numerical value.");
		if (gradienColors.size() < 2)
			throw new GUIException("Not enough colors!\nAt least 2 colors and values are required.");
		// This restores increasing order, e.g. the displayed 5, 0, -5 is stored as -5, 0, 5.
		Collections.reverse(gradienColors);
		if (!all) {
			drawAttributes.setColorGradientMulti(true);
			drawAttributes.setColorGradients(gradienColors);
			MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		}
		else {
			// The same list object is handed to every equation's attributes, and each panel is
			// refreshed before a single sheet redraw.
			for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
				DrawAttributes drawAtt = GraphManager.getInstance().get(eqPanel).getDrawAttributes();
				drawAtt.setColorGradientMulti(true);
				drawAtt.setColorGradients(gradienColors);
				MainPanel.getInstance().updateEqPanel(eqPanel);
			}
			MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
		}
		// This check and the style change apply only to the dialog's own attributes, even when All
		// was chosen.
		if (drawAttributes.isColorMulti()) {
			drawAttributes.setColorStyleToNoneSingle();
		}
		DrawSetup.getInstance().updateColorGradualGUI();
		PresetDraw.getInstance().deselect();
	}
}

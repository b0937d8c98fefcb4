/*
 * A modal dialog that picks contour levels for a graph's DrawAttributes: either the default levels
 * or a custom list of z values typed in a text area. The controller is created by FXMLLoader, so
 * the constructor records the singleton and getInstance loads the FXML on first use. updateGUI
 * copies the attributes into the controls. ok checks each comma- or newline-separated entry with
 * the Evaluator, then applies the setting to one equation or to every equation panel and redraws.
 */
package soltevan.grapher.gui;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.GraphManager;

public class ContourDialog extends JavafxDialog {

	private static ContourDialog instance;
	
	@FXML private RadioButton contourDefault;
	@FXML private RadioButton contourCustom;
	@FXML private TextArea contourText;
	
	public ContourDialog() {
		instance = this;
	}
	
	/**
	 * The first call runs load, whose FXMLLoader constructs the controller and so sets instance
	 * before it is returned.
	 */
	public static ContourDialog getInstance() {
		if (instance == null)
			load("Contour.fxml", "Contour");
		return instance;
	}

	@FXML
	private void handleRadio() {
		// The text area is editable only in custom mode.
		contourText.setDisable(contourDefault.isSelected());
	}
	
	@Override
	protected void updateGUI() {
		boolean isCustom = drawAttributes.isContoursCustom();
		contourDefault.setSelected(!isCustom);
		contourCustom.setSelected(isCustom);
		contourText.setDisable(!isCustom);
		contourText.setText(drawAttributes.getContours());
	}

	@Override
	protected void ok(boolean all) {
		// Only custom mode is validated. Empty entries are skipped, and the first entry that fails
		// to parse is reported and ends the method without applying anything.
		if (contourCustom.isSelected()) {
			String[] contours = getContoursAsList(contourText.getText());
			int totalValid = 0;
			for (String contour : contours) {
				try {
					if (!contour.isEmpty()) {
						Evaluator.getInstance().getMath().createNumber(contour);
						totalValid++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Util.reportError(e);
					return;
				}
			}
			// For example, text such as " , " yields only empty entries, so totalValid stays 0 and
			// the warning is shown.
			if (totalValid < 1) {
				Util.showMessageDialog(Alert.AlertType.WARNING, "Empty contours!\nAt least 1 contour z value is required.");
				return;
			}
		}
		if (!all) {
			apply(drawAttributes);	
			MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		} else {
			for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
				DrawAttributes drawAtt = GraphManager.getInstance().get(eqPanel).getDrawAttributes();
				apply(drawAtt);
			}
			MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
		}
	}
	
	
	private void apply(DrawAttributes drawAtt) {
		drawAtt.setContoursCustom(contourCustom.isSelected());
		if (contourCustom.isSelected()) {
			// The raw text is stored, not the parsed list; in default mode the previous custom
			// text is left untouched.
			drawAtt.setContours(contourText.getText());
		}
	}
	
	
	/**
	 * Newlines become commas, then the text is split on commas with surrounding whitespace. For
	 * example, "1, 2\n3" becomes ["1","2","3"], and trailing empty entries are dropped by split.
	 */
	public static String[] getContoursAsList(String contoursStr) {
		return contoursStr.replaceAll("\n", ",").split("\\s*,\\s*");
	}
	
}

/*
 * Modal form for creating or editing a library category, subcategory or function, run through one
 * controller object that the FXML loader creates. getInstance loads the layout once, and the
 * constructor that the load runs stores the controller so the stage can be set up. show fills the
 * form from an existing entry, or from the panel's current selection for a new one, and opens it.
 * handleOk checks the name, removes the old entry when editing, and rejects duplicates or
 * unparsable functions by putting the old entry back. Otherwise it adds the entry, refreshes the
 * panel lists and saves the library, using the type and info fields that show set.
 */
package soltevan.calculator.gui;

import java.awt.HeadlessException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

import soltevan.calculator.MainApplication;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FuncInfo;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Util;

public class LibraryDialog {

	/**
	 * Kinds of entry the dialog edits. handleOk passes each ordinal where LibraryDB and
	 * LibraryPanel expect a list number, so reordering the constants changes which list is
	 * touched.
	 */
	public enum Type {
		CATEGORY,
		SUBCATEGORY,
		FUNCTION
	}

	/**
	 * Assigned by the constructor, which the FXML loader calls during getInstance's load;
	 * getInstance depends on this to reach the stage right after loading.
	 */
	private static LibraryDialog instance;

	private final Stage stage = new Stage();

	@FXML Label   categoryLabel;
	@FXML Label   subcategoryLabel;
	@FXML Label   functionLabel;

	@FXML TextField nameTextField;
	@FXML TextArea functionsTextArea;
	@FXML TextArea descriptionTextArea;
	@FXML ChoiceBox<String> categoryComboBox;
	@FXML ChoiceBox<String> subcategoryComboBox;

	/**
	 * Entry being edited, or null for a new one; handleOk removes it before the duplicate check
	 * and adds it back whenever the save is rejected.
	 */
	private LibraryInfo info;
	private Type type;

	public LibraryDialog() {
		instance = this;
	}

	/**
	 * The choice boxes hold the display strings of the panel's list items, and selection is by
	 * string, so an entry's category or subcategory is selected only when it matches one of them.
	 * For a new entry the form starts from the panel selection, so the subcategory list, and the
	 * category list for non-function types, must have a selected item.
	 */
	public void show(Type type, ListView<LibraryInfo> category, ListView<LibraryInfo> subcategory, final LibraryInfo info) {
		this.type = type;
		this.info = info;
		try {
			categoryComboBox.getItems().clear();
			// Categories have no parent, so the category choice is filled and shown only for
			// subcategories and functions.
			if(type != Type.CATEGORY) {
				ObservableList<LibraryInfo> model = category.getItems();
				for (LibraryInfo libraryInfo: model) {
					categoryComboBox.getItems().add(libraryInfo.toString());
				}
			}
			Util.setVisible(type != Type.CATEGORY, categoryComboBox);
			Util.setVisible(type != Type.CATEGORY, categoryLabel);

			subcategoryComboBox.getItems().clear();
			if(type == Type.FUNCTION) {
				ObservableList<LibraryInfo> model = subcategory.getItems();
				for (LibraryInfo libraryInfo : model) {
					subcategoryComboBox.getItems().add(libraryInfo.toString());
				}
			}
			Util.setVisible(type == Type.FUNCTION, subcategoryComboBox);
			Util.setVisible(type == Type.FUNCTION, subcategoryLabel);

			if(info != null) {
				nameTextField.setText(info.getName());
				functionsTextArea.setText(info.getFunctions());
				descriptionTextArea.setText(info.getDescription());
				categoryComboBox.getSelectionModel().select(info.getCategory());
				subcategoryComboBox.getSelectionModel().select(info.getSubcategory());
			} else {
				// new entry
				nameTextField.setText("");
				functionsTextArea.setText("");
				descriptionTextArea.setText("");

				LibraryInfo categoryInfo = category.getSelectionModel().getSelectedItem();
				LibraryInfo subCategory = subcategory.getSelectionModel().getSelectedItem();
				// A new function is prefilled from the current graph's equation at index 1 when
				// that is a function definition. If the evaluator's table holds definitions under
				// that name, all of them are joined one per line; otherwise only that equation's
				// text is used.
				if(type == Type.FUNCTION) {
					MathExpression equation = FunctionManager.getInstance().getCurrentGraph().getEquation(1);
					if(equation != null && equation.isFunction()) {
						nameTextField.setText(equation.getName());
						Map<String, FuncInfo> funcTable = Evaluator.getInstance().getFuncTable();
						FuncInfo functions = funcTable.get(equation.getName());
						StringBuilder txt = new StringBuilder();
						if(functions == null) {
							//only one line
							txt = new StringBuilder(equation.getEquationStr());
						} else {
							Iterator<MathExpression> iterator = functions.getFunctions().iterator();
							while(iterator.hasNext()) {
								txt.append(iterator.next().getEquationStr());
								if(iterator.hasNext()) {
									txt.append("\n");
								}
							}

						}
						functionsTextArea.setText(txt.toString());
					}

					String categoryStr = categoryInfo.toString();
					// The 'All' pseudo-category has no real name to default to, so the selected
					// subcategory's parent category is used instead.
					if(categoryStr.equals("All")) {
						categoryStr = subCategory.getCategory();
					}
					categoryComboBox.getSelectionModel().select(categoryStr);
				} else {
					categoryComboBox.getSelectionModel().select(categoryInfo.toString());
				}
				subcategoryComboBox.getSelectionModel().select(subCategory.toString());
			}
			// For functions the name comes from the typed definition through handleFunctionTyped,
			// so the name field is read-only.
			nameTextField.setDisable(type == Type.FUNCTION);
			Util.setVisible(type == Type.FUNCTION, functionLabel);
			Util.setVisible(type == Type.FUNCTION, functionsTextArea);

			if(info != null) {
				stage.setTitle("Edit " + getTitle(type));
			} else {
				stage.setTitle("New " + getTitle(type));
			}
			// The stage's height is known only once it is shown; the dialog is then moved so its
			// bottom lines up with the bottom of the category list on screen.
			instance.stage.show();
			instance.stage.setY(category.localToScreen(category.getBoundsInLocal()).getMaxY() - instance.stage.getHeight());
		} catch (Exception e) {
			Util.reportError(e);
		}
	}

	/**
	 * The loader constructs the controller, whose constructor assigns instance, which is why
	 * instance is non-null when the stage is configured below. If loading throws, the error is
	 * reported and the current instance, possibly null, is returned.
	 */
	public static LibraryDialog getInstance() {
		if(instance == null) {
			try {
				FXMLLoader loader = new FXMLLoader(LibraryDialog.class.getResource("LibraryDialog.fxml"));
				loader.setClassLoader(FXMLLoader.class.getClassLoader());
				Parent root = loader.load();
				Scene scene = new Scene(root);
				Util.applyJMetro(scene);
				instance.stage.setScene(scene);
				instance.stage.resizableProperty().setValue(Boolean.FALSE);
				instance.stage.initOwner(MainApplication.getStage());
				instance.stage.initModality(Modality.WINDOW_MODAL);
			} catch (IOException e) {
				Util.reportError(e);
			}
		}
		return instance;
	}

	/**
	 * Keeps the name in step with the function text: everything before the first '=', or the whole
	 * text when there is none. Example: 'f(x)=x^2' gives the name 'f(x)'.
	 */
	@FXML
	private void handleFunctionTyped() {
		String text = functionsTextArea.getText();
		int end = text.length();
		int eq = text.indexOf('=');
		if(eq != -1 && eq < end)
			end = eq;
		nameTextField.setText(text.substring(0, end));
	}

	@FXML
	private void handleOk() {
		String nameStr = nameTextField.getText().trim();
		if(nameStr.isEmpty()) {
			Util.showMessageDialog(Alert.AlertType.WARNING, "Missing name!");
			return ;
		}
		// 'All' is the pseudo-entry LibraryPanel places at the top of the category and subcategory
		// lists, so it is refused in any letter case.
		if(nameStr.equalsIgnoreCase("All")) {
			Util.showMessageDialog(Alert.AlertType.WARNING, "Cannot name a category or function 'All'!");
			return ;
		}
		try {
			LibraryInfo info;
			if(type == Type.CATEGORY) {
				info = new LibraryInfo(nameStr, descriptionTextArea.getText());
			} else if(type == Type.SUBCATEGORY) {
				info = new LibraryInfo(nameStr, descriptionTextArea.getText(), categoryComboBox.getSelectionModel().getSelectedItem());
			} else {
				// Function entries are built from the definition text rather than from nameStr.
				info = new LibraryInfo(functionsTextArea.getText(), descriptionTextArea.getText(), categoryComboBox.getSelectionModel().getSelectedItem(), subcategoryComboBox.getSelectionModel().getSelectedItem());
			}
			// The old entry is removed first so it does not count as a duplicate of itself; each
			// rejection path below adds it back before returning, leaving the library as it was.
			boolean edit = this.info != null;
			if(edit) {
				LibraryDB.getInstance().remove(type.ordinal(), this.info);
			}
			if(type == Type.CATEGORY) {
				if(LibraryDB.getInstance().contains(type.ordinal(), info)) {
					if(edit)
						LibraryDB.getInstance().add(type.ordinal(), this.info);
					Util.showAlertAndWait(Alert.AlertType.WARNING, stage, getTitle(type) + " '" + info.getName() + "' already exists!");
					return ;
				}
			} else {
				// For subcategories and functions the warning shows the full path of the existing
				// entry, found by name.
				if(LibraryDB.getInstance().contains(type.ordinal(), info)) {
					if(edit)
						LibraryDB.getInstance().add(type.ordinal(), this.info);
					LibraryInfo existingInfo = LibraryDB.getInstance().get(type.ordinal(), info.getName());
					Util.showAlertAndWait(Alert.AlertType.WARNING, stage, getTitle(type) + " '" + existingInfo.getName() + "' already exists in " + existingInfo.toPathString());
					return ;
				}
			}
			// Each definition is parsed by constructing a MathExpression, and variable entries are
			// also evaluated; any failure is reported and the edit is rolled back as for a
			// duplicate.
			if(type == Type.FUNCTION) {
				try {
					for (String f : info.getFunctionsAsArray()) {
						MathExpression expression = new MathExpression(f);
						if(info.isVariable()) {
							Evaluator.getInstance().evaluate(expression, false);
						}
					}
				} catch(Exception err) {
					if(edit)
						LibraryDB.getInstance().add(type.ordinal(), this.info);
					Util.reportError(err);
					return ;
				}
			}

			// The entry is added, the panel list refreshed and the new entry selected and
			// previewed, and only then is the library saved and the dialog closed.
			LibraryDB.getInstance().add(type.ordinal(), info);
			LibraryPanel.getInstance().populateJList(type.ordinal());
			LibraryPanel.getInstance().getListGUI(type.ordinal()).getSelectionModel().select(info);
			LibraryPanel.getInstance().preview(type.ordinal());
			LibraryDB.save();
			stage.close();
		} catch (HeadlessException e1) {
			Util.reportError(e1);
		}
	}

	@FXML
	private void handleCancel() {
		stage.close();
	}

	/**
	 * Singular label for a type, used in the title and in warnings; any type other than CATEGORY
	 * or SUBCATEGORY gives 'Function'.
	 */
	private String getTitle(Type type) {
		String title;
		switch(type) {
		case CATEGORY:
			title = "Category";
			break;
		case SUBCATEGORY:
			title = "Subcategory";
			break;
		default:
			title = "Function";
			break;
		}
		return title;
	}

}

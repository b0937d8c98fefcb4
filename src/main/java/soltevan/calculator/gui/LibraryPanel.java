/*
 * Controller for three linked library lists (categories, subcategories, functions) and a preview
 * pane. Selecting in one list refilters the lists after it through populateJList, which reads the
 * current selections to decide what to show. The category and subcategory lists start with an
 * 'All' pseudo-entry at index 0. The lock flag keeps selection changes made by the handlers
 * themselves from re-entering them. Add and info buttons open LibraryDialog with these lists, and
 * LibraryDialog calls back into populateJList, getListGUI and preview after saving.
 */
package soltevan.calculator.gui;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Util;

public class LibraryPanel {

	private static LibraryPanel instance;

	@FXML private TitledPane previewTitle;
	@FXML private ListView<LibraryInfo> category;
	@FXML private ListView<LibraryInfo> subcategory;
	@FXML private ListView<LibraryInfo> function;
	@FXML private Button functionRemove;
	@FXML private Button functionInfo;
	@FXML private Button categoryRemove;
	@FXML private Button categoryInfo;
	@FXML private Button subcategoryRemove;
	@FXML private Button subcategoryInfo;
	@FXML private TextArea previewText;

	/**
	 * True while index 0 ('All') is selected in the category list; handleSubcategory reads it.
	 */
	protected boolean allCategorySelected = true;

	/**
	 * Set while a handler runs, so that selections it makes itself, which can fire the other
	 * handlers, are ignored.
	 */
	private boolean lock = false;

	public LibraryPanel() {
		instance = this;
	}

	public static LibraryPanel getInstance() {
		return instance;
	}

	@FXML
	private void initialize() {
		initFunctions();
	}

	@FXML
	private void handleCategory() {
		if(lock) return;
		lock = true;
		try {
			allCategorySelected = category.getSelectionModel().getSelectedIndex() == 0;
			populateJList(LibraryDB.LIST_SUBCATEGORY);
			populateJList(LibraryDB.LIST_FUNCTIONS);
			preview(LibraryDB.LIST_CATEGORY);
		} catch (Exception e) {
			Util.reportError(e);
		}
		lock = false;
	}

	@FXML
	private void handleSubcategory() {
		if(lock) return;
		lock = true;
		try {
			LibraryInfo selected = subcategory.getSelectionModel().getSelectedItem();
			// Picking a real subcategory, or 'All' while all categories are shown, moves the
			// category selection to that subcategory's parent; selecting by a new LibraryInfo
			// depends on LibraryInfo equality to find the matching item.
			if(selected != null && (!selected.getName().equals("All") || allCategorySelected)) {
				lock = true;
				category.getSelectionModel().select(new LibraryInfo(selected.getCategory()));
				lock = false;
			}
			populateJList(LibraryDB.LIST_FUNCTIONS);
			preview(LibraryDB.LIST_SUBCATEGORY);
		} catch(Exception e) {
			Util.reportError(e);
		}
		lock = false;
	}

	@FXML
	private void handleFunction(MouseEvent event) {
		if(lock) return;
		lock = true;
		try {
			LibraryInfo selected = function.getSelectionModel().getSelectedItem();
			if(selected == null) {
				lock = false;
				return ;
			}
			// A single click syncs the category and subcategory selections to the function and
			// previews it. Any other click count inserts the name into the current equation panel,
			// cut just after the first '(' so arguments can be typed. Example: 'sinh(x)' inserts
			// 'sinh('.
			if(event.getClickCount() == 1) {
				category.getSelectionModel().select(new LibraryInfo(selected.getCategory()));
				subcategory.getSelectionModel().select(new LibraryInfo(selected.getSubcategory()));
				functionInfo.setDisable(false);
				functionRemove.setDisable(false);
				preview(LibraryDB.LIST_FUNCTIONS);
			} else {
				String insert = selected.getName();
				int index = insert.indexOf('(');
				if (index != -1) {
					insert = insert.substring(0, index + 1);
				}
				FunctionManager.getInstance().getCurrentEqPanel().insertText(insert);
				Util.analyticsTrackFeature("LibraryInsert");
			}
		} catch (Exception e) {
			Util.reportError(e);
		}
		lock = false;
	}

	private void initFunctions() {
		// The three lists are filled on a separate thread in category, subcategory, function
		// order, since each fill reads the selection the previous fill left.
		new Thread(()-> {
			populateJList(LibraryDB.LIST_CATEGORY);
			populateJList(LibraryDB.LIST_SUBCATEGORY);
			populateJList(LibraryDB.LIST_FUNCTIONS);
		}).start();
	}

	/**
	 * Rebuilds one list from LibraryDB, filtered by the lists before it: subcategories by the
	 * selected category, functions by category and subcategory. A selection at index 0 ('All')
	 * means no filter at that level. When a subcategory is chosen under 'All' categories, its
	 * parent category is looked up in LibraryDB so functions are still filtered on both.
	 */
	void populateJList(int type) {
		LibraryDB functionsDB = LibraryDB.getInstance();
		String category = null;
		String subcategory = null;
		// Info and remove are disabled while 'All' is selected, since it is not a stored entry.
		categoryInfo.setDisable(this.category.getSelectionModel().getSelectedIndex() == 0);
		subcategoryInfo.setDisable(this.subcategory.getSelectionModel().getSelectedIndex() == 0);
		categoryRemove.setDisable(this.category.getSelectionModel().getSelectedIndex() == 0);
		subcategoryRemove.setDisable(this.subcategory.getSelectionModel().getSelectedIndex() == 0);
		if(type > LibraryDB.LIST_CATEGORY && this.category.getSelectionModel().getSelectedIndex() > 0) {
			category = this.category.getSelectionModel().getSelectedItem().toString();
		}
		if(type > LibraryDB.LIST_SUBCATEGORY && this.subcategory.getSelectionModel().getSelectedIndex() > 0) {
			subcategory = this.subcategory.getSelectionModel().getSelectedItem().toString();
			if(category == null) {
				category = functionsDB.get(0, this.subcategory.getSelectionModel().getSelectedItem().getName()).getCategory();
			}
		}
		ListView<LibraryInfo> listView = getListGUI(type);
		ObservableList<LibraryInfo> listModel = listView.getItems();
		listModel.clear();
		if(type != LibraryDB.LIST_FUNCTIONS)
			listModel.add(new LibraryInfo("All", ""));
		for (LibraryInfo item : LibraryDB.getInstance().getList(type)) {
			if(category != null && 
					(!category.equals(item.getCategory()) || 
							(subcategory != null && !subcategory.equals(item.getSubcategory())))) {
				continue;
			}
			listModel.add(item);
		}
		// Category and subcategory lists default to 'All'; the function list starts with nothing
		// selected, so its buttons stay disabled until handleFunction enables them.
		if(type < LibraryDB.LIST_FUNCTIONS) {
			listView.getSelectionModel().select(0);
		} else {
			functionInfo.setDisable(true);
			functionRemove.setDisable(true);
		}
	}

	@FXML
	private void handleFunctionAdd() {
		LibraryDialog.getInstance().show(LibraryDialog.Type.FUNCTION, this.category, this.subcategory, null);
	}

	@FXML
	private void handleFunctionRemove() {
		remove(function, LibraryDB.LIST_FUNCTIONS);
	}

	@FXML
	private void handleFunctionInfo() {
		LibraryDialog.getInstance().show(LibraryDialog.Type.FUNCTION, this.category, this.subcategory, function.getSelectionModel().getSelectedItem());
	}

	@FXML
	private void handleCategoryAdd() {
		LibraryDialog.getInstance().show(LibraryDialog.Type.CATEGORY, this.category, this.subcategory, null);
	}

	@FXML
	private void handleCategoryRemove() {
		remove(category, LibraryDB.LIST_CATEGORY);
	}

	@FXML
	private void handleCategoryInfo() {
		LibraryDialog.getInstance().show(LibraryDialog.Type.CATEGORY, this.category, this.subcategory, category.getSelectionModel().getSelectedItem());
	}

	@FXML
	private void handleSubcategoryAdd() {
		LibraryDialog.getInstance().show(LibraryDialog.Type.SUBCATEGORY, this.category, this.subcategory, null);
	}

	@FXML
	private void handleSubcategoryRemove() {
		remove(subcategory, LibraryDB.LIST_SUBCATEGORY);
	}

	@FXML
	private void handleSubcategoryInfo() {
		LibraryDialog.getInstance().show(LibraryDialog.Type.SUBCATEGORY, this.category, this.subcategory, subcategory.getSelectionModel().getSelectedItem());
	}

	/**
	 * Removes the selected entry from LibraryDB and from the list, selects the item now at that
	 * index or the new last item, and saves. Index 0 is 'All' in the category and subcategory
	 * lists and is skipped, but in the function list it is a real entry. Example: removing index 3
	 * of 4 items leaves 3, so index 2 is selected.
	 */
	private void remove(ListView<LibraryInfo> jList, int type) {
		try {
			int index = jList.getSelectionModel().getSelectedIndex();
			if(index > 0 || (type == LibraryDB.LIST_FUNCTIONS && index == 0)) {
				LibraryDB.getInstance().remove(type, jList.getSelectionModel().getSelectedItem());
				jList.getItems().remove(index);
				jList.getSelectionModel().select(Math.min(index, jList.getItems().size() - 1));
				LibraryDB.save();
			}
		} catch (Exception e) {
			Util.reportError(e);
		}
	}

	/**
	 * Title shows the entry's path and the text its description and functions, with a newline
	 * between only when the description is non-empty; no selection or 'All' resets the pane.
	 */
	void preview(int type) {
		LibraryInfo info = getListGUI(type).getSelectionModel().getSelectedItem();
		if(info != null && !info.toString().equals("All")) {
			previewTitle.setText(info.toPathString());
			String previewStr = info.getDescription() + (info.getDescription().isEmpty() ? "" : "\n") + info.getFunctions();
			previewText.setText(previewStr);
			previewText.selectPositionCaret(0);
		} else {
			previewTitle.setText("All");
			previewText.setText("");
		}
	}

	/**
	 * Any number other than the category or subcategory constant maps to the function list.
	 */
	ListView<LibraryInfo> getListGUI(int type) {
		if(type == LibraryDB.LIST_CATEGORY) {
			return category;
		} else if(type == LibraryDB.LIST_SUBCATEGORY) {
			return subcategory;
		}
		return function;
	}

}

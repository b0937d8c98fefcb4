/*
 * Keeps the current graph's coordinate rows and the JavaFX TableView held by MainPanel in step,
 * through a single shared instance. Each row is a Number[] whose slots hold parameters (0, 1),
 * polar values (2 to 4), Cartesian x, y, z (5 to 7) and a 4D or colour value (8); toColumnIndex
 * maps each visible column to one of those slots. update() rebuilds the column names and starts a
 * debounce thread that later calls set(), and set() builds the columns, sorts and de-duplicates
 * non-table rows, and hands both to the FX thread. Cell edits, row insert and remove, and CSV
 * import and export all work on the same row arrays. They rely on the columns, cols and
 * toColumnIndex left by the last update()/set(), and they keep the graph's labels list
 * index-aligned with its rows.
 */
package soltevan.grapher.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Scanner;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.TextFieldTableCell;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.ExcelAdapter;
import soltevan.grapher.util.LicenseGC3;

//Singleton
public class TablePanel {
	private static final String NONE_SELECTED_ERROR = "No graph selected! Please click on an empty line to select it. Then try again.";
	/**
	 * Regex character class matching the Unicode byte-order mark or a double quote; both are
	 * stripped from every line read from a CSV file.
	 */
	private static final String BOM_QUOTES = "[\uFEFF\"]";
	/**
	 * Removed from each imported data line as well, after BOM_QUOTES has been applied.
	 */
	private static final String BOM_STRING = "" + (char) 0xef + (char) 0xbb + (char) 0xbf;
	/**
	 * Marker stored in colMap for a Label header column; it lies outside the slot indices this
	 * class writes (0 to 8), so it never lands in a row.
	 */
	private final static int LABEL_FLAG = 100;
	private static final TablePanel instance = new TablePanel();
	/**
	 * Visible column index to row slot; unused entries stay -1. Filled by updateColumnIndexArray
	 * and read by set, setCellValue, openFile and exportCoordinates.
	 */
	private final int[] toColumnIndex = new int[Graph.MAX_TABLE_COLS];
	/**
	 * Display names of the visible columns, built by update(); set() and exportCoordinates read
	 * the first cols entries.
	 */
	private ArrayList<String> columns;
	/**
	 * Set once the limited-edition row check has reported a limit during the current import batch,
	 * so later files in that batch skip the check; reset by both import entry points.
	 */
	private boolean foundOverLimit = false;
	/**
	 * Visible column count from the last set(); zero when the rows list is null or empty.
	 */
	private int cols = 0;
	/**
	 * Time of the latest update() call; the refresh thread keeps waiting until 500 ms pass without
	 * a newer value.
	 */
	private long tableRefreshRequestTime;
	/**
	 * Pending debounce thread, or null when none is running; update() starts a new one only while
	 * this is null.
	 */
	private Thread tableRefreshThread;
	/**
	 * True when the current import reads the file as a grid rather than one point per line; only a
	 * non-live import resets it.
	 */
	private boolean importGrids;

	/**
	 * Fills toColumnIndex in visible order: parameter slots first, then polar slots, then
	 * Cartesian slots, then slot 8 for a 4D table. Example: a 2D polar, non-parametric graph gives
	 * [2, 3, 5, 6, -1, ...], so visible column 0 shows row[2]. A non-graph equation has its rows
	 * cleared and leaves every entry at -1.
	 */
	private void updateColumnIndexArray(DrawAttributes drawAtt) {
		int n = 0;
		// Reset first so that columns the current graph type doesn't use read as -1.
		Arrays.fill(toColumnIndex, -1);
		if (!drawAtt.isGraph()) {
			getCoords().clear();
		} else if (drawAtt.is2D()) {
			// 2D parametric uses a single parameter, so only slot 0 is added.
			if (drawAtt.isParametric())
				toColumnIndex[n++] = 0;
			if (drawAtt.isPolar()) {
				toColumnIndex[n++] = 2;
				toColumnIndex[n++] = 3;
			}
			toColumnIndex[n++] = 5;
			toColumnIndex[n++] = 6;
		} else if (drawAtt.is3D()) {
			if (drawAtt.isParametric()) {
				toColumnIndex[n++] = 0;
				toColumnIndex[n++] = 1;
			}
			if (drawAtt.isPolar()) {
				toColumnIndex[n++] = 2;
				toColumnIndex[n++] = 3;
				toColumnIndex[n++] = 4;
			}
			toColumnIndex[n++] = 5;
			toColumnIndex[n++] = 6;
			toColumnIndex[n++] = 7;
		}
		// Slot 8 goes after whatever slots were placed before it, whichever branch ran above.
		if (drawAtt.isTable4D()) {
			toColumnIndex[n] = 8;
		}
	}

	//rebuilds the table columns and items for the current graph
	public void set() {
		// Assumes a current graph exists; update() only schedules set() when one does, and
		// openFile calls it only for the current graph.
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		System.out.println("TablePanel.set(graph) - " + graph.toString());
		DrawAttributes drawAttributes = graph.getDrawAttributes();
		ArrayList<Number[]> coords = getCoords();
		// An empty table graph is seeded with one row from Graph.newRowZeros and one from
		// Graph.newRow, plus two blank labels in label tables so labels stay aligned with rows. A
		// null rows list is left alone.
		if (drawAttributes.isTable() && coords != null && coords.isEmpty()) {
			addNewRow(Graph.newRowZeros());
			addNewRow(Graph.newRow());
			if (drawAttributes.isTableLabel()) {
				graph.getLabels().add("");
				graph.getLabels().add("");
			}
		}
		updateColumnIndexArray(drawAttributes);
		if (coords != null && coords.size() < 100000
				&& !drawAttributes.isTable()) //do not sort very large tables or tables
		{
			try {
				sort(coords);
				// After sorting, equal rows sit next to each other; walking back from the end, a
				// row whose every non-null slot equals the row above is dropped, and all-null rows
				// are kept. The loop stops at i = 2, so rows 0 and 1 are never removed. Example:
				// [1,2],[1,2],[3,4],[3,4] loses index 3, then index 2 ([3,4]) differs from [1,2]
				// and stays.
				for (int i = coords.size() - 1; i > 1; i--) {
					boolean isSameAsLastRow = true;
					boolean isNullRow = true;
					for (int j = 0; j < coords.get(i).length; j++) {
						if (coords.get(i)[j] != null) {
							isNullRow = false;
							if (!coords.get(i)[j].equals(coords.get(i - 1)[j])) {
								isSameAsLastRow = false;
							}

						}
					}
					if (isSameAsLastRow && !isNullRow) {
						coords.remove(i);
					}
				}
				// Releases spare capacity left after the removals.
				coords.trimToSize();
			} catch (ConcurrentModificationException e) {
				// If the list changes during the sort or the scan, the error is printed and the
				// rows are shown as they stand.
				e.printStackTrace();
			}
		}
		// Reads columns.size(), so update() must have built the names first; with no rows, no
		// columns are shown.
		cols = coords == null || coords.isEmpty() ? 0 : columns.size();
		// Local list shadows the field, which is read below as this.columns.
		List<TableColumn<Number[], String>> columns = new ArrayList<TableColumn<Number[], String>>();
		for (int col = 0; col < cols; col++) {
			TableColumn<Number[], String> tableColumn = new TableColumn<>(this.columns.get(col));
			// Intersection rows are shown slot for slot; other graphs go through the column map.
			// The index is captured when the column is built, so a change of graph type needs
			// another set().
			int colIndex = graph.getDrawAttributes().isDrawIntersection() ? col : toColumnIndex[col];
			tableColumn.setCellFactory(TextFieldTableCell.forTableColumn());
			tableColumn.setCellValueFactory((d) -> {
				return getCellValue(d.getValue(), colIndex);
			});
			tableColumn.setOnEditCommit(e -> {
				Number[] tableRow = e.getRowValue();
				TablePosition<Number[], String> position = e.getTablePosition();
				setCellValue(e.getNewValue(), tableRow, position);

			});
			columns.add(tableColumn);
		}
		// The table gets its own list holding the same row arrays, so cell edits write straight
		// into the graph's data; the addNewRow helpers add to both lists to keep them in step.
		ObservableList<Number[]> value = coords == null ? FXCollections.observableArrayList()
				: FXCollections.observableArrayList(coords);
		// Columns and items are replaced on the FX application thread because set() can run on the
		// refresh thread.
		Platform.runLater(() -> {
			TableView<Number[]> table = MainPanel.getInstance().table;
			table.getColumns().setAll(columns);
			table.setItems(value);
		});
	}

	public ArrayList<Number[]> getCoords() {
		// Every table operation goes through this list: intersection points when intersections are
		// drawn, otherwise the graph's coordinates.
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		return graph.getDrawAttributes().isDrawIntersection() ? graph.getIntersections() : graph.getCoordinates();
	}

	/**
	 * Lexicographic by slot using the evaluator's number comparison; at the first slot where
	 * either row holds null, the row with null sorts after. Example: [1, null] against [1, 5]
	 * returns 1, so [1, 5] comes first.
	 */
	private void sort(ArrayList<Number[]> coordinates) {
		MathLib<Number> math = Evaluator.getInstance().getMath();
		coordinates.sort((o1, o2) -> {
			for (int i = 0; i < o1.length; i++) {
				if (o1[i] == null || o2[i] == null) {
					return o1[i] == null ? 1 : -1;
				}
				int compare = math.compare(o1[i], o2[i]);
				if (compare != 0) {
					return compare;
				}
			}
			return 0;
		});
	}

	public int getRowCount() {
		if (getCoords() == null) {
			return 0;
		} else {
			return getCoords().size();
		}
	}

	private ReadOnlyObjectWrapper<String> getCellValue(Number[] row, int index) {
		String valueStr;
		// An index past the end of the row gives an empty cell instead of an exception; null slots
		// also show as empty.
		if (index >= row.length) {
			valueStr = "";
		} else {
			Number value = row[index];
			valueStr = value == null ? "" : Util.roundCalResult(value);
		}
		return new ReadOnlyObjectWrapper<>(valueStr);
	}

	/**
	 * Commits one edited cell. A non-table graph is first converted to a table. Label columns
	 * write into the labels list at the edited row's index; other columns parse the trimmed text
	 * into the mapped slot, with empty text clearing it. If the last row then holds any value in
	 * slots 0 to 7, a blank row is appended below the row limit, plus a blank label, so there is
	 * always an empty row to type into. Finally the graph is redrawn unless a paste is running.
	 */
	private void setCellValue(Object value, Number[] row, TablePosition<Number[], String> position) {
		try {
			if (!GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isTable()) {
				MainPanel.getInstance().convertGraphToTable();
			}
			// The cell factory is a text field, so the committed value is a String.
			String valueStr = ((String) value).trim();
			int col = position.getColumn();
			if (isLabelColumn(col)) {
				// The table row index equals the labels index because rows and labels are inserted
				// and removed together.
				GraphManager.getInstance().getCurrentGraph().getLabels().set(position.getRow(), valueStr);
			} else {
				int colIndex = GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isDrawIntersection()
						? col
						: toColumnIndex[col];
				if (valueStr.equals("")) {
					row[colIndex] = null;
				} else {
					// A parse failure falls through to the generic catch below and is shown as a
					// warning; the slot keeps its old value.
					row[colIndex] = Util.createNumber(valueStr);
				}
			}
			Number[] lastRow = null;

			ArrayList<Number[]> coords = getCoords();
			if (coords.size() != 0) {
				lastRow = coords.get(coords.size() - 1);
			}
			if (lastRow == null || lastRow[0] != null || lastRow[1] != null || lastRow[2] != null
					|| lastRow[3] != null || lastRow[4] != null || lastRow[5] != null || lastRow[6] != null
					|| lastRow[7] != null) { //check if last row is not empty (without checking Label)
				if (coords.size() < LicenseGC3.getMaxTableRows()) {
					addNewRow(Graph.newRow());
				}
				if (GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isTableLabel()) {
					GraphManager.getInstance().getCurrentGraph().getLabels().add("");
				}
			}
			// During an ExcelAdapter paste each cell skips the redraw and the trace update.
			if (!ExcelAdapter.isPasting) {
				MainPanel.getInstance().draw(MainPanel.EVENT_ENTER);
				rowSelected(row);
			}
		} catch (CancelException e) {

		} catch (Exception e) {
			e.printStackTrace();
			Util.reportWarning((e.getMessage() == null) ? "Invalid entry!" : e.getMessage());
		}
	}

	/**
	 * The label column is taken as visible index 2 in 2D and 3 in 3D, and only in label tables.
	 */
	private boolean isLabelColumn(int col) {
		DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
		return drawAttributes.isTableLabel()
				&& ((col == 2 && drawAttributes.is2D()) || (col == 3 && drawAttributes.is3D()));
	}

	/**
	 * Private so the only instance is the one returned by getInstance().
	 */
	private TablePanel() {

	}

	public static TablePanel getInstance() {
		return instance;
	}

	public void addRow() //Insert at selected row
	{
		// Refused once the row count reaches the limit in a limited edition.
		if (isLimitedEditionAddPaste()) {
			return;
		}
		TableView<Number[]> table = MainPanel.getInstance().table;
		int selectedIndex = table.getSelectionModel().getSelectedIndex();
		// Inserts above the selected row, or at the top when nothing is selected, with a blank
		// label at the same index.
		int row = selectedIndex == -1 ? 0 : selectedIndex;
		addNewRow(row, Graph.newRow());
		if (GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isTableLabel()) {
			GraphManager.getInstance().getCurrentGraph().getLabels().add(row, "");
		}
		table.getSelectionModel().clearAndSelect(row);
		table.requestFocus();
		// A non-table graph is converted to a table instead of the keypress redraw.
		if (!GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isTable()) {
			MainPanel.getInstance().convertGraphToTable();
		} else {
			MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		}
	}

	public void removeRow() {
		TableView<Number[]> table = MainPanel.getInstance().table;

		// Does nothing without a selection.
		int row = table.getSelectionModel().getSelectedIndex();
		if (row == -1) {
			return;
		}
		removeRow(row);
		// Selection stays at the same index, or moves to the new last row when the last one was
		// removed; with no rows left nothing is selected. Example: 3 rows, removing index 2 leaves
		// 2 rows and min(2, 1) selects index 1.
		row = Math.min(row, getCoords().size() - 1);
		if (row >= 0) {
			table.getSelectionModel().clearAndSelect(row);
		}
		if (!GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isTable()) {
			MainPanel.getInstance().convertGraphToTable();
		} else {
			MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		}
		table.requestFocus();
	}

	//If a graph is selected:
	//rebuild column names and schedule a table refresh, else clear the table
	public synchronized void update() {
		Graph graph = GraphManager.getInstance().getCurrentGraph();

		if (graph != null) {
			final DrawAttributes drawAttributes = graph.getDrawAttributes();
			ArrayList<String> newColumns = drawAttributes.getAllParamVariables();
			// A copy is made so that renaming axis columns below leaves the list from the draw
			// attributes untouched.
			columns = new ArrayList<>(newColumns);

			AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
			boolean zAlreadyFound = false;
			// Scanning backwards, every x and y and only the last z are replaced by the sheet's
			// axis labels; an earlier z keeps its name.
			for (int i = columns.size() - 1; i >= 0; i--) {
				if (columns.get(i).equals("x")) {
					columns.set(i, axisAttributes.getLabelX());
				} else if (columns.get(i).equals("y")) {
					columns.set(i, axisAttributes.getLabelY());
				} else if (columns.get(i).equals("z") && !zAlreadyFound) {
					columns.set(i, axisAttributes.getLabelZ());
					zAlreadyFound = true;
				}
			}
			// Each call pushes the request time forward. One thread sleeps in 500 ms steps until
			// 500 ms pass with no new request, then runs set(). Example: calls at 0 and 300 ms; it
			// checks at 0 (0 < 500), at about 500 (200 < 500), and at about 1000 (700 >= 500) it
			// runs set().
			tableRefreshRequestTime = System.currentTimeMillis();
			if (tableRefreshThread == null) {
				tableRefreshThread = new Thread(() -> {
					while (true) {
						int delay = 500; //wait until no new refresh request came in for this delay
						if (System.currentTimeMillis() - tableRefreshRequestTime >= delay) {
							break;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Cleared before set() so that a request arriving during set() starts a new
					// thread.
					tableRefreshThread = null;
					set();
				});
				tableRefreshThread.start();
			}

		} else {
			// With no current graph the table items are emptied while the columns are left as they
			// are.
			MainPanel.getInstance().table.getItems().clear();
		}
	}

	protected boolean isLimitedEditionImportExport(int n) {
		String msg = "Cannot import or export coordinates tables with more than " + LicenseGC3.getMaxTableRows()
				+ " rows in " + License.getEdition() + "!";
		// True only when n exceeds the row limit and the license check reports a limited edition
		// for tables.
		return n > LicenseGC3.getMaxTableRows() && License.isLimitedEdition(License.Feature.TABLE, msg, true);
	}

	public boolean isLimitedEditionAddPaste() {
		String msg = "Cannot add more than " + LicenseGC3.getMaxTableRows() + " rows in " + License.getEdition() + "!";
		// Unlike the import check, this triggers at the limit itself, since one more row would
		// exceed it.
		return getRowCount() >= LicenseGC3.getMaxTableRows() && License.isLimitedEdition(License.Feature.TABLE, msg, true);
	}

	/**
	 * Replaces a graph's coordinates and labels with the contents of a CSV file. The first line
	 * picks the separator and, when it holds known headers, maps file columns to slots and may
	 * switch the graph's type, coordinate system or data type. Without headers, values follow
	 * toColumnIndex, and an ambiguous file may prompt for row or grid layout. Lines with bad
	 * numbers are skipped and counted; rows are cut to the limit, and the exceptions for no data
	 * or skipped lines come after the rows are stored but before the table is rebuilt.
	 */
	public void openFile(File file, Graph graph, boolean isLive) throws FileNotFoundException {
		System.out.println("Importing coordinates..." + file);
		ArrayList<Number[]> coords = graph.getCoordinates();
		coords.clear();
		graph.clearLabels();
		// colMap: file column to row slot, where -1 means the column is ignored.
		int[] colMap = new int[Graph.MAX_TABLE_COLS];
		for (int i = 0; i < Graph.MAX_TABLE_COLS; i++) colMap[i] = -1;
		DrawAttributes drawAttributes = graph.getDrawAttributes();
		int ignoredRows = 0;
		String line;
		String errorMsg = "";
		int errorRow = 0;
		int errorCol = 0;
		int fileCols = 0;
		boolean hasHeader = false;

		Scanner scanner = new Scanner(file);

		char csvSeparator = ',';
		// A first pass reads only the first line to choose the separator, checking semicolon, then
		// tab, then comma. Example: "1;2,5" uses ';'. A non-empty first line with none of them is
		// rejected; an empty file keeps the comma.
		if (scanner.hasNextLine()) {
			String firstLineStr = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "");
			scanner.close();
			if (firstLineStr.indexOf(';') != -1) {
				csvSeparator = ';';
			} else if (firstLineStr.indexOf('\t') != -1) {
				csvSeparator = '\t';
			} else if (firstLineStr.indexOf(',') != -1) {
				csvSeparator = ',';
			} else {
				throw new RuntimeException("Invalid csv file: Missing comma or tab sepators.");
			}
		}
		scanner = new Scanner(file);

		// Splits the first line on the separator, counting fileCols. Recognised names,
		// case-insensitive, set a slot and hasHeader; unknown names, including numbers, leave -1,
		// so a numeric first line is later read as data.
		if (scanner.hasNextLine()) {
			String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "");
			int indexOfComma;
			do {
				indexOfComma = s.indexOf(csvSeparator);
				String header;
				if (indexOfComma == -1) {
					header = s.trim();
				} else {
					header = s.substring(0, indexOfComma).trim();
					s = s.substring(indexOfComma + 1);
				}
				fileCols++;
				if (header.equalsIgnoreCase("x")) {
					colMap[fileCols - 1] = 5;
					hasHeader = true;
				} else if (header.equalsIgnoreCase("y")) {
					colMap[fileCols - 1] = 6;
					hasHeader = true;
				} else if (header.equalsIgnoreCase("z")) {
					colMap[fileCols - 1] = 7;
					hasHeader = true;
					drawAttributes.setGraphType(DrawAttributes.GRAPH_3D);
				} else if (header.equalsIgnoreCase("theta")) {
					colMap[fileCols - 1] = 2;
					hasHeader = true;
					drawAttributes.setCoordinates(DrawAttributes.COORD_POLAR);
				} else if (header.equalsIgnoreCase("phi")) {
					colMap[fileCols - 1] = 3;
					hasHeader = true;
					drawAttributes.setCoordinates(DrawAttributes.COORD_POLAR);
					drawAttributes.setPolar3D(DrawAttributes.POLAR_SPHERICAL);
				} else if (header.equalsIgnoreCase("height")) {
					colMap[fileCols - 1] = 3;
					hasHeader = true;
					drawAttributes.setCoordinates(DrawAttributes.COORD_POLAR);
					drawAttributes.setPolar3D(DrawAttributes.POLAR_CYLINDRICAL);
				} else if (header.equalsIgnoreCase("r") && drawAttributes.is2D()) {
					colMap[fileCols - 1] = 3;
					hasHeader = true;
					drawAttributes.setCoordinates(DrawAttributes.COORD_POLAR);
				} else if (header.equalsIgnoreCase("r") && drawAttributes.is3D()) {
					colMap[fileCols - 1] = 4;
					hasHeader = true;
					drawAttributes.setCoordinates(DrawAttributes.COORD_POLAR);
				} else if (header.equalsIgnoreCase("w") || header.equalsIgnoreCase("Color")) {
					colMap[fileCols - 1] = 8;
					hasHeader = true;
					drawAttributes.setDataType(DrawAttributes.DataType.TableColorIndex);
				} else if (header.equalsIgnoreCase("Label")) {
					colMap[fileCols - 1] = LABEL_FLAG;
					hasHeader = true;

					drawAttributes.setDataType(DrawAttributes.DataType.TableLabel);
				}
			} while (indexOfComma != -1);
		}

		if (!isLive) {
			importGrids = false;
		}

		// With a header, errorRow starts at 1 so data lines are counted from the second line.
		if (hasHeader) {
			errorRow = 1;
		} else {
			scanner.close(); //reopen at row 1
			scanner = new Scanner(file);
			if (fileCols != 0) {
				if (drawAttributes.is2D() || (drawAttributes.is3D() && fileCols == 3) || //unambiguous pick
						drawAttributes.isTableLabel() || drawAttributes.isTableColorIndex()) {
					//do nothing since row/grid option isn't available
				} else {
					// Otherwise the user is asked whether each line is one point or a grid; a live
					// import keeps the earlier answer.
					ButtonType grid = new ButtonType("Grid");
					if (!isLive) {
						importGrids = grid == Util.showAlertAndWait(Alert.AlertType.CONFIRMATION,
								"In this file, are the coordinates represented by each row or each grid?",
								new ButtonType("Row"),
								grid);
					}
				}
				// cols is the column count from the last set(), that is, the current table's
				// width.
				if (!isLive && !importGrids && cols != fileCols) {
					String message = "There are " + fileCols + " columns in file but there are " + cols
							+ " columns available for current graph type.\n"
							+ "The coordinates will be imported anyways.";
					Util.reportWarning(message);
				}
			}
		}
		// Row mode: each non-blank line becomes one row of MAX_TABLE_COLS slots. With a header,
		// colMap places each value; otherwise toColumnIndex does, and in a label table the column
		// mapped to slot 8 is read as the label. Fields past fileCols are ignored.
		if (!importGrids) {
			while (scanner.hasNextLine()) {
				line = "";
				try {
					String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "").replaceAll(BOM_STRING, "");
					line = s;
					if (ignoredRows == 0) { //stores row of 1st invalid number
						errorRow++;
					}
					// Lines holding only separators and blanks are skipped, but they still count
					// toward errorRow.
					if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty()) {
						continue;
					}
					Number[] newRow = new Number[Graph.MAX_TABLE_COLS];
					String label = "";
					int i = 0;
					int indexOfComma;
					// A trailing separator lets the loop read the last field like the others.
					s = s + csvSeparator;
					while ((indexOfComma = s.indexOf(csvSeparator)) != -1 && i < fileCols
							&& i < toColumnIndex.length) {
						String numStr = s.substring(0, indexOfComma).trim();
						if (ignoredRows == 0) { //stores value and column of 1st invalid number
							errorMsg = numStr;
							errorCol = i + 1;
						}
						if (hasHeader) {
							if (colMap[i] == LABEL_FLAG) {
								label = numStr;
							} else if (colMap[i] != -1) {
								// A NumberFormatException from any field drops the whole line,
								// since the label and the row are added only after the loop.
								newRow[colMap[i]] = Util.createNumber(numStr);
							}
						} else if (drawAttributes.isTableLabel() && toColumnIndex[i] == 8) //if column=4d
						{
							label = numStr; //create an extra graph label
						} else if (toColumnIndex[i] != -1) {
							newRow[toColumnIndex[i]] = Util.createNumber(numStr);
						}
						i++;
						s = s.substring(indexOfComma + 1);
					} //end of 1 row (1 line)
					if (drawAttributes.isTableLabel()) {
						graph.getLabels().add(label); // before its row: the labels made on first use hold a blank for each row
					}
					coords.add(newRow);
				} catch (NumberFormatException err) {
					ignoredRows++;
					System.out.println("ImportRows Error: " + line);
				}
			}
		} else {
			// Grid mode: the first line holds column keys (its first cell is skipped), each later
			// line starts with a row key, and every further cell becomes a point (row key, column
			// key, value) in slots 5, 6, 7. Example: key line ",10,20" and line "1,3,4" give
			// (1,10,3) and (1,20,4).
			Number[] firstRow = new Number[fileCols];
			boolean firstLine = true;
			while (scanner.hasNextLine()) {
				line = "";
				try {
					String s = scanner.nextLine().trim().replaceAll(BOM_QUOTES, "").replaceAll(BOM_STRING, "");
					line = s;
					if (ignoredRows == 0) { //stores row of 1st invalid number
						errorRow++;
					}
					if (s.isEmpty() || s.replace(csvSeparator, ' ').trim().isEmpty()) {
						continue;
					}
					int i = 0;
					s = s + csvSeparator;
					Number firstNumberOfThisRow = null;
					int indexOfComma;
					while ((indexOfComma = s.indexOf(csvSeparator)) != -1 && i < fileCols) {
						String numStr = s.substring(0, indexOfComma).trim();
						if (ignoredRows == 0) { //stores value of 1st invalid number
							errorMsg = numStr;
						}
						if (firstLine) {
							firstRow[i] = i == 0 ? null : Util.createNumber(numStr);
						} else {
							if (i == 0) {
								firstNumberOfThisRow = Util.createNumber(numStr);
							} else {
								coords.add(new Number[] { null, null, null, null, null, firstNumberOfThisRow,
										firstRow[i], Util.createNumber(numStr), null });
								if (drawAttributes.isTableLabel()) {
									graph.getLabels().add("");
								}
							}
						}
						i++;
						s = s.substring(indexOfComma + 1);
					} //end of 1 row (1 line)
					firstLine = false;
				} catch (NumberFormatException err) {
					ignoredRows++;
					System.out.println("ImportRows Error: " + line);
				}
			}
		}
		scanner.close();
		// Once the license check reports a limit, later files in the batch skip it; rows past the
		// limit are then dropped from the end.
		if (!foundOverLimit && isLimitedEditionImportExport(coords.size())) {
			foundOverLimit = true;
		}
		while (coords.size() > LicenseGC3.getMaxTableRows()) {
			coords.remove(coords.size() - 1);
		}
		// No rows: the exception names the field recorded when parsing first failed, or says no
		// numbers were found when nothing was recorded.
		if (coords.isEmpty()) {
			String message;
			if (errorMsg.isEmpty()) {
				message = "Could not find any valid numbers in the file!";
				throw new RuntimeException("Could not find any valid numbers in the file!");
			} else {
				message = "The file contains invalid number:\n" + errorMsg;
				throw new RuntimeException(message);
			}
		} else if (ignoredRows != 0) {
			String message = "" + ignoredRows + " row" + (ignoredRows > 1 ? "s" : "")
					+ " contained invalid numbers and " + (ignoredRows > 1 ? "were" : "was") + " not imported. ";
			message += coords.size() + " row" + (coords.size() > 1 ? "s were" : " was") + " imported successfully.\n";
			message += "First invalid number is at [row=" + (errorRow) + ", col=" + errorCol + "] with this value: ";
			message += (errorMsg.isEmpty() ? "empty" : errorMsg);
			throw new RuntimeException(message += "\n");
		}
		// Only the current graph's table is rebuilt; a live table also refreshes its name first.
		if (graph == GraphManager.getInstance().getCurrentGraph()) {
			if (graph.getDrawAttributes().isLiveTable()) {
				graph.updateTableName();
			}
			set();
		}
	}

	public void exportCoordinates() {

		// Writes the visible columns of the current rows as comma-separated text: a header line
		// from the column names, then one line per row. A row stops at its first empty cell, and
		// in label tables the label follows the last comma. Relies on cols, columns and
		// toColumnIndex from the last update() and set().
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		if (graph == null) {
			Util.showMessageDialog(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
			return;
		}
		if (isLimitedEditionImportExport(getRowCount())) {
			return;
		}
		DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
		if (!drawAttributes.isGraph()) {
			Util.showMessageDialog(Alert.AlertType.WARNING,
					"The selected equation is not not a graph! Only graphs can be exported.\nPlease click on a graph equation then try again.");
			return;
		}
		File file = MainPanel.getInstance().showFileChooser(true, "csv", "Comma Separated Values");
		if (file != null) {
			System.out.println("Exporting coordinates..." + file);
			try {
				FileWriter out = new FileWriter(file);
				StringBuilder s = new StringBuilder();
				boolean alreadyFoundZ = false;
				for (int i = 0; i < cols; i++) {
					String columnName = columns.get(i);
					// Names equal to the first two spherical names are written as theta and phi,
					// and the first z of a cylindrical graph as height, matching the headers
					// openFile recognises.
					if (columnName.equals(DrawAttributes.SPHERICAL[0])) {
						columnName = "theta";
					} else if (columnName.equals(DrawAttributes.SPHERICAL[1])) {
						columnName = "phi";
					} else if (columnName.equalsIgnoreCase("z") && !alreadyFoundZ && drawAttributes.isCylindrical()) {
						columnName = "height";
						alreadyFoundZ = true;
					}
					s.append(columnName).append(i < cols - 1 ? "," : "");
				}
				out.write(s + "\n");

				ArrayList<Number[]> coords = getCoords();
				for (int rowIndex = 0; rowIndex < coords.size(); rowIndex++) {
					Number[] row = coords.get(rowIndex);
					s = new StringBuilder();
					for (int i = 0; i < cols; i++) {
						Number val = row[drawAttributes.isDrawIntersection() ? i : toColumnIndex[i]];
						if (val == null) {
							break;
						}
						s.append(val.toString()).append(",");
					}
					if (drawAttributes.isTableLabel()) {
						s.append(GraphManager.getInstance().getCurrentGraph().getLabels().get(rowIndex));
					}
					out.write(s + "\n");
				}
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				Util.reportError(e);
			}
		}
	}

	public void importCoordinates() {
		try {
			// Imports one or more CSV files. The first fills the current equation's graph, and
			// each further file gets a new equation named by its file name in brackets. The
			// columns and the table are rebuilt after the first file only.
			Graph graph = GraphManager.getInstance().getCurrentGraph();
			if (graph == null) {
				Util.showMessageDialog(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
				return;
			}
			List<File> files = MainPanel.getInstance().showFileChooserMulti("csv", "Comma Separated Values");
			if (files == null) {
				return;
			}

			// Clears the live file and polls once a second until the graph reports that its live
			// thread has stopped.
			graph.getDrawAttributes().setLiveTableFile(null);
			while (graph.isLiveTableThreadRunning()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
			int i = eqPanels.indexOf(GraphManager.getInstance().getCurrentEqPanel());
			EquationPanel newPanel = GraphManager.getInstance().getCurrentEqPanel();
			boolean isFirstFile = true;
			foundOverLimit = false;
			for (File file : files) {
				if (!isFirstFile) {
					// Each new panel is taken from the position just after the one filled last.
					MainPanel.getInstance().insertEquation("", true, newPanel, false);
					i++;
					newPanel = eqPanels.get(i);
				}
				MainPanel.setLock(true);
				newPanel.getEqTextField(1).setText("[" + file.getName() + "]");
				MainPanel.setLock(false);

				Graph newGraph = GraphManager.getInstance().get(newPanel);
				DrawAttributes drawAttributes = newGraph.getDrawAttributes();
				// The graph must be in table mode before openFile fills its coordinates.
				if (!drawAttributes.isTable()) {
					drawAttributes.switchTableAttributes(true, false);
				}
				openFile(file, newGraph, false);
				if (isFirstFile) {
					update(); //rebuild table column headers and use set()
					isFirstFile = false;
				}

			}
			// Several files, or a successful zoom-all, trigger a full recompute; otherwise a
			// keypress redraw.
			if (files.size() > 1 || GraphManager.getInstance().zoomAll(graph)) {
				MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
			} else { //don't rescale, autoscale isn't available, or files.size() < 2
				MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
			}

		} catch (Throwable e) //covers VM error 'out of memory...'
		{
			Util.reportError(e);
		}
	}

	public void importCoordinatesLive() //WARNING: only 1 file allowed
	{
		try {
			// Stores the chosen file as the graph's live table file, then loads it once now with
			// isLive false, so the grid question may be asked; the table is then rebuilt and the
			// graph drawn.
			Graph graph = GraphManager.getInstance().getCurrentGraph();
			if (graph == null) {
				Util.showMessageDialog(Alert.AlertType.WARNING, NONE_SELECTED_ERROR);
				return;
			}
			File file = MainPanel.getInstance().showFileChooser(false, "csv", "Comma Separated Values");
			if (file != null) {
				DrawAttributes drawAttributes = graph.getDrawAttributes();
				if (!drawAttributes.isTable()) {
					drawAttributes.switchTableAttributes(true, false);
				}
				drawAttributes.setLiveTableFile(file);
				foundOverLimit = false;
				openFile(file, graph, false);
				update(); //rebuild table column headers and use set()
				graph.draw();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Util.reportError(e);
		}
	}

	//selects the table row closest to the given point
	public void selectRow(Number pX, Number pY, Number pZ) {
		boolean is3D = GraphManager.getInstance().getCurrentGraph().getDrawAttributes().is3D();
		MathLib<Number> math = Evaluator.getInstance().getMath();
		// Outside 3D, a z equal to zero returns at once without selecting anything.
		if (!is3D && math.compare(pZ, math.zero()) == 0) {
			return;
		}
		// Finds the row with the smallest squared Euclidean distance, computed in doubles, over
		// slots 0 to 2 for intersections or 5 to 7 otherwise. Rows missing x or y, or z in 3D, are
		// skipped, and on a tie the earlier row is kept.
		ArrayList<Number[]> coords = getCoords();
		double distance = Double.MAX_VALUE;
		int resultRow = -1;
		for (int i = 0; i < coords.size(); i++) {
			Number x, y, z;
			if (GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isDrawIntersection()) {
				x = coords.get(i)[0];
				y = coords.get(i)[1];
				z = coords.get(i)[2];
			} else {
				x = coords.get(i)[5];
				y = coords.get(i)[6];
				z = coords.get(i)[7];
			}
			if (x == null || y == null || (is3D && z == null)) {
				continue;
			}
			Number two = math.createNumber(2.0);
			Number dx = math.pow(math.subtract(x, pX), two);
			Number dy = math.pow(math.subtract(y, pY), two);
			Number dz = math.pow(math.subtract(z, pZ), two);
			double distance_i = dx.doubleValue() + dy.doubleValue() + dz.doubleValue();
			if (distance_i < distance) {
				distance = distance_i;
				resultRow = i;
			}
		}
		if (resultRow != -1) { //select row
			int scrollToRow = resultRow;
			// Selection and scrolling are posted to the FX thread.
			Platform.runLater(() -> {
				TableView<Number[]> table = MainPanel.getInstance().table;
				table.getSelectionModel().clearAndSelect(scrollToRow);
				table.scrollTo(scrollToRow);
			});
		}
	}

	/**
	 * Moves the trace marker to the row's point and shows its coordinates. Rows longer than three
	 * slots are read from slots 5 to 7, shorter ones from 0 to 2. With x or y missing, or z
	 * missing in 3D, the result text is cleared and the marker is hidden for non-table or
	 * point-drawn graphs. Any exception is printed.
	 */
	public void rowSelected(Number[] row) {
		if (row == null) {
			return;
		}
		final int n = row.length;
		try {
			Number x, y, z;
			if (n > 3) { //coordinates are at 5,6,7
				x = row[5];
				y = row[6];
				z = row[7];
			} else { //intersections are at 0,1,2
				x = row[0];
				y = row[1];
				z = row[2];
			}
			DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
			boolean is2D = drawAttributes.is2D();
			Sheet sheet = is2D ? GraphManager.getInstance().getSheet2D() : GraphManager.getInstance().getSheet3D();
			TextArea resultTextArea = MainPanel.getInstance().getResultTextArea();
			if (x == null || y == null || (z == null && !is2D)) {
				if (!drawAttributes.isTable() || drawAttributes.isDrawPoints()) {
					sheet.setTraceSphereVisible(false);
				}
				resultTextArea.setText("");
				return;
			}

			AxisAttributes axisAttributes = sheet.getAxis().getAxisAttributes();
			// The marker draw flag is false for surfaces and planes.
			sheet.drawTraceSphere(!drawAttributes.isDrawSurface() && !drawAttributes.isDrawPlanes());
			sheet.moveTraceSphere(axisAttributes.toAxisCoordX(x), axisAttributes.toAxisCoordY(y),
					is2D ? 0 : axisAttributes.toAxisCoordZ(z));
			Sheet.displayCoordinatesResult(x, y, is2D ? null : z);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Both add helpers update the graph's list and the table items together so their indices stay
	 * equal; callers add matching labels themselves.
	 */
	private void addNewRow(Number[] newRow) {
		getCoords().add(newRow);
		MainPanel.getInstance().table.getItems().add(newRow);
	}

	private void addNewRow(int row, Number[] newRow) {
		getCoords().add(row, newRow);
		MainPanel.getInstance().table.getItems().add(row, newRow);
	}

	/**
	 * Removes the label first, then the row, from every list at the same index.
	 */
	private void removeRow(int row) {
		if (GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isTableLabel()) {
			GraphManager.getInstance().getCurrentGraph().getLabels().remove(row);
		}
		getCoords().remove(row);
		MainPanel.getInstance().table.getItems().remove(row);
	}
}

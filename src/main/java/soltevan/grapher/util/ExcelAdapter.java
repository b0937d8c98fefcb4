package soltevan.grapher.util;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;

/**
 * Copy and paste of table cells through the clipboard as tab-separated text, the way spreadsheets exchange them.
 */
public class ExcelAdapter
{
	/** True while a paste commits its cells, so that the graph is redrawn once at the end */
	public static boolean isPasting = false;

	private static final KeyCombination COPY = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
	private static final KeyCombination PASTE = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);

	private final TableView<Number[]> table;

	/**
	 * Lets the table copy its selected rows (Ctrl+C) and paste clipboard cells from its focused cell on (Ctrl+V).
	 */
	public ExcelAdapter(TableView<Number[]> table)
	{
		this.table = table;
		// Multiple selection lets a copy take several rows.
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (table.getEditingCell() != null)
				return; // The cell editor handles its own clipboard

			if (COPY.match(e))
			{
				copy();
				e.consume();
			}
			else if (PASTE.match(e))
			{
				paste();
				e.consume();
			}
		});
	}

	/**
	 * Copies the selected rows (or the selected cells' columns of them) as lines of tab-separated cells.
	 */
	public void copy()
	{
		List<Integer> rows = new ArrayList<Integer>(table.getSelectionModel().getSelectedIndices());
		// Indices come in the order selected; sorting writes the rows top to bottom.
		rows.sort(null);

		if (rows.isEmpty())
			return;

		int firstColumn = 0;
		int lastColumn = table.getVisibleLeafColumns().size() - 1;

		// Spans from the leftmost to the rightmost selected column over every row, a rectangle
		// even where some cells in it are not selected.
		if (table.getSelectionModel().isCellSelectionEnabled())
		{
			firstColumn = Integer.MAX_VALUE;
			lastColumn = -1;

			for (TablePosition<?, ?> position : table.getSelectionModel().getSelectedCells())
			{
				firstColumn = Math.min(firstColumn, position.getColumn());
				lastColumn = Math.max(lastColumn, position.getColumn());
			}
		}

		StringBuilder text = new StringBuilder();

		for (int row : rows)
		{
			for (int col = firstColumn; col <= lastColumn; col++)
			{
				// Counts visible leaf columns, so hidden columns are skipped and nested ones count
				// singly.
				Object value = table.getVisibleLeafColumn(col).getCellData(row);

				if (col > firstColumn)
					text.append('\t');

				text.append(value == null ? "" : value.toString());
			}

			// Every line ends in a newline; paste's split drops the trailing empty string it
			// leaves.
			text.append('\n');
		}

		ClipboardContent content = new ClipboardContent();
		content.putString(text.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	/**
	 * Pastes tab-separated lines from the focused cell on, each cell committed as if typed into it.
	 */
	@SuppressWarnings("unchecked")
	public void paste()
	{
		String text = Clipboard.getSystemClipboard().getString();

		if (text == null || text.isEmpty() || TablePanel.getInstance().isLimitedEditionAddPaste())
			return;

		TablePosition<Number[], ?> focused = table.getFocusModel().getFocusedCell();
		// Falls back to the selected row, or row 0 when none is selected (-1).
		int startRow = Math.max(0, focused != null && focused.getRow() >= 0 ? focused.getRow() : table.getSelectionModel().getSelectedIndex());
		// Without cell selection a paste always starts at the first column.
		int startCol = focused != null && focused.getColumn() >= 0 && table.getSelectionModel().isCellSelectionEnabled() ? focused.getColumn() : 0;
		String[] lines = text.split("\r\n|\n|\r");
		Number[] lastRow = null;
		isPasting = true;

		try
		{
			for (int r = 0; r < lines.length; r++)
			{
				int row = startRow + r;

				if (row >= table.getItems().size())
					break; // The table only grows a row once its last row holds a value

				// Limit -1 keeps trailing empty cells, so "1\t\t" gives three cells and columns
				// stay aligned.
				String[] cells = lines[r].split("\t", -1);

				// Cells beyond the last visible column are dropped.
				for (int c = 0; c < cells.length && startCol + c < table.getVisibleLeafColumns().size(); c++)
				{
					TableColumn<Number[], String> column = (TableColumn<Number[], String>) table.getVisibleLeafColumn(startCol + c);
					TablePosition<Number[], String> position = new TablePosition<Number[], String>(table, row, column);

					// Commit through the column's own edit handler, as a finished cell edit does
					Event.fireEvent(column, new TableColumn.CellEditEvent<Number[], String>(table, position,
							TableColumn.editCommitEvent(), cells[c].trim()));
				}

				lastRow = table.getItems().get(row);
			}
		}
		finally
		{
			// Cleared in finally, so a failing edit handler cannot leave it set.
			isPasting = false;
		}

		// Redraws and selects once, and only when at least one row was pasted.
		if (lastRow != null)
		{
			table.refresh();
			MainPanel.getInstance().draw(MainPanel.EVENT_ENTER);
			TablePanel.getInstance().rowSelected(lastRow);
		}
	}
}

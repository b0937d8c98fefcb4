/*
 * Controls the calculator keypad. Key presses become text inserted into the equation panel that
 * FunctionManager reports as current; display operators are turned into ASCII and function names
 * get an opening bracket. A list shows sorted variable and function names for double-click
 * insertion, and up to three keys show variable names. Grid cells from row FIX_ROWS and column 5
 * onward hold user-chosen shortcut keys, stored in LibraryDB and applied by updateCustomeKeys at
 * start-up and after each change made through the right-click menu. The angle-unit and fraction
 * controls write to Config and ask MainPanel to recompute.
 */
package soltevan.calculator.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import javax.swing.JButton;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class Keyboard {

    /**
     * First grid row of the customizable key area. A button in grid row r is stored as shortcut
     * row r - 3.
     */
    private static final int FIX_ROWS = 3;

    // static instance
    private static Keyboard instance;

    /**
     * Unicode minus, multiplication and division signs shown on the keys; handleKeyAction turns
     * them into -, * and /.
     */
    private static final String SUBTRACT_OP = "\u2212";
    private static final String MULT_OP = "\u00d7";
    private static final String DIV_OP = "\u00f7";

    @FXML
    private RadioButton degree;
    @FXML
    private RadioButton radian;
    @FXML
    private RadioButton gradian;
    @FXML
    private Button x;
    @FXML
    private Button y;
    @FXML
    private Button z;
    @FXML
    private ListView<String> list;
    @FXML
    private CheckBox fraction;
    @FXML
    private GridPane root;
    @FXML
    private HBox units;

    // Builds a description of the function key under the mouse pointer
    MouseAdapter mouseHover = new MouseAdapter() {
        String orgDescription = null;
        // Holds the text built on mouse entry; it is cleared again on exit.
        String des = null;

        // Picks a fixed help text for built-in keys by label. Any other label is looked up in the
        // function library, taking its definition up to the first '=' plus the library
        // description, so a definition such as f(x)=x^2 gives the line f(x). If nothing is found,
        // or the result is empty, the key label itself becomes the description.
        @Override
        public void mouseEntered(MouseEvent e) {
            // The event source is cast to a Swing JButton to read its label.
            String txt = ((JButton) e.getSource()).getText();
            if (txt.equals("sin")) {
                des = "Sine: sin(v), where v is the value of angle in radians.\nExample: sin(3.14), sin(x)";
            } else if (txt.equals("cos")) {
                des = "Cosine: cos(v), where v is the value of angle in radians.\nExample: cos(3.14), cos(x)";
            } else if (txt.equals("tan")) {
                des = "Tangent: tan(v), where v is the value of angle in radians.\nExample: tan(3.14), tan(x)";
            } else if (txt.equals("sinh")) {
                des = "Hyperbolic Sine: sinh(v), where v is the value of hyperbolic angle in radians.\nExample: sinh(3.14), sinh(x)";
            } else if (txt.equals("cosh")) {
                des = "Hyperbolic Cosine: cosh(v), where v is the value of hyperbolic angle in radians.\nExample: cosh(3.14), cosh(x)";
            } else if (txt.equals("tanh")) {
                des = "Hyperbolic Tangent: tanh(v), where v is the value of hyperbolic angle in radians.\nExample: tanh(3.14), tanh(x)";
            } else if (txt.equals("asin")) {
                des = "Arcsine: asin(v), where v is a value in [-1,+1] range.\nExample: asin(-0.5), asin(x)";
            } else if (txt.equals("acos")) {
                des = "Arccosine: acos(v), where v is a value in [-1,+1] range.\nExample: acos(-0.5), acos(x)";
            } else if (txt.equals("atan")) {
                des = "Arctangent: atan(v), where v is a value in [-1,+1] range.\nExample: atan(-0.5), atan(x)";
            } else if (txt.equals("atan2")) {
                des = "Arctangent: atan2(v1,v2) is same as atan(v1/v2) but it returns the correct angle for -Pi to +Pi range.\nExample: atan2(2,-3), atan2(x,-2)";
            } else if (txt.equals("fraction")) {
                des = "fraction(v) returns only the fraction part of the decimal value v. \nExample: fraction(110.025) -> returns 0.025";
            } else if (txt.equals("rand")) {
                des = "rand() returns a random number in the [0.0,1.0] range.\nExample: rand() -> may return 0.12512615";
            } else if (txt.equals("round")) {
                des = "round(v) returns closes integer to decimal value v.\nExample: round(5.623) -> returns 6.0";
            } else if (txt.equals("int")) {
                des = "int(v) returns only the integer part of the decimal value v.\nExample: int(5.623) -> returns 5.0";
            } else if (txt.equals("min")) {
                des = "min(v1,v2) returns the smallest of values v1 and v2.\nExample: min(5,8), min(x, 10)";
            } else if (txt.equals("max")) {
                des = "max(v1,v2) returns the largest of values v1 and v2.\nExample: min(5,8), min(x, 10)";
            } else if (txt.equals("log")) {
                des = "log(v) returns the logarithm base 10 of value v.\nExample: log(125.2), log(x)";
            } else if (txt.equals("ln")) {
                des = "ln(v) returns the logarithm base e of value v.\nExample: ln(125.2), ln(x)";
            } else if (txt.equals("\u221a")) {
                des = "\u221av returns the squared root of value v.\nExample: \u221a25 -> returns 5";
            } else if (txt.equals("rootn")) {
                des = "rootn(n,v) returns the root base n of value v.\nExample: root(3,-8) -> returns -2";
            } else if (txt.equals("n!")) {
                des = "n! returns the factorial of n.\nExample: 5! -> returns 120";
            } else if (txt.equals("abs")) {
                des = "abs(v) returns the absolute value of v.\nExample: abs(-4.5), abs(x)";
            } else if (txt.equals("ceil")) {
                des = "ceil(v) returns the rounded up integer of decimal value v.\nExample: ceil(5.01) -> returns 6.0";
            } else if (txt.equals("floor")) {
                des = "floor(v) returns the rounded down integer of decimal value v.\nExample: floor(5.99) -> returns 5.0";
            } else if (txt.equals("^")) {
                des = "x^y raises x to the power of y and returns the result.\nExample: 3^2 -> returns 9";
            } else if (txt.equals(MULT_OP)) {
                des = "x*y multiplies x by y and returns the result.\nExample: 3*2 -> returns 6";
            } else if (txt.equals(DIV_OP)) {
                des = "x/y divides x by y and returns the result.\nExample: 3/2 -> returns 1.5";
            } else {
                LibraryInfo info = LibraryDB.getInstance().getFunction(txt);
                if (info != null) {
                    des = info.getFunctions().subSequence(0, info.getFunctions().indexOf('=')) + "\n"
                            + info.getDescription();
                }
            }
            if (des == null || des.equals("")) {
                des = txt;
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Clearing here stops an old text from being kept when the next key has neither a
            // fixed nor a library description.
            des = null;
        }
    };

    /**
     * The popup-trigger test follows the platform's convention for a right-click. A key with empty
     * text opens the menu on any click so that it can be assigned a function.
     */
    @FXML
    private void handleKeyClick(javafx.scene.input.MouseEvent e) {
    	// Check for mouse right-click or an empty key
        if (e.isPopupTrigger() || (((javafx.scene.control.Button) e.getSource()).getText().isEmpty())) {
        	// Track right-click event
        	Util.analyticsTrackFeature("KeypadPopup");
        	
        	// Show customize keypad key popup menu  
        	showCustomizeShortkeyPopup(e);
        }
    }

    /**
     * Publishes this controller for getInstance, replacing any earlier one.
     */
    public Keyboard() {
        instance = this;
    }

    /**
     * Called by the FXML loader after the fields are injected. When License.isSMC() is true, the
     * x, y and z keys are hidden and unmanaged so they take no layout space, and the angle and
     * fraction controls are set from Config. Otherwise the units box is removed from the layout
     * instead. Saved shortcuts are applied last in both cases.
     */
    @FXML
    private void initialize() {
        if (License.isSMC()) {
            x.setVisible(false);
            y.setVisible(false);
            z.setVisible(false);
            x.setManaged(false);
            y.setManaged(false);
            z.setManaged(false);
            degree.setSelected(Config.getInstance().getAngleUnit() == Evaluator.ANGLE_DEGREE);
            radian.setSelected(Config.getInstance().getAngleUnit() == Evaluator.ANGLE_RADIAN);
            gradian.setSelected(Config.getInstance().getAngleUnit() == Evaluator.ANGLE_GRADIAN);
            fraction.setSelected(Config.getInstance().isFraction());
        } else {
            units.setVisible(false);
            units.setManaged(false);
        }

        updateCustomeKeys();
    }

    public static Keyboard getInstance() {
        return instance;
    }

    /**
     * Does nothing when no equation panel is current. Built-in functions get '(' appended, except
     * the square-root sign, which is written as a prefix such as √25. A library function gets '('
     * only when its definition has '(' before '='. Example: sin becomes sin(, while a library
     * entry defined as c=3 stays c.
     */
    @FXML
    public void handleKeyAction(ActionEvent e) {
    	// Track keypad button pressed
    	Util.analyticsTrackFeature("KeypadPressed");
    	
        if (FunctionManager.getInstance().getCurrentEqPanel() != null) {
            String func = ((Button) e.getSource()).getText();

            if (MathExpression.FUNCTIONS.get(func) != null) {
                if (!func.equals("\u221a")) {
                    func = func + "(";
                }
            } else {
                LibraryInfo info = LibraryDB.getInstance().getFunction(func);
                if (info != null) {
                    int indexOfBracket = info.getFunctions().indexOf('(');
                    if (indexOfBracket != -1 && indexOfBracket < info.getFunctions().indexOf('=')) {
                        func = func + "(";
                    }
                }
            }

            // Display symbols become their ASCII operators, and the factorial key labelled n!
            // inserts just !.
            switch (func) {
                case SUBTRACT_OP:
                    func = "-";
                    break;
                case MULT_OP:
                    func = "*";
                    break;
                case DIV_OP:
                    func = "/";
                    break;
                case "n!":
                    func = "!";
                    break;
            }

            FunctionManager.getInstance().getCurrentEqPanel().insertText(func);
        }
    }

    /**
     * Merges variable and function names and sorts them. The list is set on the FX thread, so this
     * method can be called from any thread. A name found in both tables appears twice.
     */
    public void updateVarList() {
        List<String> v = new ArrayList<>();
        v.addAll(Evaluator.getInstance().getVarTable().keySet());
        v.addAll(Evaluator.getInstance().getFuncTable().keySet());
        Collections.sort(v);
        Platform.runLater(() -> list.setItems(FXCollections.observableArrayList(v)));
    }

    /**
     * Only a double click inserts a name; a null selection, such as a click on an empty list,
     * inserts nothing.
     */
    @FXML
    private void handleListClick(javafx.scene.input.MouseEvent e) {
        if (e.getClickCount() >= 2) {
        	// Track user inserting list item
        	Util.analyticsTrackFeature("KeypadList");
        	
            String s = list.getSelectionModel().getSelectedItem();
            if (s != null) {
                FunctionManager.getInstance().getCurrentEqPanel().insertText(s);
            }
        }
    }

    /**
     * Fills x, y and z from vars in order; extra entries are ignored and keys with no entry are
     * hidden. Example: {"a","b"} shows a and b and hides z. Only visibility changes, so hidden
     * keys still take up their grid space.
     */
    public void setVariablesKeys(String[] vars) {
        int i = 0;
        if (vars.length > i) {
            x.setText(vars[i]);
            x.setVisible(true);
        } else {
            x.setVisible(false);
        }
        i = 1;
        if (vars.length > i) {
            y.setText(vars[i]);
            y.setVisible(true);
        } else {
            y.setVisible(false);
        }
        i = 2;
        if (vars.length > i) {
            z.setText(vars[i]);
            z.setVisible(true);
        } else {
            z.setVisible(false);
        }
    }

    /**
     * Builds a context menu of every library function, grouped by category and then subcategory,
     * where the value All means no group at that level. menuMap caches Menu objects by name so
     * each group is created only once. Choosing an item relabels the clicked key and stores it as
     * the shortcut at (row - FIX_ROWS, column - 5). It then reapplies all shortcuts so column
     * spans follow the new label.
     */
    private void showCustomizeShortkeyPopup(javafx.scene.input.MouseEvent event) {
        ContextMenu popup = new ContextMenu();
        Map<String, Menu> menuMap = new HashMap<>();
        for (LibraryInfo function : LibraryDB.getInstance().getFunctions()) {
            String category = function.getCategory();
            Menu categoryMenu = null;
            if (!category.equals("All")) {
                categoryMenu = menuMap.get(category);
                if (categoryMenu == null) {
                    categoryMenu = new Menu(category);
                    menuMap.put(category, categoryMenu);
                }
            }
            String subcategory = function.getSubcategory();
            Menu subcategoryMenu = null;
            if (!subcategory.equals("All")) {
                subcategoryMenu = menuMap.get(subcategory);
                if (subcategoryMenu == null) {
                    subcategoryMenu = new Menu(subcategory);
                    menuMap.put(subcategory, subcategoryMenu);
                }
            }

            Button button = (Button) event.getSource();
            MenuItem mi = new MenuItem(function.getName());
            mi.setOnAction((ActionEvent e1) -> {
                String funcName = ((MenuItem) e1.getSource()).getText();
                button.setText(funcName);
                int i = GridPane.getRowIndex(button) - FIX_ROWS;
                int j = GridPane.getColumnIndex(button) - 5;
                LibraryDB.getInstance().setFunctionShortcut(funcName, i, j);
                updateCustomeKeys();
            });

            // With no group the item goes at the top level, and with only a category it goes in
            // that category. With only a subcategory it goes in the subcategory, which sits at the
            // top level. With both, the subcategory is nested inside the category. The contains
            // checks stop a group menu from being added twice.
            if (categoryMenu == null && subcategoryMenu == null) {
                popup.getItems().add(mi);
            } else {
                if (categoryMenu != null) {
                    if (!popup.getItems().contains(categoryMenu)) {
                        popup.getItems().add(categoryMenu);
                    }
                    if (subcategoryMenu == null) {
                        categoryMenu.getItems().add(mi);
                    }
                }
                if (subcategoryMenu != null) {
                    subcategoryMenu.getItems().add(mi);
                    if (categoryMenu == null) {
                        if (!popup.getItems().contains(subcategoryMenu)) {
                            popup.getItems().add(subcategoryMenu);
                        }
                    } else if (!categoryMenu.getItems().contains(subcategoryMenu)) {
                        categoryMenu.getItems().add(subcategoryMenu);
                    }
                }
            }
        }
        // Opens at the mouse's screen position, anchored to the clicked key.
        popup.show((javafx.scene.Node) event.getSource(), event.getScreenX(), event.getScreenY());
    }

    /**
     * Collects shortcut keys into a 10 by 2 table indexed by (row - FIX_ROWS, column - 5),
     * skipping buttons that have no explicit grid index or lie outside that area. For each slot
     * with a stored shortcut, the label is set. A label longer than two characters in the left
     * column spans both columns and hides the right key; a shorter one clears the span and shows
     * the right key again. Example: sinh in slot (0,0) hides (0,1), and ln there shows it again.
     * Slots with no stored shortcut keep their FXML text.
     */
    private void updateCustomeKeys() {
        // Update custom keys
        Button[][] customButtons = new Button[4 * 2 + 2][2];
        for (Node node : root.getChildren()) {
            if (node instanceof Button) {
                Button button = (Button) node;
                Integer rowIndex = GridPane.getRowIndex(button);
                // Null means no row index was set on this button.
                if (rowIndex == null) {
                    continue;
                }
                int i = rowIndex - FIX_ROWS;
                if (i < 0) {
                    continue;
                }
                Integer columnIndex = GridPane.getColumnIndex(button);
                if (columnIndex == null) {
                    continue;
                }
                int j = columnIndex - 5;
                if (j < 0) {
                    continue;
                }
                customButtons[i][j] = button;
            }
        }
        for (int i = 0; i < customButtons.length; i++) {
            for (int j = 0; j < customButtons[i].length; j++) {
                Button button = customButtons[i][j];
                String buttonText = LibraryDB.getInstance().getFunctionShortcut(i, j);
                if (buttonText != null) {
                    customButtons[i][j].setText(buttonText);
                    if (buttonText.length() > 2) {
                        if (j == 0) {
                            GridPane.setColumnSpan(button, 2);
                            customButtons[i][j + 1].setVisible(false);
                        }
                    } else {
                        // Null removes the span constraint, so the key goes back to one column.
                        GridPane.setColumnSpan(button, null);
                        if (j == 0) {
                            customButtons[i][j + 1].setVisible(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Config is written only when this button ends up selected. MainPanel recomputes either way so
     * the shown results follow the current unit.
     */
    @FXML
    private void handleDegree() {
        if (degree.isSelected()) {
            Config.getInstance().setAngleUnit(Evaluator.ANGLE_DEGREE);
        }
        MainPanel.getInstance().recompute();
    }

    /**
     * Same pattern as handleDegree, for radians.
     */
    @FXML
    private void HandleRadian() {
        if (radian.isSelected()) {
            Config.getInstance().setAngleUnit(Evaluator.ANGLE_RADIAN);
        }
        MainPanel.getInstance().recompute();
    }

    /**
     * Same pattern as handleDegree, for gradians.
     */
    @FXML
    private void handleGradian() {
        if (gradian.isSelected()) {
            Config.getInstance().setAngleUnit(Evaluator.ANGLE_GRADIAN);
        }
        MainPanel.getInstance().recompute();
    }

    /**
     * Stores the checkbox state as the fraction setting and recomputes the results with it.
     */
    @FXML
    private void handleFraction() {
        Config.getInstance().setFraction(fraction.isSelected());
        MainPanel.getInstance().recompute();
    }
}

/*
 * Holds one Function per equation line, plus the ordered list of line panels, and recomputes the
 * lines on a compute thread. calculateAll clears the evaluator's variable and function tables,
 * then parses and evaluates each checked panel in list order, so names an earlier line defines are
 * known to later ones. Results and errors are handed back to the JavaFX controls through
 * Platform.runLater. The single instance exists only after init. The current panel decides which
 * line's error may pop up and which line writes into the main result area.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Util;

/**
 *
 * Keeps the equation lines with their functions and computes them in order:
 * what an earlier line defines is known to the later ones.
 */
public class FunctionManager {
    /**
     * Set only by init; getInstance returns null before init has run.
     */
    protected static FunctionManager instance;

    /**
     * Parsed state per line, filled by add or lazily by get.
     */
    protected final Map<EquationPanel, Function> functions = new HashMap<>();
    /**
     * The order of this list is the order of computation; loops walk a copy so that changes to the
     * list during a pass don't disturb them.
     */
    protected final ArrayList<EquationPanel> eqPanels = new ArrayList<>();
    protected EquationPanel currentEqPanel;
    /**
     * Handed unchanged to each MathExpression that newExpression builds; this class only reads it.
     */
    protected ArrayList<String> validVariables;

    public static void init() {
        instance = new FunctionManager();
    }

    public static FunctionManager getInstance() {
        return instance;
    }

    protected FunctionManager() {
    }

    /**
     * Never returns null: a panel with no entry gets a fresh Function, which is stored so that
     * later calls return the same object.
     */
    public Function get(EquationPanel key) {
        Function func = functions.get(key);
        if (func == null) { // a line inserted without its function, such as a new variable's
            func = new Function(key);
            functions.put(key, func);
        }
        return func;
    }

    public void add(EquationPanel key, Function func) {
        functions.put(key, func);
    }

    public void remove(EquationPanel key) {
        functions.remove(key);
    }

    public Collection<Function> getAll() {
        return functions.values();
    }

    public void clear() {
        functions.clear();
    }

    public ArrayList<EquationPanel> getEqPanels() {
        return eqPanels;
    }

    public EquationPanel getCurrentEqPanel() {
        return currentEqPanel;
    }

    public void setCurrentEqPanel(EquationPanel currentEqPanel) {
        this.currentEqPanel = currentEqPanel;
    }

    /**
     * The panel is captured in a local, so a later setCurrentEqPanel doesn't change which field
     * gets focus when the queued request runs on the FX thread.
     */
    public void focusCurrentEqPanel() {
        EquationPanel panel = currentEqPanel;
        if (panel != null) {
            Platform.runLater(() -> panel.getEqTextFieldCurrent().requestFocus());
        }
    }

    /**
     * Unlike get, creates nothing: null when there is no current panel or it has no entry.
     */
    public Function getCurrentGraph() {
        return currentEqPanel == null ? null : functions.get(currentEqPanel);
    }

    public ArrayList<String> getValidVariables() {
        return validVariables;
    }

    /**
     * Recomputes the enabled lines on the compute thread, then inserts the lines of the new names
     * of all lines, or of the current line when Enter was pressed.
     */
    public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
        ComputeThread.addNewThread(new ComputeThread() {
            @Override
            protected void compute() {
                // The one-argument overload rebuilds the tables from scratch before any variables
                // are inserted.
                calculateAll(showErrorAndInsertVariablesForCurrentEquation);
                if (insertAllVariables) {
                    // Walks a copy, so panels that insertVariables adds to eqPanels are neither
                    // visited nor able to break the loop with a concurrent modification.
                    for (EquationPanel panel : new ArrayList<>(eqPanels)) {
                        insertVariables(panel);
                    }
                } else if (showErrorAndInsertVariablesForCurrentEquation && eqPanel != null) {
                    insertVariables(eqPanel);
                }
            }
        });
    }

    /**
     * Recomputes the enabled lines in order; the error of the current line pops up when asked.
     */
    public void calculateAll(boolean showErrorForCurrentEquation) {
        // The tables are emptied first, so names defined by lines that are now unchecked or
        // deleted disappear; each checked line puts its names back as it is computed.
        Evaluator<? extends Number> evaluator = Evaluator.getInstance();
        evaluator.getVarTable().clear();
        evaluator.getFuncTable().clear();

        for (EquationPanel panel : new ArrayList<>(eqPanels)) {
            BigMath.checkThread();
            if (panel.getEqCheckBox().isSelected()) {
                // Unchecked lines are skipped entirely, so their names stay undefined for later
                // lines; only the current line may pop up its error, and only when asked.
                calculate(panel, showErrorForCurrentEquation && panel == currentEqPanel);
            }
        }

        // The main result and the keyboard's variable list are refreshed once, after every line
        // has been computed.
        MainPanel.getInstance().updateMainResult();
        Keyboard.getInstance().updateVarList();
    }

    /**
     * Index 1 is the line's first equation field; a null text means the field's own text is read.
     */
    public void calculate(EquationPanel panel, boolean popErrorMsg) {
        calculate(panel, 1, popErrorMsg, null);
    }

    /**
     * Parses equation index of the panel (or the given text) into its function and evaluates it.
     */
    protected void calculate(EquationPanel panel, int index, boolean popErrorMsg, String text) {
        Function func = get(panel);
        TextField eqTextField = panel.getEqTextField(index);
        // The main result area is passed only for the current line, so errors of other lines never
        // appear there.
        TextField eqResultTextField = isShowEqResult(panel) ? panel.getEqResultTextField() : null;
        TextArea eqResultTextArea = panel == currentEqPanel ? MainPanel.getInstance().getResultTextArea() : null;
        if (text == null) {
            text = eqTextField.getText();
        }

        try {
            // Cleared before parsing, so when newExpression throws the function holds null rather
            // than the line's previous expression.
            func.setEquation(index, null); // a line that doesn't parse has no expression
            // Blank text gives no expression and an empty result, which clears the result field.
            MathExpression expression = text.trim().isEmpty() ? null : newExpression(func, text, false);
            func.setEquation(index, expression);

            String result = "";
            // Only an evaluable expression that is neither a function definition nor a comment
            // gets a value; the other cases leave the result "".
            if (expression != null && func.isEvaluate() && !expression.isFunction() && !MathExpression.isComment(text)) {
                result = evaluate(expression);
                expression.setResultText(result);
            }

            String resultText = result;
            // Controls are changed on the FX thread, because this method runs on the compute
            // thread.
            Platform.runLater(() -> {
                eqTextField.setTooltip(null);
                if (eqResultTextField != null) {
                    eqResultTextField.setText(resultText);
                }
            });
        } catch (CancelException e) {
            // Rethrown untouched, so a cancel is not shown as this line's error and it ends the
            // caller's loop.
            throw e;
        } catch (RuntimeException | StackOverflowError e) {
            // A message-less exception falls back to "Invalid entry!".
            String errMsg = e instanceof StackOverflowError ? "Stack Overflow!" : e.getMessage();
            displayError(eqTextField, eqResultTextField, eqResultTextArea, func, popErrorMsg, errMsg == null ? "Invalid entry!" : errMsg);
        }
    }

    /**
     * An equation is solved for its single new name; with two new names it throws with "...this
     * one has 2.". An empty solution list gives "No solution found.", otherwise the expression's
     * own result string. Any other expression is evaluated and formatted by Util.roundCalResult.
     */
    private String evaluate(MathExpression expression) {
        if (expression.isEquation()) {
            List<String> unknowns = expression.getNewExpressionNames();
            if (unknowns.size() != 1) {
                throw new NAResultException("An equation is solved for one unknown; this one has " + unknowns.size() + ".");
            }
            List<Number> solutions = EquationSolver.getInstance().solve(expression, unknowns.get(0), null, null);
            return solutions.isEmpty() ? "No solution found." : expression.getResultStr();
        }
        return Util.roundCalResult(Evaluator.getInstance().evaluate(expression, true));
    }

    /**
     * Only the first equation field is looked at, and equations are skipped.
     */
    private void insertVariables(EquationPanel panel) {
        MathExpression expression = get(panel).getEquation(1);
        if (expression != null && !expression.isEquation()) { // an equation's unknown needs no line
            MainPanel.getInstance().addEquationVariables(panel);
        }
    }

    /**
     * Shows the error in place of the result; it pops up when asked.
     */
    protected void displayError(TextField eqTextField, TextField eqResultTextField, TextArea eqResultTextArea, Function func, boolean popErrorMsg, String errMsg) {
        // The tooltip and result texts change on the FX thread; the popup goes through
        // Util.reportError, which moves to that thread itself.
        Platform.runLater(() -> {
            eqTextField.setTooltip(new Tooltip(errMsg));
            if (eqResultTextField != null) {
                eqResultTextField.setText(errMsg);
            }
            if (eqResultTextArea != null) {
                eqResultTextArea.setText(errMsg);
            }
        });
        if (popErrorMsg) {
            Util.reportError(errMsg);
        }
    }

    /**
     * A hook for subclasses; as it always returns true here, calculate always obtains the result
     * field.
     */
    protected boolean isShowEqResult(EquationPanel panel) {
        return true;
    }

    /**
     * A hook for subclasses; calculate always calls it with isImplicit false.
     */
    protected MathExpression newExpression(Function func, String text, boolean isImplicit) {
        return new MathExpression(text, validVariables, isImplicit, true);
    }
}

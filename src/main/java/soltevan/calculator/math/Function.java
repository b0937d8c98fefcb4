/*
 * Links one calculator equation to its GUI panel and routes result text between the two.
 */
package soltevan.calculator.math;

import javafx.scene.control.Tooltip;

import soltevan.calculator.gui.EquationPanel;

/**
 *
 * Calculator Function
 */
public class Function {
    /**
     * When null, results are read from and written to the panel's result field instead.
     */
    protected MathExpression equation;
    protected EquationPanel eqPanel;

    public Function(EquationPanel eqPanel) {
        this.eqPanel = eqPanel;
    }

    public MathExpression getEquation(int index) {
        return equation;
    }

    public void setEquation(int index, MathExpression expression) {
        this.equation = expression;
    }

    public EquationPanel getEqPanel() {
        return eqPanel;
    }

    public String getResultStr() {
        Tooltip tooltip = eqPanel.getEqTextFieldCurrent().getTooltip();
        String toolTipText = tooltip == null ? null : tooltip.getText();

        // A non-empty tooltip on the current text field takes precedence; otherwise the result
        // comes from the equation, or from the panel's result field when no equation is attached.
        if (toolTipText == null || toolTipText.isEmpty()) {
            if (equation == null) {
                return eqPanel.getEqResultTextField().getText();
            } else {
                return equation.getResultStr();
            }
        } else {
            return toolTipText;
        }
    }

    public void setResultStr(String result) {
        // Writes where getResultStr reads when there is no tooltip: the equation if one is set,
        // otherwise the result field.
        if (equation == null) {
            eqPanel.getEqResultTextField().setText(result);
        } else {
            equation.setResultText(result);
        }
    }

    public boolean isUsingPreviousEquation() {
        // False when no equation is attached.
        return equation != null && equation.isUsingPreviousEquation();
    }

    public boolean isEvaluate() {
        // Whether this equation is evaluated follows the panel's checkbox.
        return eqPanel.getEqCheckBox().isSelected();
    }
}

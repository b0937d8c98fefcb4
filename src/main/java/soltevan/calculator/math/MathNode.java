/*
 * A parse-tree node holding its source text, an optional fixed value and flags for negation,
 * percent and factorial. addChild appends a child and its operator together, so the two lists
 * always have the same length. The text and value are fixed at construction, while the flags and
 * FuncInfo can be changed later.
 */
package soltevan.calculator.math;

import java.util.ArrayList;

/**
 *
 * A node of the parse tree of a math expression. Operator i-1 joins child i-1 to child i;
 * a node with one child holds the code of the function applied to it (or a user function).
 */
public class MathNode {
    private final String equationStr;
    /**
     * Parallel to operators: index i of each list was added by the same addChild call.
     */
    private final ArrayList<MathNode> children = new ArrayList<>(2);
    private final ArrayList<Byte> operators = new ArrayList<>(2);
    private final Number value;
    private FuncInfo functions;
    private boolean negate;
    private boolean percentage;
    private boolean factorial;

    public MathNode(String equationStr) {
        this(equationStr, false, false, false);
    }

    public MathNode(String equationStr, boolean negate, boolean percentage, boolean factorial) {
        this(equationStr, negate, percentage, factorial, null);
    }

    /**
     * value and equationStr are final; the flags are only initial settings.
     */
    public MathNode(String equationStr, boolean negate, boolean percentage, boolean factorial, Number value) {
        this.equationStr = equationStr;
        this.negate = negate;
        this.percentage = percentage;
        this.factorial = factorial;
        this.value = value;
    }

    /**
     * The operator is stored as given, null included, so the two lists never drift apart.
     */
    public void addChild(MathNode child, Byte operator) {
        children.add(child);
        operators.add(operator);
    }

    public ArrayList<MathNode> getChildren() {
        return children;
    }

    public ArrayList<Byte> getOperators() {
        return operators;
    }

    public Number getValue() {
        return value;
    }

    public String getEquationStr() {
        return equationStr;
    }

    public FuncInfo getFunctions() {
        return functions;
    }

    public void setFunctions(FuncInfo functions) {
        this.functions = functions;
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public boolean isFactorial() {
        return factorial;
    }

    public void setFactorial(boolean factorial) {
        this.factorial = factorial;
    }

    @Override
    public String toString() {
        return equationStr;
    }
}

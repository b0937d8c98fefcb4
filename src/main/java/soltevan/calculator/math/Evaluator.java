/*
 * Evaluates parsed MathNode expression trees on a pluggable numeric backend (MathLib) and stores
 * results in a variable table. A public evaluate call first runs evaluateAllFunctions. That method
 * walks an explicit stack to compute every user-defined function call reachable in the tree. It
 * caches each result in that call's FuncInfo, keyed by the argument map. The recursive private
 * evaluate then walks the tree and reads function results only from those caches, so evaluating a
 * call whose cache was not filled raises NAResultException. Leaves resolve against parameters,
 * variables and then library functions, and trigonometric values are converted through the
 * configured angle unit.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;

/**
 *
 * Evaluates mathematical expression
 */
public class Evaluator<T extends Number> {
    /**
     * Angle-unit codes compared against Config's angle unit in getRadianAngle and getDisplayAngle;
     * any other value is treated as radians.
     */
    public static final int ANGLE_RADIAN = 1;
    public static final int ANGLE_DEGREE = 2;
    public static final int ANGLE_GRADIAN = 3;

    /**
     * Process-wide evaluator set through setInstance; the low-memory path in evaluate reads it to
     * reach the function table, so it has to be set before that path runs.
     */
    private static Evaluator<? extends Number> instance;

    /**
     * Named values: an assignment expression stores its result under its name and the previous
     * result goes under "~"; leaf lookup consults this table after function parameters.
     */
    private final Map<String, T> varTable = new HashMap<>();
    /**
     * Function definitions by name; in this class it is read only to clear each entry's cache
     * under low memory.
     */
    private final Map<String, FuncInfo> funcTable = new HashMap<>();

    /**
     * Backend that performs all arithmetic on T; Evaluator itself only compares values through
     * doubleValue.
     */
    private final MathLib<T> math;

    public static void setInstance(Evaluator<? extends Number> instance) {
        Evaluator.instance = instance;
    }

    public static Evaluator<? extends Number> getInstance() {
        return instance;
    }

    public Map<String, T> getVarTable() {
        return varTable;
    }

    public Map<String, FuncInfo> getFuncTable() {
        return funcTable;
    }

    public Evaluator(MathLib<T> math) {
        this.math = math;
    }

    /**
     * The cast goes through the raw type and is unchecked, so nothing here stops callers from
     * passing numbers of a type other than the backend's own T.
     */
    @SuppressWarnings("unchecked")
    public MathLib<Number> getMath() {
        return (MathLib<Number>) (MathLib) math;
    }

    /**
     * Runs the full public evaluate and converts its result with the backend's toBigDecimal.
     */
    public BigDecimal evaluateToBigDecimal(MathExpression mathExpression, boolean saveAsPrevResult) throws NAResultException {
        return math.toBigDecimal(evaluate(mathExpression, saveAsPrevResult));
    }

    /**
     * Fills the function caches first, then evaluates the tree; a non-null result is optionally
     * kept as "~" and, for an assignment expression, also stored under its name.
     */
    public T evaluate(MathExpression mathExpression, boolean saveAsPrevResult) throws NAResultException {
        // Under low memory each function cache is asked to clear; FuncInfo.clearCache empties only
        // caches above 100000 entries, and anything dropped is recomputed by evaluateAllFunctions
        // just below.
        if (MemoryWarningSystem.isLowMemory()) {
            System.out.println("Freeing memory!");
            for (FuncInfo f : Evaluator.getInstance().getFuncTable().values()) {
                f.clearCache();
            }
        }

        // Must run before the tree walk, because function nodes in the walk only read cached
        // results and throw when the cache has none.
        evaluateAllFunctions(mathExpression.getExpression(), null);
        T result = evaluate(mathExpression.getExpression(), null);

        // A null result is neither stored as "~" nor assigned to a variable.
        if (result != null) {
            if (saveAsPrevResult) {
                varTable.put("~", result);
            }
            if (mathExpression.isVariable()) {
                varTable.put(mathExpression.getName(), result);
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private T evaluate(MathNode root, Map<String, T> paramTable) throws NAResultException {
        if (root == null) {
            throw new NAResultException();
        }

        T val = null;

        if (root.getChildren().size() == 0) {
            if (root.getValue() != null)
                val = (T) root.getValue();
            else {
                // Lookup order is function parameters, then variables, then a library function;
                // the first non-null value wins, so a parameter hides a variable of the same name.
                if (paramTable != null)
                    val = paramTable.get(root.getEquationStr());
                if (val == null && varTable != null)
                    val = varTable.get(root.getEquationStr());
                if (val == null) {
                    // Library functions are held as definition text; only the part after the first
                    // '=' is parsed and evaluated as a fresh expression, without updating "~", so
                    // a text such as "g=2*pi" evaluates "2*pi".
                    LibraryInfo function = LibraryDB.getInstance().getFunction(root.getEquationStr());
                    if (function != null) {
                        val = evaluate(new MathExpression(function.getFunctions().substring(function.getFunctions().indexOf('=') + 1)), false);
                    }
                }
                // Nothing matched in any of the three sources, so the name has no value.
                if (val == null) {
                    throw new NAResultException("Missing value for '" + root.getEquationStr() + "' variable!");
                }
            }
        } else {
            // The first child's value is computed up front; unary operators use it as their
            // argument and binary folding uses it as the running left operand.
            MathNode child = root.getChildren().get(0);
            val = evaluate(child, paramTable);

            if (root.getChildren().size() == 1) {  // unary operators
                // A one-child node is a user-function call, a built-in chosen by operator code or,
                // with neither, simply passes its child's value on.
                if (root.getFunctions() != null) {
                    FuncInfo funcInfo = root.getFunctions();
                    // Parameter names come from the first definition; the first name is bound to
                    // the child's value and each further name to the matching sub-node of the
                    // child, evaluated with the caller's parameters.
                    MathExpression func = funcInfo.getFunctions().get(0);

                    Map<String, T> newParamTable = new HashMap<>();
                    newParamTable.put(func.getParamList().get(0), val);
                    for (int i = 1; i < func.getParamList().size(); i++) {
                        newParamTable.put(func.getParamList().get(i), evaluate(child.getChildren().get(i), paramTable));
                    }

                    // Reads the value evaluateAllFunctions cached for this exact argument map; the
                    // function body itself is not evaluated here.
                    val = (T) funcInfo.getCache(newParamTable);
                    if (val == null) {
                        // the cache does not contain correct value, but it might be due to lack of memory
                        throw new NAResultException();
                    }
                } else if (root.getOperators().get(0) != null) {
                    T bigResult = null;
                    // Codes 30 to 55 and 127 select built-ins; an unlisted code leaves bigResult
                    // null, and that null becomes the node's value.
                    switch (root.getOperators().get(0)) {
                        case 30: // asin
                            // The backend's inverse trigonometric results are in radians and are
                            // converted to the configured display unit.
                            bigResult = getDisplayAngle(math.asin(val));
                            break;
                        case 31: // acos
                            bigResult = getDisplayAngle(math.acos(val));
                            break;
                        case 32: // atan2
                            // atan2, n-th root, max and min read their two operands from the
                            // child's first two sub-nodes rather than from val.
                            bigResult = getDisplayAngle(math.atan2(evaluate(child.getChildren().get(0), paramTable), evaluate(child.getChildren().get(1), paramTable)));
                            break;
                        case 33: // atan
                            bigResult = getDisplayAngle(math.atan(val));
                            break;
                        case 34: // exp
                            bigResult = math.exp(val);
                            break;
                        case 35: // log base 10
                            bigResult = math.log(val, math.ten());
                            break;
                        case 36: // natural log
                            bigResult = math.log(val);
                            break;
                        case 37: // abs
                            bigResult = math.abs(val);
                            break;
                        case 38: { // n-th root
                            final T v1 = evaluate(child.getChildren().get(0), paramTable);
                            final T v2 = evaluate(child.getChildren().get(1), paramTable);
                            // root takes the radicand first, so the second sub-node is the
                            // radicand and the first is the degree: sub-nodes 3 and 27 give
                            // root(27, 3).
                            bigResult = math.root(v2, v1);
                            break;
                        }
                        case 39: // square root via root
                            bigResult = math.root(val, math.createNumber("2"));
                            break;
                        case 40: // ceiling
                            bigResult = math.ceiling(val);
                            break;
                        case 41: // floor
                            bigResult = math.floor(val);
                            break;
                        case 42: { // max
                            final T v1 = evaluate(child.getChildren().get(0), paramTable);
                            final T v2 = evaluate(child.getChildren().get(1), paramTable);
                            bigResult = math.max(v1, v2);
                            break;
                        }
                        case 43: { // min
                            final T v1 = evaluate(child.getChildren().get(0), paramTable);
                            final T v2 = evaluate(child.getChildren().get(1), paramTable);
                            bigResult = math.min(v1, v2);
                            break;
                        }
                        case 44: // integer part
                            bigResult = math.integer(val);
                            break;
                        case 45: // round
                            bigResult = math.round(val);
                            break;
                        case 46: // signum
                            bigResult = math.signum(val);
                            break;
                        case 47: // sinh
                            // The hyperbolic functions also get their argument converted from the
                            // configured angle unit, as sin, cos and tan do.
                            bigResult = math.sinh(getRadianAngle(val));
                            break;
                        case 48: // cosh
                            bigResult = math.cosh(getRadianAngle(val));
                            break;
                        case 49: // tanh
                            bigResult = math.tanh(getRadianAngle(val));
                            break;
                        case 50: { // fractional part
                            // The fractional part is taken from the absolute value, so -2.75 gives
                            // 2.75 minus integer(2.75).
                            T abs = math.abs(val);
                            bigResult = math.subtract(math.abs(val), math.integer(abs));
                            break;
                        }
                        case 51: // random
                            bigResult = math.random();
                            break;
                        case 52: // sin
                            bigResult = math.sin(getRadianAngle(val));
                            break;
                        case 53: // cos
                            bigResult = math.cos(getRadianAngle(val));
                            break;
                        case 54: // tan
                            bigResult = math.tan(getRadianAngle(val));
                            break;
                        case 55: // sqrt
                            bigResult = math.sqrt(val);
                            break;
                        case 127: // value passes through unchanged
                            bigResult = val;
                            break;
                    }
                    val = bigResult;
                }
            } else {
                // Folds strictly left to right: operator i-1 joins the running value and child i,
                // so children 2, 3 and 4 with subtract then multiply give (2-3)*4 = -4.
                for (int i = 1; i < root.getChildren().size(); i++) {
                    T childVal = evaluate(root.getChildren().get(i), paramTable);

                    boolean bool = false;

                    switch (root.getOperators().get(i - 1)) {
                        case 10: // add
                            val = math.add(val, childVal);
                            break;
                        case 11: // subtract
                            val = math.subtract(val, childVal);
                            break;
                        case 12: // multiply
                            val = math.multiply(val, childVal);
                            break;
                        case 13: // divide
                            val = math.divide(val, childVal);
                            break;
                        case 14: { // power
                            // An exponent of the form 1/z is evaluated as the z-th root instead of
                            // a power, so 8^(1/3) becomes root(8, 3) = 2. The match needs exactly
                            // two children, a divide operator and a literal first child equal to
                            // BigDecimal.ONE.
                            boolean usedRoot = false;
                            try { // 1/z
                                MathNode divChild = root.getChildren().get(1);
                                if (divChild.getChildren().size() == 2 &&
                                        divChild.getOperators().get(0) == 13 &&
                                        divChild.getChildren().get(0).getValue().equals(BigDecimal.ONE)) {

                                    usedRoot = true;
                                    val = math.root(val, evaluate(divChild.getChildren().get(1), paramTable));
                                }
                            } catch (RuntimeException e) {
                                if (usedRoot) {
                                    throw e;
                                }
                            }
                            if (!usedRoot) {
                                val = math.pow(val, childVal);
                            }
                            break;
                        }
                        case 15: // >=
                            // Comparisons use the double values of both sides and yield the
                            // backend's one or zero.
                            bool = val.doubleValue() >= childVal.doubleValue();
                            val = (bool ? math.one() : math.zero());
                            break;
                        case 16: // >
                            bool = val.doubleValue() > childVal.doubleValue();
                            val = (bool ? math.one() : math.zero());
                            break;
                        case 17: // <=
                            bool = val.doubleValue() <= childVal.doubleValue();
                            val = (bool ? math.one() : math.zero());
                            break;
                        case 18: // !=
                            bool = val.doubleValue() != childVal.doubleValue();
                            val = (bool ? math.one() : math.zero());
                            break;
                        case 19: // <
                            bool = val.doubleValue() < childVal.doubleValue();
                            val = (bool ? math.one() : math.zero());
                            break;
                        case 20: // ==
                            bool = val.doubleValue() == childVal.doubleValue();
                            val = (bool ? math.one() : math.zero());
                            break;
                        case 21: // and
                            // The logical operators treat a value as true only when it is at least
                            // 1, so 0.5 and 1 gives 0.
                            bool = val.doubleValue() >= 1. && childVal.doubleValue() >= 1.;
                            val = (bool ? math.one() : math.zero());
                            break;
                        case 22: // or
                            bool = val.doubleValue() >= 1. || childVal.doubleValue() >= 1.;
                            val = (bool ? math.one() : math.zero());
                            break;
                    }
                }
            }
        }

        // The postfix flags apply in this order: factorial, then percentage, then negation, so a
        // node with value 5 and all three flags gives -(120/100) = -1.2.
        if (root.isFactorial()) {
            val = math.factorial(val);
        }

        if (root.isPercentage()) {
            val = math.divide(val, math.createNumber("100"));
        }

        if (root.isNegate()) {
            val = math.neg(val);
        }

        return val;
    }
    /**
     * Converts an argument from the configured unit to radians: 90 degrees becomes 90*pi/180 =
     * pi/2, 100 gradians becomes 100*pi/200 = pi/2, and unknown units pass through.
     */
    private T getRadianAngle(T value) {
        switch (Config.getInstance().getAngleUnit()) {
            case ANGLE_RADIAN:
                return value;
            case ANGLE_DEGREE:
                return math.divide(math.multiply(value, math.pi()), math.createNumber("180"));
            case ANGLE_GRADIAN:
                return math.divide(math.multiply(value, math.pi()), math.createNumber("200"));
            default:
                return value;
        }

    }

    /**
     * The inverse of getRadianAngle, applied to results: pi/2 radians becomes 90 degrees or 100
     * gradians.
     */
    private T getDisplayAngle(T value) {
        switch (Config.getInstance().getAngleUnit()) {
            case ANGLE_RADIAN:
                return value;
            case ANGLE_DEGREE:
                return math.divide(math.multiply(value, math.createNumber("180")), math.pi());
            case ANGLE_GRADIAN:
                return math.divide(math.multiply(value, math.createNumber("200")), math.pi());
            default:
                return value;
        }

    }

    /**
     * One pending function call: the call node, the parameter map of the context it appears in,
     * and the chosen definition. The chosen definition is remembered so that revisiting the
     * element after its inner calls finish skips the condition search.
     */
    private class FunctionStackElement {
        public final MathNode node;
        public final Map<String, T> functionParameters;
        public MathExpression functionWithTrueCondition;

        public FunctionStackElement(MathNode node, Map<String, T> parameters) {
            this.node = node;
            this.functionParameters = parameters;
        }

        @Override
        public String toString() {
            return node.toString() + " <- " + functionParameters;
        }
    }

    /**
     * Computes and caches every user-function call under expression, finishing inner calls before
     * the call that needs them; nesting between calls is handled with an explicit stack rather
     * than recursion. Throws NAResultException when a call has no definition whose condition
     * holds.
     */
    private void evaluateAllFunctions(MathNode expression, Map<String, T> paramTable) {
        Stack<FunctionStackElement> functionsStack = new Stack<>();

        // at first find all the functions in the expression
        extractAllFunctions(expression, paramTable, functionsStack);

        // now go through all functions one-by-one and make sure that they are evaluated
        // also some functions might miss cache, because of running out of memory,
        // and therefore they have be computed again


        while (!functionsStack.isEmpty()) {
            BigMath.checkThread();

            // Peeks rather than pops, so the element stays on the stack until its own value is
            // cached.
            FunctionStackElement functionStackElement = functionsStack.lastElement();

            MathNode root = functionStackElement.node;
            Map<String, T> param = functionStackElement.functionParameters;

            FuncInfo funcInfo = root.getFunctions();

            // Arguments are evaluated again on each visit; calls inside them were pushed after
            // this element and so were computed earlier.
            Map<String, T> newParamTable = extractParameters(root, param);

            // A value may already be cached, for example by an earlier call with equal arguments,
            // in which case there is nothing left to do.
            if (funcInfo.getCache(newParamTable) != null) {
                functionsStack.pop();
                continue;
            }

            if (functionStackElement.functionWithTrueCondition == null) {
                // Definitions are tried in list order, and the first with no condition or with a
                // condition whose intValue is nonzero is chosen. A condition evaluating to 0.5
                // therefore counts as false. The condition's own calls are filled first by a
                // recursive call, and a condition that cannot be evaluated is treated as false.
                for (MathExpression func : funcInfo.getFunctions()) {
                    if (func.getCondition() == null) {
                        functionStackElement.functionWithTrueCondition = func;
                        break;
                    } else {
                        try {
                            evaluateAllFunctions(func.getCondition(), newParamTable);

                            if (evaluate(func.getCondition(), newParamTable).intValue() != 0) {
                                functionStackElement.functionWithTrueCondition = func;
                                break;
                            }
                        } catch (NAResultException e) {
                            // this might be fairly common if parameter are not set
                        }
                    }
                }
            }

            if (functionStackElement.functionWithTrueCondition == null) {
                throw new NAResultException();
            }

            if (functionStackElement.functionWithTrueCondition.getExpression() == null) {
                throw new NAResultException();
            }

            // Pushes the uncached calls found inside the chosen body. If none were added, the body
            // is evaluated now, cached under the argument map and popped. Otherwise the loop
            // computes the new calls first and returns here. For f(3) with body n*f(n-1), f(2),
            // f(1) and so on stack up until a body with no uncached calls is reached, and each
            // result is then cached while unwinding.
            final int size = functionsStack.size();
            extractAllFunctions(functionStackElement.functionWithTrueCondition.getExpression(), newParamTable, functionsStack);

            if (functionsStack.size() == size) {
                funcInfo.addCache(newParamTable, evaluate(functionStackElement.functionWithTrueCondition.getExpression(), newParamTable));
                functionsStack.pop();
            }
        }
    }

    /**
     * Builds a call's argument map by evaluating each argument node under param and binding it to
     * a parameter name of the function's first definition. With one parameter, the call node's own
     * children are the arguments. With more, the arguments are the children of its first child, so
     * f(2, 3) with parameters x, y gives {x=2, y=3}. Returns null if any argument cannot be
     * evaluated yet.
     */
    public Map<String, T> extractParameters(MathNode root, Map<String, T> param) {
        Map<String, T> newParamTable = new HashMap<>();
        FuncInfo funcInfo = root.getFunctions();

        ArrayList<String> paramList = funcInfo.getFunctions().get(0).getParamList();

        ArrayList<MathNode> paramNode;

        if (paramList.size() == 1) {
            paramNode = root.getChildren();
        } else {
            paramNode = root.getChildren().get(0).getChildren();
        }

        try {
            for (int i = 0; i < paramList.size(); i++) {
                newParamTable.put(paramList.get(i), evaluate(paramNode.get(i), param));
            }

            return newParamTable;
        } catch (NAResultException e) {
            return null;
        }
    }

    /**
     * Pushes, in pre-order, each function-call node under node that lacks a cached value, so calls
     * nested in another call's arguments land above it and are computed first. With a null
     * paramTable every call is pushed without a cache check, and the loop later pops the ones
     * already cached.
     */
    private void extractAllFunctions(MathNode node, Map<String, T> paramTable, Stack<FunctionStackElement> store) {
        if (node == null) {
            return;
        }

        if (node.getFunctions() != null) {
            if (paramTable == null || node.getFunctions().getCache(extractParameters(node, paramTable)) == null) {
                store.push(new FunctionStackElement(node, paramTable));
            }
        }

        for (MathNode child : node.getChildren()) {
            extractAllFunctions(child, paramTable, store);
        }

    }
}

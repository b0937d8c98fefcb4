/*
 * Turns one line of calculator input into a tree of MathNode objects and records what the line
 * declares or uses. The constructor strips quoted text and checks brackets. It then parses the
 * line as a plain expression, a variable assignment, a function definition with an optional
 * condition after a top-level semicolon, or an implicit equation. All paths end in the recursive
 * parse method, which peels signs and outer brackets, inserts implied multiplications and splits
 * on operators from lowest precedence up. It then tries numbers, functions, suffixes and names.
 * Lookups go through the shared Evaluator and LibraryDB, and the static tables and init flags are
 * shared by all instances.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Each instance holds one parsed input line: the original text, the resulting trees, what kind of
 * line it was, and the names it used or still needs declared; these fields are filled mainly while
 * the constructor runs.
 */
@SuppressWarnings("nls")
public class MathExpression {

    /**
     * The root sign is kept as a one-character string and scanning code compares only
     * ROOT.charAt(0). It is a one-parameter built-in, and addSpaceAfterSqrt separates it from a
     * following operand so it parses like 'sin x'.
     */
    public static final String ROOT = "√";

    /**
     * Code given to both ',' and ';' in operatorCodes, so each separated argument becomes a child
     * tagged 29. It lies between the operator codes 10 to 22 and the first function code 30, which
     * keeps the three ranges apart.
     */
    public static final byte COMMA = 29;
    /**
     * Separator between function parameters and arguments. It is mutable; when it is ';' the
     * semicolon that starts a function condition is only recognized outside brackets, see
     * findIndexOfSemicolon. Only ',' and ';' have entries in operatorCodes.
     */
    public static char PARAMETER_COMMA_CHAR = ',';
    /**
     * Decimal mark read by addMultiplications and isScientificNotation when deciding where a
     * number ends; a decimal mark inside an exponent makes isScientificNotation reject it.
     */
    public static char DECIMAL_CHAR = '.';
    public static char GROUP_CHAR = ',';
    /**
     * parse tries the groups in this order and splits on the first group present outside brackets,
     * so the lowest-precedence operator becomes the root and higher ones sit deeper. Order inside
     * a group matters too: '>=', '<=' and '<>' come before '>' and '<' so the two-character symbol
     * matches first at a position. 'and' and 'or' carry surrounding spaces so they are not found
     * inside names.
     */
    public static final String[][] BINARY_OPERATORS = { { " or " }, { " and " },
            { ">=", ">", "<=", "<>", "<", "=" }, { "+", "-" }, { "*", "/" }, { "^" } }; // ordered
                                                                                        // from
                                                                                        // lowest
                                                                                        // order
                                                                                        // of
                                                                                        // precedence
                                                                                        // to
                                                                                        // highest
    public static final Map<String, Byte> FUNCTIONS = new HashMap<String, Byte>(100);
    /**
     * Arity of built-ins that do not take exactly one argument; parseForFunctions treats a missing
     * entry as one parameter. rand takes none, so 'rand' and 'rand()' both parse.
     */
    public static final Map<String, Byte> FUNC_PARAM = new HashMap<String, Byte>(6);
    /**
     * The position matters: parse uses it to name the graph type in its error message, with 0 to 2
     * pointing to Cartesian, 3 and 4 to the polar-type graphs, 5 to Spherical, and 6 and 7 to
     * Parametric.
     */
    public static final String[] VARIABLES = { "x", "y", "z", "r", "\u03b8", "\u03c6", "u", "v" };
    /**
     * Code stored with each left operand by parseForOperator; the rightmost operand gets code 0.
     * For '1-2+3' the node has children 1 (code 11), 2 (code 10) and 3 (code 0).
     */
    public static final Map<String, Byte> operatorCodes = new HashMap<String, Byte>(15);
    static {
        operatorCodes.put("+", (byte) 10);
        operatorCodes.put("-", (byte) 11);
        operatorCodes.put("*", (byte) 12);
        operatorCodes.put("/", (byte) 13);
        operatorCodes.put("^", (byte) 14);
        operatorCodes.put(">=", (byte) 15);
        operatorCodes.put(">", (byte) 16);
        operatorCodes.put("<=", (byte) 17);
        operatorCodes.put("<>", (byte) 18);
        operatorCodes.put("<", (byte) 19);
        operatorCodes.put("=", (byte) 20);
        operatorCodes.put(" and ", (byte) 21);
        operatorCodes.put(" or ", (byte) 22);
        operatorCodes.put(",", COMMA);
        operatorCodes.put(";", COMMA);

    }
    private static final byte FUNC_BEGIN = 30;
    static {
        // Codes are handed out in insertion order from 30: asin is 30, rootn 38, and after the
        // skipped code ceil is 40, up to the root sign at 55. Inserting a name in the middle
        // shifts the code of every later entry.
        byte funcCode = FUNC_BEGIN;
        FUNCTIONS.put("asin", funcCode++);
        FUNCTIONS.put("acos", funcCode++);
        FUNCTIONS.put("atan2", funcCode++);
        FUNCTIONS.put("atan", funcCode++);
        FUNCTIONS.put("exp", funcCode++);
        FUNCTIONS.put("log", funcCode++);
        FUNCTIONS.put("ln", funcCode++);
        FUNCTIONS.put("abs", funcCode++);
        FUNCTIONS.put("rootn", funcCode++);
        funcCode++; // one code is skipped here
        FUNCTIONS.put("ceil", funcCode++);
        FUNCTIONS.put("floor", funcCode++);
        FUNCTIONS.put("max", funcCode++);
        FUNCTIONS.put("min", funcCode++);
        FUNCTIONS.put("int", funcCode++);
        FUNCTIONS.put("round", funcCode++);
        FUNCTIONS.put("sign", funcCode++);
        FUNCTIONS.put("sinh", funcCode++);
        FUNCTIONS.put("cosh", funcCode++);
        FUNCTIONS.put("tanh", funcCode++);
        FUNCTIONS.put("fraction", funcCode++);
        FUNCTIONS.put("rand", funcCode++);
        FUNCTIONS.put("sin", funcCode++);
        FUNCTIONS.put("cos", funcCode++);
        FUNCTIONS.put("tan", funcCode++);
        FUNCTIONS.put(ROOT, funcCode++);
    }
    static {
        // atan2, rootn, max and min take two arguments, which parseForFunctions splits on
        // PARAMETER_COMMA_CHAR.
        FUNC_PARAM.put("atan2", (byte) 2);
        FUNC_PARAM.put("rootn", (byte) 2);
        FUNC_PARAM.put("max", (byte) 2);
        FUNC_PARAM.put("min", (byte) 2);
        FUNC_PARAM.put("rand", (byte) 0);
    }

    /**
     * Static switches set by init and read by every instance: with includeXY the names in
     * VARIABLES are graph variables and reserved names; with autoDeclare an unknown name is
     * recorded in newExpressionNames instead of raising an error.
     */
    private static boolean includeXY = false;
    private static boolean autoDeclare = true;
    /**
     * Names met during parsing that are not declared yet. Variables are added once; for an unknown
     * function call a generated header such as 'g(x,y)' is added with no duplicate check.
     */
    private final ArrayList<String> newExpressionNames = new ArrayList<String>(3);
    /**
     * Graph variables found, stored in lowercase; each occurrence is added, so 'x*x' lists x
     * twice.
     */
    private final ArrayList<String> usedValidVariables = new ArrayList<String>(3); // x,y,etc.
    /**
     * Declared variables referenced, each kept once, plus custom functions called, which
     * parseForCustomFunctions adds on every call.
     */
    private final ArrayList<String> usedVariables = new ArrayList<String>(); // my
                                                                             // variables
                                                                             // and
                                                                             // functions
    private final String orgEquationStr; // original equation
    /**
     * Graph variables the caller allows. With includeXY on and this list null, any graph variable
     * in the text raises the 'cannot be used in this graph type' error.
     */
    private ArrayList<String> validVariables = null; // variables allowed in
                                                     // the equation (x,y)
    private MathNode expression = null; // variable
                                        // value/function/equation
    private ArrayList<String> paramList = null;
    /**
     * Parsed from the text after a top-level semicolon in a function definition, such as 'x>0' in
     * 'f(x)=x;x>0'; null for every other kind of line.
     */
    private MathNode condition = null; // condition
    private String name = null; // The name of the function or variable
    /**
     * Holds '...' until setResultText stores a result.
     */
    private String resultStr = "..."; // The cached result text
    private boolean isVariable = false;
    private boolean isFunction = false;
    private boolean isEquation = false;
    /**
     * Set when the line refers to the previous result through '~', including the doubled-operator
     * shorthand handled in the constructor.
     */
    private boolean isUsingPreviousEquation = false;

    /**
     * Sets the two static flags used by every later parse; before it is called includeXY is false
     * and autoDeclare is true.
     */
    public static void init( boolean useBigDecimal, boolean includeXY, boolean autoDeclare ) {
        MathExpression.includeXY = includeXY;
        MathExpression.autoDeclare = autoDeclare;
    }

    /**
     * No graph variables allowed, not implicit, and '=' permitted.
     */
    public MathExpression( String equation ) {
        this(equation, null, false, true);
    }

    /**
     * Same as the one-argument form, but with a list of graph variables that may appear in the
     * text.
     */
    public MathExpression( String equation, ArrayList<String> validVariables ) {
        this(equation, validVariables, false, true);
    }

    /**
     * Errors are reported as RuntimeException with a message meant for the user. isImplicit makes
     * any text with an assignment '=' parse as an equation; allowEqual false rejects any '=' at
     * all.
     */
    public MathExpression( String equation, ArrayList<String> validVariables,
            boolean isImplicit, boolean allowEqual ) {
        orgEquationStr = equation;
        this.validVariables = validVariables;
        // Quoted text goes first, so a '=', '|' or bracket inside a quote never affects the checks
        // below; the untouched text stays in orgEquationStr.
        equation = removeQuotes(equation);
        // Must run before parsing so '√x' becomes '√ x', which parseForFunctions accepts as a root
        // applied to x.
        equation = addSpaceAfterSqrt(equation);
        // indexOf finds any '=', so comparisons such as 'x>=1' are rejected here as well.
        if ( allowEqual == false && equation.indexOf('=') != -1 ) {
            throw new RuntimeException("Equal(=) sign cannot be used in non-implicit graph "
                    + "equation!");
        }
        if ( equation.indexOf('|') != -1 ) {
            throw new RuntimeException(
                    "The '|' character is invalid.\nPlease use abs(x) function instead if you need the absolute value of a number.");
        }
        isUsingPreviousEquation = false;
        String equationStr = equation.trim();
        // Blank input or '()' leaves expression null and every flag false.
        if ( equationStr.equals("") || equationStr.equals("()") ) {
            return;
        }
        // Bracket balance is checked once up front; the helpers below call indexOfClosingBraket
        // and rely on each '(' having a match.
        checkBrackets(equationStr);

        // Only the first '=' is considered. If it is part of '<=' or '>=', the whole line is a
        // non-assignment and parse treats '=' as a comparison.
        int eqIndex = equationStr.indexOf('=');
        if ( eqIndex > 0 ) {
            char beforeEq = equationStr.charAt(eqIndex - 1);
            if ( beforeEq == '<' || beforeEq == '>' ) {
                eqIndex = -1; // not assignment!
            }
        }
        String leftSide = null;
        String rightSide = null;
        // Example: 'f(x)=x;x>0' passes because the ';' follows the '=', while 'x;2' and 'a;b=1'
        // throw below.
        int indexOfSemicolon = findIndexOfSemicolon(equationStr);
        // semicolon must be used after the = sign
        if (eqIndex == -1 && indexOfSemicolon != -1 // no equal sign but there is a semicolon
                || indexOfSemicolon != -1 && eqIndex > indexOfSemicolon) {
            throw new RuntimeException("The condition symbol ; is only valid when declaring new functions. "
                    + "It must be at the end of declared function and before the condition.");
        }
        if ( eqIndex == -1 ) {
            // parse a non-assignment expression
            // Example: ++2 to mean ans + 2
            if (License.isSMC()
                    && (equationStr.startsWith("++") || equationStr.startsWith("--")
                            || equationStr.startsWith("**")       
                            || equationStr.startsWith("//")       
                            || equationStr.startsWith("^^") )
            ) {
                // When License.isSMC() is true, a leading doubled operator refers to the previous
                // result: '++2' becomes '~+2', an addition whose left operand is the '~' node, and
                // '--3' becomes '~-3', a subtraction because '~' is not an operator character
                // before the minus.
                equationStr = "~" + equationStr.substring(1);
                isUsingPreviousEquation = true;
            }
            expression = parse(equationStr);
        } else { // parse an assignment expression
            // For 'a = 5' the left side is 'a' and the right side '5'; both are trimmed before the
            // empty checks.
            leftSide = equationStr.substring(0, eqIndex).trim();
            rightSide = equationStr.substring(eqIndex + 1).trim();
            if ( leftSide.equals("") ) {
                throw new RuntimeException("Missing left side of = operator.");
            }
            if ( rightSide.equals("") ) {
                throw new RuntimeException("Missing right side of = operator.");
            }
            if ( isImplicit ) { // parsing implicit graph equations
                parseEquation(leftSide, rightSide);
                return;
            } else {
                // A plain name on the left makes a variable assignment; the name must not clash
                // with a reserved name, and the right side becomes the expression.
                if ( isValidVarName(leftSide) == true ) { // assign a variable
                    // value
                    isVariable = true;
                    name = leftSide;
                    checkNameConflict(name);
                    expression = parse(rightSide);
                    return;
                } else {
                    // The left side is a function header only if it has a '(' whose group closes
                    // at its last character: 'f(x)' qualifies, while 'f(x)+1' and '2x' do not and
                    // go to parseEquation.
                    int bracketStart = leftSide.indexOf('(');

                    if ( bracketStart == -1 // checks if there are no parameters
                            || // or the bracket does not close at the end of the left side
                            indexOfClosingBraket(leftSide.substring(bracketStart)) != leftSide
                                    .substring(bracketStart).length() - 1 ) {
                        // x = x-1 (in an implicit equation)
                        parseEquation(leftSide, rightSide);
                        return;
                    } else { // defining a function
                        isFunction = true;
                        // If the text before the bracket is not a valid name, as in '2(x)=3', the
                        // whole line including '=' is parsed as one expression, so '=' becomes a
                        // comparison.
                        name = leftSide.substring(0, bracketStart).trim();
                        if ( isValidVarName(name) == false ) {
                            // if the term left of the (...) is not a valid name
                            // then the whole text is parsed as an expression
                            expression = parse(equationStr);
                            return;
                        } else {
                            checkNameConflict(name);
                        }
                    }
                    String paramStr = leftSide.substring(bracketStart).trim();
                    if ( indexOfClosingBraket(paramStr) != paramStr.length() - 1 ) {
                        // there is an extra term beyond the closing bracket and
                        // therefore this is invalid function declaration
                        // in this case we should treat the leftSide as
                        // implicit equation
                        // such as z(2^2)+1 = 2(x+3) + 5
                        parseEquation(leftSide, rightSide);
                        return;
                    }
                    paramStr = paramStr.trim();
                    // 'f() = 1' is rejected here.
                    if ( paramStr.equals("()") ) {
                        // functions without parameters are not allowed
                        throw new RuntimeException("New functions need at least one parameter: " + leftSide);
                    } else {
                        int i = 1; // first parameter
                        // n, the number of top-level separators plus one, only sizes the list; i
                        // counts parameters as they are read, starting at 1.
                        int n = countComma(paramStr) + 1;

                        paramList = new ArrayList<String>(n);
                        paramStr = paramStr.substring(1, paramStr.length() - 1); // removing
                                                                                 // the
                                                                                 // parenthesis
                        int commaIndex;
                        // Splits the parameter text on PARAMETER_COMMA_CHAR. For 'f(x,,y)' the
                        // second piece is empty and the error names the 2th parameter; for
                        // 'f(a,b)' the loop runs once and leaves i at 2.
                        while ( (commaIndex = paramStr.indexOf(PARAMETER_COMMA_CHAR)) != -1 ) {
                            String currParam = paramStr.substring(0, commaIndex).trim();
                            if ( currParam.length() == 0 ) {
                                throw new RuntimeException("Missing name for " + i + "th parameter.");
                            } else if ( isValidVarName(currParam) == false ) {
                                throw new RuntimeException("Invalid name for " + i
                                        + "th parameter: " + currParam);
                            }
                            paramList.add(currParam);

                            paramStr = paramStr.substring(commaIndex + 1).trim();
                            i++;
                        }
                        // The text after the last separator is the final parameter, so after this
                        // block i equals the number of parameters.
                        if ( paramStr.length() == 0 ) {
                            throw new RuntimeException("Missing name for " + i + "th parameter.");
                        } else if ( isValidVarName(paramStr) == false ) {
                            throw new RuntimeException("Invalid name for " + i + "th parameter: "
                                    + paramStr);
                        } else {
                            paramStr = paramStr.trim();
                            paramList.add(paramStr);
                        }

                        // The function is registered in the Evaluator's table before its body is
                        // parsed, so a body that calls itself, as in 'f(n)=n*f(n-1);n>0', resolves
                        // through parseForCustomFunctions. An existing entry keeps the parameter
                        // count it was created with and this definition is added to it. If the
                        // body later throws, the entry stays in the table.
                        String funcKey = name;
                        FuncInfo funcs = Evaluator.getInstance().getFuncTable().get(funcKey);
                        if ( funcs == null ) {
                            funcs = new FuncInfo(i);
                            Evaluator.getInstance().getFuncTable().put(funcKey, funcs);
                        }
                        addToFuncInfo(funcs);

                        equationStr = rightSide; // the part parsed next

                        // split off the condition after the semicolon
                        indexOfSemicolon = findIndexOfSemicolon(equationStr);
                        // The condition is parsed while paramList is set, so parameter names
                        // inside it resolve; for 'f(x)=1/x; x<>0' the condition is 'x<>0' and the
                        // body '1/x'.
                        if ( indexOfSemicolon != -1 ) {
                            String conditionStr = equationStr.substring(indexOfSemicolon + 1).trim();
                            equationStr = equationStr.substring(0, indexOfSemicolon).trim();
                            condition = parse(conditionStr);
                        }
                    }
                    expression = parse(equationStr);
                }
            }
        }
    }

    /**
     * Adds this definition to the function's FuncInfo unless one with the same trimmed source text
     * is already there, so entering an identical definition twice keeps one copy, while one
     * differing only in inner spacing counts as new.
     */
    public void addToFuncInfo( FuncInfo funcs ) {
        String orgEquationStr = this.orgEquationStr.trim();
        boolean found = false;
        // if exists then we should not duplicate
        for (MathExpression f : funcs.getFunctions()) {
            if ( orgEquationStr.equals(f.orgEquationStr) ) {
                found = true;
                break;
            }
        }
        if ( found == false ) {
            funcs.getFunctions().add(this);
        }
    }

    /**
     * Deletes each quoted span together with its quotes, then trims. An unmatched quote cuts off
     * everything from it to the end: a"b"c"d becomes ac"d after the first pair, then ac.
     */
    public static String removeQuotes( String equation ) {
        int indexOfQuote;
        while ((indexOfQuote = equation.indexOf('"')) != -1) {
            // The index is relative to the text after the opening quote, which is why the cut
            // below adds indexOfQuote plus 2.
            int indexOfClosignQuote = equation.substring(indexOfQuote + 1).indexOf('"');
            if ( indexOfClosignQuote == -1 ) { // doesn't exist so remove
                equation = equation.substring(0, indexOfQuote);
            } else {
                equation = equation.substring(0, indexOfQuote)
                        + equation.substring(indexOfClosignQuote + indexOfQuote + 2);
            }
        }
        return equation.trim();
    }

    /**
     * Inserts a space after each root sign not already followed by a space or '(': '2√x' becomes
     * '2√ x', while '√(x)' and '√ x' stay. Without it parseForFunctions would reject '√x', since a
     * built-in name must be followed by '(', a space or nothing.
     */
    public static String addSpaceAfterSqrt( String equation ) {
        // add a space after a base 10 root sqrt character
        for (int i = 0; i < equation.length(); i++) {
            if ( equation.charAt(i) == ROOT.charAt(0) ) {
                if ( i + 1 < equation.length() && // after the
                        equation.charAt(i + 1) != ' ' // sqrt
                        && equation.charAt(i + 1) != '(' ) { // should NOT be
                                                             // followed by:
                                                             // space or open
                                                             // paren
                    equation = new StringBuilder(equation).insert(i + 1, " ").toString();
                    // Skips the inserted space so it is not examined again.
                    i++;
                }
            }
        }
        return equation;
    }

    /**
     * True for text that is not blank but turns blank once quoted parts are removed: "note" in
     * quotes is a comment, while x followed by a quoted note, or an empty string, is not.
     */
    public static boolean isComment( String text ) {
        return text.trim().isEmpty() == false && removeQuotes(text).trim().isEmpty();
    }

    public MathNode getExpression() {
        return expression;
    }

    public MathNode getCondition() {
        return condition;
    }

    /**
     * When the parameter separator is not ';', the first ';' anywhere is returned. When it is ';',
     * argument separators look the same, so only a ';' outside every bracket counts: in
     * 'f(x;y)=max(x;y);x>0' the result is the one before 'x>0'.
     */
    public int findIndexOfSemicolon( String equationStr ) {
        // attempt to find semicolon that is outside of the parenthesis
        int semicolonIndex = equationStr.indexOf(';');
        if ( PARAMETER_COMMA_CHAR != ';' ) {
            return semicolonIndex;
        }
        int openCount = 0;
        for (int i = 0; i < equationStr.length(); i++) {
            char chr = equationStr.charAt(i);
            switch (chr) {
            case '(':
                openCount++;
                break;
            case ')':
                openCount--;
                break;
            case ';':
                if ( openCount == 0 ) {
                    return i;
                }
                break;
            default:
                break;
            }
        }
        return -1;
    }

    /**
     * 'e' and 'pi' are rejected in any letter case, built-in function names only as written since
     * the map lookup is case-sensitive, and graph variable names in any case while includeXY is
     * on.
     */
    public void checkNameConflict( String name ) {
        if ( "e".equalsIgnoreCase(name) || "pi".equalsIgnoreCase(name)
                || FUNCTIONS.get(name) != null || FUNC_PARAM.get(name) != null ) {
            throw new RuntimeException("Variable name conflicts with a reserved name: " + name
                    + "\nPlease try a different name.");
        }
        if ( includeXY ) {
            for (String s : VARIABLES) {
                if ( s.equalsIgnoreCase(name) ) {
                    throw new RuntimeException("Variable name conflicts with a reserved name: "
                            + name + "\nPlease try a different name.");
                }
            }
        }
    }

    /**
     * Each side is parsed alone first; those results are discarded, but an error is reported
     * against that side and the names each side uses or needs are recorded. The stored expression
     * is right minus left: 'x^2+y^2 = 4' becomes '4-(x^2+y^2)', which is zero where the equation
     * holds.
     */
    private void parseEquation( String leftSide, String rightSide ) {
        // this is an equation without assignement such as:
        // x, ln(x), etc. or (x!=y), etc
        this.name = null;
        parse(leftSide);
        parse(rightSide);
        // parentheses are needed because negation operator would apply to
        // the first term only when moving the left side to the right side
        String equationStr = rightSide + '-' + '(' + leftSide + ')';
        // right side is the expression
        // left side is moved to the right side
        expression = parse(equationStr);
        // The assignment paths are cleared: name is null and the line counts as an equation when
        // its right side has text.
        isFunction = false;
        if ( rightSide.trim().isEmpty() ) {
            this.isEquation = false;
        } else {
            this.isEquation = true;
            this.isFunction = false;
            this.isVariable = false;
        }
    }

    /**
     * Recursive descent over trimmed text. It returns null only when autoDeclare records an
     * unknown function call, and the percent and factorial branches pass that null up. The steps
     * run in a fixed order: operators are split before built-ins are matched, so 'sin(x)+1'
     * becomes an addition rather than a sine of the whole text.
     */
    private MathNode parse( String equationStr ) {
        boolean negate = false;
        boolean percentage = false;
        boolean factorial = false;
        equationStr = equationStr.trim();

        // Fast path: text that Util.createNumberBig accepts becomes a number node at once, before
        // signs or brackets are looked at.
        MathNode num = parseForNumber(equationStr, negate, percentage, factorial);
        if ( num != null ) {
            return num;
        }
        // *********************************************
        boolean repeat = true;
        // Leading minus signs toggle the negate flag, so '--x' is x and '---x' is -x; a sign with
        // nothing after it throws.
        while (repeat) {
            repeat = false;
            if ( equationStr.startsWith("-") ) {
                equationStr = equationStr.substring(1);
                negate = !negate;
                repeat = true; // repeat one more time in case more than one
                               // negative sign
                equationStr = equationStr.trim();
                if ( equationStr.isEmpty() ) {
                    throw new RuntimeException("Missing right side of negative (-) sign.");
                }
            }
        }
        // The receiver is the old text and the argument assigns the new one, so the test is true
        // exactly when removeBrackets stripped an enclosing pair. '(x+1)' is then parsed as 'x+1'
        // and a pending negation is applied to the result; '(a)+(b)' is left alone because its
        // first bracket closes early.
        if ( equationStr.equals(equationStr = removeBrackets(equationStr)) == false ) {
            MathNode bracketNode = parse(equationStr);
            if ( negate && bracketNode != null ) {
                bracketNode.setNegate(!bracketNode.isNegate());
            }
            return bracketNode;
        }
        num = parseForNumber(equationStr, negate, percentage, factorial);
        if ( num != null ) {
            return num;
        }
        // *********************************************
        equationStr = addMultiplications(equationStr);
        // The groups run from lowest precedence up; the first group present outside brackets
        // becomes this node's operator.
        for (int i = 0; i < BINARY_OPERATORS.length; i++) {
            MathNode operatorNode = parseForOperator(BINARY_OPERATORS[i], equationStr);
            if ( operatorNode == null ) {
                continue;
            }
            // For every group except '^', a pending sign moves onto the first operand: '-2+3'
            // becomes (-2)+3 = 1. For '^' the sign stays on the whole power: '-2^2' is -(2^2) =
            // -4.
            if ( i <= 4 ) { // all operators except ^
                MathNode child = operatorNode.getChildren().get(0); // get
                                                                    // first
                                                                    // child
                if ( child != null && negate ) {
                    child.setNegate(!child.isNegate());
                }
                negate = false;
            }

            operatorNode.setNegate(negate);
            return operatorNode;
        }
        // *******************************************************
        if ( paramList != null && paramList.contains(equationStr) ) {
            return new MathNode(equationStr, negate, percentage, factorial);
        }
        // *******************************************************
        MathNode functionNode = parseForFunctions(equationStr);
        if ( functionNode != null ) {
            functionNode.setNegate(negate);
            return functionNode;
        }
        // *******************************************************

        MathNode cfunctionNode = parseForCustomFunctions(equationStr);
        if ( cfunctionNode != null ) {
            cfunctionNode.setNegate(negate);
            return cfunctionNode;
        }
        // Library functions are loaded on demand: if the name before the bracket or space is a
        // LibraryDB entry, building its defining expressions lets any function definitions among
        // them register in the function table, and the custom lookup is tried again.
        int indexOfBracket = indexOfBracketOrSpace(equationStr);
        if ( indexOfBracket != -1 ) {
            String func = equationStr.substring(0, indexOfBracket);
            boolean found = parseForLibraryFunctions(func, false);
            if ( found ) {
                cfunctionNode = parseForCustomFunctions(equationStr);
                if ( cfunctionNode != null ) {
                    cfunctionNode.setNegate(negate);
                    return cfunctionNode;
                }
            }
        }
        // *******************************************************
        String result = endsWithOperator(equationStr, "%");
        if ( result != null ) {
            equationStr = result;
            percentage = true;
            MathNode node = parse(equationStr);
            if ( node == null ) { // a new function, declared automatically
                return null;
            }
            node.setNegate(negate);
            node.setPercentage(percentage);
            node.setFactorial(factorial);
            return node;
        }
        // Same for a trailing '!': '5!' parses 5 and sets factorial, '5!!' throws. The percent
        // check runs first, so in 'n!%' the '%' is removed before the '!'.
        result = endsWithOperator(equationStr, "!");
        if ( result != null ) {
            equationStr = result;
            factorial = true;
            MathNode node = parse(equationStr);
            if ( node == null ) { // a new function, declared automatically
                return null;
            }
            node.setNegate(negate);
            node.setPercentage(percentage);
            node.setFactorial(factorial);
            return node;
        }
        // *******************************************************
        if ( includeXY && isFunction == false
                && (isVariable == false || Evaluator.getInstance().getVarTable().containsKey(name)) ) { // in
                                                                                                        // this
                                                                                                        // case
                                                                                                        // we
                                                                                                        // are
                                                                                                        // parsing
                                                                                                        // equations
                                                                                                        // and
                                                                                                        // not
                                                                                                        // functions/variables
            for (int i = 0; i < VARIABLES.length; i++) {
                // Graph variables are matched only with includeXY on, outside function bodies, and
                // either when the line is not a variable assignment or when the assigned name
                // already exists in the variable table. Matching ignores case and the node takes
                // the lowercase name, so validVariables must hold lowercase names for the check
                // below to pass.
                if ( VARIABLES[i].equalsIgnoreCase(equationStr) ) {
                    if ( validVariables != null && validVariables.contains(equationStr.toLowerCase()) ) {
                        usedValidVariables.add(equationStr.toLowerCase());
                        // The line stops counting as a variable assignment, as for 'a = x' when a
                        // already exists in the variable table.
                        isVariable = false; // a graph variable, not a
                                            // variable assignment
                        return new MathNode(equationStr.toLowerCase(), negate, percentage, factorial);
                    } else {
                        String swithToGraphType;
                        if ( i < 3 ) {
                            swithToGraphType = "'Cartesian'";
                        } else if ( i < 5 ) {
                            swithToGraphType = "'Polar' or 'Cylindrical' or 'Spherical'";
                        } else if ( i < 6 ) {
                            swithToGraphType = "'Spherical'";
                        } else {
                            swithToGraphType = "'Parametric'";
                        }
                        throw new RuntimeException("Variable '" + equationStr
                                + "' cannot be used in this graph type.\nPlease switch to "
                                + swithToGraphType + " graph type if you need to use this variable.");
                    }
                }
            }
        }
        // '~' stands for the previous result and marks the line as depending on it.
        if ( equationStr.equals("~") ) {
            isUsingPreviousEquation = true;
            return new MathNode(equationStr, negate, percentage, factorial);
        } else if ( equationStr.equals("pi") ) {
            return new MathNode(equationStr, negate, percentage, factorial,
                    Evaluator.getInstance().getMath().pi());
        } else if ( equationStr.equals("e") ) {
            return new MathNode(equationStr, negate, percentage, factorial,
                    Evaluator.getInstance().getMath().exp(null));
        } else if ( Evaluator.getInstance().getVarTable().get(equationStr) != null ) {
            if ( usedVariables.contains(equationStr) == false ) {
                usedVariables.add(equationStr);
            }
            return new MathNode(equationStr, negate, percentage, factorial);
        } else {
            // If the name is a library entry, its defining expressions are built and evaluated,
            // which can add it to the variable table; a NAResultException during that is printed
            // and ignored, and the lookup is repeated.
            parseForLibraryFunctions(equationStr, true);
            if ( Evaluator.getInstance().getVarTable().get(equationStr) != null ) {
                if ( usedVariables.contains(equationStr) == false ) {
                    usedVariables.add(equationStr);
                }
                return new MathNode(equationStr, negate, percentage, factorial);
            }
            // **********************************************************
            // try again as a number
            MathNode num1 = parseForNumber(equationStr, negate, percentage, factorial);
            if ( num1 != null ) {
                return num1;
            }
            // **********************************************************
            // Auto Declare functions or variables if needed
            if ( autoDeclare ) {
                // indexOfBracket comes from the library step above: -1 means a bare name,
                // otherwise the name ends at that bracket or space.
                int bracket = indexOfBracket;
                if ( bracket == -1 ) {
                    if ( paramList != null && paramList.contains(equationStr) ) {
                        return new MathNode(equationStr, negate, percentage, factorial);
                    } else if ( isValidVarName(equationStr) ) {
                        // A valid bare name becomes a reference node, is listed once in
                        // usedVariables, and is listed in newExpressionNames while it is still
                        // undeclared.
                        if ( usedVariables.contains(equationStr) == false ) {
                            usedVariables.add(equationStr);
                        }
                        if ( Evaluator.getInstance().getVarTable().get(equationStr) == null ) {
                            // declaring a new variable
                            if ( newExpressionNames.contains(equationStr) == false ) {
                                newExpressionNames.add(equationStr);
                            }
                        }
                        return new MathNode(equationStr, negate, percentage, factorial);
                    } else {
                        throw new RuntimeException("'"
                                + equationStr
                                + "' is not a valid variable name!\n"
                                + "Valid names should start with a letter and not contain special characters.");
                    }
                } else {
                    // creating new function
                    String funcName = equationStr.substring(0, bracket);
                    if ( isValidVarName(funcName) ) {
                        // A parameter header is generated from the number of top-level separators:
                        // fewer than three gives names from x, so 'g(1,2)' yields 'g(x,y)'; three
                        // or more gives names from a, so 'h(1,2,3,4)' yields 'h(a,b,c,d)'.
                        int commas = countComma(equationStr.substring(bracket));
                        // create parameters if needed
                        char c;
                        if ( commas < 3 ) {
                            c = 'x';
                        } else {
                            c = 'a';
                        }
                        // Names sit at even positions and separators at odd ones; the loop fills
                        // commas pairs and the last name lands at index 2*commas.
                        char[] params = new char[1 + commas * 2];
                        int i;
                        for (i = 0; i < commas * 2; i += 2) {
                            params[i] = c;
                            params[i + 1] = PARAMETER_COMMA_CHAR;
                            c++;
                        }
                        params[i] = c;
                        String funcNameParam = funcName + "(" + new String(params) + ")";
                        newExpressionNames.add(funcNameParam);
                    } else {
                        throw new RuntimeException(
                                "'"
                                        + funcName
                                        + "' is not a valid function name!\n"
                                        + "Valid names should start with a letter and not contain special characters.");
                    }

                    // null tells the caller no node was built because the function still has to be
                    // declared.
                    return null;
                }
            } else {
                // The hint about a missing '*' or space is added only for names longer than one
                // character.
                throw new RuntimeException("'" + equationStr + "' is not declared!"
                        + (equationStr.length() == 1 ? "" : " Or missing multiplication sign (*) or space character!"));
            }
        }
    }

    /**
     * True when the bracket opened at that index closes on the last character: for 'f(x)' and
     * index 1 the match is at 2, and 2+1 is 3, the last index.
     */
    public boolean endsWithClosingBracket( String equationStr, int indexOfOpeningBracket ) {
        return indexOfClosingBraket(equationStr.substring(indexOfOpeningBracket))
                + indexOfOpeningBracket == equationStr.length() - 1;
    }

    /**
     * Returns where a function name ends. A space counts only if it comes before the first '(', so
     * 'sin (x)' gives 3 and 'a b', which has no '(', gives -1. Otherwise the '(' counts only if
     * its group closes at the end: 'f(x)' gives 1 and 'f(x)+1' gives -1.
     */
    private int indexOfBracketOrSpace( String equationStr ) {
        int indexOfBracket = equationStr.indexOf('(');
        int indexOfSpace = equationStr.indexOf(' ');
        if ( indexOfSpace != -1 && indexOfSpace < indexOfBracket ) {
            return indexOfSpace;
        }
        if ( indexOfBracket != -1 && endsWithClosingBracket(equationStr, indexOfBracket) ) {
            return indexOfBracket;
        }
        return -1;
    }

    /**
     * Returns the text before a single trailing op, or null when the text does not end with it; a
     * lone op or a doubled one throws.
     */
    private String endsWithOperator( String equationStr, String op ) {
        equationStr = equationStr.trim();
        if ( equationStr.endsWith(op) ) {
            equationStr = equationStr.substring(0, equationStr.length() - 1);
            if ( equationStr.trim().equals("") ) {
                throw new RuntimeException("There must be a value before operator " + op);
            }
            equationStr = equationStr.trim();
            if ( equationStr.endsWith(op) ) {
                throw new RuntimeException("The " + op + " sign is repeated twice or more in "
                        + equationStr + op + ". Remove the extras!");
            }
            return equationStr;
        }
        return null;
    }

    /**
     * Any NumberFormatException from Util.createNumberBig means the text is not a number, and null
     * lets parse go on to other forms.
     */
    private MathNode parseForNumber( String equationStr, boolean negate, boolean percentage,
            boolean factorial ) {
        try {
            // using this method is better since it will take into account
            // the grouping separator.
            BigDecimal value = Util.createNumberBig(equationStr);
            return new MathNode(equationStr, negate, percentage, factorial, Evaluator.getInstance()
                    .getMath().createNumber(value));

        } catch (NumberFormatException e) {
            // not a number
            return null;
        }
    }

    /**
     * Returns whether LibraryDB has an entry for func. Each defining text is built as a new
     * MathExpression, which registers any function definition through the constructor; with
     * evaluate true each is also evaluated, and a NAResultException is printed and skipped.
     */
    private boolean parseForLibraryFunctions( String func, boolean evaluate ) {
        boolean found = false;
        LibraryInfo info = LibraryDB.getInstance().getFunction(func);
        if ( info != null ) {
            found = true;
            for (String f : info.getFunctionsAsArray()) {
                MathExpression expression = new MathExpression(f);
                if ( evaluate ) {
                    try {
                        Evaluator.getInstance().evaluate(expression, false);
                    } catch (NAResultException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
        return found;
    }

    /**
     * Three passes, each rewriting equationStr in place: after numbers, after names, and around
     * bracket groups.
     */
    private String addMultiplications( String equationStr ) {
        // adds multiplications when they are not entered such as:
        // (x+1)x -> (x+1)*x
        // number followed by a letter: 5x -> 5*x
        // number followed by a space and a letter: 5 x -> 5*x
        // letter followed by a space then letter: x y -> x*y
        // both are letter followed by a space and a dead key symbol like √:
        // x √x -> x * √x
        // letter followed by opening braket: a(2+1)
        // closing braket followed by opening braket
        // OR closing braket followed by a letter.
        int i = 0;
        // First pass: find the next digit or decimal mark. If a letter comes just before it, as in
        // 'x2', the digits belong to a name and the rest of that name is skipped.
        while (i < equationStr.length()) {
            char firstChar;
            do {
                firstChar = equationStr.charAt(i++);
            } while (firstChar != DECIMAL_CHAR && !Character.isDigit(firstChar) && i < equationStr.length());
            // if a letter precedes the digit then skip the name.
            if ( i > 1 && isLetter(equationStr.charAt(i - 2)) ) {
                while (i < equationStr.length()
                        && (Character.isDigit(equationStr.charAt(i)) || isLetter(equationStr
                                .charAt(i)))) {
                    i++;
                }
                continue;
            }
            // number has more numbers
            while (i < equationStr.length()
                    && (Character.isDigit(equationStr.charAt(i)) || equationStr.charAt(i) == DECIMAL_CHAR)) {
                i++;
            }
            // allow if numbers are separated by a space
            boolean foundSpace = false;
            // Spaces after a number are skipped and remembered. A letter or root sign after them
            // still gets a '*', while a second number never does, because only a non-digit right
            // side is changed below.
            while (i < equationStr.length() && equationStr.charAt(i) == ' ') {
                i++;
                foundSpace = true;
            }

            if ( i == equationStr.length() ) { // number doesn't have anything
                                               // followed by it
                continue;
            }
            char charAt = equationStr.charAt(i);
            if ( isLetter(charAt) || charAt == ROOT.charAt(0)
                    || (Character.isDigit(charAt) && foundSpace) ) {

                String rightSide = equationStr.substring(i);
                // No '*' is inserted before 'and' or 'or'.
                if ( startsWithAndOr(rightSide) ) {
                    continue; // do nothing
                }
                // make sure it is not a scientific notation
                int scientificNotation = isScientificNotation(rightSide);
                if ( scientificNotation != -1 ) { // if we find scientific
                                                  // notation then skip
                                                  // it
                    i += scientificNotation;
                    continue;
                } else {
                    if ( Character.isDigit(rightSide.charAt(0)) == false ) {
                        // The scan resumes at i, which now points at the inserted '*'.
                        equationStr = equationStr.substring(0, i) + "*" + rightSide;
                    }
                }
            }
        }
        // Second pass: after a run of letters, a root sign, or spaces followed by a letter or root
        // sign, gets a '*' in front, so 'x y' becomes 'x*y' and 'x√ y' becomes 'x*√ y'. A space
        // after a function name, as in 'sin x', is kept, as is a gap next to 'and' or 'or'.
        i = 0;
        while (i < equationStr.length()) {
            char firstChar;
            do {
                firstChar = equationStr.charAt(i++);
            } while (i < equationStr.length() && Character.isLetter(firstChar) == false);
            while (i < equationStr.length() && Character.isLetter(equationStr.charAt(i)) == true) {
                i++;
            }
            // if see a dead key or a space followed by a letter
            if ( i < equationStr.length() ) {
                if (equationStr.charAt(i) == ROOT.charAt(0)
                        || (equationStr.charAt(i) == ' ' && !endsWithFunction(equationStr.substring(0, i)))) {
                    while (i < equationStr.length() && equationStr.charAt(i) == ' ') {
                        i++; // skip spaces
                    }
                    if (i < equationStr.length()
                            && (Character.isLetter(equationStr.charAt(i)) || equationStr.charAt(i) == ROOT
                                    .charAt(0))) {
                        String leftSide = equationStr.substring(0, i);
                        String righSide = equationStr.substring(i);
                        if ( endsWithAndOr(leftSide) == false // not separated by
                                && startsWithAndOr(righSide) == false ) { // and
                                                                          // or
                                                                          // operator
                                                                          // then
                            // multiply them
                            equationStr = leftSide + "*" + righSide;
                        }
                    }
                }
            }
        }
        // now if we have a ( then we need to add a * if the last
        // character was a digit...
        String s = equationStr;
        // Third pass: walk the bracket groups left to right, copying text into equationStr and
        // deciding at each '(' and after each ')' whether a '*' is needed.
        equationStr = "";

        int openBracket;
        while ((openBracket = s.indexOf('(')) != -1) {
            equationStr += s.substring(0, openBracket);
            if ( equationStr.contains(" and ") == false && equationStr.contains(" or ") == false ) {
                equationStr = equationStr.trim(); // allow spaces for and or
                                                  // operation, otherwise
                                                  // ignore spaces
            }
            if ( equationStr.trim().isEmpty() == false ) {
                // Before '(' a '*' follows a digit, so '2(x)' becomes '2*(x)', but never a
                // function name, so 'sin(x)' stays a call.
                char prevChar = equationStr.charAt(equationStr.length() - 1);
                if ( !endsWithFunction(equationStr) ) {
                    if ( Character.isDigit(prevChar) ) {
                        equationStr += '*';
                    } else if ( Character.isLetter(prevChar) ) {
                        // The loop prepends every earlier character, so var holds the whole text
                        // gathered so far. A '*' is added after a letter only when that whole
                        // prefix is pi, e, a declared variable, a parameter of the function being
                        // defined, or a graph variable, as in 'pi(2)' to 'pi*(2)'.
                        String var = prevChar + "";
                        for (int i2 = equationStr.length() - 2; i2 >= 0; i2--) {
                            var = equationStr.charAt(i2) + var;
                        }
                        if ( var.equals("pi") || var.equals("e")
                                || Evaluator.getInstance().getVarTable().containsKey(var) ) {
                            equationStr += '*';
                        } else if ( isFunction && paramList != null && paramList.contains(var) ) {
                            // assume an implicit multiplication
                            equationStr += '*';
                        } else if ( isXYZ(var) ) {
                            equationStr += '*';
                        }
                    }
                }

            }
            // The group is copied whole, inner brackets included, and scanning resumes after its
            // ')'.
            s = s.substring(openBracket);
            int closeBracket = indexOfClosingBraket(s);

            equationStr += s.substring(0, closeBracket + 1);
            // add * if followed by '(' or letter or digit
            s = s.substring(closeBracket + 1);
            if ( s.length() == 0 ) {
                continue;
            }
            // After ')', a '(', digit, letter or root sign means multiplication, so '(x+1)(x-1)'
            // becomes '(x+1)*(x-1)'; an operator or 'and' or 'or' does not.
            char nextChar = s.trim().charAt(0); // trim allows spaces
                                                // like ( x ) ( y )
            if (nextChar != '(' && !Character.isDigit(nextChar)
                    && !Character.isLetter(nextChar) && nextChar != ROOT.charAt(0) ||
                startsWithAndOr(s)) { // make sure its not and or operator
                continue;
            }
            equationStr += '*';
        }

        // append the remaining text
        equationStr = equationStr + s;
        return equationStr;
    }

    /**
     * Measures an exponent written as uppercase 'E', an optional sign, then digits. It returns the
     * index just past the digits, or -1 when no digit follows the sign or a decimal mark appears:
     * 'E5' gives 2, 'E-12+x' gives 4, and 'Ex' and 'e5' give -1.
     */
    private int isScientificNotation( String eOrEPlusExponent ) {
        eOrEPlusExponent = eOrEPlusExponent.trim();
        if ( eOrEPlusExponent.length() < 2 ) { // minimum two characters
            return -1;
        }
        char c = eOrEPlusExponent.charAt(0);
        if ( c == 'E' ) {
            char secondChar = eOrEPlusExponent.charAt(1);
            int exponentIndex;
            if ( secondChar == '-' || secondChar == '+' ) {
                exponentIndex = 2;
            } else {
                exponentIndex = 1;
            }
            if ( Character.isDigit(eOrEPlusExponent.charAt(exponentIndex)) == false ) {
                return -1;
            }
            for (int i = exponentIndex; i < eOrEPlusExponent.length(); i++) {
                char chr = eOrEPlusExponent.charAt(i);
                if ( chr == DECIMAL_CHAR ) {
                    return -1;
                }
                if ( Character.isDigit(chr) == false ) {
                    return i;
                }
            }
            return eOrEPlusExponent.length();
        }
        return -1;
    }

    /**
     * Unlike the graph-variable match in parse, this comparison is case-sensitive, and it applies
     * only with includeXY on.
     */
    private boolean isXYZ( String var ) {
        if ( includeXY ) {
            for (String v : VARIABLES) {
                if ( var.equals(v) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Underscore counts as a letter, so in 'a_1' the first pass of addMultiplications treats the
     * digit as part of the name.
     */
    private boolean isLetter( char charAt ) {
        return Character.isLetter(charAt) || charAt == '_';
    }

    /**
     * A prefix test on the trimmed text with no word boundary, so a name starting with 'or' or
     * 'and', such as 'order', also matches.
     */
    public boolean startsWithAndOr( String rightSide ) {
        return rightSide.trim().startsWith("and") || rightSide.trim().startsWith("or");
    }

    /**
     * A suffix test with no word boundary, so a name such as 'color' also matches.
     */
    public boolean endsWithAndOr( String leftSide ) {
        return leftSide.trim().endsWith("and") || leftSide.trim().endsWith("or");
    }

    /**
     * Suffix test that keeps a '*' out of 'name(' and 'name x'. Built-in names are matched against
     * the lowercased text, custom and library function names as written, and a suffix match means
     * 'xsin' also counts.
     */
    protected boolean endsWithFunction( String equationStr ) {
        for (String func : FUNCTIONS.keySet()) {
            if ( equationStr.toLowerCase().endsWith(func) ) {
                return true;
            }
        }
        for (String func : Evaluator.getInstance().getFuncTable().keySet()) {
            if ( equationStr.endsWith(func) ) {
                return true;
            }
        }
        Collection<LibraryInfo> libraryFunc = LibraryDB.getInstance().getList(LibraryDB.LIST_FUNCTIONS);
        for (LibraryInfo f : libraryFunc) {
            if ( equationStr.endsWith(f.getName()) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims, then requires a Unicode identifier start followed only by identifier parts: 'x1' and
     * 'θ' pass, while '1x', 'a b' and an empty string fail.
     */
    public static boolean isValidVarName( String equationStr ) {
        equationStr = equationStr.trim();
        if ( equationStr.length() == 0 ) {
            return false;
        }
        if ( Character.isUnicodeIdentifierStart(equationStr.charAt(0)) == false ) {
            return false;
        }
        for (int i = 1; i < equationStr.length(); i++) {
            char c = equationStr.charAt(i);
            if ( Character.isUnicodeIdentifierPart(c) == false ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits text at each occurrence, outside brackets, of any operator in the group. Each operand
     * left of an operator is parsed and added with that operator's code, and the text after the
     * last operator is added with code 0, giving one flat node, so '1-2+3' has three children.
     * Returns null when no operator of the group is found.
     */
    private MathNode parseForOperator( String[] operators, String equationStr ) {
        MathNode root = null;
        int lastIndex = 0;
        String op = "";
        for (int index = 0; index < equationStr.length(); index++) {
            String str = equationStr.substring(index);
            if ( str.charAt(0) == '(' ) {
                index += indexOfClosingBraket(str);
            } else {
                for (int i = 0; i < operators.length; i++) {
                    op = operators[i];
                    // Near the end of the text ' or ' and ' and ' cannot fit with their trailing
                    // space, so it is dropped; 'x or' then matches and throws for the missing
                    // right side.
                    if ( str.length() < op.length() && op.endsWith(" ") ) {
                        op = op.substring(0, op.length() - 1); // fix this
                                                               // for ' or ' and
                                                               // ' and '
                    }
                    if ( str.startsWith(op) ) {
                        String leftOfOperator = equationStr.substring(lastIndex, index).trim();
                        // The last character on the left decides the test below: a '-' at the
                        // start or right after '+', '-', '*', '/' or '^' is a sign, not
                        // subtraction, so '3*-2' is split only at '*'.
                        char leftSideLastChar = (leftOfOperator.length() - 1 >= 0) ? leftOfOperator
                                .charAt(leftOfOperator.length() - 1) : ' ';
                        // a - at the beginning or preceded with an operator
                        // is a negative sign
                        if ( !op.equals("-") || leftOfOperator.length() != 0
                                && leftSideLastChar != '+'
                                && leftSideLastChar != '-'
                                && leftSideLastChar != '*'
                                && leftSideLastChar != '/'
                                && leftSideLastChar != '^' ) {
                            // In '5E-3' the '-' belongs to the exponent: isScientificNotation on
                            // 'E-3' returns 3, index moves to the end of the exponent, and the
                            // scan goes on without a split.
                            if ( (op.equals("-") || op.equals("+")) // ignore
                                                                    // a
                                                                    // sequence
                                                                    // like
                                                                    // 532E-28
                                    && leftSideLastChar == 'E' // scientific
                                                               // notation
                                    && leftOfOperator.length() - 2 >= 0 // minumum
                                                                        // two
                                                                        // characters
                                    && Character.isDigit(leftOfOperator.charAt(leftOfOperator.length() - 2)) ) {
                                int scientificNotation = isScientificNotation("E"
                                        + equationStr.substring(index));
                                if ( scientificNotation != -1 ) { // if we find
                                                                  // scientific
                                                                  // notation then
                                                                  // skip it
                                    index += scientificNotation - 2; // -2 to
                                                                     // compensate
                                                                     // for
                                                                     // 'E'
                                    break;
                                }
                            }
                            // The node is created at the first real split and carries the whole
                            // text.
                            if ( root == null ) {
                                root = new MathNode(equationStr);
                            }
                            if ( leftOfOperator.trim().equals("") ) {
                                throw new RuntimeException("Missing left side of the " + op
                                        + " operator\n:" + equationStr);
                            }
                            if ( leftOfOperator.trim().equals("") ) {
                                throw new RuntimeException("Missing left side of the " + op
                                        + " operator\n:" + equationStr);
                            }
                            MathNode leftSide = parse(leftOfOperator);
                            root.addChild(leftSide, operatorCodes.get(op));
                            // lastIndex marks where the next operand starts; index is set to the
                            // operator's last character because the for loop adds one.
                            lastIndex = index + op.length();
                            index = index + op.length() - 1;
                            break;
                        }
                    }
                }
            }
        }
        // The remaining text is the last operand, and an empty one throws, as in '2+'.
        if ( root != null ) {
            String rightOfOperator = equationStr.substring(lastIndex);
            if ( rightOfOperator.trim().equals("") ) {
                throw new RuntimeException("Missing right side of the " + op + " operator:\n"
                        + equationStr);
            }
            MathNode rightSide = parse(rightOfOperator);
            root.addChild(rightSide, (byte) 0);
        }
        return root;

    }

    /**
     * The longest built-in name at the start wins, so 'atan2(1,2)' is not read as atan and 'sinh
     * x' not as sin.
     */
    private MathNode parseForFunctions( String equationStr ) {
        int longest = 0;
        String func = null; // function name found (could be none)
        for (String f : FUNCTIONS.keySet()) {
            if ( equationStr.startsWith(f) ) {
                int len = f.length();
                if ( longest < len ) {
                    longest = len;
                    func = f;
                }
            }
        }
        if ( func == null ) {
            return null;
        }
        Byte funcCode = FUNCTIONS.get(func);
        if ( funcCode != null ) {
            Byte expectedNumOfParams = FUNC_PARAM.get(func);
            if ( expectedNumOfParams == null ) {
                expectedNumOfParams = 1;
            }
            int openBraket = func.length();
            // rand & rand() ok, rand( is not ok
            String afterBracket = equationStr.substring(openBraket);
            // The name must be followed by '(', a space or nothing; 'sinx' returns null here and
            // is handled later as a name.
            if ( afterBracket.startsWith("(") == false && afterBracket.startsWith(" ") == false
                    && !afterBracket.trim().equals("") ) {
                return null; // not a start of function
            }
            String param;
            if ( afterBracket.trim().equals("") ) {
                param = "()";
            } else {
                int closeBraket = indexOfClosingBraket(afterBracket);
                // If the bracket group or bare argument ends before the text does, this is not a
                // single call and null is returned.
                if ( closeBraket < afterBracket.trim().length() - 1 ) {
                    return null;
                }
                param = afterBracket.substring(0, closeBraket + 1).trim();
            }
            int currNumOfParams;
            if ( param.equals("()") ) {
                currNumOfParams = 0;
            } else {
                currNumOfParams = countComma(param) + 1;
            }
            if ( currNumOfParams == expectedNumOfParams ) {
                MathNode root = new MathNode(equationStr);
                // For 'rand()' removeBrackets throws on the empty pair; the exception is ignored
                // so param stays '()' and the zero-parameter branch below adds a dummy child.
                try {
                    param = removeBrackets(param);
                } catch (Exception e) {
                }
                if ( currNumOfParams == 0 ) {
                    root.addChild(parse("0"), funcCode); // dummy child
                } else if ( currNumOfParams == 1 ) {
                    root.addChild(parse(param), funcCode);
                } else {
                    // Several arguments become one child split on PARAMETER_COMMA_CHAR, each
                    // argument but the last tagged with the separator's code from operatorCodes.
                    root.addChild(
                            parseForOperator(new String[] { String.valueOf(PARAMETER_COMMA_CHAR) },
                                    param), funcCode);
                }
                return root;
            }
            // Reached when the argument count differs, as in 'max(1)' or 'sin(1,2)'.
            throw new RuntimeException("Wrong number of parameters. Function '" + func + "' takes "
                    + expectedNumOfParams + " parameter" + (expectedNumOfParams > 1 ? "s" : "")
                    + ".");
        } else {
            return null;
        }
    }

    /**
     * Removes one pair of brackets only if it wraps the whole text: '((x))' becomes '(x)' and
     * '(a)+(b)' is unchanged. Throws if nothing is left inside.
     */
    private String removeBrackets( String param ) {
        param = param.trim();
        if ( param.charAt(0) == '(' && indexOfClosingBraket(param) == param.length() - 1 ) { // make
                                                                                             // sure
                                                                                             // the
                                                                                             // entire
                                                                                             // text
                                                                                             // is
                                                                                             // inside
                                                                                             // parenthesis
            param = param.substring(1, param.length() - 1);
        }
        if ( param.trim().isEmpty() ) {
            throw new RuntimeException("Invalid entry: empty brackets ()");
        }
        return param;
    }

    /**
     * Matches a name in the Evaluator's function table. Once the name is found, it must be
     * followed by '(' or a space and given exactly the registered number of arguments, otherwise
     * this throws, so a custom function name used on its own is an error.
     */
    private MathNode parseForCustomFunctions( String equationStr ) {
        int n = indexOfBracketOrSpace(equationStr);
        if ( n == -1 ) {
            n = equationStr.length();
        }
        String func = equationStr.substring(0, n).trim();
        FuncInfo funcInfo = Evaluator.getInstance().getFuncTable().get(func);
        if ( funcInfo != null ) {
            int exptectedNumOfParams = funcInfo.getNumOfParameters();
            int openBraket = func.length();
            if (openBraket < equationStr.length()
                    && (equationStr.charAt(openBraket) == '(' || equationStr.charAt(openBraket) == ' ')) { // this
                                                                                                           // indicates
                                                                                                           // that
                                                                                                           // it
                                                                                                           // is
                                                                                                           // a
                                                                                                           // valid
                                                                                                           // function
                int closeBraket = openBraket + indexOfClosingBraket(equationStr.substring(openBraket));
                String param = equationStr.substring(openBraket, closeBraket + 1);
                param = param.trim();
                // '()' is refused even when the count matches, because countComma finds 0
                // separators in it and 0 plus 1 would pass for a one-parameter function.
                if ( countComma(param) + 1 == exptectedNumOfParams && !param.equals("()") ) {
                    MathNode root = new MathNode(equationStr);
                    param = removeBrackets(param);
                    if ( exptectedNumOfParams == 1 ) {
                        root.addChild(parse(param), (byte) 0);
                    } else { // parse the parameters using the comma delimiters
                        root.addChild(
                                parseForOperator(
                                        new String[] { String.valueOf(PARAMETER_COMMA_CHAR) },
                                        param), (byte) 0);
                    }
                    root.setFunctions(funcInfo);
                    usedVariables.add(func);
                    return root;
                }
                throw new RuntimeException("Wrong number of parameters. Function '" + func
                        + "' takes " + exptectedNumOfParams + " parameter"
                        + (exptectedNumOfParams > 1 ? "s" : "") + ".");

            }
            throw new RuntimeException("Opening braket expected after the function '" + func + "'");
        }
        return null;
    }

    /**
     * Two modes. If the text starts with '(', returns the index of the matching ')' and throws if
     * none exists: '(a(b))c' gives 5. Otherwise returns the last index of a leading argument made
     * of letters, digits, spaces, ',', '.', ';' and root signs at depth zero: 'xy+4' gives 1, and
     * text without any stopping character gives its last index.
     */
    private int indexOfClosingBraket( String str ) {
        boolean bracket = true;
        if ( str.charAt(0) != '(' ) {
            bracket = false;
        }
        int openCount = 0;
        for (int i = 0; i < str.length(); i++) {
            char chr = str.charAt(i);
            switch (chr) {
            case '(':
                openCount++;
                break;
            case ')':
                openCount--;
                if ( bracket && openCount == 0 ) {
                    return i;
                }
                break;
            default:
                if ( !bracket && openCount == 0 ) { // for a case such as
                                                    // 'xy+4' but not 'x+4'
                    if (chr != ' ' && chr != ',' && chr != '.' && chr != ';'
                            && Character.isLetterOrDigit(chr) == false
                            && chr != ROOT.charAt(0)) {
                        return i - 1;
                    }
                }
                break;
            }
        }
        if ( bracket == false ) { // no closing braket. will return end of line
            return str.length() - 1;
        }
        throw new RuntimeException("Missing closing braket in: " + str);
    }

    /**
     * Checks balance over the whole text. An extra ')' throws with the text from the latest
     * top-level '(' to that ')'; an unclosed '(' throws with the text from the latest top-level
     * '(' to the end.
     */
    private void checkBrackets( String str ) {
        int openCount = 0;
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            char chr = str.charAt(i);
            if ( chr == '(' ) {
                if ( openCount == 0 ) {
                    start = i;
                }
                openCount++;
            } else if ( chr == ')' ) {
                openCount--;
                if ( openCount < 0 ) {
                    throw new RuntimeException("Too many closing brackets in: "
                            + str.substring(start, i + 1));
                }
            }
        }
        if ( openCount != 0 ) {
            throw new RuntimeException("Missing closing braket in: " + str.substring(start));
        }
    }

    /**
     * Counts PARAMETER_COMMA_CHAR outside nested brackets. A leading '(' is taken to open a group
     * that ends at the last character, and both are dropped, so '(a,max(b,c))' gives 1. The text
     * must not be empty.
     */
    private int countComma( String s ) {
        if ( s.charAt(0) == '(' ) {
            s = s.substring(1, s.length() - 1); // remove first and last braket
        }
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if ( s.charAt(i) == '(' ) {
                i += indexOfClosingBraket(s.substring(i));
            } else if ( s.charAt(i) == PARAMETER_COMMA_CHAR ) {
                count++;
            }
        }
        return count;
    }

    /**
     * null except for a function definition, where it lists the parameter names in order.
     */
    public ArrayList<String> getParamList() {
        return paramList;
    }

    public void setParamList( ArrayList<String> paramList ) {
        this.paramList = paramList;
    }

    public String getName() {
        return name;
    }

    public boolean isFunction() {
        return isFunction;
    }

    public boolean isVariable() {
        return isVariable;
    }

    /**
     * Returns the live list, so changes by the caller affect this instance.
     */
    public ArrayList<String> getNewExpressionNames() {
        return newExpressionNames;
    }

    public ArrayList<String> getUsedVariables() {
        return usedVariables;
    }

    /**
     * The text as given to the constructor, quotes and spacing included; toString returns the same
     * text.
     */
    public String getEquationStr() {
        return orgEquationStr;
    }

    public boolean isEquation() {
        return isEquation;
    }

    public ArrayList<String> getUsedValidVariables() {
        return usedValidVariables;
    }

    @Override
    public String toString() {
        return orgEquationStr;
    }

    /** Caches the result text */
    public void setResultText( String resultStr ) {
        this.resultStr = resultStr;
    }

    public String getResultStr() {
        return resultStr;
    }

    public boolean isUsingPreviousEquation() {
        return isUsingPreviousEquation;
    }
}

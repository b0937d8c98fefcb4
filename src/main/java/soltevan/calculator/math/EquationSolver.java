/*
 * Finds real roots of an expression in one variable across a configured range. It walks a
 * fixed-step grid, records grid points where the value is exactly zero, and refines each sign
 * change between neighbouring points by bisection. Every evaluation goes through the shared
 * `Evaluator` by temporarily binding the variable in its variable table. Each new root is appended
 * to the optional JavaFX field, the optional Swing text area and the expression's result text. A
 * progress bar is shown during the scan and reset in a finally block. A static instance is stored
 * and read through `setInstance` and `getInstance`.
 */
package soltevan.calculator.math;

import java.util.LinkedList;
import java.util.Map;

import javafx.scene.control.TextField;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

public class EquationSolver<T extends Number> {

  /**
   * Holds whatever was last passed to `setInstance`; it stays null until then.
   */
  private static EquationSolver<? extends Number> instance;

  public static EquationSolver<? extends Number> getInstance() {
    return instance;
  }

  public static void setInstance(EquationSolver<? extends Number> instance) {
    EquationSolver.instance = instance;
  }

  public LinkedList<Number> solve(MathExpression expression, String varName, TextField field, JTextArea area) throws NAResultException {
    LinkedList<Number> solutions = new LinkedList<>();

    // The cast assumes the evaluator's number type is the same as this solver's T.
    @SuppressWarnings("unchecked")
    MathLib<T> math = (MathLib<T>)Evaluator.getInstance().getMath();

    final T RIGHT = math.createNumber(Config.getInstance().getSolveEquationRangeTo());
    final T LEFT = math.createNumber(Config.getInstance().getSolveEquationRangeFrom());
    T rangeLeft = LEFT;
    final T step = math.createNumber(Config.getInstance().getSolveEquationStepSize());
    final T ZERO = math.zero();
    final T ONE = math.one();
    final T TWO = math.createNumber("2");
    // `i` indexes grid points, so the point k is LEFT + step * k. `rangeLeft` starts at point 0,
    // while `i` already names point 1, the next right end.
    T i = ONE;
    T fTmp = null;
    // Advances to the first grid point where the expression evaluates without throwing, and stops
    // once the point reaches RIGHT. If that first point is an exact root, it is recorded and the
    // scan resumes two points further on.
    for (;;) {
      try {
        fTmp = f(expression, varName, rangeLeft);
        if (math.compare(fTmp, ZERO) == 0) {
          addSolution(solutions, varName, rangeLeft, field, area, expression);
          i = math.add(i, ONE);
          rangeLeft = math.add(LEFT, math.multiply(step, i));
          fTmp = f(expression, varName, rangeLeft);
        }
        break;
      } catch (Exception e) {
        i = math.add(i, ONE);
        rangeLeft = math.add(LEFT, math.multiply(step, i));
        if (math.compare(rangeLeft, RIGHT) >= 0) {
          break; // no value in the range evaluates
        }
        continue;
      }
    }
    // The maximum is the number of grid intervals: a range of -10 to 10 with step 0.1 gives 200.
    MainPanel.getInstance().initProgressBar(true, "Solving equation...", math.divide(math.subtract(RIGHT, LEFT), step).intValue());
    T fRangeRight = fTmp;
    try {
      while (math.compare(rangeLeft, RIGHT) < 0) {
        MainPanel.getInstance().progress();
        T rangeRight = math.add(LEFT, math.multiply(step, i));
        i = math.add(i, ONE);
        try {
          T fRangeLeft = fRangeRight;
          fRangeRight = f(expression, varName, rangeRight);
          // An exact zero at a grid point is recorded, and the index is moved one extra step so
          // the next interval starts past that root.
          if (math.compare(fRangeRight, ZERO) == 0) {
            addSolution(solutions, varName, rangeRight, field, area, expression);
            i = math.add(i, ONE);
            rangeRight = math.add(LEFT, math.multiply(step, i));
          } else if ((math.compare(fRangeLeft, ZERO) < 0) != (math.compare(fRangeRight, ZERO) < 0)) {
            T left = rangeLeft;
            T right = rangeRight;
            T midpoint = rangeLeft;
            int compareTo = 0;
            // Bisection runs until the two ends meet or the midpoint can no longer move. A
            // positive product fLeft * fMid means both have the same sign, so the root lies in the
            // right half; a zero product records the midpoint as a root.
            while (math.compare(right, left) != 0) {
              midpoint = math.divide(math.add(right, left), TWO);
              T fMid = f(expression, varName, midpoint);
              T fLeft = f(expression, varName, left);
              compareTo = math.compare(math.multiply(fLeft, fMid), ZERO);
              if (compareTo > 0) {
                if (math.compare(left, midpoint) == 0) {
                  break;
                }
                left = midpoint;
              } else if (compareTo < 0) {
                if (math.compare(right, midpoint) == 0) {
                  break;
                }
                right = midpoint;
              } else {
                addSolution(solutions, varName, midpoint, field, area, expression);
                break;
              }
            }
          }
        } catch (CancelException e) {
          throw e;
        } catch (Exception e) {
          // Continue with next interval
        }
        // `fRangeRight` carries over as the next `fRangeLeft`, so each grid point is evaluated
        // once during the scan.
        rangeLeft = rangeRight;
      }
    } finally {
      MainPanel.getInstance().initProgressBar(false, null, 0);
    }
    String resultStr = expression.getResultStr();
    // Strips a leading four-character "...\n" marker from both the result text and the text area.
    if (resultStr.startsWith("...\n")) {
      expression.setResultText(resultStr.substring(4));
    }
    if (area != null) {
      if (area.getText().startsWith("...\n")) {
        try {
          area.getDocument().remove(0, 4);
        } catch (BadLocationException e) {
          e.printStackTrace();
        }
      }
    }
    return solutions;
  }

  private void addSolution(LinkedList<Number> solutions, String varName, T result, TextField field, JTextArea area, MathExpression expression) {
    // Duplicates are detected with `equals`; for `Double` this compares bit patterns, so 0.0 and
    // -0.0 count as different roots.
    if (!solutions.contains(result)) {
      solutions.add(result);
    } else {
      return;
    }
    String txt = varName + " = " + Util.roundCalResult(result);
    if (field != null) {
      // The field always gets a newline before the entry, whereas the area and the result text get
      // one only when they already hold text.
      field.insertText(field.getText().length(), "\n");
      field.insertText(field.getText().length(), txt);
    }
    if (area != null) {
      if (!area.getText().isEmpty()) {
        try {
          area.getDocument().insertString(area.getText().length(), "\n", null);
        } catch (BadLocationException e) {
          e.printStackTrace();
        }
      }
      try {
        area.getDocument().insertString(area.getText().length(), txt, null);
      } catch (BadLocationException e) {
        e.printStackTrace();
      }
    }
    String resultStr = expression.getResultStr();
    if (!resultStr.trim().equals("")) {
      txt = "\n" + txt;
    }
    expression.setResultText(resultStr + txt);
  }

  /**
   * Binds the variable to `param`, evaluates, and removes the binding in finally even if
   * evaluation throws. Any earlier binding of the same name is removed rather than restored.
   */
  private T f(MathExpression expression, String varName, T param) throws NAResultException {
    @SuppressWarnings("unchecked")
    Evaluator<T> evaluator = (Evaluator<T>)Evaluator.getInstance();
    Map<String,T> varTable = evaluator.getVarTable();
    try {
      varTable.put(varName, param);
      return evaluator.evaluate(expression, false);
    } finally {
      varTable.remove(varName);
    }
  }

}

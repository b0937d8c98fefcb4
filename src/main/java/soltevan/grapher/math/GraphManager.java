/*
 * Manages graphs, keyed by equation panel, on top of the inherited function store, and a table of
 * sheets in which the keys "0" and "1" are read as the 2D and 3D sheets. get creates a Graph the
 * first time a panel is asked for and binds it to whatever sheet is current at that moment.
 * calculate parses a panel's equations. draw and drawAll then queue tasks on GraphRenderer that
 * draw or clear each graph and write any error into the equation's result text. The zoom methods
 * read coordinates or axis bounds and write new bounds into the current sheet's axis attributes,
 * so currentSheet must be set before they run.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.jogamp.java3d.View;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.RedrawAxis;

/**
 * Class GraphManager.
 */
public class GraphManager extends FunctionManager {
	
	/**
	 * Hashtable rejects null keys and values, so addSheet with a null key or sheet throws
	 * NullPointerException.
	 */
	private final Map<Object, Sheet> sheets = new Hashtable<Object, Sheet>();
	/**
	 * The sheet that newly created graphs attach to, and the one that zoom and the
	 * currentSheetOnly draws act on.
	 */
	private Sheet currentSheet;

	public static void init() {
		// getInstance casts the inherited shared instance, so it yields a GraphManager only after
		// this has run.
		instance = new GraphManager();
	}

	public static GraphManager getInstance() {
		return (GraphManager) instance;
	}

	private GraphManager() {
	}

	/*
	 * (non-Javadoc)
	 * @see soltevan.calculator.math.FunctionManager#get(soltevan.calculator.gui.EquationPanel)
	 */
	@Override
	public Graph get(EquationPanel key) {
		// The same panel always gets the same Graph back. Its sheet is fixed at creation, so a
		// later setCurrentSheet does not move graphs that already exist.
		Graph graph = (Graph) functions.get(key);
		if (graph == null) {
			graph = new Graph(currentSheet, key, new DrawAttributes());
			functions.put(key, graph);
		}
		return graph;
	}

	/*
	 * (non-Javadoc)
	 * @see soltevan.calculator.math.FunctionManager#remove(soltevan.calculator.gui.EquationPanel)
	 */
	@Override
	public void remove(EquationPanel key) {
		if (key == null) {
			return;
		}

		Graph graph = (Graph) functions.get(key);
		// The live table file is dropped before the graph is discarded.
		graph.getDrawAttributes().setLiveTableFile(null);
		// Remove the graph from the group.
		if (graph.getRoot() != null) {
			// Detaches the graph's scene node from the sheet it was created on, not from the
			// current sheet.
			graph.getSheet().getRoot().removeChild(graph.getRoot());
		}
		super.remove(key);
		// Re-renders so the detached node disappears from the view.
		Sheet.render();
	}
	
	/**
	 * Removes the graph from its sheet while keeping the function.
	 *
	 * @param key
	 *            the equation panel
	 */
	public void removeFromSheetOnly(EquationPanel key) {
		if (key == null) {
			return;
		}

		Graph graph = (Graph) functions.get(key);
		graph.getDrawAttributes().setLiveTableFile(null);
		// Remove the graph from the group.
		if (graph.getRoot() != null) {
			graph.getSheet().getRoot().removeChild(graph.getRoot());
		}
		// Unlike remove, the Graph stays in the function store. Its points are emptied, so zoomAll
		// finds nothing to fit for it until it is recomputed.
		graph.getCoordinates().clear();
		Sheet.render();
	}
	
	/**
	 * Gets the sheet with the key.
	 * 
	 * @param key
	 * @return
	 */
	public Sheet getSheet(Object key) {
		return sheets.get(key);
	}
	/**
	 * Gets 2D sheet.
	 * 
	 * @return
	 */
	public Sheet getSheet2D() {
		// Key "0" is the 2D sheet; setCurrentSheet compares against the same key.
		return sheets.get("0");
	}
	
	/**
	 * Gets 3D sheet.
	 * @return
	 */
	public Sheet getSheet3D() {
		return sheets.get("1");
	}
	
	/**
	 * Gets sheets.
	 * @return
	 */
	public Collection<Sheet> getSheets() {
		// This is the Hashtable's live view, so later addSheet and removeSheet calls show through
		// it.
		return sheets.values();
	}

	/**
	 * Adds sheet.
	 * @param key the key of the sheet
	 * @param sheet the sheet to be added.
	 */
	public void addSheet(Object key, Sheet sheet) {
		sheets.put(key, sheet);
	}

	/**
	 * Removes sheet.
	 * @param key the key of the sheet
	 */
	public Sheet removeSheet(Object key) {
		// Returns the removed sheet, or null if no sheet had that key.
		return sheets.remove(key);
	}

	public Sheet getCurrentSheet() {
		return currentSheet;
	}
	
	public void setCurrentSheet(Sheet currentSheet) {
		this.currentSheet = currentSheet;
		// Identity comparison. The 2D sheet turns transparency sorting off; every other sheet
		// sorts transparent geometry by distance from the viewer.
		if (currentSheet == sheets.get("0")) {
			Sheet.getUniverse().getViewer().getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_NONE);
		} else {
			Sheet.getUniverse().getViewer().getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see soltevan.calculator.math.FunctionManager#getCurrentGraph()
	 */
	@Override
	public Graph getCurrentGraph() {
		if (currentEqPanel != null) {
			// Unlike get, this never creates a graph, so it returns null both when no panel is
			// current and when the panel has none yet.
			return (Graph) functions.get(currentEqPanel);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see soltevan.calculator.math.FunctionManager#calculate(soltevan.calculator.gui.EquationPanel , boolean)
	 */
	@Override
	public void calculate(EquationPanel panel, boolean popErrorMsg) {
		Graph graph = get(panel);
		DrawAttributes drawAtt = graph.getDrawAttributes();

		// validVariables is shared state: newExpression reads it while parsing, so it is reset
		// here to this graph's parameter variables before any equation is parsed.
		String[] paramVariables = drawAtt.getParamVariables();
		validVariables = new ArrayList<String>(paramVariables.length);
		for (String s : paramVariables) {
			validVariables.add(s);
		}

		// Calculate all necessary equations
		if (!drawAtt.isTable()) {
			if (drawAtt.isParametric()) {
				// Parametric graphs have one equation per coordinate: 3 for 3D, otherwise 2. Each
				// may pop an error only when its own text field has focus.
				int n = drawAtt.is3D() ? 3 : 2;
				for (int i = 1; i <= n; i++) {
					super.calculate(panel, i, isPopError(popErrorMsg, panel, i), null);
				}
			} else {
				// While the animation button is selected, the stored first-equation text is passed
				// along; otherwise null is passed.
				super.calculate(panel, 1, popErrorMsg, panel.getAnimButton().isSelected() ? drawAtt.getEquation1() : null);
				MathExpression equation = graph.getEquation(1);

				// Update slider if necessary.
				if (drawAtt.isSlider() && !panel.getAnimButton().isSelected() && equation != null) {
					if (equation.isVariable()) {
						Evaluator<Number> evaluator = (Evaluator<Number>) Evaluator.getInstance();
						if (equation.getName() != null) {
							panel.setSliderValue(evaluator.getVarTable().get(equation.getName()).doubleValue());
						}
					} else {
						displayError(panel, popErrorMsg);
					}
				}
			}
		}
	}

	/**
	 * Display error.
	 *
	 * @param panel
	 *            the equation panel
	 * @param popErrorMsg
	 *            whether to pop up the error message
	 */
	public void displayError(EquationPanel panel, boolean popErrorMsg) {
		Function func = get(panel);

		TextField eqResultTextField = panel.getEqResultTextField();
		TextField eqTextField = panel.getEqTextField(1);

		// The result field gets the message only when equation field 1 is the panel's current
		// field. The main result area gets it only when, in addition, this panel is the current
		// panel.
		boolean isTextFieldCurrent = eqTextField == panel.getEqTextFieldCurrent();
		boolean isTextFieldFocused = (panel == getCurrentEqPanel() && isTextFieldCurrent);
		
		TextArea eqResultTextArea = MainPanel.getInstance().getResultTextArea();

		displayError(eqTextField, isTextFieldCurrent ? eqResultTextField : null, isTextFieldFocused ? eqResultTextArea : null, func, popErrorMsg, "Invalid variable definition.");
	}

	/**
	 * Checks if is pop error.
	 *
	 * @param popErrorMsg
	 * @param panel
	 *            the equation panel
	 * @param equationIndex
	 *            the equation index
	 * @return true, if is pop error
	 */
	private boolean isPopError(boolean popErrorMsg, EquationPanel panel, int equationIndex) {
		// Example: with popErrorMsg true and field 2 focused, only equation 2 of a parametric
		// graph may pop an error.
		return popErrorMsg && (panel.getEqTextFieldCurrent() == panel.getEqTextField(equationIndex));
	}

	/*
	 * (non-Javadoc)
	 * @see soltevan.calculator.math.FunctionManager#isShowEqResult(soltevan.calculator.gui.EquationPanel)
	 */
	@Override
	protected boolean isShowEqResult(EquationPanel panel) {
		// The computed result is shown only for entries of graph type none, which are not drawn.
		return (get(panel).getDrawAttributes().isNone());
	}

	/**
	 * Draw.
	 *
	 * @param panel
	 *            the equation panel
	 * @param popErrorMsg
	 *            whether to pop up the error message
	 */
	public void draw(final EquationPanel panel, final boolean popErrorMsg) {

		final Graph graph = get(panel);
		final DrawAttributes drawAtt = graph.getDrawAttributes();

		// The flag given to DrawTask is true only for a non-empty graph whose type is neither none
		// nor slider.
		GraphRenderer.addDrawTask(new DrawTask(!drawAtt.isNone() && !drawAtt.isSlider() && !graph.isEmpty()) {
			@Override
			public void run() {
				String errMsg = null;
				try {
					if (drawAtt.isTable()) {
						panel.getEqTextFieldCurrent();
					}
					if (drawAtt.isGraph()) {
						// Any type other than graph has its drawing cleared.
						graph.draw();
					} else {
						graph.clear();
					}
				} 
				catch (CancelException err) 
				{
					// Cancellation is rethrown so it reaches the renderer instead of being shown
					// as an error message.
					throw err;
				}
				catch (Exception err) {
					err.printStackTrace();
					errMsg = err.getMessage();
					if (errMsg == null) {
						// Exceptions without a message get a generic text.
						errMsg = "Invalid Operation!";
					}
				} catch (OutOfMemoryError err) {
					err.printStackTrace();
					errMsg = "Out of Memory!";
				} catch (StackOverflowError err) {
					err.printStackTrace();
					errMsg = "Stack Overflow!";
				} catch (Error err) {
					err.printStackTrace();
					errMsg = "Unexpected Error: " + err.getMessage();
				}
				// Errors are written into equation 1's result text and shown in a dialog only when
				// popErrorMsg is set.
				if (errMsg != null) {
					MathExpression equation = graph.getEquation(1);
					if (equation != null) {
						equation.setResultText(errMsg);
					}

					if (popErrorMsg) {
						Util.reportError(errMsg);
					}
				}
			}
		});
	}

	/**
	 * Draw all.
	 *
	 * @param currentSheetOnly
	 *            whether to draw only the current sheet
	 * @param isRedrawAxis
	 *            whether to redraw the axis
	 */
	public void drawAll(final boolean currentSheetOnly, boolean isRedrawAxis) {
		if (isRedrawAxis) {
			// Set up axis
			GraphRenderer.addDrawTask(new DrawTask(true) {
				public void run() {
					// The loop runs when the task runs, so it uses currentSheet as it is then, not
					// at call time.
					for (Sheet sheet : sheets.values()) {
						// if currentSheetOnly, only redraw the current sheet
						if (currentSheetOnly && sheet != currentSheet) {
							continue;
						}
						sheet.draw();
					}
				}
			});
		}
		for (int i = 0; i < eqPanels.size(); i++) {
			EquationPanel eqPanel = eqPanels.get(i);
			Graph graph = get(eqPanel);
			// Empty graphs are skipped. With currentSheetOnly, only graphs bound to the current
			// sheet are drawn. popErrorMsg is false, so a bulk redraw never opens dialogs.
			if (!graph.isEmpty() && (!currentSheetOnly || graph.getSheet() == currentSheet )) {
				draw(eqPanel, false);
			}
		}
	}

	/**
	 * Redraws only transparent graphs that are not yet prepared for transparency.
	 */
	public void drawAllWholeTransparents() {
		for (int i = 0; i < eqPanels.size(); i++) {
			EquationPanel eqPanel = eqPanels.get(i);
			Graph graph = get(eqPanel);
			if (graph.getDrawAttributes().isTransparent() && !graph.isPreparedForTransparency()) {
				draw(eqPanel, false);
			}
		}
	}

	/**
	 * Calculate all.
	 *
	 * @param recomputeAll
	 * @param insertAllVariables
	 * @param showErrorAndInsertVariablesForCurrentEquation
	 */
	@Override
	public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
		// All three flags are ignored. The work is handed to the grapher main panel as a recompute
		// event.
		soltevan.grapher.gui.MainPanel.getInstance().draw(soltevan.grapher.gui.MainPanel.EVENT_RECOMPUTE);
	}

	/**
	 * Clear.
	 */
	@Override
	public void clear() {
		// Scene nodes are detached first, because after super.clear the graphs can no longer be
		// reached through functions.
		for (Object key : functions.keySet()) {
			Graph graph = (Graph) functions.get(key);
			if (graph.getRoot() != null) {
				graph.getSheet().getRoot().removeChild(graph.getRoot());
			}
		}
		super.clear();
	}

	/**
	 * Counts graphs that are transparent and have a parsed first equation. It stops at the second
	 * one, so the result is true for two or more.
	 */
	public boolean hasMultipleTransparentGraphs() {
		int count = 0;
		for (Function f : functions.values()) {
			Graph graph = (Graph) f;
			if (graph.getDrawAttributes().isTransparent() && graph.getEquation(1) != null) {
				count++;
				if (count > 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Zooms all the functions.
	 */
	public void zoomAll() {
		Evaluator<Number> evaluator = (Evaluator<Number>) Evaluator.getInstance();
		MathLib<Number> math = evaluator.getMath();

		Number x1 = null;
		Number x2 = null;
		Number y1 = null;
		Number y2 = null;
		Number z1 = null;
		Number z2 = null;

		// Fits the axes to all points of enabled, drawable graphs on the current sheet. Each point
		// holds x, y and z at xIndex, xIndex+1 and xIndex+2.
		boolean firstRun = true;
		for (EquationPanel eqPanel : eqPanels) {
			Graph graph = get(eqPanel);

			if (graph.isDrawable()) {
				int xIndex = graph.getXIndex();
				if (graph.getSheet() == currentSheet && graph.isEnabled()) {
					for (Number[] coord : graph.getCoordinates()) {
						Number x = coord[xIndex];
						Number y = coord[xIndex + 1];
						Number z = coord[xIndex + 2];

						// A point with any null coordinate is skipped entirely.
						if (x == null || y == null || z == null) {
							continue;
						}

						// The first usable point seeds both min and max. After that, else-if is
						// enough, because a value below the min cannot also be above the max.
						if (firstRun) {
							y1 = y2 = y;
							x1 = x2 = x;
							z1 = z2 = z;
							firstRun = false;
						} else {
							// Find min-max x values.
							if (math.compare(x, x1) < 0) {
								x1 = x;
							} else if (math.compare(x, x2) > 0) {
								x2 = x;
							}

							// Find min-max y values.
							if (math.compare(y, y1) < 0) {
								y1 = y;
							} else if (math.compare(y, y2) > 0) {
								y2 = y;
							}

							// Find min-max z values.
							if (math.compare(z, z1) < 0) {
								z1 = z;
							} else if (math.compare(z, z2) > 0) {
								z2 = z;
							}
						}
					}
				}
			}

			// Apply the bounds found so far to the axis.
			if (x1 != null && math.compare(x1, x2) != 0 && math.compare(y1, y2) != 0 && math.compare(z1, z2) != 0) {
				AxisAttributes axisAttributes = currentSheet.getAxis().getAxisAttributes();
				boolean fixAxis = true;
				boolean fixDiv = true;
				axisAttributes.setFrom(0, math.toBigDecimal(x1), fixAxis, fixDiv);
				axisAttributes.setFrom(1, math.toBigDecimal(y1), fixAxis, fixDiv);
				axisAttributes.setFrom(2, math.toBigDecimal(z1), fixAxis, fixDiv);

				axisAttributes.setTo(0, math.toBigDecimal(x2), fixAxis, fixDiv);
				axisAttributes.setTo(1, math.toBigDecimal(y2), fixAxis, fixDiv);
				axisAttributes.setTo(2, math.toBigDecimal(z2), fixAxis, fixDiv);
			}
		}
	}

	public boolean zoomAll(Graph graph) {
		AxisAttributes axisAttributes = currentSheet.getAxis().getAxisAttributes();

		Evaluator<Number> evaluator = (Evaluator<Number>) Evaluator.getInstance();
		MathLib<Number> math = evaluator.getMath();

		// Starts from the current axis range, so this can only widen the bounds, never shrink
		// them.
		Number x1 = math.createNumber(axisAttributes.getFromX());
		Number y1 = math.createNumber(axisAttributes.getFromY());
		Number z1 = math.createNumber(axisAttributes.getFromZ());
		Number x2 = math.createNumber(axisAttributes.getToX());
		Number y2 = math.createNumber(axisAttributes.getToY());
		Number z2 = math.createNumber(axisAttributes.getToZ());

		int xIndex = graph.getXIndex();
		if (graph.getSheet() == currentSheet && graph.isEnabled()) {
			for (Number[] coord : graph.getCoordinates()) {
				if (graph.getDrawAttributes().isPolar()) {
					// Polar points are passed to convertToCartesian before x, y and z are read
					// from them.
					graph.convertToCartesian(coord);
				}

				Number x = coord[xIndex];
				Number y = coord[xIndex + 1];
				Number z = coord[xIndex + 2];

				if (x == null || y == null || z == null) {
					continue;
				}

				// Find min-max x values.
				if (math.compare(x, x1) < 0) {
					x1 = x;
				} else if (math.compare(x, x2) > 0) {
					x2 = x;
				}

				// Find min-max y values.
				if (math.compare(y, y1) < 0) {
					y1 = y;
				} else if (math.compare(y, y2) > 0) {
					y2 = y;
				}

				// Find min-max z values.
				if (math.compare(z, z1) < 0) {
					z1 = z;
				} else if (math.compare(z, z2) > 0) {
					z2 = z;
				}
			}
		}

		// Example: an x axis of -10..10 and one point at x = 12 gives x2 = 12. The bounds then
		// differ, so the axis is updated and true is returned.
		if (x1 != null && math.compare(x1, x2) != 0 && math.compare(y1, y2) != 0 && math.compare(z1, z2) != 0) {
			BigDecimal[] from = new BigDecimal[] { math.toBigDecimal(x1), math.toBigDecimal(y1), math.toBigDecimal(z1) };
			BigDecimal[] to = new BigDecimal[] { math.toBigDecimal(x2), math.toBigDecimal(y2), math.toBigDecimal(z2) };

			boolean changed = false;
			for (int i = 0; i < 3; i++) {
				if (axisAttributes.getFrom(i).compareTo(from[i]) != 0 || axisAttributes.getTo(i).compareTo(to[i]) != 0) {
					changed = true;
					break;
				}
			}
			// false means the axis already matched and the axis setup was not refreshed.
			if (!changed) {
				return false;
			}

			boolean fixAxis = true;
			boolean fixDiv = true;
			for (int i = 0; i < 3; i++) {
				axisAttributes.setFrom(i, from[i], fixAxis, fixDiv);
				axisAttributes.setTo(i, to[i], fixAxis, fixDiv);
			}

			// Refreshes the axis setup only after all three ranges are written.
			AxisSetup.getInstance().update(RedrawAxis.None, true);
			return true;
		}
		return false;
	}

	/**
	 * Zooms in or out.
	 */
	public void zoom(BigDecimal fac, boolean in) {
		if (in) {
			// Zooming in doubles the factor. Each bound moves inward by width/fac when zooming in,
			// or outward by width/fac when zooming out.
			fac = fac.add(fac);
		}

		AxisAttributes axisAttributes = currentSheet.getAxis().getAxisAttributes();
		boolean fixAxis = true;
		boolean fixDiv = true;
		MathContext mc = Config.getInstance().getMathContext();
		
		BigDecimal x1 = axisAttributes.getFrom(0);
		BigDecimal x2 = axisAttributes.getTo(0);
		BigDecimal y1 = axisAttributes.getFrom(1);
		BigDecimal y2 = axisAttributes.getTo(1);
		BigDecimal z1 = axisAttributes.getFrom(2);
		BigDecimal z2 = axisAttributes.getTo(2);
		
		// Example: -10..10 with fac 4 zoomed in gives fac 8 and dx 2.5, so the range becomes
		// -7.5..7.5. Zoomed out, dx is -5, so it becomes -15..15. A zero factor makes divide throw
		// ArithmeticException.
		BigDecimal dx = x2.subtract(x1, mc).divide(fac, mc);
		BigDecimal dy = y2.subtract(y1, mc).divide(fac, mc);
		BigDecimal dz = z2.subtract(z1, mc).divide(fac, mc);
		if (!in) {
			dx = dx.negate();
			dy = dy.negate();
			dz = dz.negate();
		}
		
		axisAttributes.setFrom(0, x1.add(dx), fixAxis, fixDiv);
		axisAttributes.setFrom(1, y1.add(dy), fixAxis, fixDiv);
		axisAttributes.setFrom(2, z1.add(dz), fixAxis, fixDiv);
		
		axisAttributes.setTo(0, x2.subtract(dx), fixAxis, fixDiv);
		axisAttributes.setTo(1, y2.subtract(dy), fixAxis, fixDiv);
		axisAttributes.setTo(2, z2.subtract(dz), fixAxis, fixDiv);
	}

	/*
	 * (non-Javadoc)
	 * @see soltevan.calculator.math.FunctionManager#newExpression(soltevan.calculator.math.Function, java.lang.String, boolean)
	 */
	@Override
	protected MathExpression newExpression(Function func, String text, boolean isImplicit) {
		Graph graph = (Graph) func;
		DrawAttributes drawAtt = graph.getDrawAttributes();
		
		String[] graphVariables = drawAtt.getGraphVariables();
		// The graph variable is picked from the configured list at the equal-sign index; without a
		// list it defaults to z in 3D and y otherwise.
		String graphVariable = graphVariables != null ? graphVariables[drawAtt.getEquationEqual()] : (drawAtt.is3D() ? "z" : "y");
		
		// In auto mode a comment line turns the entry into type none.
		if (drawAtt.isAuto() && MathExpression.isComment(text)) {
			drawAtt.setGraphType(DrawAttributes.GRAPH_NONE);
		} else if(drawAtt.isAuto() || drawAtt.isGraph()) {
			String textWithZEquals;
			// With no =, < or >, the graph variable is prepended, so "x^2" becomes "y=x^2".
			if (text.indexOf('=') == -1 && text.indexOf('>') == -1 && text.indexOf('<') == -1) {
				textWithZEquals = graphVariable + "=" + text;
			} else {
				textWithZEquals = text;
			}
			String regular = graph.convertFromImplicitToRegular(textWithZEquals, true);
			// If conversion to regular form fails, or its result still uses the graph variable,
			// the graph is marked implicit. Otherwise the regular text replaces the input.
			if (regular == null || new MathExpression(regular, validVariables).getUsedValidVariables().contains(graphVariable)) {
				drawAtt.setImplicit();
			} else {
				text = regular;
			}
		}
		
		if (drawAtt.isGraph() && drawAtt.isImplicit() && !MathExpression.removeQuotes(text).trim().isEmpty()) {
			// This checks the text as entered, not the prepended form, so an implicit equation
			// typed without = is rejected.
			if (text.indexOf('=') == -1) {
				throw new RuntimeException("Missing equal(=) sign! Try typing " + graphVariable + "= in front of your equation.");
			}
			if (!drawAtt.isNone() && text.indexOf(';') != -1) {
				throw new RuntimeException("Cannot have ; in equation.");
			}
		} else if (drawAtt.isSlider()&& text.indexOf('=') == -1) {
			throw new RuntimeException("Missing equal(=) sign!");
		}

		// Implicit parsing applies only to 2D or 3D graphs. An = sign is allowed for the none,
		// slider and table types and for implicit graphs.
		boolean implcit = drawAtt.isImplicit() && (drawAtt.is2D() || drawAtt.is3D());
		boolean allowEqual = drawAtt.isNone() || drawAtt.isSlider() || drawAtt.isTable() || implcit;
		
		return new MathExpression(text, validVariables, implcit, allowEqual);
		
	}

	public boolean isSliderAnimationRunning() {
		// True as soon as any panel's animation button is selected. An exception during the scan
		// is printed and counts as not running.
		try {
			for (EquationPanel panel : this.getEqPanels()) {
				if (panel.getAnimButton().isSelected()) {
					return true;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}
}

/*
 * Controls the grapher's main window: it holds the equation panels and their Graph objects, keeps
 * them in step with the 2D and 3D sheets, and turns edits into redraw requests. Edits arrive in
 * eqContainerChanged, which copies panel state into the graph's DrawAttributes, cancels any
 * running computation and calls draw with one of the EVENT_ ids; draw stores that id for getEvent
 * and then calls GraphRenderer.redraw. A saved file holds two serialized objects: a list of
 * DrawAttributes, then a list of AxisAttributes for sheets "0" and "1". saveFile writes them in
 * that order, and openFile reads them in the same order and rebuilds the panels through
 * insertEquation. Tab index 0 maps to sheet "0" (2D) and index 1 to sheet "1" (3D). The static
 * lock and the lockFocus flag silence event handling while the code itself is changing panels or
 * selections.
 */
package soltevan.grapher.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.ExcelAdapter;
import soltevan.grapher.util.Presets;

/**
 * The grapher subclass of the calculator's main panel. The constructor stores this instance in the
 * inherited static instance field, and getInstance casts it back, so code that calls getInstance
 * expects the grapher panel to be the one created.
 */
@SuppressWarnings("restriction")
public class MainPanel extends soltevan.calculator.gui.MainPanel {
	
	/** Event for drawing at key pressed **/
	public static final int EVENT_KEYPRESS = 1;
	
	/** Event for drawing at enter key pressed **/
	public static final int EVENT_ENTER = 2;
	
	/** Event for recomputing a graph **/
	public static final int EVENT_RECOMPUTE = 3;
	
	/** Event for sheet changes **/
	public static final int EVENT_SHEET = 4;
	
	/** Event for drawing slider at enter key pressed **/
	public static final int EVENT_SHEET_ENTER = 5;

	/** Event for drawing at color or shape changes **/
	public static final int EVENT_DRAW_SETUP = 7;
	
	/** Event for drawing slider at key pressed **/
	public static final int EVENT_SHEET_NO_AXIS = 8;
	
	/** Holds the example counter **/
	private static int exampleCounter = 0;
	
	/** Avoid cyclic event calls */
	private static boolean lock = false;
	
	/** Avoid focus changes while equations are updated */
	private boolean lockFocus = false;
	
	/** Holds the new event id */
	private int event;

	/**
	 * Coordinate table of the current graph; a selected row is passed to TablePanel.rowSelected,
	 * and an ExcelAdapter is attached to it in initialize.
	 */
	@FXML
	public TableView<Number[]> table;

	@FXML
	private ToggleButton graphPlayButton;

	@FXML
	private ToggleButton graphFrontButton;

	@FXML
	private ToggleButton graphBackButton;

	@FXML
	private ToggleButton graphLeftButton;

	@FXML
	private ToggleButton graphRightButton;

	@FXML
	private ToggleButton graphTopButton;

	@FXML
	private ToggleButton graphBottomButton;

	@FXML
	private ToggleGroup examples;
	
	@FXML
	private ToggleGroup view;

	@FXML
	private CheckMenuItem small;

	@FXML
	private Button graphRotateButton;
	
	/**
	 * handleHideTable adds tablePane to this split pane at index 1 or removes it from the pane.
	 */
	@FXML
	private SplitPane splitePane;

	@FXML
	private Pane tablePane;
	
	/**
	 * Tab 0 shows the 2D sheet and tab 1 the 3D sheet; the tab handlers, syncSheet and openFile
	 * all rely on this mapping.
	 */
	@FXML
	private TabPane graphTabPane;

	@FXML
	private SwingNode swingNode;
	
	
	/**
	 * Returns the singleton main panel
	 */
	public static MainPanel getInstance() {
		// Works only after the constructor has run, because the constructor is what sets instance.
		return (MainPanel) instance;
	}
	
	
	/**
	 * Constructor
	 */
	public MainPanel() {
		instance = this;
	}
	

	/**
	 * Initializes the panel
	 */
	@Override
	@FXML
	protected void initialize() {
		// The superclass setup runs first, so inherited controls such as refresh exist before the
		// bindings below use their size.
		super.initialize();
		
		// Set theme
		small.setSelected(Config.getInstance().isThemeSmall());
		
		// Bind buttons
		graphPlayButton.prefWidthProperty().bind(refresh.widthProperty());
		// The play button keeps its padding and graphic scale, so only its size follows the
		// refresh button.
		graphPlayButton.prefHeightProperty().bind(refresh.heightProperty());
		bind(graphFrontButton);
		bind(graphBackButton);
		bind(graphBottomButton);
		bind(graphTopButton);
		bind(graphLeftButton);
		bind(graphRightButton);

		// Each change of row selection, including a cleared selection that gives a null row, is
		// passed to TablePanel.
		table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			TablePanel.getInstance().rowSelected(newValue);
		});
		new ExcelAdapter(table);
		
		// Select 3D tab
		graphTabPane.getSelectionModel().select(1);
	}

	/**
	 * Binds the tool bar button
	 * @param button
	 */
	private void bind(ToggleButton button) {
		// Sizes the button to the refresh button and scales its graphic by refresh width / 50 for
		// theme 0, otherwise / 40. For example, a width of 40 gives a scale of 0.8 for theme 0 and
		// 1.0 for other themes.
		button.setPadding(new Insets(0));
		button.prefWidthProperty().bind(refresh.widthProperty());
		button.prefHeightProperty().bind(refresh.heightProperty());
		button.getGraphic().scaleXProperty().bind(refresh.widthProperty().divide(Config.getInstance().getTheme() == 0 ? 50 : 40));
		button.getGraphic().scaleYProperty().bind(refresh.widthProperty().divide(Config.getInstance().getTheme() == 0 ? 50 : 40));
	}
	
	/**
	 * Inserts a new equation
	 */
	private void insertEquation(String txt, boolean after, boolean setFocus) {
		// Puts the new equation after or before the current equation panel, as chosen by the after
		// flag.
		insertEquation(txt, after, GraphManager.getInstance().getCurrentEqPanel(), setFocus);
	}

	/**
	 * Inserts a new equation
	 */
	@Override
	public void insertEquation(String txt, boolean after, EquationPanel afterEqPanel, boolean setFocus) {
		// Builds attributes for a plain equation. The graph type follows the sheet that is
		// current, so a new equation typed while the 2D tab is open becomes a 2D graph.
		DrawAttributes drawAtt = new DrawAttributes();
		drawAtt.setEquation1(txt);
		drawAtt.setGraphType(GraphManager.getInstance().getCurrentSheet().is3D() ? DrawAttributes.GRAPH_3D : DrawAttributes.GRAPH_2D);
		drawAtt.applyGraphDefaults();
		insertEquation(drawAtt, after, afterEqPanel, setFocus);
	}

	/**
	 * Inserts a new equation panel and its graph for the given draw attributes
	 */
	private void insertEquation(DrawAttributes drawAtt, boolean after, EquationPanel targetEqPanel, boolean setFocus) {
		// Creates the panel from the saved enabled flag, the three equation texts and the slider
		// bounds, then adds it next to targetEqPanel. The graph is attached to sheet "0" when the
		// attributes are 2D and to the 3D sheet otherwise.
		EquationPanel eqPanel = new EquationPanel(drawAtt.isEnabled(), drawAtt.getEquation1(), drawAtt.getEquation2(), drawAtt.getEquation3(), drawAtt.getSliderMinValue(), drawAtt.getSliderMaxValue());
		insertEquation(eqPanel, after, targetEqPanel);
		Sheet sheet = drawAtt.is2D() ? GraphManager.getInstance().getSheet2D() : GraphManager.getInstance().getSheet3D();
		Graph graph = new Graph(sheet, eqPanel, drawAtt);
		GraphManager.getInstance().add(eqPanel, graph);
		// Clears the lock before updateEqPanel, because that method does nothing while the lock is
		// set, which would leave the new panel's controls out of step with its attributes.
		lock = false;
		updateEqPanel(eqPanel);
		// Focus is requested later on the FX thread, after the new panel has been added to the
		// scene.
		if (setFocus)
			Platform.runLater(() -> eqPanel.getEqTextFieldCurrent().requestFocus());
	}

	/**
	 * Recompute without refresh
	 */
	@Override
	public void recompute() {
		// Increments the shared Graph counter before the redraw is requested.
		Graph.counter++;
		draw(EVENT_RECOMPUTE);
	}

	/**
	 * Redraw
	 */
	@Override
	public void refresh() {
		// Does nothing while the compute thread is disabled;
		// insertBlankEquationAndEnableComputeThread, called from eqContainerChanged, is the path
		// that enables it again.
		if (ComputeThread.isEnabled())
			super.refresh();
	}
	
	/**
	 * Opens a file
	 */
	@Override
	public void openFile(Object file, boolean setCurrentFile) throws IOException, ClassNotFoundException {
		// Accepts either a File or a URL; any other type fails at the URL cast below.
		System.out.println("Opening file: " + file);
		// Stops any computation that is running, then resets to an empty document (newFile(false)
		// adds no equation) before any equations are read. isFileLoading stays true until the
		// finally block, so eqContainerChanged ignores the events that panel creation fires.
		cancel();

		this.file = null;
		isFileLoading = true;
		newFile(false);
		getInstance().updateTitle();

		// The cancel dialog is given the object stream; if the user cancels, the stream is closed,
		// the read fails with an IOException, and the catch below treats that case as a cancel and
		// does not throw.
		try {
			// Create object input stream
			InputStream inputStream;
			if (file instanceof File)
				inputStream = new FileInputStream((File) file);
			else
				inputStream = ((URL) file).openStream();
			ObjectInputStream in = Util.createObjectInputStream(inputStream);

			// Load all data
			Util.showCancelDialog("Loading file", in);
			
			// The first object is the list of equation attributes and the second the axis
			// attributes, in the same order saveFile writes them.
			@SuppressWarnings("unchecked")
			ArrayList<DrawAttributes> array = (ArrayList<DrawAttributes>) in.readObject();
			
			@SuppressWarnings("unchecked")
			ArrayList<AxisAttributes> axisArray = (ArrayList<AxisAttributes>) in.readObject();
			
			Util.closeCancelDialog();

			// Add all equations
			ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
			// Stays null until the first 2D or 3D equation is found; its type decides which tab is
			// shown, so a file that starts with a 2D graph opens on the 2D tab.
			Boolean is3D = null;
			// In the standard edition, a 3D table with a nonzero draw style is reset to style 0
			// before it is inserted.
			for (DrawAttributes drawAtt : array) {

				// Degrade tables for standard edition
				if (License.isStandardEdition() && drawAtt.isTable() && drawAtt.is3D() && drawAtt.getDrawStyle() != 0)
					drawAtt.setDrawStyle(0);
				
				// Insert equation and graph
				insertEquation(drawAtt, true, eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1), false);
				// Each equation goes after the current last panel, which keeps the file's order;
				// when no panel exists yet, null is passed as the target.
				if (is3D == null) {
					if (drawAtt.is3D())
						is3D = true;
					else if (drawAtt.is2D())
						is3D = false;
				}
			}

			// A file with only sliders, tables that are neither 2D nor 3D, or no equations at all
			// opens on the 3D tab.
			if (is3D == null)
				is3D = true;

			// Entry 0 of the axis list belongs to sheet "0" and entry 1 to sheet "1"; a list with
			// fewer than two entries makes get throw, and that is caught by the Throwable handler.
			AxisAttributes axisAtt = axisArray.get(0);
			axisAtt.initAppearance();
			GraphManager.getInstance().getSheet("0").getAxis().setAxisAttributes(axisAtt);
			axisAtt = axisArray.get(1);
			axisAtt.initAppearance();
			GraphManager.getInstance().getSheet("1").getAxis().setAxisAttributes(axisAtt);
			
			// Select sheet
			final boolean is3DFinal = is3D;
			// The tab is selected later on the FX thread, and the axis setup is refreshed without
			// redrawing the axes.
			Platform.runLater(() -> graphTabPane.getSelectionModel().select(is3DFinal ? 1 : 0));
			AxisSetup.getInstance().update(RedrawAxis.None, true);
			
			// The raw stream is closed only on the success path; a failure before this point
			// leaves it open.
			inputStream.close();
			
			// Set new current file
			if (setCurrentFile && file instanceof File) {

				// Only a local File becomes the current document and goes into the recent files
				// list. A URL, as used for bundled examples, leaves file null.
				this.file = (File) file;

				// Add to configuration
				Config.getInstance().addFile(this.file.getAbsolutePath());

				// Update title bar
				getInstance().updateTitle();
				clearExamples();
			}

		} catch (IOException e) {
			
			// An IOException caused by the cancel dialog closing the stream is swallowed; any
			// other IOException is rethrown to the caller after the finally block runs.
			e.printStackTrace();
			
			// Check if it was a cancel
			if (!Util.isCancelDialogStreamClosed())
				throw e;
			
		} catch (Throwable e) {
			// Every other error, including a ClassNotFoundException or a failed cast of the read
			// objects, is printed and not rethrown, so the caller sees a partly loaded document.
			e.printStackTrace();
		} finally {
			// Runs on every path: closes the dialog, adds one blank equation if loading produced
			// none, and turns the loading flag off again.
			Util.closeCancelDialog();
			if (GraphManager.getInstance().getEqPanels().isEmpty())
				insertEquation("", true, false);
			isFileLoading = false;
		}
		
		// Focus first enabled eqPanel
		Platform.runLater(() -> focusFirstEnabledEqPanel());
	}
	
	/**
	 * Save a file
	 */
	@Override
	public void saveFile(File file) throws IOException {
		// Writes the equation attribute list first and the axis attribute list second; openFile
		// reads them in this same order.
		if (Util.DEBUG)
			System.out.println("Saving file: " + file);
		
		OutputStream fileOutput = new FileOutputStream(file);
		ObjectOutputStream out = new ObjectOutputStream(fileOutput);

		// Collect draw attributes
		ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
		ArrayList<DrawAttributes> array = new ArrayList<DrawAttributes>(eqPanels.size());
		// Copies the three text fields into each graph's live DrawAttributes before saving, so
		// saving also changes those attributes.
		for (EquationPanel eqPanel : eqPanels) {
			Graph graph = GraphManager.getInstance().get(eqPanel);
			DrawAttributes drawAtt = graph.getDrawAttributes();
			String eq1 = eqPanel.getEqTextField(1).getText();
			drawAtt.setEquation1(eq1);
			String eq2 = eqPanel.getEqTextField(2).getText();
			drawAtt.setEquation2(eq2);
			String eq3 = eqPanel.getEqTextField(3).getText();
			drawAtt.setEquation3(eq3);
			// Coordinates, and labels when table labels are enabled, are stored only for tables;
			// other graphs have both cleared so the file holds no stale data.
			if (drawAtt.isTable()) {
				drawAtt.setCoords(graph.getCoordinates());
				if (drawAtt.isTableLabel())
					drawAtt.setLabels(graph.getLabels());
				else
					drawAtt.setLabels(null);
			} else {
				drawAtt.setCoords(null);
				drawAtt.setLabels(null);
			}
			
			// Only the last empty equation is omitted
			if (eqPanel != eqPanels.get(eqPanels.size() - 1) || !((eq1 == null || eq1.trim().equals("")) && (eq2 == null || eq2.trim().equals("")) && (eq3 == null || eq3.trim().equals(""))))
				array.add(drawAtt);
		}

		// Save
		out.writeObject(array);
		
		// Collect axis attributes
		ArrayList<AxisAttributes> axisArray = new ArrayList<AxisAttributes>(GraphManager.getInstance().getSheets().size());
		// Stores exactly two axis entries, for sheet "0" and then sheet "1", whatever the size of
		// the sheet collection used as the capacity.
		axisArray.add(GraphManager.getInstance().getSheet("0").getAxis().getAxisAttributes());
		axisArray.add(GraphManager.getInstance().getSheet("1").getAxis().getAxisAttributes());

		// Save
		out.writeObject(axisArray);
		
		// Only the file stream is closed here.
		fileOutput.close();
	}

	/**
	 * Update graph equation panel
	 */
	public void updateEqPanel(EquationPanel eqPanel) {
		// Returns at once while another update holds the lock or when no panel is given; the
		// try/finally below always releases the lock, even when an update throws.
		if (lock || eqPanel == null)
			return;
		lock = true;
		try {
			Graph graph = GraphManager.getInstance().get(eqPanel);
			DrawAttributes drawAtt = graph.getDrawAttributes();
			// Ordinary graphs show the graph variables and colors and hide the result. Sliders and
			// none-type equations hide the colors and are handled in the else branch.
			if (!drawAtt.isNone() && !drawAtt.isSlider()) {
				eqPanel.setGraphVariables(drawAtt.getGraphVariables());
				eqPanel.setResultVisible(false);
				eqPanel.setColorVisible(true);
	
				// The color list depends on the color mode: one entry for a single color, two for
				// a from-to pair, and one per gradient stop for a multi gradient. Any other mode
				// gives an empty list.
				List<Color> colors = new ArrayList<>();
				if (drawAtt.isColorSingle()) {
					colors.add(DrawAttributes.toColor(drawAtt.getColorFrom()));
				} else if (drawAtt.isColorDouble()) {
					colors.add(DrawAttributes.toColor(drawAtt.getColorFrom()));
					colors.add(DrawAttributes.toColor(drawAtt.getColorTo()));
				} else if (drawAtt.isColorMulti()) {
					for (ColorGradient gradient : drawAtt.getColorGradiens())
						colors.add(DrawAttributes.toColor(gradient.color));
				}
				// The flag is true for a Z-gradient, and for a 2D graph it is also true for a
				// Y-gradient.
				eqPanel.setColors(colors, drawAtt.getColorStyle() == DrawAttributes.GRAD_Z_COLOR || (drawAtt.is2D() && drawAtt.getColorStyle() == DrawAttributes.GRAD_Y_COLOR));
	
			} else {
				eqPanel.setColorVisible(false);
				// A slider shows its min and max bounds instead of a result.
				if (drawAtt.isSlider()) {
					eqPanel.setResultVisible(false);
					eqPanel.setMinText(drawAtt.getSliderMinValue());
					eqPanel.setMaxText(drawAtt.getSliderMaxValue());
				} else {
					MathExpression equation = graph.getEquation(1);
					if (equation != null) {
						// A none-type equation shows a result only when its parsed expression is
						// not a function definition and its text is not a comment. If the
						// expression has not been parsed yet, the result visibility is left as it
						// was.
						if (equation.isFunction() || MathExpression.isComment(eqPanel.getEqTextField(1).getText()))
								eqPanel.setResultVisible(false);
						else
							eqPanel.setResultVisible(true);
					}
				}
			}
			eqPanel.setSliderMode(drawAtt.getGraphType() == DrawAttributes.GRAPH_SLIDER);

			// The parametric layout is used only for graph-type attributes, and the 3D flag picks
			// its form.
			eqPanel.setParametric(drawAtt.isGraph() && drawAtt.isParametric(), drawAtt.is3D());
			
			// Update parameter key text
			eqPanel.setVariablesKeys(graph.getDrawAttributes().getParamVariables());
		} finally {
			lock = false;
		}
	}
	
	/**
	 * Draw all functions.
	 */
	public void draw(int event) {
		// A key press with no current equation panel is ignored; every other event is stored and
		// triggers a redraw.
		if (event == EVENT_KEYPRESS && GraphManager.getInstance().getCurrentEqPanel() == null)
			return;
		this.event = event;
		GraphRenderer.redraw();
	}

	/**
	 * Show an example in a text field
	 */
	@Override
	protected void showExample() {
		// The example tables used below: allExamples[0] for calculator-type equations,
		// allExamples[1] for 2D graphs and allExamples[2] for 3D graphs.
		String allExamples[][] = new String[][] {
			new String[] {
				"10+5", "2*5.1", "10/3",
				"5^2", "2^3", "sin(90)", "asin(1)", "log(100)", "",
				"rootn(3, 8)", "(3+(5*2))/2", "min(100, 55)", "",
				"my_variable=2+3", "", "" },
			new String[] {
				"2", "", "",
				"", "", "", "", "", "", "" },
			new String[] {
				"", "", "",
				"", "", "", "", "", "", "", "", ""
		}};

		// 3D parametric examples in groups of three (x, y, z); each group fills the three fields
		// together, so the list length must stay a multiple of three.
		String parametric_3d[] = new String[] {
				"", "", "0.5 * cos(\u221a((u^2)+(v^2)))",
				"sin(v)", "", "", "4*sin(u)", "4*sin(v)", "4*sin(u+v)",
				"(3 + 1 * cos(v)) * cos(u)", "(3 + 1 * cos(v)) * sin(u)", "1 * sin(v)", // Torus
				"4 * cos(v)^2 * cos(u)^3", "4 * sin(v-1)^2 * cos(u)^3", "4 * sin(u)^2",
				"2 * sin(3*u) / (2+cos(v))", "2 * (sin(u) + 2*sin(2*u)) / (2 + cos(v+pi*2/3))", "2/2 * (cos(u) - 2*cos(2*u)) * (2+cos(v)) * (2 + cos(v+pi*2/3)) / 4"}; // Klein bottle

		// Try to insert an example
		EquationPanel eqPanel = GraphManager.getInstance().getCurrentEqPanel();
		// Tables get no example.
		DrawAttributes drawAtt = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
		if (drawAtt.isTable())
			return;
		String[] examples = allExamples[0];
		if (drawAtt.getGraphType() == DrawAttributes.GRAPH_2D) {
			examples = allExamples[1];
			// addVar changes the given table in place and its return value is discarded; subVar
			// returns a new array with each character in from swapped for the character at the
			// same index in to.
			addVar(examples, "");
			// parametric
			if (drawAtt.isParametric()) {
				examples = subVar(examples, new char[] {}, new char[] {});
			} else
			if (drawAtt.getCoordinates() == DrawAttributes.COORD_CARTESIAN) {
				if (drawAtt.getEquationEqual() == 0)
					examples = subVar(examples, new char[] {}, new char[] {});
			} else
			if (drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR) {
				if (drawAtt.getEquationEqual() == 1)
					examples = subVar(examples, new char[] {}, new char[] {});
				else
					examples = subVar(examples, new char[] {}, new char[] {});
			}
		} else
		if (drawAtt.getGraphType() == DrawAttributes.GRAPH_3D) {
			examples = allExamples[2];
			addVar(examples, "");
			// parametric
			if (drawAtt.isParametric()) {
				examples = parametric_3d;
			} else
			if (drawAtt.getCoordinates() == DrawAttributes.COORD_CARTESIAN) {
				if (drawAtt.getEquationEqual() == 0) {
					examples = subVar(examples, new char[] {}, new char[] {});
				} else
				if (drawAtt.getEquationEqual() == 1) {
					examples = subVar(examples, new char[] {}, new char[] {});
				}
			} else
			if (drawAtt.getPolar3D() == DrawAttributes.POLAR_CYLINDRICAL) {
				if (drawAtt.getEquationEqual() == 0) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[] {});
				} else
				if (drawAtt.getEquationEqual() == 1) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[] {});
				} else
				if (drawAtt.getEquationEqual() == 2) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[] {});
				}
			} else
			if (drawAtt.getPolar3D() == DrawAttributes.POLAR_SPHERICAL) {
				if (drawAtt.getEquationEqual() == 0) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[] {});
				} else
				if (drawAtt.getEquationEqual() == 1) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[] {});
				} else
				if (drawAtt.getEquationEqual() == 2) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[] {});
				}
			}
		}
		// Number of entries one click uses. When the counter is not aligned to a group of fields
		// or the group would run past the end, it restarts at 0. For example, with three fields
		// and the 18-entry 3D list, counter 15 fills entries 15, 16 and 17, and then 18 + 3 > 18
		// resets it. A counter left at 1 by a single-field example also resets, because 1 % 3 !=
		// 0.
		int fields = drawAtt.isParametric() ? drawAtt.getGraphType() + 2 : 1; // a parametric example fills 2 or 3 equation fields
		if (exampleCounter % fields != 0 || exampleCounter + fields > examples.length)
			exampleCounter = 0;
		String txt = examples[exampleCounter];
		exampleCounter++;
		// Parametric examples fill fields 1 and 2, and also field 3 for 3D, each taking the next
		// entry and advancing the counter. Other examples replace only the field that has focus.
		if (drawAtt.isParametric()) {
			eqPanel.getEqTextField(1).setText(txt);
			eqPanel.getEqTextField(2).setText(examples[exampleCounter++]);
			if (drawAtt.getGraphType() == DrawAttributes.GRAPH_3D)
				eqPanel.getEqTextField(3).setText(examples[exampleCounter++]);
		} else {
			eqPanel.getEqTextFieldCurrent().setText(txt);
		}
	}

	/**
	 * Maps strings
	 */
	private String[] subVar(String[] array, char[] from, char[] to) {
		// Maps each character through from and to, where the first match wins. Characters with no
		// match are copied unchanged; the input array is left as it is.
		String[] newArray = new String[array.length];
		for (int arrayIndex = 0; arrayIndex < array.length; arrayIndex++) {
			String s = array[arrayIndex];
			String newS = "";
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				for (int j = 0; j < from.length; j++) {
					if (c == from[j]) {
						c = to[j];
						break;
					}
				}
				newS = newS + c;
			}
			newArray[arrayIndex] = newS;
		}
		return newArray;
	}

	/**
	 * Adds a variable to every string
	 */
	private String[] addVar(String[] array, String var) {
		// Prepends var to each element of the given array in place.
		String[] newArray = new String[array.length];
		for (int arrayIndex = 0; arrayIndex < array.length; arrayIndex++)
			array[arrayIndex] = var + array[arrayIndex];
		return newArray;
	}

	/**
	 * Calculates the equations on an update event and draws the graphs
	 */
	@Override
	public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
		// Ignores events while a file is loading or while updateEqPanel holds the lock, and does
		// nothing while a slider animation is running.
		if (isFileLoading || lock)
			return;
		
		if (!GraphRenderer.isSliderRunning()) {
			Graph graph = GraphManager.getInstance().get(eqPanel);
			DrawAttributes drawAtt = graph.getDrawAttributes();
			// Copies the panel's check box and slider bounds into the attributes before anything
			// is drawn, so the redraw uses them.
			drawAtt.setEnabled(eqPanel.getEqCheckBox().isSelected());
			drawAtt.setSliderMinValue(eqPanel.getMinText());
			drawAtt.setSliderMaxValue(eqPanel.getMaxText());
			insertBlankEquationAndEnableComputeThread();
			// Skipped while lockFocus is set. A check-mark change clears the current panel and the
			// highlights, and focus moving to another panel makes that panel current; both refresh
			// the current-equation controls.
			if (!lockFocus) {
				if (event == DialogEvent.CHECK_MARK) {
					GraphManager.getInstance().setCurrentEqPanel(null);
					EquationPanel.clearHighlightedTextFields();
					DrawSetup.getInstance().update();
				} else
				if (GraphManager.getInstance().getCurrentEqPanel() != eqPanel) {
					if (event == DialogEvent.GAINED_FOCUS)
						GraphManager.getInstance().setCurrentEqPanel(eqPanel);
					updateCurrentEquationGUI();
				}
			}
	
			// Update main result
			updateMainResult();
	
			// Cancel function when text changed
			if (!drawAtt.isSlider() && (event == DialogEvent.CHECK_MARK || event == DialogEvent.KEY_PRESSED || event == DialogEvent.ENTER_PRESSED))
				cancel();
	
			// After a check-mark change the panel becomes current again and, if now checked, gets
			// focus. A graph is redrawn when updateVisibility returns true and otherwise only
			// recalculated, while sliders and none-type equations trigger a full recompute.
			if (event == DialogEvent.CHECK_MARK) {
				if (!lockFocus) {
					GraphManager.getInstance().setCurrentEqPanel(eqPanel);
					if (eqPanel.getEqCheckBox().isSelected())
						eqPanel.getEqTextField(1).requestFocus();
				}
				if (!drawAtt.isNone() && !drawAtt.isSlider()) {
					if (graph.updateVisibility()) {
						draw(EVENT_KEYPRESS);
					} else {
						GraphManager.getInstance().calculate(eqPanel, false);
					}
				} else {
					draw(EVENT_RECOMPUTE);
				}
				updateCurrentEquationGUI();
			} else
			if (!drawAtt.isTable()) {
				if (event == DialogEvent.ENTER_PRESSED) {
					if (!drawAtt.isNone() && !drawAtt.isSlider()) {
						draw(EVENT_ENTER);
					} else {
						draw(EVENT_SHEET_ENTER);
					}
				} else if (event == DialogEvent.KEY_PRESSED) {
					if (!drawAtt.isNone() && !drawAtt.isSlider()) {
						draw(EVENT_KEYPRESS);
					} else {
						draw(EVENT_SHEET_NO_AXIS);
					}
				}
			}
		}
	}
	
	/**
	 * Update the gui components that depend on the current equation
	 */
	@Override
	protected void updateCurrentEquationGUI() {
		// Does nothing when no graph is current. Otherwise it refreshes the draw setup, moves to
		// the tab that matches the graph's dimension and refreshes the table.
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		if (graph == null)
			return;
		DrawSetup.getInstance().update();
		if (graph.getDrawAttributes().is2D())
			graphTabPane.getSelectionModel().select(0);
		else if (graph.getDrawAttributes().is3D())
			graphTabPane.getSelectionModel().select(1);
		TablePanel.getInstance().update();
	}
	
	/**
	 * Clears the equation and graph panel
	 */
	@Override
	public void newFile(boolean addOneEquation) {
		// Stops computation and clears the live table file on every graph before the superclass
		// clears the panels. The 3D tab is selected first when a fresh equation will be added.
		cancel();
		for (Function f : GraphManager.getInstance().getAll()) {
			Graph graph = (Graph) f;
			graph.getDrawAttributes().setLiveTableFile(null);
		}
		if (addOneEquation)
			graphTabPane.getSelectionModel().select(1);
		super.newFile(addOneEquation);
		// Each sheet gets new axis attributes, false for sheet "0" and true for sheet "1", and the
		// axis setup is refreshed later on the FX thread.
		GraphManager.getInstance().getSheet("0").getAxis().setAxisAttributes(new AxisAttributes(false));
		GraphManager.getInstance().getSheet("1").getAxis().setAxisAttributes(new AxisAttributes(true));
		Platform.runLater(() -> AxisSetup.getInstance().update(RedrawAxis.None, true));
		if (addOneEquation) {
			// The example selection is cleared only when a fresh one-equation document is created;
			// openFile clears it itself once a File has loaded.
			draw(EVENT_RECOMPUTE);
			clearExamples();
		}
		// Both views are reset; the sheet that is current, "1" when it is 3D and "0" otherwise, is
		// reset last, and then the sheets are rendered.
		if (GraphManager.getInstance().getCurrentSheet().is3D()) {
			GraphManager.getInstance().getSheet("0").resetView();
			GraphManager.getInstance().getSheet("1").resetView();
		} else {
			GraphManager.getInstance().getSheet("1").resetView();
			GraphManager.getInstance().getSheet("0").resetView();
		}
		Sheet.render();
	}

	/**
	 * Changes the last empty equation to fit the current sheet
	*/
	public void syncBlankEquationWithCurrentSheet() {
		// Only the last panel is changed, and only when its first field is blank and it is neither
		// a slider nor none-type, so typed equations never change type.
		ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();
		if (eqPanels.size() == 0) return;
		EquationPanel eqPanel = eqPanels.get(eqPanels.size() - 1);
		Graph graph = GraphManager.getInstance().get(eqPanel);
		DrawAttributes drawAttributes = graph.getDrawAttributes();

		if (eqPanel != null && !drawAttributes.isNone() && !drawAttributes.isSlider() && eqPanel.getEqTextField(1).getText().trim().equals("")) {
			boolean is3D = GraphManager.getInstance().getCurrentSheet().is3D();
			// Retypes the blank equation to the current sheet's dimension and reapplies the
			// defaults. It then refreshes its panel, moves its graph to the matching sheet and, if
			// it is the current graph, refreshes the table.
			drawAttributes.setGraphType(is3D ? DrawAttributes.GRAPH_3D : DrawAttributes.GRAPH_2D);
			drawAttributes.applyGraphDefaults();
			updateEqPanel(eqPanel);
			syncSheet(eqPanel);
			if (graph == GraphManager.getInstance().getCurrentGraph())
				TablePanel.getInstance().update();
		}
	}
	
	/**
	 * Synchronize the selected tab with the graph
	 */
	public void syncSheet(EquationPanel eqPanel) {
		// Sheet id "0" is chosen for 2D attributes and "1" for everything else. The tab and draw
		// setup change only when this is the current panel, so background panels do not switch the
		// view.
		Graph graph = GraphManager.getInstance().get(eqPanel);
		DrawAttributes drawAttributes = graph.getDrawAttributes();
		
		// Select sheet
		int type = drawAttributes.is2D() ? 0 : 1;
		graph.setSheet(GraphManager.getInstance().getSheet("" + type));
		if (eqPanel == GraphManager.getInstance().getCurrentEqPanel()) {
			graphTabPane.getSelectionModel().select(type);
			DrawSetup.getInstance().update(false);
		}
	}

	/**
	 * Select all text
	 */
	@Override
	public void selectEquations(boolean selected) {
		// lockFocus stays set only while the superclass changes the selections, so the events they
		// fire do not change the current panel. Focus then goes back to the current enabled
		// equation.
		lockFocus = true;
		super.selectEquations(selected);
		lockFocus = false;
		Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
		if (currentGraph != null && currentGraph.isEnabled())
			GraphManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().requestFocus();
	}
	
	/**
	 * Returns the go command
	 */
	@Override
	public String getGo() {
		// Fixed command string returned to the caller of getGo.
		return "RedrawAxis All";
	}
	
	/**
	 * Returns the last event id
	 */
	public int getEvent() {
		return event;
	}
	
	/**
	 * Sets a new event id
	 */
	public void setEvent(int event) {
		this.event = event;
	}
	
	/**
	 * Cancels a computation
	 */
	@Override
	public void cancel() {
		// Only sets BigMath's cancel flag while the renderer is drawing; otherwise it has no
		// effect.
		if (GraphRenderer.isDrawing())
			BigMath.setCancel(true);
	}
	
	/**
	 * Converts typed graph to table and switch to this mode
	 */
	public void convertGraphToTable() {
		// Does nothing if the current graph is already a table. Otherwise it selects "Table" in
		// the draw setup combo box, which fires its own change events, with lockFocus set during
		// that selection.
		DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
		if (!drawAttributes.isTable()) {
			lockFocus = true;
			DrawSetup.getInstance().getGraphComboBox3().getSelectionModel().select("Table");
			lockFocus = false;
		}
	}
	
	
	// ----------------------- GUI changed events ----------------------
	
	
	public static void setLock(boolean enable) {
		// Lets other classes set the shared re-entrancy lock that updateEqPanel and the event
		// handlers check.
		lock = enable;
	}

	/**
	 * Hides or shows the table
	 * @param e
	 */
	@FXML
	public void handleHideTable(ActionEvent e) {
		Util.analyticsTrackFeature("TableHide");
		// When selected, the table pane goes back as the split pane's second item at index 1; when
		// deselected it is removed.
		if (((ToggleButton) e.getSource()).isSelected())
			splitePane.getItems().add(1, tablePane);
		else
			splitePane.getItems().remove(tablePane);
	}

	@FXML private void handleTableOpen() {
		Util.analyticsTrackFeature("TableOpen");
		TablePanel.getInstance().importCoordinates();
	}

	@FXML private void handleTableOpenLive() {
		Util.analyticsTrackFeature("MenuOpenLive");
		TablePanel.getInstance().importCoordinatesLive();
	}

	@FXML private void handleTableSave() {
		Util.analyticsTrackFeature("TableSave");
		TablePanel.getInstance().exportCoordinates();
	}

	@FXML private void handleTableAdd() {
		Util.analyticsTrackFeature("TableAdd");
		TablePanel.getInstance().addRow();
	}

	@FXML private void handleTableRemove() {
		Util.analyticsTrackFeature("TableRemove");
		TablePanel.getInstance().removeRow();
	}

	@FXML private void handleGraphCopy() {
		Util.analyticsTrackFeature("GraphCopy");
		Sheet.caputureScreenshot(License.Feature.COPY_GRAPH);
	}

	@FXML private void handleGraphSave() {
		Util.analyticsTrackFeature("GraphSave");
		Sheet.caputureScreenshot(License.Feature.SAVE_GRAPH);
	}

	@FXML private void handleGraphSaveModel() {
		Util.analyticsTrackFeature("MenuSaveModel");
		Sheet.saveModel();
	}

	@FXML private void handleGraphPrint() {
		Util.analyticsTrackFeature("GraphPrint");
		Sheet.caputureScreenshot(License.Feature.PRINT_GRAPH);
	}

	@FXML private void handleGraphStop() {
		Util.analyticsTrackFeature("GraphStop");
		graphPlayButton.setSelected(false);
		// Stopping turns the play toggle off and resets the current sheet's view.
		GraphManager.getInstance().getCurrentSheet().resetView();
	}

	@FXML private void handleGraphPlay() {
		Util.analyticsTrackFeature("GraphPlay");
		// Rotation follows the play toggle's new state.
		GraphManager.getInstance().getCurrentSheet().setRotating(graphPlayButton.isSelected());
	}

	@FXML
	private void handleGraphZoomAll() {
		Util.analyticsTrackFeature("GraphZoomAll");
		GraphManager.getInstance().zoomAll();
		// Every zoom action redraws all axes through the axis setup; zoom in and out use a factor
		// of two.
		AxisSetup.getInstance().update(RedrawAxis.All, true);
	}

	@FXML
	private void handleGraphZoomIn() {
		Util.analyticsTrackFeature("GraphZoomIn");
		GraphManager.getInstance().zoom(BigMath.TWO, true);
		AxisSetup.getInstance().update(RedrawAxis.All, true);
	}

	@FXML
	private void handleGraphZoomOut() {
		Util.analyticsTrackFeature("GraphZoomOut");
		GraphManager.getInstance().zoom(BigMath.TWO, false);
		AxisSetup.getInstance().update(RedrawAxis.All, true);
	}

	@FXML private void handleGraphFront() {
		Util.analyticsTrackFeature("GraphFront");
		// Choosing a fixed view enables the rotate button; updateToolbarButtons and
		// clearViewButtonSelection may disable it again.
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.FRONT);
	}

	@FXML private void handleGraphBack() {
		Util.analyticsTrackFeature("GraphBack");
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.BACK);
	}

	@FXML private void handleGraphLeft() {
		Util.analyticsTrackFeature("GraphLeft");
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.LEFT);
	}

	@FXML private void handleGraphRight() {
		Util.analyticsTrackFeature("GraphRight");
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.RIGHT);
	}

	@FXML private void handleGraphTop() {
		Util.analyticsTrackFeature("GraphTop");
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.TOP);
	}

	@FXML private void handleGraphBottom() {
		Util.analyticsTrackFeature("GraphBottom");
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.BOTTOM);
	}

	@FXML private void handleGraphRotate() {
		Util.analyticsTrackFeature("GraphRotate");
		GraphManager.getInstance().getCurrentSheet().rotateView();
	}

	@FXML private void handleGraphTab2D(Event e) {
		// Ignores the deselect event of the tab being left and any event while the lock is held;
		// the tab index is used as the sheet id.
		if (lock || !((Tab) e.getSource()).isSelected())
			return;
		switchSheet(0);
	}

	@FXML private void handleGraphTab3D(Event e) {
		if (lock || !((Tab) e.getSource()).isSelected())
			return;
		switchSheet(1);
	}

	@FXML
	private void handleScroll(ScrollEvent scrollEvent) {
		GraphManager.getInstance().getCurrentSheet().getMouseZoomWheel().doProcess(scrollEvent);
	}

	@FXML
	public void handleThemeSmall() {
		Util.analyticsTrackFeature("MenuThemeSmall");
		Config.getInstance().setThemeSmall(small.isSelected());
		Util.applyJMetro(MainApplication.getStage().getScene());
		int prefHeight;
		// -1 is the JavaFX computed-size value, so the setup pane uses its natural height unless
		// the small theme is on. In that case it is 352 for look-and-feel 0 and 372 otherwise.
		if (!Config.getInstance().isThemeSmall())
			prefHeight = -1;
		else if (Config.getInstance().getLookAndFeel() == 0)
			prefHeight = 352;
		else
			prefHeight = 372;
		setup.setPrefHeight(prefHeight);
		
		// Restart the application after changing the theme
		Util.restartApplication();
	}

	
	// ----------------------------------------------------------------
	//  Examples
	// ----------------------------------------------------------------

	@FXML private void handleExample1() { openExample("Plot implicit equations", "examples/implicit.gc3"); }
	@FXML private void handleExample2() { openExample("Plot inequality functions", "examples/inequality.gc3"); }
	@FXML private void handleExample3() { openExample("Define functions with conditions", "examples/condition.gc3"); }
	@FXML private void handleExample4() { openExample("Define recursive functions", "examples/recursive.gc3"); }
	@FXML private void handleExample5() { openExample("Define series functions", "examples/series.gc3"); }
	@FXML private void handleExample6() { openExample("Plot parametric equations", "examples/parametric.gc3"); }
	@FXML private void handleExample7() { openExample("Plot spherical and cylindrical equations", "examples/polar.gc3"); }
	@FXML private void handleExample8() { openExample("Plot solid of revolution", "examples/revolution.gc3"); }
	@FXML private void handleExample9() { openExample("Plot inequality functions (2D)", ""); }

	private void openExample(String exampleName, String url) {
		// Tracks the example name, selects a tab, then loads the resource through the one-argument
		// openFile.
		Util.analyticsTrackFeature(exampleName);
		graphTabPane.getSelectionModel().select(exampleName.contains("") ? 0 : 1);
		openFile(soltevan.grapher.MainApplication.class.getResource(url));
	}

	// ----------------------------------------------------------------

	/**
	 * Switches the sheet
	 * @param selectedTab
	 */
	private void switchSheet(int selectedTab) {
		// Makes the matching sheet current, switches the display, refreshes the axis setup and
		// then retypes a blank last equation to fit the new sheet.
		GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet("" + selectedTab));
		Sheet.switchSheet(selectedTab);
		AxisSetup.getInstance().update(RedrawAxis.Refresh, true);
		
		// Synchronize the current sheet and blank equation
		getInstance().syncBlankEquationWithCurrentSheet();
	}

	/**
	 * Updates the enabled states
	 * @param is2D
	 */
	public void updateToolbarButtons(boolean is2D) {
		// The play and fixed-view buttons are disabled on the 2D sheet. The rotate button is
		// enabled only when is2D is true and the current view mode is DEFAULT.
		graphPlayButton.setDisable(is2D);
		graphFrontButton.setDisable(is2D);
		graphBackButton.setDisable(is2D);
		graphLeftButton.setDisable(is2D);
		graphRightButton.setDisable(is2D);
		graphTopButton.setDisable(is2D);
		graphBottomButton.setDisable(is2D);
		graphRotateButton.setDisable(!is2D || GraphManager.getInstance().getCurrentSheet().getViewMode() != Sheet.ViewMode.DEFAULT);
	}
	
	/**
	 * Clears the view button selection
	 */
	public void clearViewButtonSelection() {
		// Clears the view toggle and disables the rotate button whenever the current sheet is 3D.
		view.selectToggle(null);
		graphRotateButton.setDisable(GraphManager.getInstance().getCurrentSheet().is3D());		
	}

	/**
	 * Clears the example selection
	 */
	private void clearExamples() {
		examples.selectToggle(null);
	}

	public SwingNode getSwingNode() {
		return swingNode;
	}
	
	/**
	 * Cleanup Java3D OpenGL mess
	 */
	@Override
	public void exit() {
		// On Windows the 3D canvas has removeNotify called on it before the superclass exit runs.
		if (License.isWinOS()) {
			System.out.println("Shutting down Java3D");
			Sheet.getCanvas().removeNotify();
		}
		super.exit();
	}

	/**
	 * Also delete presets
	 */
	@Override
	public void resetAllSettings() {
		// Runs the superclass reset and then also clears the preset colors.
		super.resetAllSettings();
		Presets.getInstance().clearColors();
	}
}

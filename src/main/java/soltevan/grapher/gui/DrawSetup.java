/*
 * Drives the draw-settings side panel for the graph that GraphManager reports as current. The
 * panel's choice boxes, spinners, sliders, colour pickers and check boxes show that graph's
 * DrawAttributes, and user edits are written back into the same attributes. updateFx copies the
 * attributes into the controls. Each handler changes one setting, usually calls update to refresh
 * the controls on the FX thread, and then calls fireValueChangeEvents to refresh the equation
 * panel, keyboard and sheet and to redraw. A shared lock flag is set while controls are filled
 * from code, and guarded handlers return early while it is set. This stops control changes made by
 * code from being read back as user edits.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import org.jogamp.vecmath.Color3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;
import soltevan.grapher.util.Util3D;

public class DrawSetup extends VBox {

    /**
     * Holds the most recently constructed panel. It is null until the first construction and is
     * replaced by each later one.
     */
    private static DrawSetup instance;
    /**
     * Index order matters. getSelectedDrawStyle returns a label's position here as the draw-style
     * code, and updateFx indexes this array with the DrawAttributes.DRAW_* constants. Each label
     * must therefore sit at the index of its matching constant.
     */
    private static final String[] drawStyles = {"Points", "Lines", "Surface", "Wireframe", "Contour", "Planes", "Intersection", "Vectors"};

    @FXML
    private Spinner<Double> rangeX1UpDownText;
    @FXML
    private Spinner<Double> rangeX2UpDownText;
    @FXML
    private Spinner<Double> rangeY1UpDownText;
    @FXML
    private Spinner<Double> rangeY2UpDownText;
    @FXML
    private Spinner<Double> rangeZ1UpDownText;
    @FXML
    private Spinner<Double> rangeZ2UpDownText;
    @FXML
    private ChoiceBox<String> colorComboBox;
    @FXML
    private ChoiceBox<String> drawComboBox;
    @FXML
    private ChoiceBox<String> graphComboBox1;
    @FXML
    private ChoiceBox<String> graphComboBox2;
    @FXML
    private ChoiceBox<String> graphComboBox3;
    @FXML
    private RadioButton xAxisRadioButton;
    @FXML
    private RadioButton yAxisRadioButton;
    @FXML
    private RadioButton zAxisRadioButton;
    @FXML
    private RadioButton degreeRadioButton;
    @FXML
    private RadioButton radianRadioButton;
    @FXML
    private CheckBox clipCheckBox;
    @FXML
    private CheckBox useAxisCheckBox;
    @FXML
    private CheckBox shadeCheckBox;
    @FXML
    private CheckBox transparentCheckBox;
    @FXML
    private ColorPicker fromColorPanel;
    @FXML
    private ColorPicker toColorPanel;
    @FXML
    private ColorPicker lineColorPanel;
    @FXML
    private TitledPane graph;
    @FXML
    private TitledPane range;
    @FXML
    private TitledPane appearance;
    @FXML
    private Pane qualitySliderText;
    @FXML
    private Label xLabel;
    @FXML
    private Label yLabel;
    @FXML
    private Label zLabel;
    @FXML
    private Label steps;
    @FXML
    private Label delay;
    @FXML
    private Slider resolutionSlider;
    @FXML
    private Slider transparencySlider;
    @FXML
    private Slider shininessSlider;
    @FXML
    private Slider thicknessSlider;
    @FXML
    private TextField resolutionTextField;
    @FXML
    private Button colorSwitchButton;
    @FXML
    private Button multiButton;
    @FXML
    private Button contourButton;
    @FXML
    private Region multiRegion;

    /**
     * Set while updateFx writes controls from code and while fireValueChangeEvents runs. Listeners
     * that check it ignore the resulting change events, so they neither write values back into the
     * attributes nor start a nested pass.
     */
    private boolean lock = false;
    /**
     * The attributes object returned by the current graph's getDrawAttributes, reassigned on every
     * updateFx. It is null when there is no current graph or its attributes are not enabled.
     * Handlers apply their edits directly to this object.
     */
    private DrawAttributes drawAtt;

    /**
     * Registers this panel as the static instance, so getInstance works as soon as the panel is
     * built.
     */
    public DrawSetup() {
        instance = this;
    }

    public static DrawSetup getInstance() {
        return instance;
    }

    @FXML
    private void initialize() {
        // handleGraphComboBox1 switches on these exact strings, and updateFx selects them by text.
        // Any renaming must be made in all three places.
        graphComboBox1.setItems(FXCollections.observableArrayList("2D", "3D", "Variable", "Function"));

        // Positions carry meaning. handleColorComboBox treats 0 as single, 2 as multi and 3 to 8
        // as fixed two-colour presets. updateFx only ever selects 0, 1 or 2.
        colorComboBox.setItems(FXCollections.observableArrayList(
                "Single", "Double", "Multi", "Red-Blue", "Green-Red", "Magenta-Pink", "Blue-Green", "Orange-Magenta", "White-Black"));

        drawComboBox.setItems(FXCollections.observableList(Arrays.asList(drawStyles)));

        // The first two boxes pass the selected text, while the third reacts to index changes
        // because its handler reads the index itself. updateFx clears and refills all of them,
        // which is why each handler checks lock first.
        graphComboBox1.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox1(newValue));
        graphComboBox2.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox2(newValue));
        graphComboBox3.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox3());

        // The spinners accept any finite double. The rule that from stays below to is enforced in
        // setRange, not by the spinner bounds.
        rangeX1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeX2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeY1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeY2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeZ1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeZ2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        Util.applyConverterAndSelectAll(rangeX1UpDownText);
        Util.applyConverterAndSelectAll(rangeX2UpDownText);
        Util.applyConverterAndSelectAll(rangeY1UpDownText);
        Util.applyConverterAndSelectAll(rangeY2UpDownText);
        Util.applyConverterAndSelectAll(rangeZ1UpDownText);
        Util.applyConverterAndSelectAll(rangeZ2UpDownText);

        // Each spinner maps to an axis index and an end, 0 for from and 1 for to. For example,
        // changing the upper Y spinner calls setRange(1, 1, value).
        rangeX1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRange(0, 0, BigDecimal.valueOf(newValue)));
        rangeX2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRange(0, 1, BigDecimal.valueOf(newValue)));
        rangeY1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRange(1, 0, BigDecimal.valueOf(newValue)));
        rangeY2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRange(1, 1, BigDecimal.valueOf(newValue)));
        rangeZ1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRange(2, 0, BigDecimal.valueOf(newValue)));
        rangeZ2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRange(2, 1, BigDecimal.valueOf(newValue)));

        // Typed resolution is applied only when the field loses focus, so partial input is not
        // parsed while the user is still typing.
        resolutionTextField.focusedProperty().addListener(
                (observable, oldValue, focused) -> {
                    if (!focused) {
                        handleResolution();
                    }
                });

        // The slider value is truncated to a whole number before it is passed on; for example,
        // 47.8 becomes 47.
        resolutionSlider.valueProperty().addListener((observable, oldValue, newValue) -> handleResolution(BigDecimal.valueOf(newValue.intValue())));
        colorComboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleColorComboBox());

        colorSwitchButton.setText("\u2194");

        Util3D.addColoPickerToSyncList(fromColorPanel);
        Util3D.addColoPickerToSyncList(toColorPanel);

        drawComboBox.valueProperty().addListener((observable, oldValue, newValue) -> handleDrawComboBox());

        contourButton.prefHeightProperty().bind(drawComboBox.heightProperty());

        thicknessSlider.valueProperty().addListener((observable, oldValue, newValue) -> handleThicknessSlider());
        shadeCheckBox.setTooltip(new Tooltip("Enable lighting and shadow effects for better visualization"));

        shininessSlider.valueProperty().addListener(s -> handleShininessSlider());
        transparencySlider.valueProperty().addListener(s -> handleTransparencySlider());

        clipCheckBox.setTooltip(new Tooltip("Clip portions of graph that extend beyond the axis range."));

        // Called directly instead of through update, so the controls are filled before initialize
        // returns. Passing false leaves any preset selection untouched.
        updateFx(false);
    }

    /**
     * With a single colour, this only refreshes the equation panel and re-renders the sheet.
     * Gradient styles go through the full fireValueChangeEvents pass, which deselects the preset,
     * syncs the sheet and redraws.
     */
    @FXML
    private void handleFromColorPanel() {
        Util.analyticsTrackFeature("DrawSetupColorFrom");

        drawAtt.setColorFrom(Util3D.toColor3f(fromColorPanel.getValue()));

        if (!drawAtt.isColorSingle()) {
            fireValueChangeEvents();
        } else {
            MainPanel.getInstance().updateEqPanel(GraphManager.getInstance().getCurrentEqPanel());
            Sheet.render();
        }
    }

    /**
     * The second picker is shown only for the double style (see updateColorGradualGUI), so a
     * change here always takes the full redraw pass.
     */
    @FXML
    private void handleToColorPanel() {
        Util.analyticsTrackFeature("DrawSetupColorTo");

        drawAtt.setColorTo(Util3D.toColor3f(toColorPanel.getValue()));
        fireValueChangeEvents();
    }

    /**
     * Indexes 3 to 8 first load a fixed from/to pair and then fall through to the last branch,
     * which switches to a non-single style and redraws. Index 1 reaches that same branch but keeps
     * the current pair. Index 0 acts only when the style is not already solid, and index 2 opens
     * the multi-colour dialog instead of changing anything here. For example, choosing
     * "Blue-Green" (index 6) sets from to BLUE and to to GREEN, then calls
     * setColorStyleToNoneSingle.
     */
    private void handleColorComboBox() {
        // Ignores selections made by updateFx while it mirrors the attributes.
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupColorCombo: " + colorComboBox.getValue());

        int selectedIndex = colorComboBox.getSelectionModel().getSelectedIndex();
        if (selectedIndex >= 3) {
            Color from, to;
            if (selectedIndex == 3) { // "Red-Blue"
                from = Color.RED;
                to = Color.BLUE;
            } else if (selectedIndex == 4) { // "Green-Red"
                from = Color.GREEN;
                to = Color.RED;
            } else if (selectedIndex == 5) { // "Magenta-Pink"
                from = Color.MAGENTA;
                to = Color.PINK;
            } else if (selectedIndex == 6) { // "Blue-Green"
                from = Color.BLUE;
                to = Color.GREEN;
            } else if (selectedIndex == 7) { // "Orange-Magenta"
                from = Color.ORANGE;
                to = Color.MAGENTA;
            } else if (selectedIndex == 8) { // "White-Black"
                from = Color.WHITE;
                to = Color.BLACK;
            } else {
                // Should not happen
                return;
            }
            drawAtt.setColorFrom(Util3D.toColor3f(from));
            drawAtt.setColorTo(Util3D.toColor3f(to));
        }

        if (selectedIndex == 0) {
            if (drawAtt.getColorStyle() != DrawAttributes.SOLID_COLOR) {
                drawAtt.setColorStyle(DrawAttributes.SOLID_COLOR);
                drawAtt.setColorGradientMulti(false);
                // The deferred update hides the gradient controls that no longer apply, and the
                // full pass then redraws the graph in one colour.
                update();
                fireValueChangeEvents();
            }
        } else if (selectedIndex == 2) {
            showMultiColorDialog();
        } else {
            drawAtt.setColorStyleToNoneSingle();
            drawAtt.setColorGradientMulti(false);
            update();
            fireValueChangeEvents();
        }
    }

    /**
     * The lock check means updateFx, by selecting index 2 for a multi-colour graph, does not open
     * the dialog. Only a user choice or the multi button does.
     */
    private void showMultiColorDialog() {
        if (lock) {
            return;
        }
        MultiColorDialog.getInstance().show(drawAtt, colorComboBox);
    }

    /**
     * Stores the chosen style, then picks the lighter refresh where it applies. A 3D equation
     * graph only has its visibility updated, unless it leaves the points style or is a parametric
     * graph that cannot be drawn as a surface. Either way the graph is drawn at most once per
     * change: when the style changed, the sheet draw at the end does it.
     */
    @FXML
    private void handleDrawComboBox() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupDrawCombo: " + drawComboBox.getValue());

        int newDrawStyle = getSelectedDrawStyle();
        int prevDrawStyle = drawAtt.getDrawStyle();
        drawAtt.setDrawStyle(newDrawStyle);
        update();

        boolean isDrawModeSame = prevDrawStyle == newDrawStyle;

        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();

        // For 3D non-table graphs, unless switching away from points, only the visibility needs updating
        if (!drawAtt.is2D() && !drawAtt.isTable()
                && !(prevDrawStyle == DrawAttributes.DRAW_POINTS && newDrawStyle != DrawAttributes.DRAW_POINTS)
                && (!drawAtt.isParametric() || currentGraph.isParamatricDrawableAsSurface())) {
            currentGraph.updateVisibility();
        } else {
            // Passing isDrawModeSame gives one draw in both cases. Reselecting the same style
            // draws here, while a changed style skips this draw and relies on the sheet draw
            // below.
            fireValueChangeEvents(isDrawModeSame);
        }

        // Redraw if the draw style changed
        if (!isDrawModeSame) {
            MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
        }
    }

    /**
     * Returns the position of the selected label in drawStyles, which is the style code; for
     * example, "Contour" gives 4. A null or unmatched value falls back to 0, the "Points" entry.
     */
    private int getSelectedDrawStyle() {
        String selectedItem = drawComboBox.getValue();
        for (int i = 0; i < drawStyles.length; i++) {
            if (drawStyles[i].equals(selectedItem)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Parses the text field as an int. The lock is raised while parsing and dropped just before
     * delegating, because the overload returns early while locked. Text such as "12.5" or an empty
     * field shows a warning and changes nothing. The finally block clears the lock on every path.
     */
    @FXML
    private void handleResolution() {
        if (lock) {
            return;
        }
        lock = true;
        Util.analyticsTrackFeature("DrawSetupResolution");
        try {
            BigDecimal val = BigDecimal.valueOf(Integer.parseInt(resolutionTextField.getText()));
            lock = false;
            handleResolution(val);
        } catch (NumberFormatException e) {
            Util.showMessageDialog(Alert.AlertType.WARNING, "Invalid integer: " + resolutionTextField.getText());
        } catch (Exception e) {
            Util.showMessageDialogForException(e);
        } finally {
            lock = false;
        }
    }

    /**
     * Applies a resolution from either the text field or the slider. While the slider is being
     * dragged, intermediate values are ignored except an exact minimum or maximum, so dragging
     * does not trigger a redraw at every step.
     */
    private void handleResolution(BigDecimal val) {
        if (lock) {
            return;
        }
        if (resolutionSlider.isValueChanging()) {
            // Allow events involving slider max/min
            if (val.intValue() != resolutionSlider.getMin() && val.intValue() != resolutionSlider.getMax()) {
                return;
            }
        }
        Util.analyticsTrackFeature("DrawSetupResolutionSlider");

        // A value above the licence cap is clamped to the cap only when License.isLimitedEdition
        // returns true for the resolution feature. The message passed with it names the cap and
        // the edition required. For example, with a cap of 100, entering 250 in a limited edition
        // yields 100.
        int maxResolution = LicenseGC3.getMaxResolution();
        BigDecimal max = new BigDecimal(LicenseGC3.getMaxResolution());
        if (val.compareTo(max) > 0) {
            if (License.isLimitedEdition(License.Feature.RESOLUTION, "Cannot increase the resolution to more than " + maxResolution + " in the " + License.getEdition() + "!\n"
                    + "You need to upgrade to " + (License.isStandardEdition() ? "" : "Standard or ") + "Professional Edition for this feature.", true)) {
                val = max;
            }
        }

        // Writes the value back to both controls so the field and the slider agree after any
        // clamping.
        resolutionTextField.setText(val.toString());
        resolutionSlider.setValue(val.intValue());

        // Stores the value and redraws only when it differs from the current resolution, so
        // re-applying the same number costs nothing.
        if (!drawAtt.getResolution().equals(val)) {
            drawAtt.setResolution(val);
            fireValueChangeEvents();
        }
    }

    public DrawAttributes getDrawAttributes() {
        return drawAtt;
    }

    /**
     * Colours the gradient along the x axis. This handler has no lock check of its own, but
     * fireValueChangeEvents returns while locked.
     */
    @FXML
    private void handleXAxisRadioButton() {
        drawAtt.setColorStyle(DrawAttributes.GRAD_X_COLOR);
        fireValueChangeEvents();
    }

    @FXML
    private void handleYAxisRadioButton() {
        drawAtt.setColorStyle(DrawAttributes.GRAD_Y_COLOR);
        fireValueChangeEvents();
    }

    @FXML
    private void handleZAxisRadioButton() {
        drawAtt.setColorStyle(DrawAttributes.GRAD_Z_COLOR);
        fireValueChangeEvents();
    }

    /**
     * Runs the full pass with drawing requested; the draw still depends on the equation's check
     * box.
     */
    private void fireValueChangeEvents() {
        fireValueChangeEvents(true);
    }

    /**
     * Deselect preset, update variable keypad, sync sheet, and draw if requested
     *
     */
    private void fireValueChangeEvents(boolean draw) {
        // The lock works in both directions. The pass is skipped if updateFx or another pass is
        // running. While this pass runs, the text it writes into the equation field cannot start a
        // nested pass through this panel's guarded listeners.
        if (lock) {
            return;
        }
        lock = true;

        // A manual edit means the settings no longer match a preset, so any highlighted preset is
        // cleared.
        PresetDraw.getInstance().deselect();

        EquationPanel eqPanel = GraphManager.getInstance().getCurrentEqPanel();
        MainPanel mainPanel = MainPanel.getInstance();
        mainPanel.updateEqPanel(eqPanel);
        mainPanel.syncSheet(eqPanel);

        // Update the keyboard variables for the current draw attributes
        String[] paramVariables = GraphManager.getInstance().getCurrentGraph().getDrawAttributes().getParamVariables();
        Keyboard.getInstance().setVariablesKeys(paramVariables);

        // Now check if there is an equation entered. If not, add a dummy one
        TextField eqTextField = eqPanel.getEqTextField(1);
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        DrawAttributes drawAttributes = graph.getDrawAttributes();
        // When the first equation field is blank, a placeholder gives the chosen type something to
        // evaluate: "t=0" for a Variable graph and "f(x)=x+1" for a Function graph. Other types
        // stay blank.
        if (eqTextField.getText().trim().equals("")) {
            if (drawAttributes.isSlider()) {
                eqTextField.setText("t=0");
            } else if (drawAttributes.isNone()) {
                eqTextField.setText("f(x)=x+1");
            }
            eqTextField.positionCaret(Integer.MAX_VALUE);
        }

        // Keep None graphs and sliders off the sheet
        if (drawAttributes.isNone() || drawAttributes.isSlider()) {
            GraphManager.getInstance().removeFromSheetOnly(eqPanel);
        }

        // Draws only when requested and when the equation's check box is ticked. An unticked
        // equation still has its settings synced above.
        if (draw && eqPanel.getEqCheckBox().isSelected()) {
            mainPanel.draw(MainPanel.EVENT_DRAW_SETUP);
        }

        // Runs after the placeholder step, so a placeholder just inserted also counts as an
        // entered equation.
        if (!eqPanel.getEqTextField(1).getText().trim().equals("")) {
            mainPanel.syncBlankEquationWithCurrentSheet();
        }

        lock = false;
    }

    /**
     * Update for different Equation
     */
    public void update() {
        update(true);
    }

    /**
     * Defers the refresh to the FX thread with runLater, so the controls change only after the
     * current handler returns. Handlers that call fireValueChangeEvents right after update
     * therefore run that pass before the controls are refreshed.
     */
    public void update(boolean resetPreset) {
        Platform.runLater(() -> updateFx(resetPreset));
    }

    /**
     * Sets the lock so that none of the control writes below are treated as user edits. The
     * finally block of the main section clears it, even if one of the steps throws. drawAtt is
     * re-read from the current graph each time.
     */
    public void updateFx(boolean resetPreset) {
        lock = true;

        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        drawAtt = (currentGraph != null && currentGraph.getDrawAttributes().isEnabled() ? currentGraph.getDrawAttributes() : null);

        graph.setDisable(drawAtt == null);

        graphComboBox2.setDisable(drawAtt == null || drawAtt.isNone());
        graphComboBox3.setDisable(drawAtt == null || drawAtt.isNone());

        // True only for a graph that is not a table. Only then are the range section and the
        // quality controls enabled.
        boolean isNoneTableGraph = (drawAtt != null && drawAtt.isGraph() && !drawAtt.isTable());
        range.setDisable(!isNoneTableGraph);
        appearance.setDisable(drawAtt == null || !drawAtt.isGraph());
        Util.enable(qualitySliderText, isNoneTableGraph);

        if (drawAtt == null) {
            // Hide (not disable) the multi-color button
            Util.setVisible(false, multiButton);
            return;
        }

        try {
            // Maps the stored graph type back to its label. These strings must match the cases in
            // handleGraphComboBox1.
            switch (drawAtt.getGraphType()) {
                case DrawAttributes.GRAPH_2D:
                    graphComboBox1.getSelectionModel().select("2D");
                    break;
                case DrawAttributes.GRAPH_3D:
                    graphComboBox1.getSelectionModel().select("3D");
                    break;
                case DrawAttributes.GRAPH_NONE:
                    graphComboBox1.getSelectionModel().select("Function");
                    break;
                case DrawAttributes.GRAPH_SLIDER:
                    graphComboBox1.getSelectionModel().select("Variable");
                    break;
                default:
                    break;
            }

            Util.setVisible(drawAtt.isSlider(), steps);

            // The second box depends on the type: coordinate systems for 2D and 3D graphs, step
            // counts for Variable graphs, and an empty list otherwise. For Variable graphs the
            // stored value is the list index; for example, steps 3 selects "10".
            graphComboBox2.getItems().clear();
            if (drawAtt.is2D()) {
                graphComboBox2.setItems(FXCollections.observableArrayList("Cartesian", "Polar"));
                graphComboBox2.getSelectionModel().select(drawAtt.isPolar() ? 1 : 0);
            } else if (drawAtt.is3D()) {
                graphComboBox2.setItems(FXCollections.observableArrayList("Cartesian", "Cylindrical", "Spherical"));
                if (!drawAtt.isPolar()) {
                    graphComboBox2.getSelectionModel().select(0);
                } else {
                    if (drawAtt.isCylindrical()) {
                        graphComboBox2.getSelectionModel().select(1);
                    } else {
                        graphComboBox2.getSelectionModel().select(2);
                    }
                }
            } else if (drawAtt.isSlider()) {
                graphComboBox2.setItems(FXCollections.observableArrayList("Auto", "2", "5", "10", "20", "50", "100", "200", "500", "1000"));
                graphComboBox2.getSelectionModel().select(drawAtt.getSliderSteps());
            }

            Util.setVisible(drawAtt.isSlider(), delay);
            // For graphs, the third box is selected by DataType ordinal, and handleGraphComboBox3
            // maps the index back through values(). The label order must therefore follow the enum
            // order. For Variable graphs the index is the shared delay; for example, 4 selects
            // "1s".
            graphComboBox3.getItems().clear();
            if (drawAtt.isGraph()) {
                graphComboBox3.setItems(FXCollections.observableArrayList("Equation", "Parametric", "Table", "Table+Label", "Table+Color"));
                graphComboBox3.getSelectionModel().select(drawAtt.getDataType().ordinal());
            } else if (drawAtt.isSlider()) {
                graphComboBox3.setItems(FXCollections.observableArrayList("0s", "0.1s", "0.2s", "0.5s", "1s", "2s", "3s", "4s", "5s"));
                graphComboBox3.getSelectionModel().select(DrawAttributes.getSliderDelay());
            }

            // The tick is the inverse of useAxis, meaning a ticked box gives the graph its own
            // range. handleUseAxisCheckBox stores the negation back.
            useAxisCheckBox.setSelected(!drawAtt.isUseAxis());

            // The graph's own range is editable only when it does not follow the axes and is not a
            // table.
            boolean isRangeVisible = !drawAtt.isUseAxis() && !drawAtt.isTable();

            // Degree/radian choice only applies to visible, non-parametric polar ranges
            boolean showAngleChoice = isRangeVisible && drawAtt.isPolar() && !drawAtt.isParametric();
            degreeRadioButton.setVisible(showAngleChoice);
            radianRadioButton.setVisible(showAngleChoice);

            if (showAngleChoice) {
                degreeRadioButton.setSelected(drawAtt.isDegree());
                radianRadioButton.setSelected(!drawAtt.isDegree());
            }

            // Picks the labels for the range rows: x, y and z for non-graph types; u (2D) or u and
            // v (3D) for parametric graphs; otherwise the graph's own variables. The number of
            // labels decides how many rows are visible below.
            String[] params;
            if (!drawAtt.isGraph()) {
                params = DrawAttributes.XYZ;
            } else if (drawAtt.isParametric()) {
                if (drawAtt.getGraphType() == DrawAttributes.GRAPH_2D) {
                    params = new String[]{"u"};
                } else {
                    params = new String[]{"u", "v"};
                }
            } else {
                params = drawAtt.getGraphVariables();
            }

            updateRangeGUI(isRangeVisible, params, 0, rangeX1UpDownText, rangeX2UpDownText, xLabel);
            updateRangeGUI(isRangeVisible, params, 1, rangeY1UpDownText, rangeY2UpDownText, yLabel);
            updateRangeGUI(isRangeVisible, params, 2, rangeZ1UpDownText, rangeZ2UpDownText, zLabel);

            Util.setEnable(isRangeVisible, rangeX1UpDownText, rangeX2UpDownText, xLabel);
            Util.setVisible(params.length > 0, rangeX1UpDownText, rangeX2UpDownText, xLabel);

            Util.setEnable(isRangeVisible, rangeY1UpDownText, rangeY2UpDownText, yLabel);
            Util.setEnable(isRangeVisible, rangeZ1UpDownText, rangeZ2UpDownText, zLabel);

            Util.setVisible(params.length > 1, rangeY1UpDownText, rangeY2UpDownText, yLabel);
            Util.setVisible(params.length > 2, rangeZ1UpDownText, rangeZ2UpDownText, zLabel);

            // The slider is set from the parsed text so both controls show the same integer. The
            // lock keeps these writes from reaching handleResolution.
            resolutionTextField.setText(drawAtt.getResolution().toString());
            resolutionSlider.setValue(Integer.parseInt(resolutionTextField.getText()));

            fromColorPanel.setValue(Util3D.toColor(drawAtt.getColorFrom()));
            toColorPanel.setValue(Util3D.toColor(drawAtt.getColorTo()));

            // Maps the style to index 0 (single), 1 (double) or 2 (any other, shown as Multi). The
            // preset entries 3 to 8 are never selected from here.
            if (drawAtt.isColorSingle()) {
                colorComboBox.getSelectionModel().select(0);
            } else if (drawAtt.isColorDouble()) {
                colorComboBox.getSelectionModel().select(1);
            } else {
                colorComboBox.getSelectionModel().select(2);
            }

            // A solid colour clears all three axis radios. A gradient sets only the matching
            // radio.
            switch (drawAtt.getColorStyle()) {
                case DrawAttributes.SOLID_COLOR:
                    xAxisRadioButton.setSelected(false);
                    yAxisRadioButton.setSelected(false);
                    zAxisRadioButton.setSelected(false);
                    break;
                case DrawAttributes.GRAD_X_COLOR:
                    xAxisRadioButton.setSelected(true);
                    break;
                case DrawAttributes.GRAD_Y_COLOR:
                    yAxisRadioButton.setSelected(true);
                    break;
                case DrawAttributes.GRAD_Z_COLOR:
                    zAxisRadioButton.setSelected(true);
                    break;
                default:
                    break;
            }
            // The line-colour picker is shown for wireframe, intersection and contour styles, and
            // the contour settings button only for contour.
            Util.setVisible(drawAtt.isDrawWireframe() || drawAtt.isDrawIntersection() || drawAtt.isDrawContour(), lineColorPanel);
            Util.setVisible(drawAtt.isDrawContour(), contourButton);

            lineColorPanel.setValue(Util3D.toColor(drawAtt.getColorLine()));

            updateColorGradualGUI();

            thicknessSlider.setValue(drawAtt.getThickness());
            clipCheckBox.setSelected(drawAtt.isClip());

            // Rebuilds the style list for each graph. Points and lines are always offered, vectors
            // only for tables, planes only for 3D tables, and surface, wireframe, contour and
            // intersection for any 3D graph. For example, a 2D table offers Points, Lines and
            // Vectors.
            List<String> drawList = new ArrayList<>();
            drawList.add(drawStyles[DrawAttributes.DRAW_POINTS]);
            drawList.add(drawStyles[DrawAttributes.DRAW_LINES]);
            if (drawAtt.isTable()) {
                drawList.add(drawStyles[DrawAttributes.DRAW_VECTORS]);
            }
            if (drawAtt.is3D()) {
                if (drawAtt.isTable()) {
                    drawList.add(drawStyles[DrawAttributes.DRAW_PLANES]);
                }
                drawList.add(drawStyles[DrawAttributes.DRAW_SURFACE]);
                drawList.add(drawStyles[DrawAttributes.DRAW_WIREFRAME]);
                drawList.add(drawStyles[DrawAttributes.DRAW_CONTOUR]);
                drawList.add(drawStyles[DrawAttributes.DRAW_INTERSECTION]);
            }
            drawComboBox.setItems(FXCollections.observableList(drawList));
            drawComboBox.setValue(drawStyles[drawAtt.getDrawStyle()]);

            shadeCheckBox.setSelected(drawAtt.isShade());
            transparentCheckBox.setSelected(drawAtt.isTransparent());
            // Shininess is stored as a fraction and shown as a percentage, so 0.35 shows 35.
            // Transparency is shown inverted as opacity, so a stored 0.25 shows 75. The slider
            // handlers apply the reverse mapping.
            shininessSlider.setValue(Math.round(drawAtt.getShininess() * 100));
            transparencySlider.setValue(Math.round(100 - drawAtt.getTransparency() * 100));

            shininessSlider.setDisable(!drawAtt.isShade());
            transparencySlider.setDisable(!drawAtt.isTransparent());

            // A false resetPreset, as in the call from initialize, leaves the preset highlight in
            // place.
            if (resetPreset) {
                PresetDraw.getInstance().deselect();
            }
        } catch (Exception e) {
            // Keep the panel usable if updating fails
            e.printStackTrace();
        } finally {
            lock = false;
        }
    }

    /**
     * Fills one range row. The label is params[paramIndex] or blank, and the spinners take the
     * stored range (converted by getRange for angle display) or 0 when the row is hidden or not
     * editable. Writing spinner values fires the setRange listeners, but this method is called
     * only from updateFx, whose lock makes setRange ignore them. The visibility set here uses any
     * variable at all; updateFx then narrows the Y and Z rows by count.
     */
    private void updateRangeGUI(boolean isRangeVisible, String[] params, int paramIndex, Spinner<Double> spinnerFrom, Spinner<Double> spinnerTo, Label label) {

        boolean hasVar = (params.length > paramIndex);
        label.setText(hasVar ? params[paramIndex] : "");
        spinnerFrom.getValueFactory().setValue(hasVar && isRangeVisible ? getRange(paramIndex, 0).doubleValue() : 0.0);
        spinnerTo.getValueFactory().setValue(hasVar && isRangeVisible ? getRange(paramIndex, 1).doubleValue() : 0.0);

        Util.setEnable(isRangeVisible, spinnerFrom, spinnerTo, label);
        Util.setVisible(params.length > 0, spinnerFrom, spinnerTo, label);
    }

    /**
     * Returns the from end (j=0) or to end (j=1) of axis i, converted to degrees in degree mode
     * when that axis is an angle. Axis 0 is an angle for non-parametric polar graphs, and axis 1
     * for non-parametric spherical 3D graphs. For example, a stored π displays as 180.
     */
    private BigDecimal getRange(int i, int j) {
        BigDecimal value;
        if (j == 0) {
            value = drawAtt.getFrom(i);
        } else {
            value = drawAtt.getTo(i);
        }

        if ((i == 0 && !drawAtt.isParametric() && drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR)
                || (i == 1 && !drawAtt.isParametric() && drawAtt.getGraphType() == DrawAttributes.GRAPH_3D && drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR && drawAtt.getPolar3D() == DrawAttributes.POLAR_SPHERICAL)) {
            return toDisplayAngle(value);
        } else {
            return value;
        }
    }

    /**
     * Mirrors getRange: a displayed degree value on the same angle axes is converted back to
     * radians before it is stored. It then keeps from strictly below to. A new from at or above to
     * pushes to up to from+1, and a new to at or below from pulls from down to to−1. For example,
     * with range 0..5, setting from to 7 gives 7..8.
     */
    private void setRange(int i, int j, BigDecimal value) {
        if (lock) {
            return;
        }

        if ((i == 0 && !drawAtt.isParametric() && drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR)
                || (i == 1 && !drawAtt.isParametric() && drawAtt.getGraphType() == DrawAttributes.GRAPH_3D && drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR && drawAtt.getPolar3D() == DrawAttributes.POLAR_SPHERICAL)) {
            value = toRadian(value);
        }

        if (j == 0) {
            if (value.compareTo(drawAtt.getTo(i)) >= 0) {
                drawAtt.setTo(i, value.add(BigDecimal.ONE));
            }
            drawAtt.setFrom(i, value);
        } else {
            if (value.compareTo(drawAtt.getFrom(i)) <= 0) {
                drawAtt.setFrom(i, value.subtract(BigDecimal.ONE));
            }
            drawAtt.setTo(i, value);
        }
        update();
        fireValueChangeEvents();
    }

    /**
     * Converts radians to degrees as value×180/π at the precision of Config's MathContext. In
     * radian mode the value is returned unchanged.
     */
    private BigDecimal toDisplayAngle(BigDecimal value) {
        if (drawAtt.isDegree()) {
            return value.multiply(new BigDecimal("180"), Config.getInstance().getMathContext()).divide(BigMath.PI, Config.getInstance().getMathContext());
        }

        return value;
    }

    /**
     * Converts degrees to radians as value×π/180 at the configured precision; for example, 90
     * becomes π/2. In radian mode the value is returned unchanged.
     */
    private BigDecimal toRadian(BigDecimal value) {
        if (drawAtt.isDegree()) {
            return value.multiply(BigMath.PI, Config.getInstance().getMathContext()).divide(new BigDecimal("180"), Config.getInstance().getMathContext());
        }

        return value;
    }

    /**
     * Stores the clip flag and updates only the graph's visibility, without the
     * fireValueChangeEvents pass or a redraw.
     */
    @FXML
    private void handleClipCheckBox() {
        Util.analyticsTrackFeature("DrawSetupClip");
        drawAtt.setClip(clipCheckBox.isSelected());
        GraphManager.getInstance().getCurrentGraph().updateVisibility();
    }

    /**
     * Only the display unit changes. The stored angle ranges stay in radians, so update just
     * re-displays them and no redraw pass runs.
     */
    @FXML
    private void handleDegreeRadioButton() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupAngleDegree");
        drawAtt.setDegree(degreeRadioButton.isSelected());
        update();
    }

    /**
     * Stores the negation of the tick (see updateFx). It then refreshes the controls so the range
     * rows become enabled or disabled, and redraws with the new range source.
     */
    @FXML
    private void handleUseAxisCheckBox() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupRange");
        drawAtt.setUseAxis(!useAxisCheckBox.isSelected());

        update();
        fireValueChangeEvents();
    }

    /**
     * The shininess slider is usable only while shading is on. Changing the flag goes through the
     * full redraw pass.
     */
    @FXML
    private void handleShadeCheckBox() {
        Util.analyticsTrackFeature("DrawSetupShade");
        boolean selected = shadeCheckBox.isSelected();
        shininessSlider.setDisable(!selected);
        drawAtt.setShade(selected);
        fireValueChangeEvents();
    }

    /**
     * Maps the 0 to 100 slider to a fraction, so 35 stores 0.35. It only re-renders the sheet,
     * without the fireValueChangeEvents pass.
     */
    @FXML
    private void handleShininessSlider() {
        if (lock) {
            return;
        }

        Util.analyticsTrackFeature("DrawSetupShadeSlider");
        drawAtt.setShininess((float) shininessSlider.getValue() / 100);
        Sheet.render();
    }

    /**
     * Turning transparency on while GraphManager reports several transparent graphs runs the full
     * pass. Every other case only re-renders the sheet.
     */
    @FXML
    private void handleTransparentCheckBox() {
        Util.analyticsTrackFeature("DrawSetupTransparent");
        boolean selected = transparentCheckBox.isSelected();
        transparencySlider.setDisable(!selected);

        drawAtt.setTransparent(selected);

        if (selected && GraphManager.getInstance().hasMultipleTransparentGraphs()) {
            // Several transparent graphs need a full redraw
            fireValueChangeEvents();
        } else {
            Sheet.render();
        }
    }

    @FXML
    private void handleTransparencySlider() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupTransparentSlider");
        // The slider shows opacity, so 75 stores a transparency of 0.25.
        drawAtt.setTransparency(1 - (float) transparencySlider.getValue() / 100);
        Sheet.render();
    }

    /**
     * The thickness is stored before the lock check, so it is also written when updateFx moves the
     * slider. The redraw waits until dragging stops; during a drag only the stored value changes.
     */
    @FXML
    private void handleThicknessSlider() {
        drawAtt.setThickness((int) thicknessSlider.getValue());

        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupThicknessSlider");
        if (!thicknessSlider.isValueChanging()) {
            fireValueChangeEvents();
        }
    }

    @FXML
    private void handleLineColorPanel() {
        Util.analyticsTrackFeature("DrawSetupDrawLineColor");
        drawAtt.setColorLine(Util3D.toColor3f(lineColorPanel.getValue()));
        Sheet.render();
    }

    /**
     * Swaps the from and to colours of the gradient and redraws.
     */
    @FXML
    private void handleColorSwitchButton() {
        Util.analyticsTrackFeature("DrawSetupColorSwitch");
        System.out.println(drawComboBox.getWidth());

        Color3f c1 = drawAtt.getColorFrom();
        drawAtt.setColorFrom(drawAtt.getColorTo());
        drawAtt.setColorTo(c1);
        fireValueChangeEvents();
    }

    @FXML
    private void handleColorMultiButton() {
        Util.analyticsTrackFeature("DrawSetupColorMulti");
        showMultiColorDialog();
    }

    /**
     * Opens the contour dialog for the current graph's attributes, read from GraphManager,
     * together with the draw-style box.
     */
    @FXML
    private void handleContourButton() {
        Util.analyticsTrackFeature("DrawSetupContour");
        DrawAttributes da = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
        ContourDialog.getInstance().show(da, drawComboBox);
    }

    /**
     * Changes the graph type. 2D and 3D also apply graph defaults, while Variable and Function
     * only change the type. Because update is deferred, the table panel refresh and the redraw
     * pass run before these controls are refreshed.
     */
    @FXML
    private void handleGraphComboBox1(String selectedItem) {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupCombo1: " + graphComboBox1.getValue());
        drawAtt.setAuto(false);
        switch (selectedItem) {
            case "2D":
                drawAtt.setGraphType(DrawAttributes.GRAPH_2D);
                drawAtt.applyGraphDefaults();
                break;

            case "3D":
                drawAtt.setGraphType(DrawAttributes.GRAPH_3D);
                drawAtt.applyGraphDefaults();
                break;

            case "Variable":
                drawAtt.setGraphType(DrawAttributes.GRAPH_SLIDER);
                break;

            case "Function":
                drawAtt.setGraphType(DrawAttributes.GRAPH_NONE);
                break;
            default:
                break;
        }

        update();
        if (drawAtt.isTable()) {
            TablePanel.getInstance().update();
        }
        fireValueChangeEvents();
    }

    /**
     * For graphs, sets the coordinate system; Cylindrical and Spherical also choose the 3D polar
     * kind. setRegular and setImplicit are then applied before refreshing and redrawing. For
     * Variable graphs, the selected index is stored as the steps value without a redraw.
     */
    @FXML
    private void handleGraphComboBox2(String selectedItem) {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupCombo2: " + graphComboBox2.getValue());

        if (drawAtt.isGraph()) {
            switch (selectedItem) {
                case "Cartesian":
                    drawAtt.setCoordinates(DrawAttributes.COORD_CARTESIAN);
                    break;
                case "Polar":
                    drawAtt.setCoordinates(DrawAttributes.COORD_POLAR);
                    break;
                case "Cylindrical":
                    drawAtt.setCoordinates(DrawAttributes.COORD_POLAR);
                    drawAtt.setPolar3D(DrawAttributes.POLAR_CYLINDRICAL);
                    break;
                case "Spherical":
                    drawAtt.setCoordinates(DrawAttributes.COORD_POLAR);
                    drawAtt.setPolar3D(DrawAttributes.POLAR_SPHERICAL);
                    break;
                default:
                    break;
            }

            drawAtt.setRegular();
            drawAtt.setImplicit();
            update();
            if (drawAtt.isTable()) {
                TablePanel.getInstance().update();
            }
            fireValueChangeEvents();
        } else if (drawAtt.isSlider()) {
            drawAtt.setSliderSteps(graphComboBox2.getSelectionModel().getSelectedIndex());
        }
    }

    public ChoiceBox<String> getGraphComboBox3() {
        return graphComboBox3;
    }

    /**
     * Index 2 and above (the Table entries) turn table attributes on, and 0 or 1 turn them off.
     * The index is then stored as a DataType by ordinal. For Variable graphs the index becomes the
     * slider delay, which is set on the DrawAttributes class rather than on this graph's
     * attributes.
     */
    @FXML
    private void handleGraphComboBox3() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("DrawSetupCombo3: " + graphComboBox3.getValue());

        if (drawAtt.isGraph()) {
            boolean isTable = (graphComboBox3.getSelectionModel().getSelectedIndex() >= 2);
            drawAtt.switchTableAttributes(isTable, true);
            drawAtt.setDataType(DrawAttributes.DataType.values()[graphComboBox3.getSelectionModel().getSelectedIndex()]);
            update();
            if (drawAtt.isTable()) {
                TablePanel.getInstance().update();
            }
            fireValueChangeEvents();
        } else if (drawAtt.isSlider()) {
            DrawAttributes.setSliderDelay(graphComboBox3.getSelectionModel().getSelectedIndex());
        }
    }

    /**
     * The axis radios are enabled only for a non-single colour style on a graph that is not a
     * table colour index. Their labels come from DrawAttributes.XY for 2D graphs and XYZ
     * otherwise, and the third radio is hidden when only two labels exist.
     */
    void updateColorGradualGUI() {
        boolean axisGradienEnabled = !drawAtt.isColorSingle() && drawAtt.isGraph() && !drawAtt.isTableColorIndex();
        xAxisRadioButton.setDisable(!axisGradienEnabled);
        yAxisRadioButton.setDisable(!axisGradienEnabled);
        zAxisRadioButton.setDisable(!axisGradienEnabled);

        String[] variables = drawAtt.is2D() ? DrawAttributes.XY : DrawAttributes.XYZ;
        xAxisRadioButton.setText(variables[0]);
        yAxisRadioButton.setText(variables[1]);
        if (variables.length > 2) {
            zAxisRadioButton.setText(variables[2]);
            zAxisRadioButton.setVisible(true);
        } else {
            zAxisRadioButton.setVisible(false);
        }

        Util.setVisible(!drawAtt.isColorMulti(), fromColorPanel);
        Util.setVisible(drawAtt.isColorDouble(), toColorPanel, colorSwitchButton);

        Util.setVisible(drawAtt.isColorMulti(), multiButton);
        // Builds a preview of the multi-colour gradient. Each stop's offset scales its value into
        // the 0..1 span between the smallest and largest value; for example, values −2, 0 and 6
        // give offsets 0, 0.25 and 1.
        if (drawAtt.isColorMulti()) {
            List<Stop> stops = new ArrayList<>();
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (ColorGradient color : drawAtt.getColorGradiens()) {
                double v = (color.value).doubleValue();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            for (ColorGradient color : drawAtt.getColorGradiens()) {
                stops.add(new Stop((((color.value).doubleValue()) - min) / (max - min), Util3D.toColor(color.color)));
            }

            LinearGradient fill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops);
            multiRegion.setBackground(new Background(new BackgroundFill(fill, CornerRadii.EMPTY, Insets.EMPTY)));

            multiButton.setPadding(new Insets(2));
        } else {
            // For non-graph types the pickers are cleared to null instead of showing a colour.
            fromColorPanel.setValue(drawAtt.isGraph() ? Util3D.toColor(drawAtt.getColorFrom()) : null);
            if (drawAtt.isColorDouble()) {
                toColorPanel.setValue(drawAtt.isGraph() ? Util3D.toColor(drawAtt.getColorTo()) : null);
            }
        }
    }

    /**
     * Fixes both choice boxes at their current computed preferred width; passing −1 means no size
     * constraint in the other dimension. It also makes the three pickers as tall as the colour
     * box.
     */
    public void fixSize() {
        drawComboBox.setPrefWidth(drawComboBox.prefWidth(-1));
        colorComboBox.setPrefWidth(colorComboBox.prefWidth(-1));

        fromColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
        toColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
        lineColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
    }
}

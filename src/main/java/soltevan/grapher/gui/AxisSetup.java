/*
 * JavaFX controller for the axis settings panel, keeping its spinners, text fields, colour picker
 * and radio buttons in step with the AxisAttributes of the current sheet. Changes flow one way at
 * a time. A user edit reaches a listener or @FXML handler, which writes into axisAtt and triggers
 * a redraw. update() goes the other way: on the FX thread, updateFx reloads axisAtt from the
 * current sheet, pushes every value back into the controls, redraws, and clears the lock. The lock
 * flag stops the control listeners from writing back while updateFx fills in the controls.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Util3D;

public class AxisSetup {

    /**
     * Set by the constructor, so the most recently constructed controller is the one other classes
     * reach through getInstance().
     */
    private static AxisSetup instance;
    
    /**
     * Null until updateFx first runs. The handlers dereference it, so update() must have completed
     * once before any of them fire.
     */
    private AxisAttributes axisAtt;

    /**
     * True from the moment update() is called until updateFx finishes. While it is set, the
     * spinner and label handlers and further update() calls return without doing anything.
     */
    private boolean lock = false;

    @FXML
    private Spinner<Double> fromX;
    @FXML
    private Spinner<Double> fromY;
    @FXML
    private Spinner<Double> fromZ;
    @FXML
    private Spinner<Double> toX;
    @FXML
    private Spinner<Double> toY;
    @FXML
    private Spinner<Double> toZ;
    @FXML
    private Spinner<Double> lengthX;
    @FXML
    private Spinner<Double> lengthY;
    @FXML
    private Spinner<Double> lengthZ;

    @FXML
    private Spinner<Double> divisionTotalX;
    @FXML
    private Spinner<Double> divisionTotalY;
    @FXML
    private Spinner<Double> divisionTotalZ;
    @FXML
    private Spinner<Double> divisionEachX;
    @FXML
    private Spinner<Double> divisionEachY;
    @FXML
    private Spinner<Double> divisionEachZ;

    @FXML
    private ColorPicker background;

    @FXML
    private RadioButton small;
    @FXML
    private RadioButton medium;
    @FXML
    private RadioButton large;
    @FXML
    private RadioButton divisionTotal;
    @FXML
    private RadioButton divisionEach;
    @FXML
    private RadioButton surround;
    @FXML
    private RadioButton center;
    @FXML
    private RadioButton both;
    @FXML
    private RadioButton none;

    @FXML
    private TextField labelX;
    @FXML
    private TextField labelY;
    @FXML
    private TextField labelZ;

    @FXML
    private TabPane axisAppearTabPane;
    @FXML
    private Tab surroundTab;
    @FXML
    private Tab centerTab;
    @FXML
    private AxisAppearPanel surroundAxisAppearPanel;
    @FXML
    private AxisAppearPanel centerAxisAppearPanel;

    public AxisSetup() {
        instance = this;
    }

    public static AxisSetup getInstance() {
        return instance;
    }

    /**
     * Replaces the injected appearance panels with fresh ones and installs them as tab content. It
     * then gives each spinner its range, wires the value listeners and registers the colour picker
     * with Util3D. Axis indices passed to the handlers are 0 for X, 1 for Y and 2 for Z.
     */
    @FXML
    private void initialize() {
        surroundAxisAppearPanel = new AxisAppearPanel();
        centerAxisAppearPanel = new AxisAppearPanel();
        surroundTab.setContent(surroundAxisAppearPanel);
        centerTab.setContent(centerAxisAppearPanel);
        // Selects the tab at index 1 of the tab list as it stands at load time. updateFx later
        // adds or removes tabs based on the axis mode.
        axisAppearTabPane.getSelectionModel().select(1);

        // Range bounds span the whole double range, so from and to are limited only by
        // setRangeFrom and setRangeTo, which keep each from below its to.
        fromX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
        fromY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
        fromZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
        toX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
        toY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
        toZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
        // Axis lengths and total division counts have a minimum of 1.
        lengthX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
        lengthY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
        lengthZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
        divisionTotalX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
        divisionTotalY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
        divisionTotalZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
        // Zero is allowed by the spinner, but setDivisionsEach turns any value of zero or less
        // into 1 before storing it.
        divisionEachX.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        divisionEachY.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
        divisionEachZ.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE));

        // These listeners also fire when updateFx writes the spinners. Because lock is set at that
        // point, the handlers return and nothing is written back.
        fromX.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(0, newValue));
        fromY.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(1, newValue));
        fromZ.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(2, newValue));
        toX.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(0, newValue));
        toY.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(1, newValue));
        toZ.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(2, newValue));
        lengthX.valueProperty().addListener((observable, oldValue, newValue) -> setLength(0, newValue));
        lengthY.valueProperty().addListener((observable, oldValue, newValue) -> setLength(1, newValue));
        lengthZ.valueProperty().addListener((observable, oldValue, newValue) -> setLength(2, newValue));
        labelX.textProperty().addListener((observable, oldValue, newValue) -> handleLabelX());
        labelY.textProperty().addListener((observable, oldValue, newValue) -> handleLabelY());
        labelZ.textProperty().addListener((observable, oldValue, newValue) -> handleLabelZ());

        divisionTotalX.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(0, newValue));
        divisionTotalY.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(1, newValue));
        divisionTotalZ.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(2, newValue));
        divisionEachX.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(0, newValue));
        divisionEachY.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(1, newValue));
        divisionEachZ.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(2, newValue));

        Util.applyConverterAndSelectAll(fromX);
        Util.applyConverterAndSelectAll(fromY);
        Util.applyConverterAndSelectAll(fromZ);
        Util.applyConverterAndSelectAll(toX);
        Util.applyConverterAndSelectAll(toY);
        Util.applyConverterAndSelectAll(toZ);
        Util.applyConverterAndSelectAll(lengthX);
        Util.applyConverterAndSelectAll(lengthY);
        Util.applyConverterAndSelectAll(lengthZ);
        Util.applyConverterAndSelectAll(divisionTotalX);
        Util.applyConverterAndSelectAll(divisionTotalY);
        Util.applyConverterAndSelectAll(divisionTotalZ);
        Util.applyConverterAndSelectAll(divisionEachX);
        Util.applyConverterAndSelectAll(divisionEachY);
        Util.applyConverterAndSelectAll(divisionEachZ);

        Util3D.addColoPickerToSyncList(background);
    }

    /**
     * Keeps from strictly below to. If the new from reaches or passes to, to is first moved to
     * from + 1. Example: with to = 5, entering 7 sets to = 8 and then from = 7. update() then
     * resyncs every spinner from the stored values and clears any preset.
     */
    private void setRangeFrom(int i, double newValue) {
        if (lock) {
            return;
        }

        BigDecimal newFrom = BigDecimal.valueOf(newValue);
        if (newFrom.compareTo(axisAtt.getTo(i)) >= 0) {
            axisAtt.setTo(i, newFrom.add(BigDecimal.ONE), true, true);
        }
        axisAtt.setFrom(i, newFrom, true, true);
        update(RedrawAxis.All, true);
    }

    /**
     * Mirror of setRangeFrom. If the new to is at or below from, from becomes to − 1 first.
     * Example: with from = 3, entering 2 sets from = 1 and then to = 2.
     */
    private void setRangeTo(int i, double newValue) {
        if (lock) {
            return;
        }

        BigDecimal newTo = BigDecimal.valueOf(newValue);
        if (newTo.compareTo(axisAtt.getFrom(i)) <= 0) {
            axisAtt.setFrom(i, newTo.subtract(BigDecimal.ONE), true, true);
        }
        axisAtt.setTo(i, newTo, true, true);
        update(RedrawAxis.All, true);
    }

    /**
     * Three redraw levels. Refresh only re-renders. Axis rebuilds the current sheet's drawing and
     * then re-renders. All hands the work to MainPanel with EVENT_SHEET. Any other value does
     * nothing.
     */
    public static void redraw(RedrawAxis redraw) {
        switch (redraw) {
            case Refresh:
                GraphRenderer.refresh();
                break;
            case Axis:
                GraphManager.getInstance().getCurrentSheet().draw();
                GraphRenderer.refresh();
                break;
            case All:
                MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
                break;
            default:
                break;
        }
    }

    /**
     * The lock is set here, not in updateFx, so edits and update() calls made before the deferred
     * updateFx runs are dropped rather than queued twice. resetPreset asks updateFx to deselect
     * the active axis preset.
     */
    public void update(RedrawAxis redraw, boolean resetPreset) {
        if (lock) {
            return;
        }
        lock = true;
        Platform.runLater(() -> updateFx(redraw, resetPreset));
    }

    /**
     * Reads axisAtt fresh from whichever sheet is current, so switching sheets takes effect here.
     * Every control set below fires its listener, but lock is already true, so those listeners
     * return early.
     */
    private void updateFx(RedrawAxis redraw, boolean resetPreset) {

        axisAtt = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();

        if (resetPreset) {
            PresetAxis.getInstance().deselect();
        }

        // A 2D axis disables the Z range, length, total division and label controls, along with
        // the "both" option.
        boolean mode2D = GraphManager.getInstance().getCurrentSheet().getAxis() instanceof Axis2D;
        fromZ.setDisable(mode2D);
        toZ.setDisable(mode2D);
        lengthZ.setDisable(mode2D);

        divisionTotalZ.setDisable(mode2D);
        labelZ.setDisable(mode2D);
        both.setDisable(mode2D);

        // Tab list follows the axis mode. With both axes, the surround tab is inserted at index 0
        // so it precedes the center tab. With one axis, only its tab remains. With none, both tabs
        // are removed.
        ObservableList<Tab> tabs = axisAppearTabPane.getTabs();
        if (axisAtt.isSurroundAxis() && axisAtt.isCenterAxis()) {
            both.setSelected(true);
            if (!tabs.contains(centerTab)) {
                tabs.add(centerTab);
            }
            if (!tabs.contains(surroundTab)) {
                tabs.add(0, surroundTab);
            }
        } else if (axisAtt.isSurroundAxis()) {
            surround.setSelected(true);
            tabs.remove(centerTab);
            if (!tabs.contains(surroundTab)) {
                tabs.add(surroundTab);
            }
        } else if (axisAtt.isCenterAxis()) {
            center.setSelected(true);
            tabs.remove(surroundTab);
            if (!tabs.contains(centerTab)) {
                tabs.add(centerTab);
            }
        } else {
            none.setSelected(true);
            tabs.remove(centerTab);
            tabs.remove(surroundTab);
        }

        // The second argument is true only for a non-2D axis, telling each panel whether 3D
        // settings apply.
        surroundAxisAppearPanel.setAxisAppearance(axisAtt.getSurroundAxisAppearance(), !mode2D);
        centerAxisAppearPanel.setAxisAppearance(axisAtt.getCenterAxisAppearance(), !mode2D);

        fromX.getValueFactory().setValue(axisAtt.getFromX().doubleValue());
        fromY.getValueFactory().setValue(axisAtt.getFromY().doubleValue());
        fromZ.getValueFactory().setValue(axisAtt.getFromZ().doubleValue());
        toX.getValueFactory().setValue(axisAtt.getToX().doubleValue());
        toY.getValueFactory().setValue(axisAtt.getToY().doubleValue());
        toZ.getValueFactory().setValue(axisAtt.getToZ().doubleValue());
        lengthX.getValueFactory().setValue(axisAtt.getAxisLengthX().doubleValue());
        lengthY.getValueFactory().setValue(axisAtt.getAxisLengthY().doubleValue());
        lengthZ.getValueFactory().setValue(axisAtt.getAxisLengthZ().doubleValue());
        divisionTotalX.getValueFactory().setValue(axisAtt.getTotalDivisionsX().doubleValue());
        divisionTotalY.getValueFactory().setValue(axisAtt.getTotalDivisionsY().doubleValue());
        divisionTotalZ.getValueFactory().setValue(axisAtt.getTotalDivisionsZ().doubleValue());
        divisionEachX.getValueFactory().setValue(axisAtt.getUnitX().doubleValue());
        divisionEachY.getValueFactory().setValue(axisAtt.getUnitY().doubleValue());
        divisionEachZ.getValueFactory().setValue(axisAtt.getUnitZ().doubleValue());

        background.setValue(Util3D.toColor(axisAtt.getBackgroundColor()));
        labelX.setText(axisAtt.getLabelX());
        labelY.setText(axisAtt.getLabelY());
        labelZ.setText(axisAtt.getLabelZ());

        // Font sizes 1, 2 and 3 select small, medium and large. Any other value leaves the radio
        // buttons as they were.
        switch (axisAtt.getFontSize()) {
            case 1:
                small.setSelected(true);
                break;
            case 2:
                medium.setSelected(true);
                break;
            case 3:
                large.setSelected(true);
                break;
            default:
                break;
        }

        // Redraw happens before the lock is released, so the controls are fully populated by then.
        redraw(redraw);
        lock = false;
    }

    /**
     * Converts the picked colour to the attribute format and re-renders the sheet. Unlike the
     * spinner handlers, it has no lock check.
     */
    @FXML
    private void handleBackground() {
        Util.analyticsTrackFeature("AxisSetupBackground: " + background.getValue().toString());
        axisAtt.setBackgroundColor(Util3D.toColor3f(background.getValue()));
        Sheet.render();
    }

    /**
     * Clears both axis flags and then sets them from whichever radio button is selected, so
     * exactly that mode is stored. update() then rebuilds the appearance tabs and redraws the
     * axis.
     */
    @FXML
    private void handleSurroundCenterBothNone() {
        axisAtt.setSurroundAxis(false);
        axisAtt.setCenterAxis(false);

        if (both.isSelected()) {
            Util.analyticsTrackFeature("AxisSetupAxis: Both");
            axisAtt.setSurroundAxis(true);
            axisAtt.setCenterAxis(true);
        } else if (surround.isSelected()) {
            Util.analyticsTrackFeature("AxisSetupAxis: Surround");
            axisAtt.setSurroundAxis(true);
        } else if (center.isSelected()) {
            Util.analyticsTrackFeature("AxisSetupAxis: Center");
            axisAtt.setCenterAxis(true);
        } else {
            Util.analyticsTrackFeature("AxisSetupAxis: None");
        }

        update(RedrawAxis.Axis, true);
    }

    /**
     * Stores the length for axis 0, 1 or 2 and redraws everything. It does not call update(), so
     * the other spinners are not resynced.
     */
    private void setLength(int axis, double value) {
        if (lock) {
            return;
        }
        BigDecimal length = BigDecimal.valueOf(value);
        switch (axis) {
            case 0:
                axisAtt.setAxisLengthX(length);
                break;
            case 1:
                axisAtt.setAxisLengthY(length);
                break;
            case 2:
                axisAtt.setAxisLengthZ(length);
                break;
            default:
                break;
        }
        redraw(RedrawAxis.All);
    }

    /**
     * Lets the user edit the number of divisions per axis while the per-division size spinners are
     * disabled.
     */
    @FXML
    private void handleDivisionTotal() {
        Util.analyticsTrackFeature("AxisSetupDivisionTotal");
        enableDivisionSpinners(true);
    }

    /**
     * Lets the user edit the size of each division while the total count spinners are disabled.
     */
    @FXML
    private void handleDivisionEach() {
        Util.analyticsTrackFeature("AxisSetupDivisionEach");
        enableDivisionSpinners(false);
    }

    /**
     * With total = true, the three total spinners are enabled and the three size spinners
     * disabled. With false, it is the reverse.
     */
    private void enableDivisionSpinners(boolean total) {
        divisionTotalX.setDisable(!total);
        divisionTotalY.setDisable(!total);
        divisionTotalZ.setDisable(!total);
        divisionEachX.setDisable(total);
        divisionEachY.setDisable(total);
        divisionEachZ.setDisable(total);
    }

    /**
     * Clamps the total to at least 1 and stores it. It then reads back the per-division unit that
     * axisAtt derives for that axis and shows it in the paired size spinner. Because lock is not
     * set here, that write fires the size spinner's listener, which runs setDivisionsEach.
     */
    private void setDivisionsTotal(int axis, double value) {
        if (lock) {
            return;
        }

        BigDecimal total = BigDecimal.valueOf(value);
        if (total.compareTo(BigDecimal.ONE) < 0) {
            total = BigDecimal.ONE;
        }

        switch (axis) {
            case 0:
                axisAtt.setTotalDivisionsX(total, true);
                divisionEachX.getValueFactory().setValue(axisAtt.getUnit(axis).doubleValue());
                break;
            case 1:
                axisAtt.setTotalDivisionsY(total, true);
                divisionEachY.getValueFactory().setValue(axisAtt.getUnit(axis).doubleValue());
                break;
            case 2:
                axisAtt.setTotalDivisionsZ(total, true);
                divisionEachZ.getValueFactory().setValue(axisAtt.getUnit(axis).doubleValue());
                break;
            default:
                break;
        }
        redraw(RedrawAxis.All);
    }

    /**
     * A size of zero or less is replaced by 1. For example, entering 0 stores a unit of 1. The
     * total division count that axisAtt derives from the new unit is then written into the paired
     * total spinner, which fires that spinner's listener in the same way.
     */
    private void setDivisionsEach(int axis, double value) {
        if (lock) {
            return;
        }

        BigDecimal each = BigDecimal.valueOf(value);
        if (each.compareTo(BigDecimal.ZERO) <= 0) {
            each = BigDecimal.ONE;
        }

        switch (axis) {
            case 0:
                axisAtt.setUnitX(each, true);
                divisionTotalX.getValueFactory().setValue(axisAtt.getTotalDivisions(axis).doubleValue());
                break;
            case 1:
                axisAtt.setUnitY(each, true);
                divisionTotalY.getValueFactory().setValue(axisAtt.getTotalDivisions(axis).doubleValue());
                break;
            case 2:
                axisAtt.setUnitZ(each, true);
                divisionTotalZ.getValueFactory().setValue(axisAtt.getTotalDivisions(axis).doubleValue());
                break;
            default:
                break;
        }
        redraw(RedrawAxis.All);
    }

    /**
     * Bound as an FXML handler and also called by the labelX text listener. The lock check skips
     * the writes that occur when updateFx sets the text. Only the axis drawing is rebuilt.
     */
    @FXML
    private void handleLabelX() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("AxisSetupLabelX");
        axisAtt.setLabelX(labelX.getText());
        redraw(RedrawAxis.Axis);
    }

    @FXML
    private void handleLabelY() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("AxisSetupLabelY");
        axisAtt.setLabelY(labelY.getText());
        redraw(RedrawAxis.Axis);
    }

    @FXML
    private void handleLabelZ() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("AxisSetupLabelZ");
        axisAtt.setLabelZ(labelZ.getText());
        redraw(RedrawAxis.Axis);
    }

    /**
     * Anything other than small or medium is stored as size 3. No lock check is made before the
     * new size is written and the axis redrawn.
     */
    @FXML
    private void handleFont() {
        if (small.isSelected()) {
            axisAtt.setFontSize(1);
        } else if (medium.isSelected()) {
            axisAtt.setFontSize(2);
        } else {
            axisAtt.setFontSize(3);
        }
        Util.analyticsTrackFeature("AxisSetupFont: " + axisAtt.getFontSize());
        redraw(RedrawAxis.Axis);
    }

}

/*
 * Edits the axis, tick label, grid and plate settings of one AxisAppearance through controls
 * loaded from AxisAppear.fxml. Each handler copies one control's value into the model, then calls
 * updateGUI. updateGUI writes every model value back into the controls and passes a RedrawAxis
 * level to AxisSetup.redraw. Colour and transparency changes pass Refresh, visibility toggles pass
 * Axis, and binding a new model passes None. setAxisAppearance must run before any handler, since
 * each handler dereferences axisAppearance.
 */
package soltevan.grapher.gui;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.jogamp.vecmath.Color3f;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAppearance;
import soltevan.grapher.util.Util3D;

class AxisAppearPanel extends VBox {

    /**
     * Model being edited; null until setAxisAppearance is called.
     */
    private AxisAppearance axisAppearance;
    /**
     * True while updateGUI writes model values into the controls, so nested updateGUI calls return
     * at once and handleTransparency ignores slider changes made then.
     */
    private boolean lock = false;

    @FXML
    private ColorPicker axisColor, axisColorX, axisColorY, axisColorZ, ticksColor, ticksColorX, ticksColorY, ticksColorZ, gridsColor, platesColor;
    @FXML
    private CheckBox axis, axisX, axisY, axisZ, ticks, ticksX, ticksY, ticksZ, grids, gridsTicks, gridsX, gridsY, gridsZ, plates, platesX, platesY, platesZ;
    @FXML
    private Slider transparency;

    /**
     * The FXML is loaded first because the picker fields are used right after it. Then all ten
     * colour pickers are passed to Util3D.addColoPickerToSyncList.
     */
    AxisAppearPanel() {
        Util.loadFXML(this, "AxisAppear.fxml");
        Util3D.addColoPickerToSyncList(axisColor);
        Util3D.addColoPickerToSyncList(axisColorX);
        Util3D.addColoPickerToSyncList(axisColorY);
        Util3D.addColoPickerToSyncList(axisColorZ);
        Util3D.addColoPickerToSyncList(ticksColor);
        Util3D.addColoPickerToSyncList(ticksColorX);
        Util3D.addColoPickerToSyncList(ticksColorY);
        Util3D.addColoPickerToSyncList(ticksColorZ);
        Util3D.addColoPickerToSyncList(gridsColor);
        Util3D.addColoPickerToSyncList(platesColor);
    }

    /**
     * Hides only the Z axis and Z tick label controls when drawingMode3D is false; the Z grid and
     * Z plate controls stay visible. The refresh passes RedrawAxis.None, unlike the handlers.
     */
    void setAxisAppearance(AxisAppearance axisAppearance, boolean drawingMode3D) {
        this.axisAppearance = axisAppearance;

        axisZ.setVisible(drawingMode3D);
        axisColorZ.setVisible(drawingMode3D);
        ticksZ.setVisible(drawingMode3D);
        ticksColorZ.setVisible(drawingMode3D);

        updateGUI(RedrawAxis.None);
    }

    /**
     * Rebuilds every control from the model rather than only the one that changed, so combined and
     * per-axis controls always agree with the model after any handler.
     */
    private void updateGUI(RedrawAxis redraw) {
        if (lock) {
            return;
        }
        lock = true;

        // The combined axis picker shows the X axis colour. After handleAxisColor all three axes
        // match it, but after a per-axis change it shows X only.
        axisColor.setValue(Util3D.toColor(axisAppearance.getAxisColorX()));
        axisColorX.setValue(Util3D.toColor(axisAppearance.getAxisColorX()));
        axisColorY.setValue(Util3D.toColor(axisAppearance.getAxisColorY()));
        axisColorZ.setValue(Util3D.toColor(axisAppearance.getAxisColorZ()));
        ticksColor.setValue(Util3D.toColor(axisAppearance.getTickLabelColorX()));
        ticksColorX.setValue(Util3D.toColor(axisAppearance.getTickLabelColorX()));
        ticksColorY.setValue(Util3D.toColor(axisAppearance.getTickLabelColorY()));
        ticksColorZ.setValue(Util3D.toColor(axisAppearance.getTickLabelColorZ()));
        gridsColor.setValue(Util3D.toColor(axisAppearance.getGridColor()));
        platesColor.setValue(Util3D.toColor(axisAppearance.getPlatesColor()));

        axis.setSelected(axisAppearance.isShowAxis());
        axisX.setSelected(axisAppearance.isShowAxis(0));
        axisY.setSelected(axisAppearance.isShowAxis(1));
        axisZ.setSelected(axisAppearance.isShowAxis(2));

        ticks.setSelected(axisAppearance.isShowTickLabels());
        ticksX.setSelected(axisAppearance.isShowTickLabels(0));
        ticksY.setSelected(axisAppearance.isShowTickLabels(1));
        ticksZ.setSelected(axisAppearance.isShowTickLabels(2));

        grids.setSelected(axisAppearance.isShowGrids());
        gridsX.setSelected(axisAppearance.isShowGridsX());
        gridsY.setSelected(axisAppearance.isShowGridsY());
        gridsZ.setSelected(axisAppearance.isShowGridsZ());
        gridsTicks.setSelected(axisAppearance.isShowTickGrids());
        // The tick-grid box is usable only while grids are shown, as the transparency slider below
        // is only while plates are shown.
        gridsTicks.setDisable(!axisAppearance.isShowGrids());

        plates.setSelected(axisAppearance.isShowPlates());
        platesX.setSelected(axisAppearance.isShowPlateX());
        platesY.setSelected(axisAppearance.isShowPlateY());
        platesZ.setSelected(axisAppearance.isShowPlateZ());
        // The slider holds opacity as a percentage: transparency 0.25 gives (1 - 0.25) * 100 = 75.
        // The int cast truncates, so 0.333 gives 66, not 66.7.
        transparency.setValue((int) ((1 - axisAppearance.getPlatesTransparency()) * 100));
        transparency.setDisable(!axisAppearance.isShowPlates());

        // The redraw runs while lock is still set, so control events fired during it do not
        // re-enter updateGUI.
        AxisSetup.redraw(redraw);

        lock = false;
    }

    @FXML
    private void handleAxisColor() {
        Util.analyticsTrackFeature("AxisSetupAxisColor");
        Color color = axisColor.getValue();
        axisColorX.setValue(color);
        axisColorY.setValue(color);
        axisColorZ.setValue(color);

        Color3f c = Util3D.toColor3f(color);
        axisAppearance.setAxisColorX(c);
        axisAppearance.setAxisColorY(c);
        axisAppearance.setAxisColorZ(c);
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleAxisColorX() {
        Util.analyticsTrackFeature("AxisSetupAxisColorX");
        axisAppearance.setAxisColorX(Util3D.toColor3f(axisColorX.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleAxisColorY() {
        Util.analyticsTrackFeature("AxisSetupAxisColorY");
        axisAppearance.setAxisColorY(Util3D.toColor3f(axisColorY.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleAxisColorZ() {
        Util.analyticsTrackFeature("AxisSetupAxisColorZ");
        axisAppearance.setAxisColorZ(Util3D.toColor3f(axisColorZ.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleGrids() {
        Util.analyticsTrackFeature("AxisSetupGrids");
        // Toggles grids as a whole; the per-axis grid flags are kept separately, and updateGUI
        // enables or disables the tick-grid box from this value.
        axisAppearance.setShowGrids(grids.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleTicks() {
        Util.analyticsTrackFeature("AxisSetupTicks");
        axisAppearance.setShowTickLabels(ticks.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsColor() {
        Util.analyticsTrackFeature("AxisSetupGridsColor");
        axisAppearance.setGridColor(Util3D.toColor3f(gridsColor.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTicksColor() {
        Util.analyticsTrackFeature("AxisSetupTicksColor");
        Color color = ticksColor.getValue();
        ticksColorX.setValue(color);
        ticksColorY.setValue(color);
        ticksColorZ.setValue(color);

        Color3f c = Util3D.toColor3f(color);
        axisAppearance.setTickLabelColorX(c);
        axisAppearance.setTickLabelColorY(c);
        axisAppearance.setTickLabelColorZ(c);
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTicksColorX() {
        Util.analyticsTrackFeature("AxisSetupTicksColorX");
        axisAppearance.setTickLabelColorX(Util3D.toColor3f(ticksColorX.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTicksColorY() {
        Util.analyticsTrackFeature("AxisSetupTicksColorY");
        axisAppearance.setTickLabelColorY(Util3D.toColor3f(ticksColorY.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTicksColorZ() {
        Util.analyticsTrackFeature("AxisSetupTicksColorZ");
        axisAppearance.setTickLabelColorZ(Util3D.toColor3f(ticksColorZ.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleAxis() {
        Util.analyticsTrackFeature("AxisSetupAxisLines");
        axisAppearance.setShowAxis(axis.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsTicks() {
        Util.analyticsTrackFeature("AxisSetupGridsTicks");
        axisAppearance.setShowTickGrids(gridsTicks.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handlePlates() {
        // updateGUI also enables or disables the transparency slider from this value.
        Util.analyticsTrackFeature("AxisSetupPlates");
        axisAppearance.setShowPlates(plates.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handlePlatesColor() {
        Util.analyticsTrackFeature("AxisSetupPlatesColor");
        axisAppearance.setPlatesColor(Util3D.toColor3f(platesColor.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTransparency() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("AxisSetupPlatesTransparency");
        // Converts the percentage back to transparency: slider 40 gives 1 - 40/100 = 0.6.
        axisAppearance.setPlatesTransparency((float) (1 - transparency.getValue() / 100));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handlePlatesX() {
        Util.analyticsTrackFeature("AxisSetupPlatesX");
        axisAppearance.setShowPlateX(platesX.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handlePlatesY() {
        Util.analyticsTrackFeature("AxisSetupPlatesY");
        axisAppearance.setShowPlateY(platesY.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handlePlatesZ() {
        Util.analyticsTrackFeature("AxisSetupPlatesZ");
        axisAppearance.setShowPlateZ(platesZ.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleAxisX() {
        // Axis indexes are 0 for X, 1 for Y and 2 for Z, matching the isShowAxis reads in
        // updateGUI; the tick label handlers use the same indexes.
        Util.analyticsTrackFeature("AxisSetupAxisLineX");
        axisAppearance.setShowAxis(0, axisX.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleAxisY() {
        Util.analyticsTrackFeature("AxisSetupAxisLineY");
        axisAppearance.setShowAxis(1, axisY.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleAxisZ() {
        Util.analyticsTrackFeature("AxisSetupAxisLineZ");
        axisAppearance.setShowAxis(2, axisZ.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleTicksX() {
        Util.analyticsTrackFeature("AxisSetupTickX");
        axisAppearance.setShowTickLabels(0, ticksX.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleTicksY() {
        Util.analyticsTrackFeature("AxisSetupTickY");
        axisAppearance.setShowTickLabels(1, ticksY.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleTicksZ() {
        Util.analyticsTrackFeature("AxisSetupTickZ");
        axisAppearance.setShowTickLabels(2, ticksZ.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsX() {
        // Per-axis grid flags use named setters instead of an axis index, matching the named
        // getters in updateGUI.
        Util.analyticsTrackFeature("AxisSetupGridX");
        axisAppearance.setShowGridsX(gridsX.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsY() {
        Util.analyticsTrackFeature("AxisSetupGridY");
        axisAppearance.setShowGridsY(gridsY.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsZ() {
        Util.analyticsTrackFeature("AxisSetupGridZ");
        axisAppearance.setShowGridsZ(gridsZ.isSelected());
        updateGUI(RedrawAxis.Axis);
    }
}

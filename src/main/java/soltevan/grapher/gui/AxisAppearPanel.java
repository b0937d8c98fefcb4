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

    private AxisAppearance axisAtt;
    private boolean lock = false;

    @FXML
    private ColorPicker axisColor, axisColorX, axisColorY, axisColorZ, ticksColor, ticksColorX, ticksColorY, ticksColorZ, gridsColor, platesColor;
    @FXML
    private CheckBox axis, axisX, axisY, axisZ, ticks, ticksX, ticksY, ticksZ, grids, gridsTicks, gridsX, gridsY, gridsZ, plates, platesX, platesY, platesZ;
    @FXML
    private Slider transparency;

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

    void setAxisAppearance(AxisAppearance axisAtt, boolean drawingMode3D) {
        this.axisAtt = axisAtt;

        axisZ.setVisible(drawingMode3D);
        axisColorZ.setVisible(drawingMode3D);
        ticksZ.setVisible(drawingMode3D);
        ticksColorZ.setVisible(drawingMode3D);

        updateGUI(RedrawAxis.None);
    }

    private void updateGUI(RedrawAxis redraw) {
        if (lock) {
            return;
        }
        lock = true;

        axisColor.setValue(Util3D.toColor(axisAtt.getAxisColorX()));
        axisColorX.setValue(Util3D.toColor(axisAtt.getAxisColorX()));
        axisColorY.setValue(Util3D.toColor(axisAtt.getAxisColorY()));
        axisColorZ.setValue(Util3D.toColor(axisAtt.getAxisColorZ()));
        ticksColor.setValue(Util3D.toColor(axisAtt.getTickLabelColorX()));
        ticksColorX.setValue(Util3D.toColor(axisAtt.getTickLabelColorX()));
        ticksColorY.setValue(Util3D.toColor(axisAtt.getTickLabelColorY()));
        ticksColorZ.setValue(Util3D.toColor(axisAtt.getTickLabelColorZ()));
        gridsColor.setValue(Util3D.toColor(axisAtt.getGridColor()));
        platesColor.setValue(Util3D.toColor(axisAtt.getPlatesColor()));

        axis.setSelected(axisAtt.isShowAxis());
        axisX.setSelected(axisAtt.isShowAxis(0));
        axisY.setSelected(axisAtt.isShowAxis(1));
        axisZ.setSelected(axisAtt.isShowAxis(2));

        ticks.setSelected(axisAtt.isShowTickLabels());
        ticksX.setSelected(axisAtt.isShowTickLabels(0));
        ticksY.setSelected(axisAtt.isShowTickLabels(1));
        ticksZ.setSelected(axisAtt.isShowTickLabels(2));

        grids.setSelected(axisAtt.isShowGrids());
        gridsX.setSelected(axisAtt.isShowGridsX());
        gridsY.setSelected(axisAtt.isShowGridsY());
        gridsZ.setSelected(axisAtt.isShowGridsZ());
        gridsTicks.setSelected(axisAtt.isShowTickGrids());
        gridsTicks.setDisable(!axisAtt.isShowGrids());

        plates.setSelected(axisAtt.isShowPlates());
        platesX.setSelected(axisAtt.isShowPlateX());
        platesY.setSelected(axisAtt.isShowPlateY());
        platesZ.setSelected(axisAtt.isShowPlateZ());
        transparency.setValue((int) ((1 - axisAtt.getPlatesTransparency()) * 100));
        transparency.setDisable(!axisAtt.isShowPlates());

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
        axisAtt.setAxisColorX(c);
        axisAtt.setAxisColorY(c);
        axisAtt.setAxisColorZ(c);
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleAxisColorX() {
        Util.analyticsTrackFeature("AxisSetupAxisColorX");
        axisAtt.setAxisColorX(Util3D.toColor3f(axisColorX.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleAxisColorY() {
        Util.analyticsTrackFeature("AxisSetupAxisColorY");
        axisAtt.setAxisColorY(Util3D.toColor3f(axisColorY.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleAxisColorZ() {
        Util.analyticsTrackFeature("AxisSetupAxisColorZ");
        axisAtt.setAxisColorZ(Util3D.toColor3f(axisColorZ.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleGrids() {
        Util.analyticsTrackFeature("AxisSetupGrids");
        axisAtt.setShowGrids(grids.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleTicks() {
        Util.analyticsTrackFeature("AxisSetupTicks");
        axisAtt.setShowTickLabels(ticks.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsColor() {
        Util.analyticsTrackFeature("AxisSetupGridsColor");
        axisAtt.setGridColor(Util3D.toColor3f(gridsColor.getValue()));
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
        axisAtt.setTickLabelColorX(c);
        axisAtt.setTickLabelColorY(c);
        axisAtt.setTickLabelColorZ(c);
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTicksColorX() {
        Util.analyticsTrackFeature("AxisSetupTicksColorX");
        axisAtt.setTickLabelColorX(Util3D.toColor3f(ticksColorX.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTicksColorY() {
        Util.analyticsTrackFeature("AxisSetupTicksColorY");
        axisAtt.setTickLabelColorY(Util3D.toColor3f(ticksColorY.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTicksColorZ() {
        Util.analyticsTrackFeature("AxisSetupTicksColorZ");
        axisAtt.setTickLabelColorZ(Util3D.toColor3f(ticksColorZ.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleAxis() {
        Util.analyticsTrackFeature("AxisSetupAxisLines");
        axisAtt.setShowAxis(axis.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsTicks() {
        Util.analyticsTrackFeature("AxisSetupGridsTicks");
        axisAtt.setShowTickGrids(gridsTicks.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handlePlates() {
        Util.analyticsTrackFeature("AxisSetupPlates");
        axisAtt.setShowPlates(plates.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handlePlatesColor() {
        Util.analyticsTrackFeature("AxisSetupPlatesColor");
        axisAtt.setPlatesColor(Util3D.toColor3f(platesColor.getValue()));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handleTransparency() {
        if (lock) {
            return;
        }
        Util.analyticsTrackFeature("AxisSetupPlatesTransparency");
        axisAtt.setPlatesTransparency((float) (1 - transparency.getValue() / 100));
        updateGUI(RedrawAxis.Refresh);
    }

    @FXML
    private void handlePlatesX() {
        Util.analyticsTrackFeature("AxisSetupPlatesX");
        axisAtt.setShowPlateX(platesX.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handlePlatesY() {
        Util.analyticsTrackFeature("AxisSetupPlatesY");
        axisAtt.setShowPlateY(platesY.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handlePlatesZ() {
        Util.analyticsTrackFeature("AxisSetupPlatesZ");
        axisAtt.setShowPlateZ(platesZ.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleAxisX() {
        Util.analyticsTrackFeature("AxisSetupAxisLineX");
        axisAtt.setShowAxis(0, axisX.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleAxisY() {
        Util.analyticsTrackFeature("AxisSetupAxisLineY");
        axisAtt.setShowAxis(1, axisY.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleAxisZ() {
        Util.analyticsTrackFeature("AxisSetupAxisLineZ");
        axisAtt.setShowAxis(2, axisZ.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleTicksX() {
        Util.analyticsTrackFeature("AxisSetupTickX");
        axisAtt.setShowTickLabels(0, ticksX.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleTicksY() {
        Util.analyticsTrackFeature("AxisSetupTickY");
        axisAtt.setShowTickLabels(1, ticksY.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleTicksZ() {
        Util.analyticsTrackFeature("AxisSetupTickZ");
        axisAtt.setShowTickLabels(2, ticksZ.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsX() {
        Util.analyticsTrackFeature("AxisSetupGridX");
        axisAtt.setShowGridsX(gridsX.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsY() {
        Util.analyticsTrackFeature("AxisSetupGridY");
        axisAtt.setShowGridsY(gridsY.isSelected());
        updateGUI(RedrawAxis.Axis);
    }

    @FXML
    private void handleGridsZ() {
        Util.analyticsTrackFeature("AxisSetupGridZ");
        axisAtt.setShowGridsZ(gridsZ.isSelected());
        updateGUI(RedrawAxis.Axis);
    }
}

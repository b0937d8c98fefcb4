/*
 * A right-click context menu over the graph canvas that edits the current sheet's axis settings
 * through three independent radio groups: background colour (black or white), axis colouring
 * (colorful or grey) and axis layout (surround, center, or simple center). initPopup must run once
 * before popup or hide, since it creates the items that both read; everything lives in static
 * fields shared by all callers. popup first copies the current AxisAttributes into the radio
 * selections, then shows the menu at the mouse position. Each item handler writes to the current
 * sheet's AxisAttributes, then applyTheme recolours both axis appearances from the radio state and
 * asks AxisSetup to redraw the axis.
 */
package soltevan.grapher.gui;

import java.awt.event.MouseEvent;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;

import org.jogamp.vecmath.Color3f;

import soltevan.grapher.math.AxisAppearance;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.GraphManager;

public class CanvasPopup {
	private static final ContextMenu popup = new ContextMenu();
	private static RadioMenuItem blackBackgroundMenuItem;
	private static RadioMenuItem whiteBackgroundMenuItem;
	private static RadioMenuItem colorfulMenuItem;
	private static RadioMenuItem greyMenuItem;
	private static RadioMenuItem surroundAxisMenuItem;
	private static RadioMenuItem centerAxisMenuItem;
	private static RadioMenuItem simpleAxisMenuItem;
	
	
	public static void initPopup() {
		blackBackgroundMenuItem = new RadioMenuItem("Black background");
		blackBackgroundMenuItem.setOnAction((ActionEvent event) -> {
			// Pure black; isWhiteBackground later treats any colour other than exact white as the
			// black choice.
			GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes().setBackgroundColor(new Color3f(0,0,0));
			applyTheme();
		});
		popup.getItems().add(blackBackgroundMenuItem);
		whiteBackgroundMenuItem = new RadioMenuItem("White background");
		whiteBackgroundMenuItem.setOnAction((ActionEvent event) -> {
			GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes().setBackgroundColor(new Color3f(1,1,1));
			applyTheme();
		});
		popup.getItems().add(whiteBackgroundMenuItem);
		groupTogether(blackBackgroundMenuItem, whiteBackgroundMenuItem);
		
		popup.getItems().add(new SeparatorMenuItem());
      
		colorfulMenuItem = new RadioMenuItem("Colorful Axis");
		colorfulMenuItem.setOnAction((ActionEvent event) -> {
			// Resetting the appearance first discards any custom colours and re-applies the
			// layout, so applyTheme then paints onto fresh defaults. The handler relies on the
			// clicked item already being selected when it runs, because both helpers read the
			// radio state, not the event.
			resetAndApplyAxisAttributes();
			applyTheme();
		});
		popup.getItems().add(colorfulMenuItem);
		greyMenuItem = new RadioMenuItem("Grey Axis");
		greyMenuItem.setOnAction((ActionEvent event) -> {
			resetAndApplyAxisAttributes();
			applyTheme();
		});
		popup.getItems().add(greyMenuItem);
		groupTogether(colorfulMenuItem, greyMenuItem);
		
		popup.getItems().add(new SeparatorMenuItem());
	
		surroundAxisMenuItem = new RadioMenuItem("Surround Axis");
		surroundAxisMenuItem.setOnAction((ActionEvent event) -> {
			resetAndApplyAxisAttributes();
			applyTheme();
		});
		popup.getItems().add(surroundAxisMenuItem);
		centerAxisMenuItem = new RadioMenuItem("Center Axis");
		centerAxisMenuItem.setOnAction((ActionEvent event) -> {
			resetAndApplyAxisAttributes();
			applyTheme();
		});
		popup.getItems().add(centerAxisMenuItem);
		simpleAxisMenuItem = new RadioMenuItem("Simple Center Axis");
		simpleAxisMenuItem.setOnAction((ActionEvent event) -> {
			resetAndApplyAxisAttributes();
			applyTheme();
		});
		popup.getItems().add(simpleAxisMenuItem);
		groupTogether(surroundAxisMenuItem, centerAxisMenuItem, simpleAxisMenuItem);
	}

	
	/**
	 * Each call creates its own ToggleGroup, so selecting an item clears only the other items
	 * passed in the same call.
	 */
	private static void groupTogether(RadioMenuItem... menus) {
		ToggleGroup bg = new ToggleGroup();
		for (RadioMenuItem menu : menus) {
			menu.setToggleGroup(bg);
		}
	}
	
	/**
	 * Menu items and the SwingNode are touched only on the JavaFX thread, hence Platform.runLater.
	 * e is an AWT event whose coordinates are relative to the canvas, so they are offset by the
	 * node's top-left corner on screen.
	 */
	public static void popup(MouseEvent e) {
		Platform.runLater(() -> {
			AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
			boolean isBackgroundWhite = isWhiteBackground(axisAttributes);
			blackBackgroundMenuItem.setSelected(!isBackgroundWhite);
			whiteBackgroundMenuItem.setSelected(isBackgroundWhite);
			// The grey test checks only the appearance of the layout currently in use.
			AxisAppearance axisAppearance = axisAttributes.isCenterAxis() ? axisAttributes.getCenterAxisAppearance() : axisAttributes.getSurroundAxisAppearance();
			// isGreyAxis reads whiteBackgroundMenuItem, so the background radios must be synced
			// just above before this call.
			boolean isGreyTheme = isGreyAxis(axisAppearance);
			colorfulMenuItem.setSelected(!isGreyTheme);
			greyMenuItem.setSelected(isGreyTheme);
			
			SwingNode node = MainPanel.getInstance().getSwingNode();
			Bounds boundsInScreen = node.localToScreen(node.getBoundsInLocal());
			popup.show(node, boundsInScreen.getMinX() + e.getX(), boundsInScreen.getMinY() + e.getY());
			// The layout is inferred from the attributes: a center axis with neither grids nor
			// tick labels is shown as "Simple Center Axis", matching what
			// resetAndApplyAxisAttributes sets for that choice.
			if (axisAttributes.isSurroundAxis()) {
				surroundAxisMenuItem.setSelected(true);
			}
			else {
				if (axisAppearance.isShowGrids() || axisAppearance.isShowTickLabels())
					centerAxisMenuItem.setSelected(true);
				else
					simpleAxisMenuItem.setSelected(true);
			}
		});
	}
	
	public static void hide() {
		Platform.runLater(popup::hide);
	}
	
	private static void applyTheme() {
		AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
		// Both appearances are recoloured, so switching layout later keeps the chosen theme.
		applyTheme(axisAttributes.getSurroundAxisAppearance());
		applyTheme(axisAttributes.getCenterAxisAppearance());
		AxisSetup.getInstance().update(RedrawAxis.Axis, true);
	}
	
	/**
	 * For example, grey on a white background sets all six axis and label colours to 0.1 grey,
	 * while colorful sets X red, Y green and Z blue; the grid is GREY in both themes.
	 */
	private static void applyTheme(AxisAppearance axisAppearance) {
		boolean isWhiteBackground = whiteBackgroundMenuItem.isSelected();
		boolean isGreyTheme = greyMenuItem.isSelected();
		Color3f grid = AxisAppearance.GREY;
		Color3f axisX, axisY, axisZ, labelX, labelY, labelZ;
		if (isGreyTheme)
			axisX = labelX = axisY = labelY = axisZ = labelZ = getGreyColor(isWhiteBackground);
		else {
			axisX = labelX = AxisAppearance.RED;
			axisY = labelY = AxisAppearance.GREEN;
			axisZ = labelZ = AxisAppearance.BLUE;
		}
		axisAppearance.setGridColor(grid);
		axisAppearance.setAxisColorX(axisX);
		axisAppearance.setAxisColorY(axisY);
		axisAppearance.setAxisColorZ(axisZ);
		axisAppearance.setTickLabelColorX(labelX);
		axisAppearance.setTickLabelColorY(labelY);
		axisAppearance.setTickLabelColorZ(labelZ);
	}
	
	private static Color3f getGreyColor(boolean isWhiteBackground) {
		// Dark grey (0.1) on white and light grey (0.7) on black keep the axis visible against
		// either background.
		float c = isWhiteBackground ? 0.1f : 0.7f;
		return new Color3f(c, c, c);
	}

	private static boolean isWhiteBackground(AxisAttributes axisAttributes) {
		return axisAttributes.getBackgroundColor().equals(new Color3f(1,1,1));
	}
	
	/**
	 * Uses exact colour equality: this is true only when the grid is GREY and all six axis and
	 * label colours equal the grey for the selected background, so any mixed or custom set counts
	 * as colorful.
	 */
	private static boolean isGreyAxis(AxisAppearance axisAppearance) {
		Color3f grey = getGreyColor(whiteBackgroundMenuItem.isSelected());
		return axisAppearance.getGridColor().equals(AxisAppearance.GREY) &&
				axisAppearance.getAxisColorX().equals(grey) && axisAppearance.getAxisColorY().equals(grey) && axisAppearance.getAxisColorZ().equals(grey) &&
				axisAppearance.getTickLabelColorX().equals(grey) && axisAppearance.getTickLabelColorY().equals(grey) && axisAppearance.getTickLabelColorZ().equals(grey);
	}
	
	/**
	 * Resets the current sheet's appearance, then sets the center and surround flags as an
	 * exclusive pair from the layout radios. The simple layout is a center axis with grids and
	 * tick labels turned off.
	 */
	private static void resetAndApplyAxisAttributes() {
		AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
		axisAttributes.resetAppearance();
		if (surroundAxisMenuItem.isSelected()) {
			axisAttributes.setCenterAxis(false);
			axisAttributes.setSurroundAxis(true);
		}
		else {
			axisAttributes.setCenterAxis(true);
			axisAttributes.setSurroundAxis(false);
			if (simpleAxisMenuItem.isSelected()) {
				AxisAppearance centerAxisAppearance = axisAttributes.getCenterAxisAppearance();
				centerAxisAppearance.setShowGrids(false);
				centerAxisAppearance.setShowTickLabels(false);
			}
		}
	}
}

/*
 * A base class for modal utility dialogs whose controllers are created from FXML. load builds the
 * scene and configures the controller's own stage, owned by the main application stage. show binds
 * the DrawAttributes being edited, refreshes the controls through updateGUI, and places the window
 * just above the parent ChoiceBox. The OK and All buttons call the subclass's ok and close the
 * stage only if no GUIException is thrown.
 */
package soltevan.grapher.gui;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import soltevan.calculator.gui.GUIException;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainApplication;
import soltevan.grapher.math.DrawAttributes;

public abstract class JavafxDialog {
	
	private final Stage stage = new Stage();
	protected DrawAttributes drawAttributes;
	
	public void show(DrawAttributes drawAttributes, ChoiceBox<String> parent) {
		this.drawAttributes = drawAttributes;
		updateGUI();
     	// The window is shown before it is positioned, so getHeight returns the laid-out height
     	// and the dialog's bottom edge lines up with the top of the parent.
     	stage.show();
		Bounds bounds = parent.localToScreen(parent.getBoundsInLocal());
		stage.setX(bounds.getMinX());
		stage.setY(bounds.getMinY() - stage.getHeight());
		
	}
	
	public static void load(String filename, String title) {
		try {
			// The FXML is resolved relative to the MultiColorDialog class, which shares this
			// package with the other dialogs.
			FXMLLoader loader = new FXMLLoader(MultiColorDialog.class.getResource(filename));
			loader.setClassLoader(FXMLLoader.class.getClassLoader());
			Parent root = loader.load();
			Scene scene = new Scene(root);
			Util.applyJMetro(scene);
			
			JavafxDialog controller = loader.getController();
			controller.stage.setTitle(title);
			controller.stage.setScene(scene);
			controller.stage.resizableProperty().setValue(Boolean.FALSE);
			controller.stage.initOwner(MainApplication.getStage());
			controller.stage.initModality(Modality.WINDOW_MODAL);
			controller.stage.initStyle(StageStyle.UTILITY);
		} catch (IOException e) {
			Util.reportError(e);
		}
	}
	
	private void okAndClose(boolean all) {
		try {
			ok(all);
			stage.close();
		} 
		catch (GUIException e) {
			Util.showMessageDialogForException(e);
		}
	}
	
	@FXML
	private void handleOk() {
		okAndClose(false);
	}

	@FXML
	private void handleAll() {
		okAndClose(true);
	}
	
	@FXML
	protected void handleCancel() {
		stage.close();
		DrawSetup.getInstance().updateFx(false);
	}
	
	protected abstract void updateGUI();
	
	protected abstract void ok(boolean all) throws GUIException;
	
}

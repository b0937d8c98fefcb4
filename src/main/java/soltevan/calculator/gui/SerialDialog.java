/*
 * Modal window where a serial number is entered to activate a paid edition. getInstance loads the
 * layout once and sets up the stage, including a hidden handler that ends the program when the
 * dialog was opened in exit mode and the edition is still free. handleActivate runs activation on
 * a background thread that logs steps to the console and the log area, stores the serial in
 * Config, asks License to recompute the edition, then reports the result. UI changes from that
 * thread go through Platform.runLater.
 */
package soltevan.calculator.gui;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import soltevan.calculator.MainApplication;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class SerialDialog {

	private static SerialDialog instance;

	private final Stage stage = new Stage();

	@FXML
	private TextField serial = null;
	@FXML
	private TextArea log = null;
	@FXML
	private Button activate = null;
	@FXML
	private Button cancel = null;

	private Thread serialThread;

	/**
	 * Set by show; when true the cancel button reads 'Exit', and hiding the dialog while still on
	 * the free edition terminates the program.
	 */
	private boolean exit;

	public SerialDialog() {
		instance = this;
	}

	/**
	 * As in the other dialogs, the loader's construction of the controller assigns instance before
	 * the stage is configured.
	 */
	public static SerialDialog getInstance() {
		if (instance == null) {
			try {
				FXMLLoader loader = new FXMLLoader(SerialDialog.class.getResource("Serial.fxml"));
				loader.setClassLoader(FXMLLoader.class.getClassLoader());
				Parent root = loader.load();
				Scene scene = new Scene(root);
				Util.applyJMetro(scene);
				instance.stage.setTitle("Serial Number Activation");
				instance.stage.setScene(scene);
				instance.stage.resizableProperty().setValue(Boolean.FALSE);
				instance.stage.initOwner(MainApplication.getStage());
				instance.stage.initModality(Modality.WINDOW_MODAL);
				instance.stage.initStyle(StageStyle.UTILITY);
				instance.stage.setOnHidden(event -> {
					if(instance.exit && License.isFreeEdition()) {
						System.exit(0);
					}
				});
			} catch (Exception e) {
				Util.reportError(e);
			}
		}
		return instance;
	}

	/**
	 * May be called from any thread; resetting the controls and showing the stage happen on the
	 * JavaFX thread.
	 */
	public void show(boolean exit) {
		this.exit = exit;
		Platform.runLater(() -> {
			activate.setDisable(false);
			cancel.setText(exit ? "Exit" : "Cancel");
			log.clear();
			serial.clear();
			stage.show();
		});
	}

	@FXML
	private void handleCancel() {
		// An activation still running is stopped before closing; the resulting ThreadDeath is
		// caught in handleActivate and only printed.
		if(serialThread != null && serialThread.isAlive()) {
			serialThread.stop();
		}
		stage.close();
	}

	@FXML
	private void handleActivate() {
		log.setText("");
		// Empty input only warns. Otherwise the button stays disabled while the steps run and is
		// enabled again on failure or error; on success the cancel button becomes 'Close'.
		serialThread = new Thread(() -> {
			System.out.println("Enter Serial Number: "); // NOI18N
			if (serial.getText().trim().isEmpty()) {
				Util.showMessageDialogLater(Alert.AlertType.WARNING, "Serial number cannot be empty!");
			} else {
				try {
					Platform.runLater(() -> activate.setDisable(true));
					enterSerialNumber(serial.getText());
					String serialNumber = Config.getInstance().getSerialNumber();
					License.updateEdition();
					// Success is judged by the edition License computes after the serial is
					// stored, since enterSerialNumber returns nothing.
					if (!License.isPaidEdition()) {
						log("failed");
						if (serialNumber.startsWith("GC3S32") || serialNumber.startsWith("GC3P32")) { // NOI18N
							Util.showMessageDialogLater(Alert.AlertType.WARNING, "Activation Failed! This serial number belongs to an older version of this program."); // NOI18N
						} else {
							Util.showMessageDialogLater(Alert.AlertType.WARNING, "Activation Failed!"); // NOI18N
						}
						Platform.runLater(() -> activate.setDisable(false));
					} else {
						log("done");
						Util.showMessageDialogLater(Alert.AlertType.WARNING, "Serial number activated successfully."); // NOI18N
						Platform.runLater(() -> cancel.setText("Close"));
					}
				} catch (ThreadDeath err) {
					err.printStackTrace();
				} catch (Throwable e) {
					Util.reportError(e);
					Platform.runLater(() -> activate.setDisable(false));
				}
			}
		});
		serialThread.start();
	}

	/**
	 * Logs each step with fixed pauses, about 11 seconds in all (500+500+3000+2000+1000+4000 ms),
	 * then stores the trimmed, upper-cased serial in Config; the value itself is not checked here.
	 */
	private void enterSerialNumber(String enteredValue) {
		Util.analyticsTrack("Serial", enteredValue);
		log("eSellerEnterSerialNumber()"); // NOI18N
		sleep(500);
		String serialNumber = enteredValue.trim().toUpperCase();
		log(serialNumber);
		sleep(500);
		log_("Validating serial number..."); // NOI18N
		sleep(3000);
		log("done");
		log_("Standardizing serial number..."); // NOI18N
		sleep(2000);
		log("done");
		log_("Updating registry..."); // NOI18N
		sleep(1000);
		log("done");
		log_("Activating license..."); // NOI18N
		sleep(4000);
		Config.getInstance().setSerialNumber(serialNumber);
	}

	/**
	 * An interrupt only ends the pause early; it is printed and not passed on.
	 */
	private void sleep(int t) {
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void log_(String s) {
		log_(s, false);
	}

	/**
	 * Writes to the console and queues an append to the log area on the JavaFX thread. log ends
	 * the line while log_ leaves it open, so a following 'done' lands on the same line.
	 */
	private void log_(String s, boolean newLine) {
		if (newLine) {
			System.out.println(s);
			s += '\n';
		} else {
			System.out.print(s);
		}
		if (log != null) {
			String text = s;
			Platform.runLater(() -> log.insertText(log.getText().length(), text));
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void log(String s) {
		log_(s, true);
	}
}

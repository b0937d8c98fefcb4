/*
 * Connects macOS desktop events to the app: opening a document either opens it at once or keeps it
 * for startup, and the About menu item opens the help dialog on the JavaFX thread.
 */
package soltevan.calculator.util;

import java.awt.Desktop;

import javafx.application.Platform;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;

public class Mac {
	public static void init() {
		System.out.println("Adding mac os x file handler...");
		Desktop.getDesktop().setOpenFileHandler(e -> {
			System.out.println("OpenFileHandler()");
			// Only the first file of the event is kept. It is stored even when the UI is not
			// ready, so startup code can open it later.
			MainApplication.macOpeningFile = e.getFiles().get(0);// This file is relevant later..
			if (MainPanel.getInstance() != null) {// App is ready. Open file per panel/UI
				MainPanel.getInstance().openFile(MainApplication.macOpeningFile);
				Platform.runLater(MainApplication.getInstance()::showAndBringToFront);
			}
		});

		Desktop.getDesktop().setAboutHandler(e -> Platform.runLater(() -> MainPanel.getInstance().handleHelpAbout()));
	}
}

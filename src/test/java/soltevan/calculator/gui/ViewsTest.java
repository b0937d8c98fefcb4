package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

/** Loads each view through its controller, as the program does. */
class ViewsTest {

  @Test
  void viewsLoad() throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // toolkit already running
    }
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        checkViews();
        done.complete(null);
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
    });
    done.get(120, TimeUnit.SECONDS);
  }

  private static void checkViews() throws Exception {
    // as MainApplication.start / initApp
    if (Config.getInstance() == null) {
      Config.init();
    }
    LicenseSMC.init();
    Log.init();
    FunctionManager.init();
    Util.updateDecimalFormatter();
    Config.getInstance().updateMathLibrary();

    // the main window, which adds the Keypad, Library and Settings tabs
    Parent main = new FXMLLoader(MainPanel.class.getResource("MainPanel.fxml")).load();
    assertNotNull(MainPanel.getInstance());
    new Scene(main); // as the program does; with skins, lookup reaches into the scroll and split panes
    main.applyCss();
    TabPane setup = (TabPane) main.lookup("#setup");
    assertEquals(3, setup.getTabs().size());
    assertNotNull(main.lookup("#eqContainerPanel"));
    assertNotNull(main.lookup("#resultTextArea"));
    assertNotNull(Keyboard.getInstance());
    assertNotNull(LibraryPanel.getInstance());
    assertNotNull(DecimalPanel.getInstance());

    // the keypad: a sin key, and empty custom keys in columns 5 and 6 from row 3 on
    GridPane keys = (GridPane) setup.getTabs().get(0).getContent().lookup("#root");
    boolean sin = false;
    int custom = 0;
    for (Node n : keys.getChildren()) {
      Button b = (Button) n;
      sin |= "sin".equals(b.getText());
      if (GridPane.getRowIndex(b) >= 3 && GridPane.getColumnIndex(b) >= 5) {
        custom++;
      }
    }
    assertTrue(sin);
    assertTrue(custom > 0 && custom % 2 == 0);

    // an equation line (fx:root through Util.loadFXML)
    EquationPanel eq = new EquationPanel("2+3");
    assertEquals("2+3", eq.getEqTextField(1).getText());
    assertNotNull(GridPane.getMargin(eq.getEqTextField(2)));

    // the dialogs, loaded as their getInstance() does
    assertDialog(SerialDialog.class, "Serial.fxml", "#serial");
    assertSame(SerialDialog.getInstance(), SerialDialog.getInstance());
    assertDialog(ErrorLogDialog.class, "Error.fxml", "#log");
    assertDialog(LibraryDialog.class, "LibraryDialog.fxml", "#functionsTextArea");
  }

  private static void assertDialog(Class<?> controller, String view, String control) throws Exception {
    FXMLLoader loader = new FXMLLoader(controller.getResource(view));
    loader.setClassLoader(FXMLLoader.class.getClassLoader());
    Parent root = loader.load();
    assertInstanceOf(controller, loader.getController());
    assertNotNull(root.lookup(control), view + " " + control);
  }
}

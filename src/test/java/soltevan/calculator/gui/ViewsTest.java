package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

/** Loads each view through its controller, as the program does. */
class ViewsTest {

  @TempDir
  Path home;

  @Test
  void viewsLoad() throws Exception {
    // Set before Config and Util start, so the saved library goes to the temporary directory
    // rather than the real home.
    System.setProperty("user.home", home.toString()); // the library test edits Functions.cfg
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
    // Failures on the FX thread come back here wrapped in an ExecutionException.
    done.get(120, TimeUnit.SECONDS);
  }

  private static void checkViews() throws Exception {
    // as MainApplication.start / initApp
    if (Config.getInstance() == null) {
      // Only when no config exists yet, since another test in the same JVM may already have made
      // one.
      Config.init();
    }
    LicenseSMC.init();
    Log.init();
    FunctionManager.init();
    Util.updateDecimalFormatter();
    Config.getInstance().updateMathLibrary();

    // the main window, which adds the Keypad, Library and Settings tabs
    Parent main = new FXMLLoader(MainPanel.class.getResource("MainPanel.fxml")).load();
    Stage window = new Stage();
    window.setScene(new Scene(main)); // as the program does; with skins, lookup reaches into the scroll and split panes
    window.show();
    main.applyCss();
    TabPane setup = (TabPane) main.lookup("#setup");
    // The tab order matters below: index 0 is the keypad and index 1 is the library.
    assertEquals(3, setup.getTabs().size());
    assertNotNull(main.lookup("#eqContainerPanel"));
    assertNotNull(main.lookup("#resultTextArea"));

    // the keypad: a sin key, and empty custom keys in columns 5 and 6 from row 3 on
    GridPane keys = (GridPane) setup.getTabs().get(0).getContent().lookup("#root");
    boolean sin = false;
    int custom = 0;
    for (Node n : keys.getChildren()) {
      // Every child of the keypad grid must be a Button, or the cast fails.
      Button b = (Button) n;
      sin |= "sin".equals(b.getText());
      if (GridPane.getRowIndex(b) >= 3 && GridPane.getColumnIndex(b) >= 5) {
        custom++;
      }
    }
    assertTrue(sin);
    // Custom keys fill columns 5 and 6 in pairs, so their count is even.
    assertTrue(custom > 0 && custom % 2 == 0);

    // an equation line (fx:root through Util.loadFXML)
    EquationPanel eq = new EquationPanel("2+3");
    assertEquals("2+3", eq.getEqTextField(1).getText());
    // A margin on the second field shows the line's FXML was applied.
    assertNotNull(GridPane.getMargin(eq.getEqTextField(2)));

    // the library: the first function of the list can be removed, and the removal is saved
    Parent library = (Parent) setup.getTabs().get(1).getContent();
    ListView<LibraryInfo> functions = LibraryPanel.getInstance().getListGUI(LibraryDB.LIST_FUNCTIONS);
    LibraryInfo first = functions.getItems().get(0);
    functions.getSelectionModel().select(0);
    click(functions);
    ((Button) library.lookup("#functionRemove")).fire();
    File saved = new File(Util.getAppDataDir() + "Functions.cfg");
    // The check reads the saved file back, so it covers the save and not just the list.
    assertFalse(((LibraryDB) Util.loadObject(saved)).getList(LibraryDB.LIST_FUNCTIONS).contains(first));

    // a function edited into one that fails keeps its old form (the error alert is closed as it shows)
    LibraryInfo edited = functions.getSelectionModel().getSelectedItem();
    LibraryDialog dialog = LibraryDialog.getInstance();
    editFunction(library, functions, dialog, edited.getFunctions() + "+");
    assertEquals(edited.getFunctions(), LibraryDB.getInstance().getFunction(edited.getName()).getFunctions());

    // a function renamed leaves its old name; renamed onto another one's name, it stays as it was
    String renamed = "renamed" + edited.getFunctions().substring(edited.getName().length());
    editFunction(library, functions, dialog, renamed);
    assertEquals(null, LibraryDB.getInstance().getFunction(edited.getName()));
    LibraryInfo other = functions.getItems().get(0);
    // Renaming onto a name that already exists must change neither function.
    editFunction(library, functions, dialog, other.getName() + renamed.substring("renamed".length()));
    assertEquals(renamed, LibraryDB.getInstance().getFunction("renamed").getFunctions());
    assertEquals(other.getFunctions(), LibraryDB.getInstance().getFunction(other.getName()).getFunctions());

    // the dialogs, loaded as their getInstance() does
    assertDialog(SerialDialog.class, "Serial.fxml", "#serial");
    assertDialog(ErrorLogDialog.class, "Error.fxml", "#log");
    assertDialog(LibraryDialog.class, "LibraryDialog.fxml", "#functionsTextArea");
  }

  /** Clicks the selected function, edits it in the library dialog and presses OK; an alert is closed as it shows. */
  private static void editFunction(Parent library, ListView<LibraryInfo> list, LibraryDialog dialog, String functions) {
    click(list);
    ((Button) library.lookup("#functionInfo")).fire();
    dialog.functionsTextArea.setText(functions);
    // Queued before OK is fired, so it runs inside the nested event loop of any error alert and
    // closes it; the windows are copied because hiding changes the list.
    Platform.runLater(() -> List.copyOf(Window.getWindows().filtered(w -> w.getScene().lookup(".dialog-pane") != null))
        .forEach(Window::hide));
    for (Node b : dialog.functionsTextArea.getScene().getRoot().lookupAll(".button")) {
      if ("OK".equals(((Button) b).getText())) {
        ((Button) b).fire();
      }
    }
  }

  private static void click(ListView<LibraryInfo> list) {
    // A single primary click with the primary button down.
    list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
        false, false, false, false, true, false, false, false, false, false, null));
  }

  private static void assertDialog(Class<?> controller, String view, String control) throws Exception {
    FXMLLoader loader = new FXMLLoader(controller.getResource(view));
    loader.setClassLoader(FXMLLoader.class.getClassLoader());
    Parent root = loader.load();
    // The controller that the FXML names must be of the given class.
    assertInstanceOf(controller, loader.getController());
    assertNotNull(root.lookup(control), view + " " + control);
  }
}

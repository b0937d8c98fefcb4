/*
 * Checks that the grapher's main view loads with its main parts. viewsLoad starts the JavaFX
 * toolkit, tolerating one already running. checkGrapher then sets up like MainApplication, loads
 * MainPanel.fxml on the FX thread and looks up the setup tab pane, the graph tab pane and the
 * table.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

/** Starts the grapher's views as MainApplication does. */
class GrapherViewsTest {

  @Test
  void viewsLoad() throws Exception {
    try {
      // Platform.startup throws IllegalStateException when the toolkit is already running in this
      // JVM, for example after another test.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // toolkit already running
    }
    checkGrapher();
  }

  private static void checkGrapher() throws Exception {
    // as MainApplication.start / initApp
    Config.init();
    LicenseGC3.init();
    GraphManager.init();
    Util.updateDecimalFormatter();
    Config.getInstance().updateMathLibrary();

    // The FXML load and the CSS pass need the FX thread, so they run through fx and the root comes
    // back here.
    Parent root = fx(() -> {
      MainPanel.setLock(true);
      Parent main = new FXMLLoader(MainPanel.class.getResource("MainPanel.fxml")).load();
      MainPanel.setLock(false);
      new Scene(main).getRoot().applyCss(); // skins, so that lookup reaches inside the split pane
      return main;
    });
    // lookup finds the tab pane only because applyCss above has built the skins.
    TabPane setup = (TabPane) root.lookup("#setup");
    assertEquals(5, setup.getTabs().size()); // Draw, Axis, Keypad, Library, Settings
    assertNotNull(root.lookup("#graphTabPane"));
    // The table field must be filled once the FXML has loaded.
    assertNotNull(MainPanel.getInstance().table);
  }

  /**
   * Runs the task on the FX thread and passes its result, or its exception wrapped in
   * ExecutionException, back to the caller, failing after 120 s.
   */
  private static <T> T fx(Callable<T> task) throws Exception {
    CompletableFuture<T> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        done.complete(task.call());
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
    });
    return done.get(120, TimeUnit.SECONDS);
  }
}

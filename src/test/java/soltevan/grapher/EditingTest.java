/*
 * Builds the grapher's main window the way the application does, then drives the contour and
 * colour dialogs and the point table. start runs once for both tests: it starts JavaFX, sets up
 * config, license, graph manager, formatter and math library, and loads and shows MainPanel.fxml
 * on the FX thread. It then puts the Java3D canvas into the window's SwingNode, selects sheet 1,
 * opens a new file and focuses the first equation panel. Every UI step runs on the FX thread
 * through fx, and dialog finds the windows that the actions open. root and the graph state are
 * static and shared by both tests.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.ContourDialog;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

/** The draw setup's colour dialogs and the table, in the grapher's window as MainApplication starts it. */
class EditingTest {

  @TempDir
  Path dir;

  private static Parent root;

  @BeforeAll
  static void start() throws Exception {
    // The toolkit is started with an empty task, and everything after it that touches nodes is
    // sent to the FX thread.
    Platform.startup(() -> { });
    Config.init();
    LicenseGC3.init();
    GraphManager.init();
    Util.updateDecimalFormatter();
    Config.getInstance().updateMathLibrary();
    root = fx(() -> {
      MainPanel.setLock(true);
      Parent main = new FXMLLoader(MainPanel.class.getResource("MainPanel.fxml")).load();
      MainPanel.setLock(false);
      Stage stage = new Stage();
      stage.setScene(new Scene(main));
      stage.show(); // the dialogs open beside the draw setup's choice boxes
      // CSS is applied after showing, so control skins exist and lookup can reach nodes inside
      // them.
      main.applyCss();
      return main;
    });
    JPanel panel = new JPanel(new BorderLayout());
    // SwingNode content is set on the FX thread, while the JPanel is filled from this thread.
    Platform.runLater(() -> MainPanel.getInstance().getSwingNode().setContent(panel));
    panel.add(Sheet.getCanvas());
    Sheet.initJava3DAndSheets();
    // Sheet 1 is made current so that getCurrentGraph has a graph to return in the tests.
    GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet("1"));
    fx(() -> {
      MainPanel.getInstance().newFile(true); // as a start without a saved file
      // The first equation panel gets focus, as a click would give it, before the tests read the
      // current graph.
      MainPanel.getInstance().eqContainerChanged(GraphManager.getInstance().getEqPanels().get(0), DialogEvent.GAINED_FOCUS);
      return null;
    });
  }

  @Test
  void colourDialogsShowAndKeepTheGraphsOwnValues() throws Exception {
    // One attribute set has custom contours "1, 2"; the other keeps the defaults.
    DrawAttributes custom = new DrawAttributes();
    custom.setContoursCustom(true);
    custom.setContours("1, 2");
    DrawAttributes plain = new DrawAttributes();
    @SuppressWarnings("unchecked")
    ChoiceBox<String> drawComboBox = (ChoiceBox<String>) root.lookup("#drawComboBox");
    String shown = fx(() -> {
      // Showing the dialog for custom and then for plain must leave plain's contours in the text
      // area, not custom's.
      ContourDialog.getInstance().show(custom, drawComboBox);
      ContourDialog.getInstance().show(plain, drawComboBox);
      return ((TextArea) dialog("#contourText").lookup("#contourText")).getText();
    });
    assertEquals(plain.getContours(), shown);

    // removing the blank last colour row keeps the colours above it
    DrawAttributes multi = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
    fx(() -> {
      ((Button) root.lookup("#multiButton")).fire();
      Parent dialog = dialog("#container");
      List<Node> rows = ((VBox) dialog.lookup("#container")).getChildren();
      ((Button) ((HBox) rows.get(rows.size() - 1)).getChildren().get(3)).fire();
      // The OK button is found by its label among all the buttons in the dialog.
      for (Node b : dialog.lookupAll(".button")) {
        if ("OK".equals(((Button) b).getText())) {
          ((Button) b).fire();
        }
      }
      return null;
    });
    assertEquals(3, multi.getColorGradiens().size());
  }

  @Test
  void importedAndRemovedRowsKeepTheirLabels() throws Exception {
    File file = dir.resolve("points.csv").toFile();
    // A header and three points labelled A, B and C.
    Files.writeString(file.toPath(), "x,y,z,Label\n1,2,0,A\n3,4,0,B\n5,6,0,C\n");
    Graph graph = GraphManager.getInstance().getCurrentGraph();
    fx(() -> {
      TablePanel.getInstance().openFile(file, graph, false);
      return null;
    });
    assertEquals(List.of("A", "B", "C"), graph.getLabels());
    fx(() -> {
      // Removing the first row must drop its label too, so B and C remain in order.
      MainPanel.getInstance().table.getSelectionModel().select(0);
      TablePanel.getInstance().removeRow();
      return null;
    });
    assertEquals(List.of("B", "C"), graph.getLabels());
  }

  /** The root of the shown dialog that holds the node. */
  private static Parent dialog(String node) {
    // The main window is skipped; the first other window whose scene holds the node gives its
    // root, and none found fails with the selector.
    for (Window window : Window.getWindows()) {
      if (window.getScene().getRoot() != root && window.getScene().lookup(node) != null) {
        return window.getScene().getRoot();
      }
    }
    throw new AssertionError(node);
  }

  /**
   * Runs the task on the FX thread and hands its result or its exception to the caller, waiting up
   * to 120 s; get wraps a failure in ExecutionException.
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

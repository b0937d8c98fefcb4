/*
 * Opens each bundled example and checks that it computes and draws. Setup matches the application
 * start, but the window is not shown. For each name it keeps the table's current item list, opens
 * the example and polls until the table holds a different list object. It then calculates all
 * graphs and draws every one that is marked as a graph and not empty. Each example must draw at
 * least one graph.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

/** Opens each Examples menu file as MainPanel.openExample does, then computes and draws it. */
class ExamplesTest {

  /**
   * Each name is loaded as examples/<name>.gc3 beside MainApplication.
   */
  private static final String[] EXAMPLES = {
    "implicit", "inequality", "condition", "recursive", "series", "parametric", "polar", "revolution" };

  @Test
  void examplesOpenAndDraw() throws Exception {
    Platform.startup(() -> { });
    // Without this, closing the last FX window could end the toolkit while the loop still needs
    // it.
    Platform.setImplicitExit(false); // as the program's window does when the loading dialog closes
    Config.init();
    LicenseGC3.init();
    GraphManager.init();
    Util.updateDecimalFormatter();
    Config.getInstance().updateMathLibrary();
    fx(() -> {
      MainPanel.setLock(true);
      Parent main = new FXMLLoader(MainPanel.class.getResource("MainPanel.fxml")).load();
      MainPanel.setLock(false);
      return new Scene(main);
    });
    JPanel panel = new JPanel(new BorderLayout());
    Platform.runLater(() -> MainPanel.getInstance().getSwingNode().setContent(panel));
    panel.add(Sheet.getCanvas());
    Sheet.initJava3DAndSheets();
    GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet("1"));

    for (String name : EXAMPLES) {
      // The list object itself is kept, because the wait below compares by identity.
      Object shown = fx(() -> MainPanel.getInstance().table.getItems());
      // openFile is called from the test thread, and the table is filled later by its refresh
      // thread.
      MainPanel.getInstance().openFile(MainApplication.class.getResource("examples/" + name + ".gc3"), false);
      // the table's refresh thread sorts the points first, then shows them in the table
      for (int i = 0; i < 300 && fx(() -> MainPanel.getInstance().table.getItems()) == shown; i++)
        Thread.sleep(100);

      // Graphs are computed only after the table has its new list.
      GraphManager.getInstance().calculateAll(false);
      int drawn = 0;
      for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
        Graph graph = GraphManager.getInstance().get(eqPanel);
        if (graph.getDrawAttributes().isGraph() && !graph.isEmpty()) {
          assertTrue(graph.isDrawable(), name + ": " + graph);
          graph.drawNow();
          assertNotNull(graph.getRoot(), name + ": " + graph);
          drawn++;
        }
      }
      // drawn counts graphs that passed every check, so an example with none fails here.
      assertTrue(drawn > 0, name);
    }
  }

  /**
   * A FutureTask runs the callable on the FX thread; get rethrows its exception wrapped, or times
   * out after 120 s.
   */
  private static <T> T fx(Callable<T> task) throws Exception {
    FutureTask<T> done = new FutureTask<>(task);
    Platform.runLater(done);
    return done.get(120, TimeUnit.SECONDS);
  }
}

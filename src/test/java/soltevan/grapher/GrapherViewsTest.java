package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.PresetAxis;
import soltevan.grapher.gui.PresetDraw;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

/** Starts the grapher's views as MainApplication does and computes graphs through GraphManager. */
class GrapherViewsTest {

  @Test
  void viewsLoadAndGraphsCompute() throws Exception {
    try {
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

    Parent root = fx(() -> {
      MainPanel.setLock(true);
      Parent main = new FXMLLoader(MainPanel.class.getResource("MainPanel.fxml")).load();
      MainPanel.setLock(false);
      new Scene(main).getRoot().applyCss(); // skins, so that lookup reaches inside the split pane
      return main;
    });
    TabPane setup = (TabPane) root.lookup("#setup");
    assertEquals(5, setup.getTabs().size()); // Draw, Axis, Keypad, Library, Settings
    assertNotNull(root.lookup("#graphTabPane"));
    assertNotNull(MainPanel.getInstance().table);
    assertNotNull(DrawSetup.getInstance());
    assertNotNull(AxisSetup.getInstance());
    assertNotNull(PresetDraw.getInstance());
    assertNotNull(PresetAxis.getInstance());

    // the Java3D canvas in the SwingNode and the two sheets, as the start thread does
    JPanel panel = new JPanel(new BorderLayout());
    fx(() -> {
      MainPanel.getInstance().getSwingNode().setContent(panel);
      return null;
    });
    panel.add(Sheet.getCanvas());
    Sheet.initJava3DAndSheets();
    GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet("1"));

    Graph surface = plot("z=sin(x)*cos(y)");
    assertTrue(surface.getDrawAttributes().is3D());
    assertTrue(surface.getCoordinates().size() > 100, "surface points");
    assertNotNull(surface.getRoot());

    GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet("0"));
    Graph curve = plot("y=x^2");
    assertTrue(curve.getDrawAttributes().is2D());
    assertTrue(curve.getCoordinates().size() > 10, "curve points");
  }

  /** Types an equation into a new line, then computes and draws its graph. */
  private static Graph plot(String equation) throws Exception {
    EquationPanel eqPanel = fx(() -> {
      MainPanel.getInstance().insertEquation(equation, true, null, false);
      return GraphManager.getInstance().getEqPanels().get(GraphManager.getInstance().getEqPanels().size() - 1);
    });
    assertEquals(equation, eqPanel.getEqTextField(1).getText());
    GraphManager.getInstance().calculate(eqPanel, false);
    Graph graph = GraphManager.getInstance().get(eqPanel);
    graph.drawNow();
    return graph;
  }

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

package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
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

  private static final String[][] EXAMPLES = {
    { "implicit", "(x^2+y^2+z^2+3)^2=16*(x^2+y^2)", "x^2+y^2+z^2=0.8" },
    { "inequality", "z<2-x^2-y^2", "z>x^2+y^2-2" },
    { "condition", "f(x,y)=x^2+y^2;x^2+y^2<2", "f(x,y)=2;x^2+y^2>=2", "z=f(x,y)" },
    { "recursive", "f(x)=x^2;abs(x)<=1", "f(x)=f(x-2);x>1", "f(x)=f(x+2);x<-1", "y=f(x)" },
    { "series", "s(x,n)=1;n<1", "s(x,n)=s(x,n-1)+x^n/n!;n>=1", "y=s(x,4)", "y=exp(x)" },
    { "parametric", "(2+cos(v))*cos(u)|(2+cos(v))*sin(u)|sin(v)",
      "(2+cos(3*u))*cos(2*u)|(2+cos(3*u))*sin(2*u)|sin(3*u)" },
    { "polar", "r=1.5+sin(3*\u03b8)*sin(\u03c6)/2", "r=2.5+cos(6*\u03b8)/4" },
    { "revolution", "f(x)=1+cos(2*x)/2", "u|f(u)*cos(v)|f(u)*sin(v)", "u|f(u)|0" },
  };

  @Test
  void examplesOpenAndDraw() throws Exception {
    Platform.startup(() -> { });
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

    for (String[] example : EXAMPLES) {
      String name = example[0];
      MainPanel.getInstance().openFile(MainApplication.class.getResource("examples/" + name + ".gc3"), false);
      fx(() -> null);
      Thread.sleep(1500); // the table's refresh thread sorts points first

      GraphManager.getInstance().calculateAll(false);
      List<String> lines = new ArrayList<>();
      for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
        String text = eqPanel.getEqTextField(1).getText();
        Graph graph = GraphManager.getInstance().get(eqPanel);
        if (graph.getDrawAttributes().isParametric())
          text += "|" + eqPanel.getEqTextField(2).getText() + "|" + eqPanel.getEqTextField(3).getText();
        if (!text.isEmpty())
          lines.add(text);
      }
      assertEquals(List.of(example).subList(1, example.length), lines, name);

      for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
        Graph graph = GraphManager.getInstance().get(eqPanel);
        if (graph.getDrawAttributes().isGraph() && !graph.isEmpty()) {
          assertTrue(graph.isDrawable(), name + ": " + graph);
          graph.drawNow();
          assertNotNull(graph.getRoot(), name + ": " + graph);
        }
      }
    }
  }

  private static <T> T fx(Callable<T> task) throws Exception {
    FutureTask<T> done = new FutureTask<>(task);
    Platform.runLater(done);
    return done.get(120, TimeUnit.SECONDS);
  }
}

/*
 * Starts the grapher in two phases. On the JavaFX thread it runs configuration, the
 * single-instance check, licensing, logging and graph-manager setup, loads the main FXML panel and
 * builds the window. It then hands the 3D canvas and sheet setup to a background thread. That
 * thread waits for the single-instance check flag and then shows the stage on the FX thread,
 * hiding the preloader splash. A failure in either phase is reported to the user and ends the
 * application.
 */
package soltevan.grapher;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.JPanel;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

public class MainApplication extends soltevan.calculator.MainApplication {
    /**
     * Returns the inherited instance field cast to this subclass; the cast fails if that field
     * holds another application type.
     */
    public static MainApplication getInstance() {
        return (MainApplication) instance;
    }

    @Override
    public void start(Stage primaryStage) {
        try {
            System.out.println("Initiating...");
            Config.init();
            checkSingleInstance();

            // These properties are set before GraphManager and the 3D sheets are created below, so
            // they are already in place when the 3D canvas is built.
            System.setProperty("jogl.disable.opengles", "true");
            System.setProperty("j3d.numSamples", "8");

            LicenseGC3.init();
            Log.init();

            GraphManager.init();
            initApp();

            // The font resource is loaded relative to the calculator's MainPanel class, not the
            // grapher's, at size 16.
            Font.loadFont(soltevan.calculator.gui.MainPanel.class.getResourceAsStream("segmdl2.ttf"), 16);

            FXMLLoader loader = new FXMLLoader(soltevan.grapher.gui.MainPanel.class.getResource("MainPanel.fxml"));

            t = System.currentTimeMillis();
            // MainPanel's lock is set only while the FXML loads and is cleared right after, before
            // the instance is used for the SwingNode and close handler.
            soltevan.grapher.gui.MainPanel.setLock(true);
            Parent root = loader.load();
            soltevan.grapher.gui.MainPanel.setLock(false);
            System.out.println("t11 = " + (System.currentTimeMillis() - t));

            t = System.currentTimeMillis();

            double width = Screen.getPrimary().getBounds().getWidth();
            double height = Screen.getPrimary().getBounds().getHeight();
            System.out.println(width + "x" + height);
            System.out.println("DPI: " + Screen.getPrimary().getDpi() + " - scaleX: " + Screen.getPrimary().getOutputScaleX() + " - scaleY: " + Screen.getPrimary().getOutputScaleY());

            // Uses 80% of the screen, capped at 1600 by 1000: a 1920x1080 screen gives 1536x864,
            // while 2560x1440 gives 2048 and 1152, capped to 1600x1000.
            scene = new Scene(root, Math.min(1600, width * 0.8), Math.min(1000, height * 0.8));
            Util.applyJMetro(scene);

            Platform.setImplicitExit(true);

            MainApplication.stage = primaryStage;
            stage.setMinWidth(900);
            stage.setMinHeight(600);

            List<Image> icons = new ArrayList<>();
            for (int x : new int[]{16, 20, 64}) {
                icons.add(new Image(MainApplication.class.getResourceAsStream("/soltevan/grapher/icons/x" + x + ".png")));
            }
            stage.getIcons().addAll(icons);

            stage.setTitle(License.productName());
            stage.setScene(scene);
            // Closing the window goes through the main panel's exit rather than closing the stage
            // directly.
            stage.setOnCloseRequest(event -> {
                soltevan.grapher.gui.MainPanel.getInstance().exit();
            });

            // The empty Swing panel is attached to the SwingNode here on the FX thread; the
            // background thread later adds the 3D canvas to it.
            JPanel panel = new JPanel(new BorderLayout());
            soltevan.grapher.gui.MainPanel.getInstance().getSwingNode().setContent(panel);

            // The canvas and sheet setup runs off the FX thread, and the stage is shown only after
            // it finishes, posted back through Platform.runLater.
            new Thread(() -> {
                try {
                    panel.add(Sheet.getCanvas());

                    Sheet.initJava3DAndSheets();
                    System.out.println("t14 = " + (System.currentTimeMillis() - t));
                    // Sheet "1" is made the current sheet before the window is shown.
                    GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet("1"));
                    t = System.currentTimeMillis();

                    // Polls every 100 ms until the single-instance check flag is set; an interrupt
                    // is only printed and the loop keeps waiting.
                    while (!isSingleInstanceCheckComplete) {
                        System.out.println("Waiting...");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The splash is hidden only if the preloader stored a stage. The size fixes
                    // run after show, once the window exists.
                    Platform.runLater(() -> {
                        stage.show();
                        if (MainPreloader.stage != null) MainPreloader.stage.hide();
                        System.out.println("t15 = " + (System.currentTimeMillis() - t));
                        DrawSetup.getInstance().fixSize();
                        DecimalPanel.getInstance().fixSize();
                        windowActivated();
                        openFileLater();
                    });
                } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        Util.reportErrorAndWait("There are missing libraries that prevent Graphing Calculator 3D from starting.\n" + "This could be due to automatic update that could not fully download new libraries.\n" + "Please download and re-install the latest version of Graphing Calculator 3D from our website (www.calcvendor.example).\n");
                        System.exit(0);
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        Util.reportErrorAndWait(e);
                        System.exit(0);
                    });
                }
            }).start();
        } catch (Throwable e) {
            Util.reportErrorAndWait(e);
            Platform.exit();
        }
    }
}

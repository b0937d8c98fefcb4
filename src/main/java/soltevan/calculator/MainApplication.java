/*
 * Starts the JavaFX calculator window and routes files to open into it. start sets up Config, the
 * single-instance check, licensing, logging and functions, then loads MainPanel.fxml, sizes the
 * stage from Config and shows it. The stage's size is written back to Config unless it is
 * maximized. A file to open comes from a macOS open event, the launch arguments, or a later launch
 * whose arguments reach newActivation; with none, the previous session's temp file or a new file
 * is opened.
 */
package soltevan.calculator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.swing.JComponent;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MemoryWarningSystem;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;
import soltevan.calculator.util.Updater;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;

public class MainApplication extends Application {
  /**
   * When non-null it takes priority over the launch arguments; openFileLater reads it once and
   * sets it back to null.
   */
  public static File macOpeningFile = null;

  protected static MainApplication instance;

  public static MainApplication getInstance() {
    return instance;
  }

  /**
   * Stays null until start assigns it, so resize and showAndBringToFront must not run before
   * start.
   */
  protected static Stage stage;

  public static Stage getStage() {
    return stage;
  }

  public MainApplication() {
    instance = this;
  }

  @Override
  public void start(Stage stage) {
    try {
      System.out.println("Initiating...");

      // Comes first because most later steps read Config.getInstance().
      Config.init();

      // The check runs on its own thread, so start carries on and shows the window before it
      // finishes; a second instance may exit after its window appeared.
      checkSingleInstance();

      LicenseSMC.init();

      Log.init();
      FunctionManager.init();

      initApp();

      Font.loadFont(MainPanel.class.getResourceAsStream("gui/segmdl2.ttf"), 16);

      FXMLLoader loader = new FXMLLoader(MainPanel.class.getResource("MainPanel.fxml"));

      // t times the FXML load (printed as t11), then is reset to time scene setup through
      // stage.show() (printed as t15).
      t = System.currentTimeMillis();
      Parent root = loader.load();

      System.out.println("t11 = " + (System.currentTimeMillis() - t));
      t = System.currentTimeMillis();

      scene = new Scene(root);

      Util.applyJMetro(scene);


      // With implicit exit off, hiding the last window keeps the JavaFX runtime alive, so
      // showAndBringToFront can show the stage again on a later activation.
      Platform.setImplicitExit(false);

      MainApplication.stage = stage;

      List<Image> icons = new ArrayList<>();
      icons.add(new Image(MainApplication.class.getResourceAsStream("/soltevan/calculator/icons/main.gif")));
      stage.getIcons().addAll(icons);

      stage.setTitle(License.productName());
      stage.setAlwaysOnTop(Config.getInstance().isAlwaysOnTop());
      stage.setScene(scene);
      stage.setMinWidth(Config.getInstance().getMinWidth());
      stage.setMinHeight(Config.getInstance().getMinHeight());

      resize();

      // Sizes are not saved while maximized, so the next resize() restores the last normal window
      // size.
      stage.widthProperty().addListener((observable, oldValue, newValue) -> {
        if (!stage.isMaximized()) {
          Config.getInstance().setWidth(newValue.doubleValue());
        }
      });

      stage.heightProperty().addListener((observable, oldValue, newValue) -> {
        if (!stage.isMaximized()) {
          Config.getInstance().setHeight(newValue.doubleValue());
        }
      });

      stage.setOnHiding(event -> {
        stage.setX(stage.getX());
        stage.setY(stage.getY());

        // About 30% of window hides prompt for a store review.
        double random = Math.random();
        System.out.println("random = " + random);
        if (random < 0.3) {
          License.promptAppStoreReview();
        }
      });

      stage.show();

      System.out.println("t15 = " + (System.currentTimeMillis() - t));

      DecimalPanel.getInstance().fixSize();

      openFileLater();

      windowActivated();

      Util.installTaskbarIcon();
    } catch (Throwable e) {
      Util.reportErrorAndWait(e);
      System.exit(0);
    }
  }

  protected Scene scene;

  /**
   * Failures in the first block stop the process; failures adding the shutdown thread or starting
   * analytics are only printed.
   */
  protected void initApp() {
    try {
      if (License.isMacOS()) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
      }
      System.out.println("Locale = " + Util.getDefaultLocale());
      System.out.println("Switching to English Locale");
      // The original default locale is logged just before it is replaced with English.
      Locale.setDefault(Locale.ENGLISH);

      JComponent.setDefaultLocale(Locale.ENGLISH);

      Util.updateDecimalFormatter();
      Config.getInstance().updateMathLibrary();

      if (License.isMacOS()) {
        Mac.init();
      }

      Updater.download();

      MemoryWarningSystem mws = new MemoryWarningSystem();
      mws.start();

      System.out.println("Initiatialization done.");
    } catch (Throwable e) {
      Util.reportError(e);
      System.exit(0);
    }

    try {
      Util.addShutdownThread();
      Util.analyticsInit();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public static void resize() {
    stage.setWidth(Config.getInstance().getWidth());
    stage.setHeight(Config.getInstance().getHeight());
  }

  public void showPreferences() {

  }

  /**
   * Examples: ["a.smc"] gives "a.smc"; ["-open", "a.smc"] gives "a.smc"; ["-open"] or ["-x",
   * "a.smc"] gives null; empty gives null.
   */
  private String getFileFromArgs(List<String> args) {
    System.out.println("Arguments:");

    for (String arg : args) {
      System.out.println(arg);
    }
    if (args.isEmpty()) {
      return null;
    }

    if (!args.get(0).startsWith("-")) {
      return args.get(0);
    } else if (args.size() > 1 && args.get(0).startsWith("-open")) {
      return args.get(1);
    }
    return null;
  }

  protected static boolean isSingleInstanceCheckComplete = false;

  /**
   * Registers with OneInstance using the raw launch arguments; later launches hand their arguments
   * to newActivation through the listener. If another instance already holds the registration and
   * multiple instances are not allowed, this process exits.
   */
  protected void checkSingleInstance() {
    new Thread(() -> {
      System.out.println("Checking single instance...");
      OneInstance oneInstance = OneInstance.getInstance();
      oneInstance.addListener((workingDir, args) -> {
        System.out.println("SingleInstance.open()");
        MainApplication.getInstance().newActivation(args);
        return false;
      });
      boolean isSingleInstance = oneInstance.register(this.getClass(), getParameters().getRaw().toArray(new String[0]));
      if (!isSingleInstance) {
        if (!Config.getInstance().isMultipleInstance()) {
          System.out.println("Already running...exit");
          System.exit(0);
        }
      }
      System.out.println("Checking single instance...done");
      isSingleInstanceCheckComplete = true;
    }).start();
  }

  /**
   * Ignored when multiple instances are allowed; otherwise refreshes the settings panel, opens any
   * file named in the arguments, then queues bringing the window forward on the FX thread.
   */
  private void newActivation(String[] args) {
    if (Config.getInstance().isMultipleInstance()) return;
    DecimalPanel.getInstance().update();
    System.out.println("newActivation()");
    for (String s : args) {
      System.out.println(s);
    }
    String file = getFileFromArgs(Arrays.asList(args));
    if (file != null) {
      MainPanel.getInstance().openFile(new File(file));
    }

    Platform.runLater(this::showAndBringToFront);
  }

  /**
   * A hidden stage is shown again, an iconified one restored; a visible one is raised, except on
   * macOS.
   */
  public void showAndBringToFront() {
    System.out.println("showAndBringToFront");
    if (!stage.isShowing()) {
      stage.show();
    }
    if (stage.isIconified()) {
      stage.setIconified(false);
    } else {
      if (!License.isMacOS()) {
        Platform.runLater(() -> stage.toFront());
      }
    }
  }

  /**
   * Order of choice: macOS open event, then launch arguments. With neither, the last-run flag is
   * cleared before the temp file is restored, so unless it is set true again this run, the next
   * start opens a new file instead. Any exception falls back to a new file.
   */
  protected void openFileLater() {
    Platform.runLater(() -> {
      try {
        String file;
        if (macOpeningFile != null) {
          file = macOpeningFile.getAbsolutePath();
          macOpeningFile = null;
        } else {
          file = getFileFromArgs(getParameters().getRaw());
        }

        if (file == null) {
          if (Config.getInstance().isLastRunSuccessful()) {
            Config.getInstance().setLastRunSuccessful(false);
            MainPanel.getInstance().openTempFile();
            MainPanel.getInstance().startSaveTempFileThread();
          } else {
            MainPanel.getInstance().newFile(true);
          }
        } else {
          MainPanel.getInstance().openFile(new File(file));
        }
      } catch (Exception e) {
        Util.reportError(e);
        MainPanel.getInstance().newFile(true);
      }
    });
  }

  /**
   * A stored version of 0 shows nothing. Example: stored 2.1, running 2.2, shows the update
   * message; the current version is then stored, so the next start stays silent.
   */
  protected void windowActivated() {
    if (Config.getInstance().getTrialVersion() != 0 && Config.getInstance().getTrialVersion() < License.version().toFloat()) {
      if (License.isVersionMajor()) {
        if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, "Congratulations! A new feature has been added!\nWould you like to read more about it?", ButtonType.YES, ButtonType.NO)) {
          License.showWhatsNewBlog();
        }
      } else {
        Util.showMessageDialog(Alert.AlertType.INFORMATION, "Congratulations!\nYour calculator is updated from v" + Config.getInstance().getTrialVersion() + " to v" + License.version());
      }
    }
    Config.getInstance().setTrialVersion(License.version().toFloat());
  }

  protected static long t = System.currentTimeMillis();
}

/*
 * Controls the number-display settings: math library, precision, number format, separator,
 * decimal-place limit, scientific notation and multiple instances. update copies Config into the
 * controls; the handlers write changes back to Config and most call commit, which rebuilds the
 * decimal formatter and recalculates all functions. The lock flag is checked only by the math
 * library and precision handlers, so update and applyMathLibraryChange can set those controls
 * without the change being written back.
 */
package soltevan.calculator.gui;

import java.text.DecimalFormatSymbols;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class DecimalPanel {
  /**
   * The most recently constructed controller, set by the FXML loader creating it.
   */
  private static DecimalPanel instance;
  private boolean lock = false;

  public DecimalPanel() {
    instance = this;
  }

  public static DecimalPanel getInstance() {
    return instance;
  }

  @FXML
  private ChoiceBox<String> mathLibrary;
  @FXML
  private ChoiceBox<String> numberFormat;
  @FXML
  private Spinner<Integer> precision;
  @FXML
  private Spinner<Integer> limitSpinner;
  @FXML
  private Spinner<Integer> scientificSpinner;

  @FXML
  private RadioButton never;
  @FXML
  private RadioButton always;
  @FXML
  private RadioButton when;

  @FXML
  private CheckBox separator;
  @FXML
  private CheckBox limit;
  @FXML
  private CheckBox fix;
  @FXML
  private CheckBox multiInstance;

  @FXML
  private TitledPane multi;

  @FXML
  private void initialize() {

    // Order matters: library index + 1 is the Config value (Double is 1, Apfloat 2), and the four
    // format indices match the mapping in updateLanguageGUI.
    mathLibrary.getItems().addAll("Double (Fast)", "Apfloat (High Precision)");
    numberFormat.getItems().addAll("5,000,000.01", "5 000 000.01", "5 000 000,01", "5.000.000,01");


    // Precision runs from 1 to the license maximum; the other two spinners accept 0 upward.
    SpinnerValueFactory.IntegerSpinnerValueFactory precisionValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, License.getMaxPrecision());
    precision.setValueFactory(precisionValueFactory);
    limitSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));
    scientificSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));

    if (License.isSMC()) { //hide the multi-instance setting in SMC
      multi.setVisible(false);
      multi.setManaged(false);
    }

    // Runs before the listeners are added, so loading the stored values fires no handler.
    update();

    mathLibrary.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleMathLibrary());

    numberFormat.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleNumberFormat());

    // The factory is passed so handlePrecision can reset its upper bound.
    precision.valueProperty().addListener((observable, oldValue, newValue) -> handlePrecision(newValue, precisionValueFactory));

    limitSpinner.valueProperty().addListener((observable, oldValue, newValue) -> handleLimitSpinner(newValue));

    scientificSpinner.valueProperty().addListener((observable, oldValue, newValue) -> handleScientific(newValue));
  }

  /**
   * With the Double library the precision spinner shows 14 and is disabled, whatever precision
   * Config holds.
   */
  public void update() {
    lock = true;
    Config config = Config.getInstance();

    mathLibrary.getSelectionModel().select(Config.getInstance().getMathLibrary() - 1);

    boolean isDoubleLib = Config.getInstance().getMathLibrary() == Config.MATH_LIBRARY_DOUBLE;

    precision.getValueFactory().setValue(isDoubleLib ? 14 : config.getPrecision());
    precision.setDisable(isDoubleLib);
    limitSpinner.getValueFactory().setValue(config.getDecimalPlaces());
    limitSpinner.setDisable(!config.isLimitDecimalPlaces());
    scientificSpinner.getValueFactory().setValue(Config.getInstance().getScientificMaxE());

    separator.setSelected(config.isComma());
    limit.setSelected(config.isLimitDecimalPlaces());
    fix.setSelected(config.isFixDecimalPlaces());
    // Codes: 1 never, 2 always, 3 when needed; any other value leaves all three unselected.
    never.setSelected(config.getShowScientific() == 1);
    always.setSelected(config.getShowScientific() == 2);
    when.setSelected(config.getShowScientific() == 3);

    multiInstance.setSelected(config.isMultipleInstance());

    numberFormat.getSelectionModel().select(Config.getInstance().getNumberFormat());

    lock = false;

  }

  /**
   * Each scientific handler writes its code and commits only when it differs from the stored one,
   * so clicking the selected option recalculates nothing.
   */
  @FXML
  private void handleScientificNever() {
    Util.analyticsTrackFeature("SettingNever");

    int showScientific = 1;
    if (Config.getInstance().getShowScientific() != showScientific) {
      Config.getInstance().setShowScientific(showScientific);
      commit();
    }
  }

  @FXML
  private void handleScientificAlways() {
    Util.analyticsTrackFeature("SettingAlways");

    int showScientific = 2;
    if (Config.getInstance().getShowScientific() != showScientific) {
      Config.getInstance().setShowScientific(showScientific);
      commit();
    }
  }

  @FXML
  private void handleScientificWhen() {
    Util.analyticsTrackFeature("SettingWhen");

    // Only this handler updates the spinner, enabling it when "when" is selected.
    scientificSpinner.setDisable(!when.isSelected());

    int showScientific = 3;
    if (Config.getInstance().getShowScientific() != showScientific) {
      Config.getInstance().setShowScientific(showScientific);
      commit();
    }
  }

  @FXML
  private void handleSeparator() {
    Util.analyticsTrackFeature("SettingSeparator");

    boolean selected = separator.isSelected();
    if (Config.getInstance().isComma() != selected) {
      Config.getInstance().setComma(selected);
      commit();
    }
  }

  @FXML
  private void handleLimitCheckBox() {
    Util.analyticsTrackFeature("SettingLimit");

    boolean selected = limit.isSelected();

    // The spinner and the fix box are enabled only while the limit is on.
    limitSpinner.setDisable(!selected);

    fix.setDisable(!selected);

    if (Config.getInstance().isLimitDecimalPlaces() != selected) {
      Config.getInstance().setLimitDecimalPlaces(selected);
      commit();
    }
  }

  @FXML
  private void handleFix() {
    boolean selected = fix.isSelected();

    if (Config.getInstance().isFixDecimalPlaces() != selected) {
      Config.getInstance().setFixDecimalPlaces(selected);
      commit();

    }
  }

  @FXML
  private void handleMathLibrary() {
    if (lock) return;

    Util.analyticsTrackFeature("SettingMath");

    applyMathLibraryChange();

    commit();
  }

  @FXML
  private void handlePrecision(int newPrecision, SpinnerValueFactory.IntegerSpinnerValueFactory precisionValueFactory) {
    if (lock) return;

    Util.analyticsTrackFeature("SettingPrecision");

    // The bound is read again on each change, so the spinner follows the current license maximum.
    precisionValueFactory.setMax(License.getMaxPrecision());

    if (newPrecision == License.getMaxPrecision()) {
      new Thread(() -> {

        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        Platform.runLater(() -> License.isLimitedEdition(License.Feature.PRECISION, "Cannot increase the computational precision to more than " + License.getMaxPrecision() + " in " + License.getEdition() + "!", false));

      }).start();
    }

    if (newPrecision > License.getMaxPrecision()) {
      newPrecision = License.getMaxPrecision();
    }

    if (newPrecision != Config.getInstance().getPrecision()) {
      Config.getInstance().setPrecision(newPrecision);
      applyMathLibraryChange();
      commit();
    }
  }

  @FXML
  private void handleLimitSpinner(int value) {
    // This and handleScientific do not check lock, so setting these spinners from update also
    // writes to Config and commits.
    Util.analyticsTrackFeature("SettingLimitSpinner");

    Config.getInstance().setDecimalPlaces(value);
    commit();
  }

  @FXML
  private void handleScientific(int value) {
    Util.analyticsTrackFeature("SettingScientific");

    Config.getInstance().setScientificMaxE(value);
    commit();
  }

  @FXML
  private void handleResetAll() {
    Util.analyticsTrackFeature("SettingResetAll");

    Util.resetAllSettings();
  }

  @FXML
  private void handleNumberFormat() {
    Util.analyticsTrackFeature("SettingFormat");

    Config.getInstance().setNumberFormat(numberFormat.getSelectionModel().getSelectedIndex());
    updateLanguageGUI();
  }

  @FXML
  private void handleMultiInstance() {
    Util.analyticsTrackFeature("SettingMulti");
    Config.getInstance().setMultipleInstance(multiInstance.isSelected());
  }

  /**
   * Rebuilds the formatter, then reselects the format from the separators actually produced: '.'
   * with a no-break space gives 1, ',' with a no-break space 2, ',' with '.' 3, anything else 0.
   */
  private void updateLanguageGUI() {
    Util.updateDecimalFormatter();
    DecimalFormatSymbols symbols = Util.getFormatter().getDecimalFormatSymbols();

    int numberFormatIndex;

    if (symbols.getDecimalSeparator() == '.' && symbols.getGroupingSeparator() == '\u00A0') {
      numberFormatIndex = 1;
    } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '\u00A0') {
      numberFormatIndex = 2;
    } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '.') {
      numberFormatIndex = 3;
    } else {
      numberFormatIndex = 0;
    }

    numberFormat.getSelectionModel().select(numberFormatIndex);

    MainPanel.getInstance().refresh();
  }

  /**
   * The precision spinner is reset under lock so handlePrecision ignores it; then index + 1 is
   * stored, for example Apfloat at index 1 becomes 2.
   */
  private void applyMathLibraryChange() {
    boolean isDoubleLibrary = mathLibrary.getSelectionModel().getSelectedIndex() == 0;
    precision.setDisable(isDoubleLibrary);

    lock = true;
    if (isDoubleLibrary) {
      precision.getValueFactory().setValue(14);
    } else {
      precision.getValueFactory().setValue(Config.getInstance().getPrecision());
    }
    lock = false;

    Config.getInstance().setMathLibrary(mathLibrary.getSelectionModel().getSelectedIndex() + 1);
    Config.getInstance().updateMathLibrary();
  }

  /**
   * Formatter first, so recalculated results are shown with the new settings.
   */
  private void commit() {
    Util.updateDecimalFormatter();

    FunctionManager.getInstance().calculateAll(true, false, false);
  }

  /**
   * MainApplication.start calls this right after stage.show().
   */
  public void fixSize() {
    //size the number format box to fit its content
    numberFormat.setPrefWidth(numberFormat.prefWidth(-1));
  }
}

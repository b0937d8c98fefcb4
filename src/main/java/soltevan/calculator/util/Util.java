/*
 * Shared helpers. Number text is parsed and formatted with the separators chosen in Config, and
 * those separators are published to MathExpression so that parsing and display agree. Results are
 * formatted as plain or scientific text. Dialogs are built and shown on the JavaFX thread, either
 * queued or awaited. A cancel dialog is tied to an input stream. Objects are saved to and loaded
 * from files, and the program can restart itself. JMetro themes and node helpers are applied.
 * Analytics events go to System.out.
 */
package soltevan.calculator.util;

import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Region;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.swing.JTable;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.Style;
import org.apfloat.Apfloat;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.ErrorLogDialog;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.Num;

public class Util {
	/**
	 * True only when the system property soltevan.debug is "true".
	 */
	public static final boolean DEBUG = Boolean.getBoolean("soltevan.debug");

	/**
	 * Grouping separator of formats 1 and 2.
	 */
	private static final char NBSP = '\u00A0';
	private static final Locale defaultLocale = Locale.getDefault(); // the system's, before the program switches to English

	/**
	 * Replaced as a whole by updateDecimalFormatter and read from other threads.
	 */
	private static volatile DecimalFormat formatter;

	/**
	 * Only read or written inside runOnFxThread lambdas, that is on the FX thread.
	 */
	private static Alert cancelDialog;
	/**
	 * Set on the caller's thread and read on the FX thread when the dialog closes.
	 */
	private static volatile InputStream cancelStream;
	private static volatile boolean cancelStreamClosed;

	public static Locale getDefaultLocale() {
		return defaultLocale;
	}

	/** Number formats as DecimalPanel offers them: 0 "5,000,000.01", 1 "5 000 000.01", 2 "5 000 000,01", 3 "5.000.000,01". */
	public static void updateDecimalFormatter() {
		Config config = Config.getInstance();
		// Without a Config, format 0 is used with grouping on.
		int format = config == null ? 0 : config.getNumberFormat();
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
		symbols.setDecimalSeparator(format >= 2 ? ',' : '.');
		symbols.setGroupingSeparator(format == 0 ? ',' : format == 3 ? '.' : NBSP);
		DecimalFormat newFormatter = new DecimalFormat("#,##0.###", symbols);
		newFormatter.setGroupingUsed(config == null || config.isComma());
		// The parameter separator becomes ';' when the decimal separator is ',', so the two never
		// collide.
		MathExpression.DECIMAL_CHAR = symbols.getDecimalSeparator();
		MathExpression.GROUP_CHAR = symbols.getGroupingSeparator();
		MathExpression.PARAMETER_COMMA_CHAR = symbols.getDecimalSeparator() == ',' ? ';' : ',';
		// The formatter is replaced only once it is fully set up.
		formatter = newFormatter;
	}

	public static DecimalFormat getFormatter() {
		if (formatter == null) {
			updateDecimalFormatter();
		}
		return formatter;
	}

	/** Parses typed text with the current separators (a space also groups where the group is a space). */
	public static BigDecimal createNumberBig(String text) {
		if (text == null) {
			throw new NumberFormatException("null");
		}
		char group = MathExpression.GROUP_CHAR;
		char decimal = MathExpression.DECIMAL_CHAR;
		StringBuilder number = new StringBuilder();
		// In format 3, "5.000.000,01": '.' is the grouping separator and is skipped, ',' becomes
		// '.', giving "5000000.01". In formats 1 and 2 a '.' is neither separator and is rejected.
		for (char c : text.trim().toCharArray()) {
			// A plain space is accepted where the group is a non-breaking space, since a typed
			// space is ordinary.
			if (c == group || (group == NBSP && c == ' ')) {
				continue;
			}
			if (c == decimal) {
				number.append('.');
			} else if (c == '.') {
				throw new NumberFormatException("Not a number: " + text);
			} else {
				number.append(c);
			}
		}
		// BigDecimal throws NumberFormatException on any other bad text, an empty one included.
		return new BigDecimal(number.toString());
	}

	/** A number of the current math library. */
	public static Number createNumber(String text) {
		return Evaluator.getInstance().getMath().createNumber(createNumberBig(text));
	}

	public static boolean isNumeric(String text) {
		try {
			createNumberBig(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The result text; scientific notation (Config.getShowScientific): 1 never, 2 always, 3 when the exponent is past getScientificMaxE. */
	public static String roundCalResult(Number value) {
		if (value == null) {
			return "";
		}
		// Fractions are shown exactly, as "a/b", without grouping.
		if (value instanceof Num) {
			return value.toString();
		}
		// NaN becomes "Undefined" and the infinities become signed ∞.
		if ((value instanceof Double || value instanceof Float) && !Double.isFinite(value.doubleValue())) {
			return Double.isNaN(value.doubleValue()) ? "Undefined" : value.doubleValue() > 0 ? "∞" : "-∞";
		}
		Config config = Config.getInstance();
		// Rounded to the configured precision first. The exponent is precision − scale − 1:
		// 12345.6 gives 6 − 1 − 1 = 4, and 0.00123 gives 3 − 5 − 1 = −3.
		BigDecimal x = toBigDecimal(value).round(config.getMathContext());
		int exponent = x.precision() - x.scale() - 1;
		int mode = config.getShowScientific();
		// Zero is never shown in scientific form.
		if (x.signum() != 0 && (mode == 2 || (mode == 3 && Math.abs(exponent) > config.getScientificMaxE()))) {
			BigDecimal mantissa = decimalPlaces(x.movePointLeft(exponent), config);
			// With 2 places, 99.96 has exponent 1 and mantissa 9.996, which rounds to 10.00; the
			// exponent becomes 2 and 0.9996 rounds to 1.00, giving "1.00E2" when the places are
			// fixed.
			if (mantissa.abs().compareTo(BigDecimal.TEN) >= 0) { // rounded up to 10
				mantissa = decimalPlaces(x.movePointLeft(++exponent), config);
			}
			return format(mantissa) + "E" + exponent;
		}
		return format(decimalPlaces(x, config));
	}

	private static BigDecimal toBigDecimal(Number value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Apfloat) {
			Apfloat apfloat = (Apfloat) value;
			// An Apfloat in another radix is converted to radix 10, and its text is parsed.
			return new BigDecimal((apfloat.radix() == 10 ? apfloat : apfloat.toRadix(10)).toString(false));
		}
		return new BigDecimal(value.toString());
	}

	private static BigDecimal decimalPlaces(BigDecimal x, Config config) {
		if (config.isLimitDecimalPlaces()) {
			// HALF_UP with 2 places turns 1.005 into 1.01. Fixed places keep "1.50"; otherwise
			// trailing zeros are stripped, giving "1.5".
			x = x.setScale(config.getDecimalPlaces(), RoundingMode.HALF_UP);
			if (config.isFixDecimalPlaces()) {
				return x;
			}
		}
		return x.stripTrailingZeros();
	}

	/** Plain digits with the current decimal separator, grouped when Config.isComma. */
	private static String format(BigDecimal x) {
		// toPlainString avoids an exponent, and the sign is added apart so that grouping counts
		// only digits.
		String digits = x.abs().toPlainString();
		int point = digits.indexOf('.');
		int integerLength = point < 0 ? digits.length() : point;
		boolean grouping = getFormatter().isGroupingUsed();
		StringBuilder text = new StringBuilder(x.signum() < 0 ? "-" : "");
		for (int i = 0; i < integerLength; i++) {
			// A separator goes before digit i when the digits left are a multiple of 3: "1234567"
			// becomes 1,234,567.
			if (grouping && i > 0 && (integerLength - i) % 3 == 0) {
				text.append(MathExpression.GROUP_CHAR);
			}
			text.append(digits.charAt(i));
		}
		if (point >= 0) {
			// Fraction digits are never grouped.
			text.append(MathExpression.DECIMAL_CHAR).append(digits, point + 1, digits.length());
		}
		return text.toString();
	}

	public static void showMessageDialog(AlertType type, String message) {
		// Off the FX thread the dialog is queued and the caller doesn't wait; on it, showAndWait
		// blocks.
		runOnFxThread(() -> prepare(new Alert(type, message), null).showAndWait());
	}

	public static void showMessageDialogLater(AlertType type, String message) {
		// Always deferred, even when called on the FX thread.
		Platform.runLater(() -> showMessageDialog(type, message));
	}

	/** @return the button pressed, or null when the dialog was closed */
	public static ButtonType showAlertAndWait(AlertType type, String message, ButtonType... buttons) {
		return showAlertAndWait(type, null, message, buttons);
	}

	public static ButtonType showAlertAndWait(AlertType type, Window owner, String message, ButtonType... buttons) {
		// Blocks the caller until the dialog is closed.
		return callOnFxThread(() -> prepare(new Alert(type, message, buttons), owner).showAndWait().orElse(null));
	}

	/** @return the text entered, or null when cancelled */
	public static String showInputAndWait(String message, String initialValue) {
		return callOnFxThread(() -> {
			TextInputDialog dialog = prepare(new TextInputDialog(initialValue), null);
			dialog.setContentText(message);
			return dialog.showAndWait().orElse(null);
		});
	}

	public static void reportError(Throwable e) {
		e.printStackTrace();
		showMessageDialog(AlertType.ERROR, errorText(e));
	}

	public static void reportError(String message) {
		System.out.println("ReportError: " + message);
		showMessageDialog(AlertType.ERROR, message);
	}

	public static void reportErrorAndWait(Throwable e) {
		e.printStackTrace();
		showAlertAndWait(AlertType.ERROR, errorText(e));
	}

	public static void reportErrorAndWait(String message) {
		System.out.println("ReportError: " + message);
		showAlertAndWait(AlertType.ERROR, message);
	}

	public static void reportWarning(String message) {
		System.out.println("ReportWarning: " + message);
		showMessageDialog(AlertType.WARNING, message);
	}

	/** For an entry the user can correct: its message as a warning. */
	public static void showMessageDialogForException(Throwable e) {
		reportWarning(errorText(e));
	}

	public static void sendErrorLog() {
		runOnFxThread(() -> {
			ErrorLogDialog dialog = ErrorLogDialog.getInstance();
			if (dialog != null) {
				dialog.show();
			}
		});
	}

	public static void showCancelDialog(String message) {
		showCancelDialog(message, null);
	}

	/** A progress dialog; its Cancel (or closing it) closes stream, so that the reading of it stops. */
	public static void showCancelDialog(String message, InputStream stream) {
		// The stream is recorded before the dialog exists, and the flag is reset for the new
		// operation.
		cancelStream = stream;
		cancelStreamClosed = false;
		runOnFxThread(() -> {
			// Closes any previous dialog at once; as cancelDialog is then null, its onHidden
			// handler leaves the stream open.
			closeCancelDialog();
			Alert alert = prepare(new Alert(AlertType.NONE, message + "...", ButtonType.CANCEL), null);
			alert.setGraphic(new ProgressIndicator());
			alert.setOnHidden(event -> {
				// Only a dialog that is still current closes the stream, so a user's Cancel closes
				// it while a programmatic replacement does not.
				if (cancelDialog == alert) {
					cancelDialog = null;
					closeCancelStream();
				}
			});
			cancelDialog = alert;
			alert.show();
		});
	}

	public static void closeCancelDialog() {
		runOnFxThread(() -> {
			Alert alert = cancelDialog;
			// Cleared before close, so the onHidden handler sees another dialog and the stream
			// stays open.
			cancelDialog = null;
			if (alert != null) {
				alert.close();
			}
		});
	}

	public static boolean isCancelDialogStreamClosed() {
		return cancelStreamClosed;
	}

	private static void closeCancelStream() {
		InputStream stream = cancelStream;
		if (stream != null) {
			// The flag is set before close, so a reader failing on the closed stream can tell a
			// cancel from a real error.
			cancelStreamClosed = true;
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static <T extends Dialog<?>> T prepare(T dialog, Window owner) {
		dialog.setTitle(License.productName());
		dialog.setHeaderText(null);
		Window window = owner != null ? owner : MainApplication.getStage();
		// The owner is the given window, else the main stage, and only when it is showing.
		if (window != null && window.isShowing()) {
			dialog.initOwner(window);
		}
		// The minimum height follows the preferred size, so long messages are not cut off.
		dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		applyJMetro(dialog.getDialogPane().getScene());
		return dialog;
	}

	private static String errorText(Throwable e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/** Runs now on the JavaFX thread, else later on it. */
	private static void runOnFxThread(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	/** Runs on the JavaFX thread and waits for the result. */
	private static <T> T callOnFxThread(Supplier<T> supplier) {
		// On the FX thread the supplier runs directly, because waiting there for a queued task
		// would never finish.
		if (Platform.isFxApplicationThread()) {
			return supplier.get();
		}
		FutureTask<T> task = new FutureTask<>(supplier::get);
		Platform.runLater(task);
		try {
			// An interrupt or a failure of the supplier yields null, the same as a dialog closed
			// without a choice.
			return task.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Loads the fx:root view name (beside root's class) into root, which is also its controller. */
	public static void loadFXML(Object root, String name) {
		// The name resolves relative to the package of root's class.
		FXMLLoader loader = new FXMLLoader(root.getClass().getResource(name));
		loader.setRoot(root);
		loader.setController(root);
		try {
			loader.load();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot load " + name, e);
		}
	}

	/** Config.getTheme: 0 classic (JavaFX default), 1 light, 2 dark. */
	public static void applyJMetro(Scene scene) {
		Config config = Config.getInstance();
		// Theme 0, or a missing scene or Config, leaves JavaFX's default look.
		if (scene != null && config != null && config.getTheme() != 0) {
			new JMetro(scene, config.getTheme() == 1 ? Style.LIGHT : Style.DARK);
		}
	}

	/** Hidden nodes also leave the layout, unless their managed property is bound. */
	public static void setVisible(boolean visible, Node... nodes) {
		for (Node node : nodes) {
			node.setVisible(visible);
			// managed follows visible so hidden nodes take no space; a bound managed property
			// can't be set.
			if (!node.managedProperty().isBound()) {
				node.setManaged(visible);
			}
		}
	}

	public static void setEnable(boolean enable, Node... nodes) {
		for (Node node : nodes) {
			node.setDisable(!enable);
		}
	}

	public static void enable(Node node, boolean enable) {
		node.setDisable(!enable);
	}

	public static void addRemoveStyleClass(boolean add, Node node, String styleClass) {
		if (!add) {
			// removeAll removes every copy; an add happens only when absent, so the class never
			// appears twice.
			node.getStyleClass().removeAll(styleClass);
		} else if (!node.getStyleClass().contains(styleClass)) {
			node.getStyleClass().add(styleClass);
		}
	}

	/** Shows and parses the spinner's number with the current separators (bad text keeps the value); selects all on focus. */
	public static void applyConverterAndSelectAll(Spinner<Double> spinner) {
		StringConverter<Double> converter = new StringConverter<>() {
			@Override
			public String toString(Double value) {
				// 2.50 is shown as "2.5" with the current separators and grouping.
				return value == null ? "" : format(BigDecimal.valueOf(value).stripTrailingZeros());
			}

			@Override
			public Double fromString(String text) {
				try {
					return createNumberBig(text).doubleValue();
				} catch (NumberFormatException e) {
					// Unparsable text keeps the current value, so the editor reverts to it.
					return spinner.getValue();
				}
			}
		};
		spinner.getValueFactory().setConverter(converter);
		spinner.getEditor().setText(converter.toString(spinner.getValue()));
		spinner.getEditor().focusedProperty().addListener((observable, wasFocused, focused) -> {
			if (focused) {
				// Deferred until after the focus change has been handled.
				Platform.runLater(spinner.getEditor()::selectAll);
			} else {
				// On focus loss, the text is committed and then redisplayed in its formatted form.
				spinner.commitValue();
				spinner.getEditor().setText(converter.toString(spinner.getValue()));
			}
		});
	}

	public static boolean isEmpty(TextField field) {
		return field.getText() == null || field.getText().trim().isEmpty();
	}

	/** The per-user folder of the product, created when missing; ends with a separator. */
	public static String getAppDataDir() {
		String home = System.getProperty("user.home");
		String dir;
		// Windows with APPDATA uses a folder there; macOS uses Library/Application Support;
		// elsewhere a dot folder in the home directory.
		if (License.isWinOS() && System.getenv("APPDATA") != null) {
			dir = System.getenv("APPDATA") + File.separator + License.productName();
		} else if (License.isMacOS()) {
			dir = home + "/Library/Application Support/" + License.productName();
		} else {
			dir = home + File.separator + "." + License.productName();
		}
		// The mkdirs result is ignored; an existing folder is fine.
		new File(dir).mkdirs();
		return dir + File.separator;
	}

	public static void saveObject(Object object, File file) {
		// The stream is closed in every case; an IO error is shown in a dialog, not thrown.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(object);
		} catch (IOException e) {
			reportError(e);
		}
	}

	/**
	 * Unlike saveObject, errors reach the caller.
	 */
	public static Object loadObject(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = createObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		}
	}

	public static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(new BufferedInputStream(in));
	}

	/** Starts the same program again (same java command and arguments) once this one exits, then exits. */
	public static void restartApplication() {
		ProcessHandle.Info info = ProcessHandle.current().info();
		List<String> command = new ArrayList<>();
		// The java executable of this process, else java.home/bin/java.
		command.add(info.command().orElse(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
		if (info.arguments().isPresent()) {
			command.addAll(Arrays.asList(info.arguments().get()));
		} else {
			// Without the process's arguments, the command is rebuilt from the JVM options, the
			// class path and sun.java.command split on spaces.
			command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path")));
			command.addAll(Arrays.asList(System.getProperty("sun.java.command").split(" ")));
		}
		ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
		System.out.println("Restarting: " + command);
		// The new process starts from a shutdown hook, so it starts only as this one exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				builder.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}));
		System.exit(0);
	}

	public static void resetAllSettings() {
		// Only YES resets; closing the dialog returns null.
		if (ButtonType.YES == showAlertAndWait(AlertType.CONFIRMATION, "Reset all settings to their default values?", ButtonType.YES, ButtonType.NO)) {
			Config.getInstance().resetToDefault();
			// The formatter is rebuilt right after the reset, so the separators match the defaults
			// before the panels refresh.
			updateDecimalFormatter();
			MainPanel.getInstance().resetAllSettings();
			if (DecimalPanel.getInstance() != null) {
				DecimalPanel.getInstance().update();
			}
			MainPanel.getInstance().refresh();
		}
	}

	/** On exit the temp file is saved. */
	public static void addShutdownThread() {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (MainPanel.getInstance() != null) {
				MainPanel.getInstance().stopSaveTempFileThread();
			}
		}));
	}

	/** The program's icon in the taskbar / dock, where the system supports it. */
	public static void installTaskbarIcon() {
		try {
			URL icon = MainApplication.class.getResource("/soltevan/calculator/icons/main.gif");
			if (icon != null && Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
				Taskbar.getTaskbar().setIconImage(Toolkit.getDefaultToolkit().getImage(icon));
			}
		} catch (Throwable e) { // cosmetic only: never stop the start
			e.printStackTrace();
		}
	}

	public static void printTable(JTable table, PrinterJob job, MessageFormat header) throws PrinterException {
		// Printed at page width with the given header and no footer.
		job.setPrintable(table.getPrintable(JTable.PrintMode.FIT_WIDTH, header, null));
		job.print();
	}

	/** A 32-bit Java on a 64-bit Windows. */
	public static boolean isOS64JVM32() {
		// A 32-bit JVM on Windows whose environment shows a 64-bit system.
		return License.isWinOS() && "32".equals(License.getArch())
				&& (System.getenv("PROCESSOR_ARCHITEW6432") != null || System.getenv("ProgramFiles(x86)") != null);
	}

	/** The usage tracking service is not rebuilt: events go to the log (System.out). */
	private static void track(String event) {
		System.out.println("Analytics: " + event);
	}

	public static void analyticsInit() {
		track("init");
	}

	public static void analyticsTrack(String category, String action) {
		track(category + " / " + action);
	}

	public static void analyticsTrack(String category, String action, boolean interactive) {
		track(category + " / " + action + (interactive ? "" : " (non-interactive)"));
	}

	public static void analyticsTrackFeature(String feature) {
		track("Feature / " + feature);
	}

	public static void analyticsTrackLimited(String label, boolean flag) {
		track("Limited / " + label + " / " + flag);
	}

	public static void analyticsTrackErrorRatio(boolean error) {
		track("ErrorRatio / " + error);
	}
}

/*
 * Builds one equation row of the calculator as a JavaFX grid. It holds up to three equation
 * fields, an enable checkbox, a color swatch, a result field with a copy button, and slider
 * controls that rewrite the first field as "name=value". Edits, Enter, checkbox toggles, focus
 * changes and min/max commits are not evaluated here; each is forwarded to
 * MainPanel.eqContainerChanged with a DialogEvent kind. The static lastEquationPanel records which
 * panel last received the yellow highlight, so focusing another panel can clear it. The lock flag
 * makes the listeners ignore changes the panel makes to its own controls, and many setters post
 * their UI work with Platform.runLater so they can be called from other threads.
 */
package soltevan.calculator.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class EquationPanel extends GridPane {

	/**
	 * Shared by every panel: the panel that was last highlighted. It is cleared by
	 * clearHighlightedTextFields and by handleSlider, and replaced by updateHighlightedTextFields.
	 */
	private static EquationPanel lastEquationPanel;
	
	@FXML
	private CheckBox eqCheckBox;

	@FXML
	private TextField eqTextField1;

	@FXML
	private TextField eqTextField2;

	@FXML
	private TextField eqTextField3;
	
	@FXML
	private TextField eqResultTextField;

	@FXML
	private Label xLabel;

	@FXML
	private Label yLabel;

	@FXML
	private Label zLabel;

	@FXML
	private Label xEqual;

	@FXML
	private Label yEqual;

	@FXML
	private Label zEqual;

	@FXML
	private Circle eqColorPanel;

	@FXML
	private TextField minTextField;

	@FXML
	private TextField maxTextField;

	@FXML
	private Button left;

	@FXML
	private Button right;

	@FXML
	private Slider slider;

	@FXML
	private ToggleButton animButton;

	@FXML
	private Button copyButton;
	
	/**
	 * Swatch colors used by updateEqPanelColor: one color gives a solid fill, none gives grey, and
	 * two or more give a gradient. The field is null until setColors is called.
	 */
	private List<Color> colors;
	
	/**
	 * Variable names inserted by Ctrl+1 to Ctrl+3. It starts empty, so those shortcuts do nothing
	 * until setVariablesKeys supplies names.
	 */
	private String[] varKeys = new String[0];
	
	/**
	 * Label texts for parametric mode. Elements 0 and 1 are read whenever the array is non-null;
	 * element 2 is read only when the length is above 2.
	 */
	private String[] graphVariables;
	
	/**
	 * The equation field that last had focus. It is the target of insertText and the starting
	 * point for Up/Down navigation, and it defaults to the first field.
	 */
	private TextField eqTextField;
	
	// previous min/max text  
	private String prevMinMaxText = "";

	/**
	 * Animation position in slider units, kept apart from the slider so animateSlider can advance
	 * it without reading the control. handleAnim seeds it from the slider.
	 */
	private double sliderValue;
	
	/**
	 * System.nanoTime of the previous animation step, used for the time-based step size.
	 */
	private long time;
	
	/**
	 * Animation direction, +1 or -1. It flips when the position reaches either end of the slider
	 * range.
	 */
	private int increment = 1;
	
	/**
	 * When true, the swatch gradient runs vertically from bottom to top instead of horizontally
	 * from left to right.
	 */
	private boolean isColorAlongZAxis = false;

	/**
	 * True while the panel changes its own controls, so the checkbox, text, slider and min/max
	 * handlers return early instead of reacting.
	 */
	private boolean lock = false;

	/**
	 * Ctrl+R inserts a square root sign, and Ctrl+1..3 insert the matching variable name if that
	 * many exist. Up and Down move focus through this panel's visible equation fields, then on to
	 * neighbouring panels in FunctionManager's list order.
	 */
	@FXML
	private void handleKeyPressed(KeyEvent e) {
		if (e.isControlDown()) {
			switch (e.getCode()) {
			case R:
				insertText("√");
				break;
			case DIGIT1:
				if (varKeys.length > 0)
					insertText(varKeys[0]);
				break;
			case DIGIT2:
				if (varKeys.length > 1)
					insertText(varKeys[1]);
				break;
			case DIGIT3:
				if (varKeys.length > 2)
					insertText(varKeys[2]);
				break;
			default:
			}
		} else if (e.getCode() == KeyCode.UP) {
			// Up from the first field goes to the previous panel's lowest visible field, checking
			// the third field, then the second, then the first. Nothing happens when this is the
			// first panel.
			if (eqTextField == eqTextField3) {
				eqTextField2.requestFocus();
			} else if (eqTextField == eqTextField2) {
				eqTextField1.requestFocus();
			} else {
				final ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
				int index = eqPanels.indexOf(this);
				if (index > 0) {
					EquationPanel prevEqPanel = eqPanels.get(index - 1);
					if (prevEqPanel.getEqTextField(3).isVisible()) {
						prevEqPanel.getEqTextField(3).requestFocus();
					} else if (prevEqPanel.getEqTextField(2).isVisible()) {
						prevEqPanel.getEqTextField(2).requestFocus();
					} else {
						prevEqPanel.getEqTextField(1).requestFocus();
					}

				}
			}
		} else if (e.getCode() == KeyCode.DOWN) {
			// Down stays inside this panel only when the next field is visible. Otherwise it goes
			// to the next panel's first field, or does nothing on the last panel.
			if (eqTextField == eqTextField1 && eqTextField2.isVisible()) {
				eqTextField2.requestFocus();
			} else if (eqTextField == eqTextField2 && eqTextField3.isVisible()) {
				eqTextField3.requestFocus();
			} else {
				final ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
				int index = eqPanels.indexOf(this);
				if (index < eqPanels.size() - 1) {
					EquationPanel nextEqPanel = eqPanels.get(index + 1);
					nextEqPanel.getEqTextField(1).requestFocus();

				}
			}
		}
	}
	

	/**
	 * Creates an enabled panel with only the first equation set; the other fields and min/max
	 * receive null.
	 */
	public EquationPanel(String equation) {
		this(true, equation, null, null, null, null);
	}

	public EquationPanel(boolean enable, String equation1, String equation2, String equation3, String min, String max) {
		// Loading the FXML injects the @FXML controls, so it must run before any of them is
		// touched below.
		Util.loadFXML(this, "EquationPanel.fxml");

		eqTextField = eqTextField1;
		eqCheckBox.setSelected(enable);
		eqTextField1.setText(equation1);
		eqTextField2.setText(equation2);
		eqTextField3.setText(equation3);
		minTextField.setText(min);
		maxTextField.setText(max);

		// Starts in plain mode with the extra fields, labels, swatch and slider controls hidden.
		// setParametric, setSliderMode and setColorVisible show them later.
		Util.setVisible(false, eqColorPanel, minTextField, maxTextField, left, right, slider, animButton, eqTextField2, eqTextField3,
				xLabel, yLabel, zLabel, xEqual, yEqual, zEqual);

		// Binding managed to visible makes a hidden control give up its grid space instead of
		// leaving a gap.
		bindManagedVisibility(eqColorPanel);
		bindManagedVisibility(xLabel);
		bindManagedVisibility(yLabel);
		bindManagedVisibility(zLabel);
		bindManagedVisibility(xEqual);
		bindManagedVisibility(yEqual);
		bindManagedVisibility(zEqual);
		bindManagedVisibility(eqTextField2);
		bindManagedVisibility(eqTextField3);
		bindManagedVisibility(eqResultTextField);
		bindManagedVisibility(copyButton);
		bindManagedVisibility(minTextField);
		bindManagedVisibility(maxTextField);
		bindManagedVisibility(left);
		bindManagedVisibility(right);
		bindManagedVisibility(slider);
		bindManagedVisibility(animButton);

		eqCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> handleCheckBox());

		// Each text change starts a new thread that runs handleTextField, so MainPanel is notified
		// off the FX application thread.
		ChangeListener<String> changeListener = (observable, oldValue,
				newValue) -> new Thread(this::handleTextField).start();

		// Shared by the three equation fields and the min/max fields, and ignored while a file is
		// loading. It fires on both gain and loss of focus; when neither extra field is focused,
		// the first field becomes current.
		ChangeListener<Boolean> focusListener = (observable, oldValue, newValue) -> {
			if (MainPanel.getInstance().isFileLoading())
				return;
			if (eqTextField2.focusedProperty().get())
				eqTextField = eqTextField2;
			else if (eqTextField3.focusedProperty().get())
				eqTextField = eqTextField3;
			else
				eqTextField = eqTextField1;
			updateHighlightedTextFields();
			MainPanel.getInstance().eqContainerChanged(this, DialogEvent.GAINED_FOCUS);
		};

		// smaller top margin for the extra eq text fields in the small theme
		Insets margin = GridPane.getMargin(eqTextField2);

		// The top inset is 2 px in the small theme and 5 px otherwise.
		int top = Config.getInstance().isThemeSmall() ? 2 : 5;

		GridPane.setMargin(eqTextField2, new Insets(top, margin.getRight(), margin.getBottom(), margin.getLeft()));
		GridPane.setMargin(eqTextField3, new Insets(top, margin.getRight(), margin.getBottom(), margin.getLeft()));

		eqTextField1.textProperty().addListener(changeListener);
		eqTextField2.textProperty().addListener(changeListener);
		eqTextField3.textProperty().addListener(changeListener);

		eqTextField1.focusedProperty().addListener(focusListener);
		eqTextField2.focusedProperty().addListener(focusListener);
		eqTextField3.focusedProperty().addListener(focusListener);
		minTextField.focusedProperty().addListener(focusListener);
		maxTextField.focusedProperty().addListener(focusListener);

		slider.valueProperty().addListener(observable -> handleSlider());
		
		
		// Separate min/max focus handlers: gaining focus records the text as last valid, and
		// losing focus commits it.
		minTextField.focusedProperty().addListener((observable, oldValue, newValue) -> commitMinMaxLostFocus(minTextField, newValue));

		maxTextField.focusedProperty().addListener((observable, oldValue, newValue) -> commitMinMaxLostFocus(maxTextField, newValue));

		// Restores the caret and selection when a field regains focus other than by a recent mouse
		// press.
		new TextFieldCaretWatcher(eqTextField1);
		new TextFieldCaretWatcher(eqTextField2);
		new TextFieldCaretWatcher(eqTextField3);

	}
	
	 private void bindManagedVisibility(Node node) {
	     node.managedProperty().bind(node.visibleProperty());
	 }

	/**
	 * Enter in an equation field.
	 */
	@FXML
	private void handleTextFieldAction() {
		MainPanel.getInstance().eqContainerChanged(this, DialogEvent.ENTER_PRESSED);
	}

	private void handleTextField() {
		if (lock)
			return;

		MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
	}

	/**
	 * Runs from FXML and from the checkbox listener. The lock stops re-entry when setEqEnabled
	 * sets the checkbox itself. Focus leaves the fields before they are enabled or disabled, and
	 * MainPanel is told last.
	 */
	@FXML
	private void handleCheckBox() {
		if (lock)
			return;
		unfocus();
		setEqEnabled(eqCheckBox.isSelected());
		MainPanel.getInstance().eqContainerChanged(this, DialogEvent.CHECK_MARK);
	}

	public CheckBox getEqCheckBox() {
		return eqCheckBox;
	}

	public TextField getEqTextFieldCurrent() {
		return eqTextField;
	}

	/**
	 * Maps 1–3 to the equation fields; any other index returns null.
	 */
	public TextField getEqTextField(int equationIndex) {
		if (equationIndex == 1)
			return eqTextField1;
		else if (equationIndex == 2)
			return eqTextField2;
		else if (equationIndex == 3)
			return eqTextField3;
		else
			return null;
	}

	/**
	 * Clears the previous panel's highlight and makes this panel the last one. The yellow
	 * background is applied only when the equation is enabled, but this panel is recorded either
	 * way.
	 */
	private void updateHighlightedTextFields() {

		if (lastEquationPanel != null)
			lastEquationPanel.setTextBackground(false);

		if (eqCheckBox.isSelected())
			setTextBackground(true);
		lastEquationPanel = this;
	}

	public static void clearHighlightedTextFields() {
		if (lastEquationPanel != null)
			lastEquationPanel.setTextBackground(false);
		lastEquationPanel = null;
	}

	/**
	 * If focus is elsewhere, such as on an on-screen key, the caret moves to the end so the text
	 * is appended. The left-arrow character acts as backspace instead of being inserted.
	 */
	void insertText(String txt) {
		if (MainApplication.getStage().getScene().getFocusOwner() != eqTextField)
			eqTextField.positionCaret(eqTextField.getText().length());

		if (txt.equals("\u2190")) {
			eqTextField.deletePreviousChar();
		} else {
			eqTextField.insertText(eqTextField.getCaretPosition(), txt);
		}
	}

	public TextField getEqResultTextField() {
		return eqResultTextField;
	}

	// sets equation result text field visible
	public void setResultVisible(boolean b) {
		eqResultTextField.setVisible(b);
		copyButton.setVisible(b);
	}
	
	// sets the visibility of color field
	public void setColorVisible(boolean b) {
		Platform.runLater( () -> eqColorPanel.setVisible(b));
	}

	/**
	 * With more than two colors, the first stop sits at 0.2, the last at 0.8, and the inner stops
	 * cluster near 0.5 by 0.5 + sign(d)·d² with d = (i − n/2)/n and n = size − 1. For five colors,
	 * the inner stops land at 0.4375, 0.5 and 0.5625. Two colors use 0.3 and 0.7.
	 */
	private void updateEqPanelColor() {
		Paint color;
		if (colors.size() == 1) {
			color = colors.get(0);
		} else {
			double endY = 0, endX = 0, startY = 0, startX = 0;
			if (isColorAlongZAxis)
				startY = 1;
			else
				endX = 1;
			if (colors.isEmpty()) {
				color = Color.GREY;
			} else {
				Stop[] dist;
				if (colors.size() == 2) {
					dist = new Stop[2];
					dist[0] = new Stop(0.3f, colors.get(0));
					dist[1] = new Stop(0.7f, colors.get(1));
				} else {
					dist = new Stop[colors.size()];
					dist[0] = new Stop(0.2f, colors.get(0));
					for (int i = 1, n = dist.length - 1; i < n; ++i) {
						final double d = (i - n / 2.0) / n;
						dist[i] = new Stop((float) (0.5 + Math.signum(d) * d * d), colors.get(i));
					}
					dist[dist.length - 1] = new Stop(0.8f, colors.get(colors.size() - 1));
				}
				color = new LinearGradient(startX, startY, endX, endY, true, CycleMethod.NO_CYCLE, dist);
			}
		}
		// Only the fill is posted to the FX thread; the paint itself is built on the calling
		// thread.
		Platform.runLater( () -> eqColorPanel.setFill(color));
	}

	public void setColors(List<Color> colors, boolean isColorAlongZAxis) {
		this.colors = colors;
		this.isColorAlongZAxis = isColorAlongZAxis;
		updateEqPanelColor();
	}

	/**
	 * Fills the labels from graphVariables, then shows the x and y labels and the second field in
	 * parametric mode, plus the z label and third field only when it is also 3D.
	 */
	public void setParametric(boolean parametric, boolean is3D) {
		Platform.runLater( () -> {
			if (graphVariables != null) {
				xLabel.setText(graphVariables[0]);
				yLabel.setText(graphVariables[1]);
			}
			if (graphVariables != null && graphVariables.length > 2)
				zLabel.setText(graphVariables[2]);
			xLabel.setVisible(parametric);
			yLabel.setVisible(parametric);
			zLabel.setVisible(parametric && is3D);

			xEqual.setVisible(parametric);
			yEqual.setVisible(parametric);
			zEqual.setVisible(parametric && is3D);

			eqTextField2.setVisible(parametric);
			eqTextField3.setVisible(parametric && is3D);
		});
	}

	// toggles slider mode
	public void setSliderMode(boolean sliderMode) {
		Platform.runLater( () -> {
			minTextField.setVisible(sliderMode);
			maxTextField.setVisible(sliderMode);
			left.setVisible(sliderMode);
			right.setVisible(sliderMode);
			slider.setVisible(sliderMode);
			animButton.setVisible(sliderMode);

			// turn off color panel, parametric label on slider mode
			eqColorPanel.setVisible(eqColorPanel.isVisible() && !sliderMode);
			xLabel.setVisible(xLabel.isVisible() && !sliderMode);
			eqResultTextField.setVisible(eqResultTextField.isVisible() && !sliderMode);
		});
	}

	// highlight equation text field to yellow
	public void setTextBackground(boolean focused) {
		// The first field is always highlighted. The other equation fields and min/max are
		// highlighted only when License.isGC3() is true.
		Util.addRemoveStyleClass(focused, eqTextField1, "equationPanelYellow");
		if (License.isGC3()) {
			Util.addRemoveStyleClass(focused, eqTextField2, "equationPanelYellow");
			Util.addRemoveStyleClass(focused, eqTextField3, "equationPanelYellow");
			Util.addRemoveStyleClass(focused, minTextField, "equationPanelYellow");
			Util.addRemoveStyleClass(focused, maxTextField, "equationPanelYellow");
		}
	}

	public void setGraphVariables(String[] graphVariables) {
		this.graphVariables = graphVariables;
	}

	

	public void setVariablesKeys(String varKeys[]) {
		this.varKeys = varKeys;
	}

	/**
	 * The lock keeps the checkbox listener from calling handleCheckBox again while the checkbox
	 * and the controls are updated.
	 */
	public void setEqEnabled(boolean enabled) {
		lock = true;
		eqCheckBox.setSelected(enabled);
		eqTextField1.setDisable(!enabled);
		eqTextField2.setDisable(!enabled);
		eqTextField3.setDisable(!enabled);
		eqResultTextField.setDisable(!enabled);
		minTextField.setDisable(!enabled);
		maxTextField.setDisable(!enabled);
		left.setDisable(!enabled);
		right.setDisable(!enabled);
		slider.setDisable(!enabled);
		animButton.setDisable(!enabled);
		lock = false;
	}

	@Override
	public String toString() {
		return eqTextField1.getText();
	}

	// focus lost/gained callback to prevent caret from wildly changing event after focus gained again.
	static class TextFieldCaretWatcher {
		private TextField field;
		private IndexRange oldSelection;
		private int oldCaretPos;

		// to determine whether user has clicked the mouse recently
		private static long mouseClickTime = System.currentTimeMillis();

		TextFieldCaretWatcher(TextField field) {
			this.field = field;

			field.setOnMousePressed(e -> mouseClickTime = System.currentTimeMillis());

			// Loss of focus saves the caret and selection. Gain of focus restores them later
			// through runLater, after the current focus event has finished.
			field.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
				boolean justLostFocus = wasFocused && !isFocused;
				boolean justGainedFocus = !wasFocused && isFocused;
				if (justLostFocus) {
					oldCaretPos = field.getCaretPosition();
					oldSelection = field.getSelection();
				} else if (justGainedFocus) {
					Platform.runLater(this::bringBackState);
				}
			});
		}

		/**
		 * A mouse press within the last 500 ms leaves the caret where the click put it. Otherwise
		 * it re-selects from the old selection start to the old caret position, or just places the
		 * caret when there was no selection.
		 */
		private void bringBackState() {
			if (System.currentTimeMillis() - mouseClickTime < 500) {
				// recently clicked
				return;
			}

			if (oldSelection != null && oldSelection.getLength() > 0) {
				field.selectRange(oldSelection.getStart(), oldCaretPos);
			} else {
				field.selectRange(oldCaretPos, oldCaretPos);
			}
		}
	}

	@FXML
	private void handleLeft() {
		slider.decrement();
	}

	@FXML
	private void handleRight() {
		slider.increment();
	}

	/**
	 * Moving the slider clears the highlight and FunctionManager's current panel. It then writes
	 * "name=value" into the first field unless the text is unchanged, and that write fires the
	 * text listener that notifies MainPanel.
	 */
	private void handleSlider() {
		if (lock)
			return;
		if (lastEquationPanel != null) {
			lastEquationPanel.setTextBackground(false);
			lastEquationPanel = null;

			FunctionManager.getInstance().setCurrentEqPanel(null);
		}

		String eqText = convertSliderToVariable(slider.getValue());
		if (eqTextField1.getText().equals(eqText))
			return;
		eqTextField1.setText(eqText);
	}

	/**
	 * Enter in a min/max field commits it and shows a warning if the text is invalid.
	 */
	@FXML
	private void handleMinMax(ActionEvent e) {
		commitMinMaxChange(true);
	}

	public String getMinText() {
		return minTextField.getText();
	}

	public void setMinText(String text) {
		Platform.runLater( () -> minTextField.setText(text));
	}

	public String getMaxText() {
		return maxTextField.getText();
	}

	public void setMaxText(String text) {
		Platform.runLater( () -> maxTextField.setText(text));
	}

	public ToggleButton getAnimButton() {
		return animButton;
	}

	/**
	 * Starting the animation commits pending min/max text and seeds sliderValue from the thumb so
	 * stepping continues from there, then notifies MainPanel. Deselecting does nothing here.
	 */
	@FXML
	private void handleAnim() {
		if (animButton.isSelected()) {
			commitMinMaxChange(false);
			sliderValue = slider.getValue();
			MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
		}
	}

	@FXML
	private void handleCopy() {
		eqResultTextField.selectAll();
		eqResultTextField.copy();
	}

	/**
	 * Inverse of convertSliderToVariable: it maps a value in [min, max] to a slider position
	 * truncated to int. For example, with min 0, max 10 and a slider max of 100, the value 2.5
	 * gives 25. If parsing fails, the stack trace is printed and the slider is left as it was.
	 */
	public void setSliderValue(double value) {
		lock = true;
		try {
			double min = Util.createNumberBig(minTextField.getText()).doubleValue();
			double max = Util.createNumberBig(maxTextField.getText()).doubleValue();
			int sliderValue = (int) (slider.getMax() * (value - min) / (max - min));
			if (sliderValue != slider.getValue()) {
				Platform.runLater( () -> {
					lock = true;
					slider.setValue(sliderValue);
					lock = false;
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lock = false;
	}


	// advances the slider one animation step and returns the resulting equation text
	public String animateSlider(int steps) {
		// The direction flips only at an exact end; the clamping below ensures the position lands
		// exactly on the end.
		if (sliderValue == slider.getMax())
			increment = -1;
		else if (sliderValue == slider.getMin())
			increment = 1;
		long newTime = System.nanoTime();
		double inc;
		// With steps = 0 the step is time-based: elapsed nanoseconds divided by 20 ms, truncated,
		// and at least 1, so a 50 ms gap moves 2 units. Otherwise the step is sliderMax/steps, for
		// example 100/50 = 2.
		if (steps == 0) {
			inc = (int) (increment * Math.max(1, ((newTime - time) / 20000000)));
		} else {
			inc = increment * slider.getMax() / steps;
		}
		time = newTime;

		sliderValue += inc;
		if (sliderValue < slider.getMin())
			sliderValue = slider.getMin();
		else if (sliderValue > slider.getMax())
			sliderValue = slider.getMax();

		// When the text would not change, the UI update is skipped. Otherwise the slider and field
		// are updated on the FX thread under the lock, so handleSlider ignores the slider move.
		final String eqText = convertSliderToVariable(sliderValue);
		if (eqTextField1.getText().equals(eqText))
			return eqText;

		Platform.runLater( () -> {
			lock = true;
			slider.setValue(sliderValue);
			eqTextField1.setText(eqText);
			lock = false;
		});
		return eqText;
	}

	
	/**
	 * Maps the slider position linearly as position/sliderMax·(max−min)+min, using the configured
	 * MathContext. With min −10, max 10, a slider max of 100 and position 25, the value is −5. The
	 * trimmed text before '=' is kept as the name, so "b = 3" becomes "b=-5". If that text is not
	 * a valid variable name, "a" is appended to it, which gives just "a" when there is no '='.
	 */
	protected String convertSliderToVariable(double sliderValue) {
		// determine variable for slider from equation (ex: x=-6.123)
		BigDecimal min = Util.createNumberBig(minTextField.getText());
		BigDecimal max = Util.createNumberBig(maxTextField.getText());
		final MathContext mc = Config.getInstance().getMathContext();
		BigDecimal diff = max.subtract(min, mc);
		BigDecimal value = BigDecimal.valueOf(sliderValue).divide(BigDecimal.valueOf(slider.getMax()), mc).multiply(diff, mc).add(min, mc);
	
		String text = eqTextField1.getText();
		StringBuilder result = new StringBuilder();
		final int indexOfEq = text.indexOf('=');
		if (indexOfEq != -1)
			result.append(text.substring(0, indexOfEq).trim());
		if (!MathExpression.isValidVarName(result.toString()))
			result.append("a");
		result.append('=').append(Util.roundCalResult(Evaluator.getInstance().getMath().createNumber(value)));
		return result.toString();
	}

	
	/**
	 * Runs when popError is set, or when the text differs from the last valid text and the field
	 * is min or max. A parse success records the text and notifies MainPanel. On failure it shows
	 * a warning under the lock if popError is set, and otherwise reverts the field to the last
	 * valid text.
	 */
	public void commitMinMaxChange(TextField minMaxTextField, boolean popError) {
		String text = minMaxTextField.getText();
		if (popError || (!text.equals(prevMinMaxText) && (minMaxTextField == minTextField || minMaxTextField == maxTextField))) {
			try {
				Evaluator.getInstance().getMath().createNumber(text);
				prevMinMaxText = text;
				MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
			} catch (Exception e) {
				if (popError) {
					lock = true;
					Util.reportWarning("Invalid number: " + text);
					lock = false;
				} else {
					minMaxTextField.setText(prevMinMaxText);
				}
			}
		}
	}
	
	/**
	 * On gaining focus, the text is remembered as last valid only if it parses, and the field is
	 * selected whole; a parse failure is ignored. On losing focus, the change is committed without
	 * a warning.
	 */
	public void commitMinMaxLostFocus(TextField minMaxTextField, boolean gainedFocus) {
		if (lock) return;
		if (gainedFocus) {
			try {
				String text = minMaxTextField.getText();
				Evaluator.getInstance().getMath().createNumber(text);
				prevMinMaxText = text;
				minMaxTextField.selectAll();
			} catch (Exception e) {
			}
			
		} else {
			commitMinMaxChange(minMaxTextField, false);
		}
	}

	/**
	 * Commits whichever of min or max has focus, and does nothing when neither does.
	 */
	public void commitMinMaxChange(boolean popError) {
		if (minTextField.focusedProperty().get())
			commitMinMaxChange(minTextField, popError);
		else if (maxTextField.focusedProperty().get())
			commitMinMaxChange(maxTextField, popError);
	}

	// make all text fields to be unfocused, but doesn't delete yellow background.
	private void unfocus() {
		MainApplication.getStage().getScene().getRoot().requestFocus();
	}

}

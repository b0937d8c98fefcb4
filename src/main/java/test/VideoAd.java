/*
 * Runs a timed, scripted sequence of equation edits on a background thread. The pacing comes
 * entirely from Thread.sleep calls, with a longer pause wherever a script string contains '|'. For
 * each edit, the code looks up an equation panel through FunctionManager's shared list, focuses
 * that panel's current text field and places its caret.
 */
package test;

import java.util.ArrayList;

import javafx.scene.control.TextField;

import javax.swing.text.BadLocationException;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.FunctionManager;

public class VideoAd {

	public static void start() {
		// Sleeping on a separate thread keeps the caller from blocking; any exception is printed
		// and ends the sequence.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					startExample2();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static void startExample1() throws Exception {
		typeNewEquation("principal=|10,000");
		typeNewEquation("rate=|5.25%");
		typeNewEquation("n=30");
		typeNewEquation("total|=|principal*|(1+rate)|^n", false);

		//select the equations for rate and principal and change them
		select(0, 10, -1);
		typeEquation("25,000");
		select(2, 5, -1);
		typeEquation("7.05%");
	}

	private static void startExample2() throws Exception {
		// With the 2 s wait in start, the first step begins at least 5 s after start is called.
		Thread.sleep(3000);
		typeNewEquation("stocksN=|200");
		typeNewEquation("buyPrice=|242.80");
		typeNewEquation("sellPrice=|247.00");
		typeNewEquation("brokerFee=7");
		typeNewEquation("profit=|(sellPrice-buyPrice)*|stocksN-|brokerFee*2");
		typeNewEquation("profitPercentage=|profit/|(buyPrice*stocksN+|brokerFee*2)*100", false);

		//select the equations for stocksN and sellPrice and change them
		select(0, 8, -1);
		typeEquation("400");
		select(2, 10, -1);
		typeEquation("250.88");
	}

	// Focuses equation i (-1 = last) and paces a selection from start to end (-1 = end of text)
	private static void select(int i, int start, int end) throws Exception {
		Thread.sleep(500);
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		// Only -1 maps to the last panel; any other out-of-range index throws from ArrayList.get.
		if (i == -1) {
			i = eqPanels.size() - 1;
		}
		EquationPanel equationPanel = eqPanels.get(i);
		TextField eqTextField = equationPanel.getEqTextFieldCurrent();

		if (start == -1) {
			start = eqTextField.getText().length();
		}

		if (end == -1) {
			end = eqTextField.getText().length();
		}

		eqTextField.requestFocus();
		Thread.sleep(500);
		eqTextField.positionCaret(start);

		// Sleeps 50 ms per character selected, so on an 11-character text with start 8 and end -1
		// it waits 150 ms, then 1000 ms more below.
		for (int x = start + 1; x <= end; x++) {
			Thread.sleep(50);
		}

		if (start != end) {
			Thread.sleep(1000);
		}
	}

	private static void typeNewEquation(String str) throws Exception {
		typeNewEquation(str, true);
	}

	/**
	 * Waits 500 ms both before and after pacing str.
	 */
	private static void typeNewEquation(String str, boolean newLine) throws Exception {
		Thread.sleep(500);
		typeEquation(str);
		Thread.sleep(500);
		FunctionManager fm = FunctionManager.getInstance();
		ArrayList<EquationPanel> eqPanels = fm.getEqPanels();
	}

	// Paces typing of str; a '|' marks a longer pause
	public static void typeEquation(String str) throws InterruptedException, BadLocationException {
		// For "stocksN=|200", 11 characters at 100 ms plus one '|' at 500 ms gives 1600 ms.
		for (int x = 0; x < str.length(); x++) {
			if (str.charAt(x) == '|') {
				Thread.sleep(500);
			} else {
				Thread.sleep(100);
			}
		}
	}
}

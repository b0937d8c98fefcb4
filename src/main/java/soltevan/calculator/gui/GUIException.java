/*
 * Checked exception that carries only a message and no cause.
 */
package soltevan.calculator.gui;

public class GUIException extends Exception {

    public GUIException(String msg) {
        super(msg);
    }
}

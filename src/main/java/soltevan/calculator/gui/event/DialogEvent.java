/*
 * Names the kinds of dialog interaction that listeners can be told about.
 */
package soltevan.calculator.gui.event;

public enum DialogEvent {
    ENTER_PRESSED,
    KEY_PRESSED,
    LOST_FOCUS,
    GAINED_FOCUS,
    CHECK_MARK,
    TABLE_PRESSED,
    ADJUST_SIZE,
    DOUBLE_CLICK
}

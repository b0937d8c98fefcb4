/*
 * Carries a BigDecimal value from a source object to value-change listeners, with a flag that
 * tells whether the value is final or still in progress. Both fields can be changed after
 * construction through their setters.
 */
package soltevan.calculator.gui.event;

import java.math.BigDecimal;
import java.util.EventObject;

public class ValueChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private BigDecimal value;
    private boolean finalized;

    public ValueChangeEvent(final Object source, BigDecimal value) {
        super(source);
        this.value = value;
        // Without the flag argument the event counts as finalized.
        finalized = true;
    }

    public ValueChangeEvent(final Object source, BigDecimal value, boolean finalized) {
        super(source);
        this.value = value;
        this.finalized = finalized;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public boolean isFinalized() {
        return finalized;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }
}

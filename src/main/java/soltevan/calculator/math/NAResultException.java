package soltevan.calculator.math;

/**
 *
 * Thrown when an expression has no result (a missing value, an undefined operation)
 */
public class NAResultException extends RuntimeException {

    /**
     * Unchecked, so evaluation code throws it without declaring it; FunctionManager shows its
     * message on the line.
     */
    private static final long serialVersionUID = 1L;

    public NAResultException() {
        super();
    }

    public NAResultException(String message) {
        super(message);
    }
}

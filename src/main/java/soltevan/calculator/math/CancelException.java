package soltevan.calculator.math;

/**
 * Unchecked exception thrown by checkThread to abort a calculation. ComputeThread.run discards it
 * silently.
 */
public class CancelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new exception with {@code null} as its detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link #initCause}.
	 */
	public CancelException() {
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by
	 * a call to {@link #initCause}.
	 *
	 * @param message the detail message. The detail message is saved for
	 *                later retrieval by the {@link #getMessage()} method.
	 */
	public CancelException(String message) {
		super(message);
	}

}

/*
 * The agent's unchecked error: its message is what a client or a script is shown.
 */
package inform.adt;

public class InformException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InformException(String message) {
		super(message);
	}

	public InformException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns the exception itself when it already is an InformException, otherwise one that keeps
	 * its message and cause.
	 */
	public static InformException wrap(Throwable e) {
		if (e instanceof InformException ie) {
			return ie;
		}
		return new InformException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}
}

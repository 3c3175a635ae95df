/*
 * Ends a request that was already answered (or that is to be dropped) without a further reply.
 */
package inform.agent;

public class CancelRequestException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CancelRequestException(String message) {
		super(message);
	}
}

/*
 * A tagged stream that does not hold what its reader asks for.
 */
package inform.adt.taggedio;

import java.io.IOException;

public class TaggedReaderException extends IOException {
	private static final long serialVersionUID = 1L;

	public TaggedReaderException(String message) {
		super(message);
	}
}

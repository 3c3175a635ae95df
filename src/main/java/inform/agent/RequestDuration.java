/*
 * How long a request is expected to run; the session logs requests that run longer.
 */
package inform.agent;

public enum RequestDuration {
	SHORT(1000),
	NORMAL(10_000),
	COMPLEX(60_000);

	/** Milliseconds after which a run is logged as slow. */
	public final long expectedMillis;

	RequestDuration(long expectedMillis) {
		this.expectedMillis = expectedMillis;
	}
}

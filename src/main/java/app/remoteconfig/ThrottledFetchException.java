package app.remoteconfig;

/**
 * Thrown when a fetch was throttled.
 */
public class ThrottledFetchException extends RemoteConfigException {
	/** How long the client is throttled. */
	private final long throttleDuration;

	/**
	 * Uses the default message. The duration is stored as given, with no range check.
	 */
	public ThrottledFetchException(long throttleDuration) {
		this("Fetch was throttled.",throttleDuration);
	}

	public ThrottledFetchException(String detailMessage,long throttleDuration) {
		super(detailMessage);
		this.throttleDuration = throttleDuration;
	}
}

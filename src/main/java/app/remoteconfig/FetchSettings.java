package app.remoteconfig;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

/**
 * Settings for fetching Remote Config values: the fetch timeout and the minimum interval between
 * fetches.
 */
public class FetchSettings {
	/** The timeout for fetching configs. */
	private final long fetchTimeout;

	/** The minimum interval between fetch requests. */
	private final long minimumFetchInterval;

	/**
	 * Copies both longs, so later changes to the builder never alter an already built instance.
	 * The interval default comes from ConfigFetchHandler.
	 */
	private FetchSettings(Builder builder) {
		this.fetchTimeout = builder.fetchTimeout;
		this.minimumFetchInterval = builder.minimumFetchInterval;
	}

	/** A Builder class to create instances of {@link FetchSettings}. */
	public static class Builder {
		/** The fetch timeout, 60 by default. */
		private long fetchTimeout = 60L;

		/** The minimum interval between fetch requests. */
		private long minimumFetchInterval = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

		/**
		 * Sets the fetch timeout.
		 *
		 * @param fetchTimeout the fetch timeout. This value must be a non-negative number.
		 * @return the current {@code Builder}
		 * @throws IllegalArgumentException if the provided {@code long} is negative
		 */
		public Builder setFetchTimeout(long fetchTimeout) throws IllegalArgumentException {
			// Zero passes this check. Only negative values are rejected, and the stored value is
			// left unchanged when they are.
			if (fetchTimeout < 0) {
				throw new IllegalArgumentException(String.format(
						"Fetch connection timeout has to be a non-negative number. %d is an invalid argument",
						fetchTimeout));
			}

			this.fetchTimeout = fetchTimeout;
			return this;
		}

		/**
		 * Sets the minimum time interval between fetches.
		 *
		 * @param minimumFetchInterval the minimum interval between fetches. This value must be a
		 *     non-negative number.
		 * @return the current {@code Builder}
		 * @throws IllegalArgumentException if the provided {@code long} is negative
		 */
		public Builder setMinimumFetchInterval(long minimumFetchInterval) {
			// Same rule as the timeout: zero is accepted, negatives throw and leave the previous
			// value in place.
			if (minimumFetchInterval < 0) {
				throw new IllegalArgumentException(
						"Minimum interval between fetches has to be a non-negative number. "
								+ minimumFetchInterval + " is an invalid argument");
			}

			this.minimumFetchInterval = minimumFetchInterval;
			return this;
		}

		/**
		 * Creates a {@link FetchSettings} whose configurations match the current {@code Builder}
		 * configurations.
		 *
		 * @return a {@code FetchSettings} object whose configurations match the current {@code Builder}
		 *     configurations.
		 */
		public FetchSettings build() {
			// Can be called repeatedly. Each call snapshots the builder's current values into a
			// new object.
			return new FetchSettings(this);
		}
	}
}

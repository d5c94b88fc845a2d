package app.remoteconfig;

/**
 * Remote Config exception that carries a status code.
 */
public class FetchHttpException extends RemoteConfigException {
	/** The status code associated with this error. */
	private final int statusCode;

	/**
	 * The status code is kept exactly as passed. Any int is accepted, even one outside the usual
	 * HTTP range.
	 */
	public FetchHttpException(int statusCode, String detailMessage) {
		super(detailMessage);
		this.statusCode = statusCode;
	}

	public FetchHttpException(int statusCode, String detailMessage,Throwable cause) {
		super(detailMessage,cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return this.statusCode;
	}
}

/*
 * Remote Config exception subtype whose constructors forward a message and optional cause to its
 * parent.
 */
package app.remoteconfig;

public class RemoteConfigInternalException extends RemoteConfigException {
	public RemoteConfigInternalException(String detailMessage) {
		super(detailMessage);
	}

	public RemoteConfigInternalException(String detailMessage, Throwable cause) {
		super(detailMessage,cause);
	}
}

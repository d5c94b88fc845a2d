/*
 * Base type for Remote Config errors; both constructors pass the message and optional cause
 * straight to BaseException.
 */
package app.remoteconfig;

import app.core.BaseException;

/**
 * Base class for Remote Config exceptions.
 */
public class RemoteConfigException extends BaseException {
	public RemoteConfigException(String detailMessage) {
		super(detailMessage);
	}

	public RemoteConfigException(String detailMessage,Throwable cause) {
		super(detailMessage,cause);
	}
}

package app.remoteconfig;

/**
 * Objects that implement this interface can provide a status code.
 */
public interface StatusCodeProvider {
	/** Gets the status code associated with the object. */
	int getStatusCode();
}

package app.remoteconfig;

/**
 * The value for a key in Remote Config. Provides access to the value in a variety of formats.
 */
public interface ConfigValue {
	/** Gets the source of the value. */
	int getSource();

	/** Gets the value as a string. */
	String asString();

	/**
	 * Gets the value as a {@code long}.
	 *
	 * @throws IllegalArgumentException if the value cannot be represented as a long.
	 */
	long asLong() throws IllegalArgumentException;

	/**
	 * Gets the value as a {@code double}.
	 *
	 * @throws IllegalArgumentException if the value cannot be represented as a double.
	 */
	double asDouble() throws IllegalArgumentException;

	/**
	 * Gets the value as a {@code boolean}.
	 *
	 * @throws IllegalArgumentException if the value cannot be represented as a boolean.
	 */
	boolean asBoolean() throws IllegalArgumentException;
}

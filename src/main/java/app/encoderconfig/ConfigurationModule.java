/*
 * Registers a group of encoders on any Configurable builder in one call.
 */
package app.encoderconfig;

/**
 * A set of encoders, registered together on a builder.
 */
public interface ConfigurationModule {
    void configure(Configurable<?> builder);
}

package provider;

import javax.inject.Provider;

/**
 * A provider of the performance library's objects: javax.inject's Provider.
 */
public interface InstanceProvider<T> extends Provider<T> {
}

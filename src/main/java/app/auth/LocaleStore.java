/*
 * A mutable static country code, "US" by default, shared across the app.
 */
package app.auth;

/**
 * The user's country (ISO 3166 alpha-2), set by LocalizationHelper and used to format numbers.
 */
public class LocaleStore {

    public static String countryCode = "US";
}

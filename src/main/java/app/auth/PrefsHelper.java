/*
 * Wraps SharedPreferences reads so that a null preferences object, or a key holding another type,
 * gives the caller's default instead of an exception. It also builds the encrypted preferences
 * file. That file is opened with an AES-256-GCM master key and encrypts keys with AES-256-SIV and
 * values with AES-256-GCM.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Preference reads that give the default for a missing file, a missing key or a value stored
 * under another type, and the encrypted preferences that hold the password and hostname.
 */
public class PrefsHelper {

    private static final String ENCRYPTED_PREFS_FILE = "encrypted_preferences";

    public static String getStringSafe(SharedPreferences prefs, String key, String defValue) {
        // Only ClassCastException is caught: a value stored under another type, such as an int
        // read as a string, returns the default.
        try {
            return prefs == null ? defValue : prefs.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static int getIntSafe(SharedPreferences prefs, String key, int defValue) {
        try {
            return prefs == null ? defValue : prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static boolean getBooleanSafe(SharedPreferences prefs, String key, boolean defValue) {
        try {
            return prefs == null ? defValue : prefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static boolean getBoolean(SharedPreferences prefs, String key, boolean defValue) {
        return getBooleanSafe(prefs, key, defValue);
    }

    public static SharedPreferences getEncryptedPrefs(Context context) throws GeneralSecurityException, IOException {
        // The master key is built on every call. A keystore failure reaches the caller as a
        // GeneralSecurityException or IOException, and the caller must handle both.
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(context, ENCRYPTED_PREFS_FILE, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
}

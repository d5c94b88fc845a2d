package app.utils;

import app.auth.LocaleStore;
import app.auth.PrefsHelper;
import logging.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.List;

// ******************************************************
// * Helper class to determine and store a user's country
// * code derived from their SIM/locale or from geolocation
// ******************************************************
public class LocalizationHelper {
	private static LocationManager locationManager;

	// Queries the enabled providers but looks up no location, so this always returns null
	private static android.location.Location initLocationManager(Context context){

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		locationManager.getProviders(true);

		return null;
	}

	/**
	 * Order is SIM, then locale, then "US", so the result is never null or empty. Case can differ
	 * by source: the SIM gives a lowercase code, the locale an uppercase one.
	 */
	public static void resolveCountryCode(Context context) {
		// Check SIM first
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// If the telephony service is missing, the previous LocaleStore.countryCode stays and is
		// replaced below only when null or empty.
		if (tm != null) LocaleStore.countryCode = tm.getSimCountryIso();

		// If we had trouble getting or validating SIM cell code, use locale
		if (LocaleStore.countryCode == null || LocaleStore.countryCode.equals(""))
			LocaleStore.countryCode = context.getResources().getConfiguration().locale.getCountry();

		// If we still don't have a code, default to US
		if (LocaleStore.countryCode == null || LocaleStore.countryCode.equals(""))
			LocaleStore.countryCode = "US";
	}

	public static void detectCountryCode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Geolocation is off unless the preference is explicitly true.
		boolean geolocationEnabled = PrefsHelper.getBooleanSafe(prefs, "geolocation.enable", false);

		if (!geolocationEnabled) {
			resolveCountryCode(context);
		} else {
			// Any failure in this block falls back to the SIM/locale lookup. That includes no
			// location, a geocoder error or an empty address list from get(0).
			try {
				android.location.Location mLocation = initLocationManager(context);
				Geocoder mGeocoder = new Geocoder(context);

				Logger.logDebugTagged("LocalizationHelper", "User location: Lat" + mLocation.getLatitude() + " Lon" + mLocation.getLongitude());

				List<Address> addresses = mGeocoder.getFromLocation(
						mLocation.getLatitude(), mLocation.getLongitude(), 1);

				LocaleStore.countryCode = addresses.get(0).getCountryCode();

			} catch(Exception e) {
				e.printStackTrace();
				Logger.logErrorTagged("LocalizationHelper", "Error retrieving geolocation country code!");
				resolveCountryCode(context);
			}
		}

		// Logs whichever source produced the final value.
		Logger.logDebugTagged("LocalizationHelper", "Country Code: " + LocaleStore.countryCode);
	}
}

/*
 * Builds a one-line device description from android.os.Build fields, joined by single spaces.
 */
package device;

import android.os.Build;

public class DeviceInfo {

    /** The device for the User-Agent, such as "Google Pixel 7 Android 14". */
    public static String describe() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}

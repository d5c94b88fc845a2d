/*
 * Static checks of what the device can do and which permissions it holds, read from the package
 * manager and the SDK level.
 */
package device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class DeviceUtils {

    /** A device with an earpiece (a phone) can switch between earpiece, speaker and Bluetooth. */
    public static boolean supportsAudioRouting(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** Bluetooth devices may be listed and used: always below Android 12, else with BLUETOOTH_CONNECT. */
    public static boolean hasBluetoothPermission(Context context) {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older devices
        // pass without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
}

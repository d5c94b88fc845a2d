package logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtils {

    /**
     * This method returns whether the device is connected to the Internet.
     * @param context The application context.
     * @return True, if the device is connected to the Internet.
     */
    public static boolean isNetworkConnected(Context context){
        // Returns false when the connectivity service or the active network is missing. Otherwise
        // the result is NetworkInfo.isConnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d("NetworkUtils", "isConnectedToInternet: Check network info");
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
                return networkInfo.isConnected();
        }
        return false;
    }
}

/*
 * Callback that receives a single Uri.
 */
package app.data.convert;

import android.net.Uri;

public interface UriListener {
    void onUriReceived(Uri uri);
}

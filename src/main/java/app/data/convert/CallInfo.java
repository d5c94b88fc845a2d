/*
 * Holds the display data for one call: call ID, address, display name, number, caller ID, and a
 * photo as a URL string or a Uri. All values are set in the constructor and exposed only through
 * getters.
 */
package app.data.convert;

import android.net.Uri;

public class CallInfo {
    private String callId;
    private String address;
    private String displayName;
    private String number;
    private String callerId;
    private String photoUrl;
    private Uri photoUri;

    /**
     * Arguments are stored as given. Any of them may be null, since none is checked.
     */
    public CallInfo(String callId, String address, String displayName, String number, String callerId, String photoUrl, Uri photoUri) {
        this.callId = callId;
        this.address = address;
        this.displayName = displayName;
        this.number = number;
        this.callerId = callerId;
        this.photoUrl = photoUrl;
        this.photoUri = photoUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getAddress() {
        return address;
    }

    public String getCallId() {
        return callId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * Bundle of everything one request needs: URL, form parameters, the AuthManager success, error and
 * interceptor callbacks, a request code and an opaque tag. Every field is final and set only in
 * the constructor, and each getter returns the stored reference.
 */
package app.data.convert;

import java.util.HashMap;

import app.auth.AuthManager;

public class TaskParams {

    private final AuthManager.ResponseInterceptor interceptor;
    private final AuthManager.ErrorHandler errorCallback;
    private final AuthManager.SuccessHandler callback;
    private final HashMap<String, String> params;
    private final Object tag;
    private final int requestCode;
    private final String url;

    public TaskParams(String url, HashMap<String, String> params, AuthManager.SuccessHandler callback, AuthManager.ErrorHandler errorCallback, AuthManager.ResponseInterceptor interceptor, int requestCode, Object tag) {
        this.url = url;
        // The map is stored as given, not copied, so changes the caller makes after construction
        // show through getParams.
        this.params = params;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.interceptor = interceptor;
        this.requestCode = requestCode;
        this.tag = tag;
    }

    public AuthManager.ErrorHandler getErrorCallback() {
        return errorCallback;
    }

    public AuthManager.ResponseInterceptor getInterceptor() {
        return interceptor;
    }

    public AuthManager.SuccessHandler getCallback() {
        return callback;
    }

    public Object getTag() {
        return tag;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getUrl() { return url; }
}

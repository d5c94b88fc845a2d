package app.data.convert;

import java.util.HashMap;

import app.auth.AuthManager;

public class TaskParams {

    private final AuthManager.ResponseInterceptor errorCallback;
    private final AuthManager.ErrorHandler callback;
    private final AuthManager.SuccessHandler parser;
    private final HashMap<String, String> headers;
    private final Object tag;
    private final int requestCode;
    private final String url;

    public TaskParams(String url, HashMap<String, String> _headers, AuthManager.SuccessHandler parser, AuthManager.ErrorHandler callback, AuthManager.ResponseInterceptor errorCallback, int requestCode, Object tag) {
        this.url = url;
        headers = _headers;
        this.parser = parser;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.requestCode = requestCode;
        this.tag = tag;
    }

    public AuthManager.ErrorHandler getCallback() {
        return callback;
    }

    public AuthManager.ResponseInterceptor getErrorCallback() {
        return errorCallback;
    }

    public AuthManager.SuccessHandler getParser() {
        return parser;
    }

    public Object getTag() {
        return tag;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getUrl() { return url; }
}

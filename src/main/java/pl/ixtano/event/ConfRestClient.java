/*
 * Builds every server address from a fixed base, the current event code and an endpoint name. Each
 * request is sent as a GET through one shared asynchronous client. Results arrive later on the
 * handler the caller passes.
 */
package pl.ixtano.event;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import pl.ixtano.event.current.ConfApplication;

public class ConfRestClient {
    private static final String TAG = ConfRestClient.class.getSimpleName();

    private static final String BASE_URL = "http://event.example/devapi/";
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void getAuthorize(String password, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The password is sent as the "pass" parameter of a GET, so it is appended to the query
        // string.
        params.put("pass", password);
        get("authorize", params, handler);
    }

    public static void getVersion(AsyncHttpResponseHandler handler) {
        get("version", null, handler);
    }

    public static void getFiles(AsyncHttpResponseHandler handler) {
        get("files", null, handler);
    }

    /**
     * url is a path below the event folder and gets a trailing slash appended.
     */
    public static void getModuleOrData(String url, AsyncHttpResponseHandler handler) {
        get(url, null, handler);
    }

    public static void getEvent(AsyncHttpResponseHandler handler) {
        get(null, null, handler);
    }

    public static void setFCMToken(String fcmToken, String currentLang, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", fcmToken);
        params.put("channel", currentLang);
        get("push", params, handler);
    }

    private static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(url);
        Log.i(TAG, "GET: " + absoluteUrl);
        client.get(absoluteUrl, params, responseHandler);
    }

    private static String getAbsoluteUrl(String url) {
        // Read on every call, so a changed event code affects the next request.
        String eventCode = ConfApplication.EVENT_CODE;
        // With endpoint "version" and event code E the address is base + "E/version/". A null or
        // empty endpoint gives base + "E/", which getEvent uses for the event JSON.
        url = (url == null || url.length() == 0) ? BASE_URL + eventCode + "/" : BASE_URL + eventCode + "/" + url + "/";
        return url;
    }
}

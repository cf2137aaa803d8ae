// Stand-in for the cloud SDK's REST request class com.mitenia.aylasdk.AylaRequest (a real Volley request).
package com.mitenia.aylasdk;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the device service, sent with the signed-in session's token; the answer is
 * delivered as text on the main thread.
 */
public class AylaRequest extends Request<String> {
    private static Gson sGson;

    private final String mBody;
    private final String mAccessToken;
    private final Response.Listener<String> mListener;

    public AylaRequest(int method, String url, String body, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mBody = body;
        mListener = listener;
        mAccessToken = MiteNia.sharedInstance().accessToken();
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (mAccessToken != null) {
            headers.put("Authorization", "auth_token " + mAccessToken);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new String(response.data, StandardCharsets.UTF_8), null);
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    /**
     * Gson for the service's JSON: @Expose fields only, addresses read by AylaDeviceAddressTypeAdapter.
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(AylaDeviceAddress.class, new AylaDeviceAddress.AylaDeviceAddressTypeAdapter())
                    .create();
        }
        return sGson;
    }

    public static RequestQueue getRequestQueue() {
        return StubCloudNetwork.queue();
    }
}

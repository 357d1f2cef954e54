/*
 * Volley calls parseNetworkResponse on its worker thread; the decoded value, or a ParseError, then
 * goes to the listener or error listener given at construction.
 */
package com.bradania.android.sdk.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.Charset;

/**
 * Sends a JSON object and parses the JSON answer, array or object, as T.
 */
class ApiRequest<T> extends JsonRequest<T> {

    ApiRequest(int method, String url, JSONObject requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A null body sends no content.
        super(method, url, requestBody == null ? null : requestBody.toString(), listener, errorListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to JsonRequest's UTF-8.
            String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)));
            // The cast isn't checked here, so a T that doesn't match the JSON fails only where the
            // listener uses the value.
            return Response.success((T) new JSONTokener(json).nextValue(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}

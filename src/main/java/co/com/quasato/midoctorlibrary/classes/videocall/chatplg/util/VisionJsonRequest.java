/*
 * Volley JSON object request that also accepts a response body of exactly true, which plain JSON
 * object parsing rejects, by turning it into an object with a response field. Every other body
 * goes to the parent parser.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class VisionJsonRequest extends JsonObjectRequest {

    public VisionJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public VisionJsonRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        // No body means GET, and any body means POST.
        this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest,
                listener, errorListener);
    }
    private static final String TAG = VisionJsonRequest.class.getSimpleName();

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        try {
            // Decodes with the charset named in the response headers, falling back to
            // PROTOCOL_CHARSET.
            String jsonData = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // a bare "true" body is wrapped into a JSON object
            if (jsonData.equals("true")) {
                try {
                    // The JSONObject parser accepts single quotes, so this yields
                    // {"response":"true"} with cache headers taken from the real response. The
                    // match is exact, so true with surrounding whitespace is not wrapped.
                    return Response.success(new JSONObject("{'response':'true'}"),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    Log.e(TAG, "parseNetworkResponse: ", e.fillInStackTrace());
                    return Response.error(new ParseError(e));
                }
            }
            return super.parseNetworkResponse(response);

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}

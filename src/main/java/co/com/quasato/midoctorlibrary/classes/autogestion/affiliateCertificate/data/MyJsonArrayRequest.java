/*
 * A Volley request that sends an optional JSON object as the body and parses the whole response
 * body into a JSONArray for the listener.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.data;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request with a JSON object body whose reply is a JSON array (the selfManagement PDFs and lists).
 */
public class MyJsonArrayRequest extends JsonRequest<JSONArray> {

    public MyJsonArrayRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener,
                              Response.ErrorListener errorListener) {
        // A null jsonRequest sends no body at all.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset named in the response headers, and falls back to
            // Volley's PROTOCOL_CHARSET when none is named.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // Cache entries follow the server's cache headers.
            return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A body that is not a JSON array, or an unknown charset, reaches the error listener
            // as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}

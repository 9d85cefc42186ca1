/*
 * A Volley request for a JSON object that also accepts a bare true body. The response text is
 * decoded first. If it is exactly "true", it is replaced by an object whose response key holds the
 * string "true". Any other body goes through the standard JsonObjectRequest parsing. Failures
 * reach the error listener as a ParseError.
 */
package co.com.quasato.midoctorlibrary.classes.general;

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

    public VisionJsonRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body makes this a GET and any non-null body makes it a POST.
        this(((jsonRequest == null) ? Method.GET : Method.POST), url, jsonRequest, listener, errorListener);
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers, with PROTOCOL_CHARSET used when none is
            // given.
            String jsonString = new String (response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // A bare "true" body is not valid JSON, so wrap it in an object
            if(jsonString.equals("true") ){
                return responseJSON("{'response':'true'}", response);
            }
            // The superclass decodes the bytes again and fails with a ParseError when the body is
            // not a JSON object.
            return super.parseNetworkResponse(response);
        }catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    private Response<JSONObject> responseJSON(String json, NetworkResponse response) {
        try {
            // The cache entry is built from the real response headers, so the wrapped result is
            // cached like any other response.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            Log.e("VisionJsonRequest","Response.error"+e.getMessage());
            return Response.error(new ParseError(e));
        }
    }


}

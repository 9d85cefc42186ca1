package co.com.quasato.constatusplg.util;

import org.json.JSONObject;

/**
 * Callback for a status check; the boolean is the ONLINE flag and the JSON object carries the
 * response.
 */
public interface StatusCallback {

    /**
     * Launch callback.
     * @param status If the status is ONLINE, param is true else param is false
     * @param response A JsonObject with the response.
     */
    void onStatus(boolean status, JSONObject response);

}

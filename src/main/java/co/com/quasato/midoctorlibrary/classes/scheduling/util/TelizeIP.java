/*
 * Background task that performs one HTTP GET and writes five fields into a UserData passed in by
 * the caller. The caller keeps that same reference and reads it after the task has run.
 * doInBackground returns null and no onPostExecute is defined here, so completion is not signalled
 * by this class. The connection is released on every path.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.UserData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Looks up the device's public IP and its location with a Telize geoip service
 * (GET <servicesHost>/geoip, answering {ip, country_code, country, region, city, ...}) and fills
 * the given UserData in the background. A failed lookup only logs and leaves the fields empty.
 */
public class TelizeIP extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "TelizeIP";
    /**
     * Written in place and never replaced, so the values appear in the caller's own UserData
     * object.
     */
    private final UserData userData;
    private final String url;

    public TelizeIP(Context context, UserData userData) {
        this.userData = userData;
        // Built once in the constructor, which reads the servicesHost string resource on the
        // calling thread rather than the worker.
        this.url = context.getString(R.string.servicesHost) + "/geoip";
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15000 ms for connecting and 15000 ms for each read. Either expiring throws
            // SocketTimeoutException, which the catch below only logs.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing does not need.
                body.append(line);
            }
            reader.close();
            // Parsing happens before the first setter, so a non-JSON or truncated reply leaves all
            // five fields untouched.
            JSONObject geo = new JSONObject(body.toString());
            // optString with a "" fallback means a missing key yields an empty string, never null.
            userData.setIp(geo.optString("ip", ""));
            userData.setCountryCode(geo.optString("country_code", ""));
            userData.setCountry(geo.optString("country", ""));
            userData.setRegion(geo.optString("region", ""));
            userData.setCity(geo.optString("city", ""));
            Log.d(TAG, "IP: " + userData.getIp());
        } catch (Exception e) {
            Log.e(TAG, "Error getting the public IP: " + e);
        } finally {
            // Disconnect runs on success and on failure alike, because it sits in finally.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}

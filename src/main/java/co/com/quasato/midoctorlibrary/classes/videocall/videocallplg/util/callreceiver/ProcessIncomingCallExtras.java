/*
 * Turns the extras of an incoming notification into an incoming call and counts it on the app
 * badge. process flattens every extra into JSON text. It accepts a call only when notificationType
 * is "1", no call is already running and the sent time is at most 60 seconds old, and then reads
 * the caller fields from the nested additionalData JSON. When the stored app state is 0 or 1, it
 * packs those fields into a Bundle and hands it to the telecom framework through
 * callConnectionService on versions above P, or to MiDoctor on older ones.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.callreceiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallPT;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.CallConnectionService;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessIncomingCallExtras {

    /**
     * Returns false when a call is already running or the payload can't be parsed, and those paths
     * skip the badge update. Otherwise it returns true, even when no call is placed or the launch
     * fails.
     */
    public static Boolean process(Bundle data, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Builds a JSON text from every extra, with each key and value quoted and escaped. Each
        // entry ends in " , " so that the last comma can later be swapped for the closing brace.
        String datas = "{ ";
        Boolean makeVideocall = false;
        // Defaults to now, so a payload without google.sent_time is never treated as stale.
        String notificationTimeRequest = String.valueOf(System.currentTimeMillis());
        for (String key : data.keySet()) {
            Object value = data.get(key);
            datas += JSONObject.quote(key) + " : " + JSONObject.quote(String.valueOf(value)) + " , ";
            Log.i(null, "dataex: " + key + " , " + value);
            // Only notificationType "1" asks for a call. If a call is already running, the method
            // returns as soon as this key is seen, without looking at the remaining keys.
            if (key.equals("notificationType") && value.equals("1")) {
                if (CallPT.getEnLlamada()) {
                    Log.e("ProcessIncomi", "onReceive: Colgando por llamada");
                    return false;
                }
                makeVideocall = true;
            } else if (key.equals("notificationType") && value.equals("2")) {
            }
            // The sent time is kept as text and parsed below, where a non-numeric value makes
            // Long.parseLong throw NumberFormatException.
            if (key.equals("google.sent_time")) {
                notificationTimeRequest = value.toString();
            }
        }

        Long tsLong = System.currentTimeMillis();

        // Stale notifications place no call but still raise the badge. For example, sent at
        // 1000000 with now 1070000 gives 1000000 < 1010000, so makeVideocall becomes false.
        if (Long.parseLong(notificationTimeRequest) < (tsLong - 60000)) {
            Log.e("ProcessIncomi", "onReceive: COLGANDO POR TIEMPO DE NOTIFICACION");
            makeVideocall = false;
        }

        if (makeVideocall) {
            StringBuilder response = new StringBuilder(datas);
            // The text ends in ", ", so length - 2 is the final comma. For '{ "a" : "1" , ' that
            // comma becomes '}', which leaves one trailing space after the brace.
            response.setCharAt(datas.length() - 2, '}');
            String stringResponse = response.toString();
            JSONObject objectResponse;
            String idSender, idQueue;

            String name, idVideoCall, familyId, photoFamily, nameFamily;

            String photo, idBA, idCategoryBA;

            String photoBA = "";
            String photoBASf = "";

            try {
                // Every value became a string during the flattening above, so additionalData
                // arrives as nested JSON text and is parsed a second time. idSender, name and
                // idVideoCall are required, and a missing one ends process with false.
                objectResponse = new JSONObject(stringResponse);
                idSender = (String) objectResponse.get("idSender");
                JSONObject additionalData = new JSONObject((String) objectResponse.get("additionalData"));

                if (additionalData.has("photo")) {
                    photo = (String) additionalData.get("photo");
                } else photo = null;

                name = (String) additionalData.get("name");
                idVideoCall = (String) additionalData.get("idVideoCall");

                if (additionalData.has("idBA")) {
                    idBA = additionalData.get("idBA").toString();
                    // A JSON null read through toString becomes the text "null", so it is mapped
                    // back to Java null. The alliance photos are read only for a real id and
                    // otherwise stay empty strings.
                    if (idBA.equals("null")) {
                        Log.e("ProcessIncomi", "onReceive: CONVENIO NULL");
                        idBA = null;
                    } else {
                        if (additionalData.has("photoBA")) {
                            photoBA = additionalData.get("photoBA").toString();
                        }
                        if (additionalData.has("photoBA_sf")) {
                            photoBASf = additionalData.get("photoBA_sf").toString();
                        }
                    }
                    Log.e("ProcessIncomi", "onReceive: " + idBA);
                } else idBA = null;

                if (additionalData.has("idCategoryBA")) {
                    idCategoryBA = additionalData.get("idCategoryBA").toString();
                } else idCategoryBA = null;

                if (additionalData.has("familyId")) {
                    familyId = additionalData.get("familyId").toString();
                    if (familyId.equals("null")) familyId = null;
                } else familyId = null;

                if (additionalData.has("photoFamily")) {
                    photoFamily = additionalData.get("photoFamily").toString();
                } else photoFamily = null;

                if (additionalData.has("nameFamily")) {
                    nameFamily = additionalData.get("nameFamily").toString();
                } else nameFamily = null;

                if (additionalData.has("idQueue")) {
                    idQueue = additionalData.getString("idQueue");
                } else idQueue = null;


            } catch (JSONException e) {
                Log.e("ProcessIncomi", "process: ", e.fillInStackTrace());
                return false;
            }
            try {
                // The app state defaults to 2 when it was never stored. Only states 0 and 1 lead
                // to a call, so any other state just updates the badge.
                int statusApp = sharedPref.getInt("stateapp", 2);
                Log.i(null, "stateapp = " + statusApp);
                if ((statusApp == 0 || statusApp == 1)) {
                    Bundle extras = new Bundle();
                    extras.putString("VIDEOLLAMADA_ID", idVideoCall);
                    extras.putString("REMOTE_USERNAME", name);
                    extras.putString("FOTO", photo);
                    extras.putString("USER_REMOTE_ID", idSender);
                    if (idQueue != null) extras.putString("ID_QUEUE", idQueue);

                    // The alliance and family groups are added only when their ids passed the
                    // "null" check above, each with a flag key set to true.
                    if (idBA != null) {
                        extras.putString("CONVENIO_ID", idBA);
                        extras.putString("CONVENIO_CAT", idCategoryBA);
                        extras.putBoolean("IS_CONVENIO", true);
                        extras.putString("CONVENIO_FOTO", photoBA);
                        extras.putString("CONVENIO_FOTO_SF", photoBASf);
                    }

                    if (familyId != null) {
                        extras.putString("FAMILIAR_NOMBRE", nameFamily);
                        extras.putString("FAMILIAR_FOTO", photoFamily);
                        extras.putString("FIREBASE_USERID", familyId);
                        extras.putBoolean("IS_FAMILIAR", true);
                    }

                    // With a MiDoctor instance present, its in-app launcher is used on P and
                    // older; without one, initCalling starts the call from the context. Newer
                    // versions always go through the telecom framework.
                    if (MiDoctor.getInstance() != null) { //APP IS OPEN
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            callConnectionService(context, extras);
                        } else {
                            MiDoctor.getInstance().launchCallingCall(extras);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            callConnectionService(context, extras);
                        } else {
                            MiDoctor.initCalling(context, extras);
                        }
                    }
                }
            } catch (Exception error) {
                // Any failure while launching is only logged, so process still reaches the badge
                // update and returns true.
                Log.e("ProcessIncomi", "onReceive: ", error.getCause());
            }
        }
        // The badge count is a running total in shared preferences, raised by one for each
        // accepted notification whether or not a call was placed. apply writes it asynchronously
        // before the launcher badge is set.
        int data_i = sharedPref.getInt("badges", 0);
        data_i++;
        Log.i(null, "data: " + data_i);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("badges", data_i);
        editor.apply();
        ShortcutBadger.applyCount(context, data_i);
        return true;
    }

    /**
     * Registers the call with the system telecom service under the CallConnectionService phone
     * account with id "EmermedicaCall". That account must already be registered, since its
     * isEnabled flag is read for the log.
     */
    private static void callConnectionService(Context context, Bundle extras) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        ComponentName name = new ComponentName(context, CallConnectionService.class);
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(name, "EmermedicaCall");
        PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
        Log.e("process", "process: phoneAccount.isEnabled(): -------- " + phoneAccount.isEnabled());
        // CallConnectionService and CallResultService build their paths from the own user and role.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A family id already put in the extras takes precedence over the signed-in user's id. The
        // role is sent as the enum ordinal, so the receiver must map it back using the same
        // constant order.
        if (!extras.containsKey("FIREBASE_USERID") && user != null) extras.putString("FIREBASE_USERID", user.getUid());
        if (MiDoctor.getInstance() != null && MiDoctor.getInstance().getUserRol() != null) {
            extras.putInt("USER_ROLE", MiDoctor.getInstance().getUserRol().ordinal());
        }
        telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
    }

}

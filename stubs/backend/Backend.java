/*
 * Stand-in for the app's REST backend (R.string.servicesHost): a small working server on
 * 127.0.0.1 (port 8089, or the pom's backend.port) with the JDK's com.sun.net.httpserver, that the start and the tests run in the app's
 * process. It serves the endpoints that the app calls, each answer computed from the data it is given
 * (a JSON file: stubs/backend/sample.json for the start) and from what the app sent, and writes to the
 * Firebase stand-in what the real backend would. Each area's endpoints are in a *Routes class here.
 */
package backend;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Backend {
    private static final String TAG = "Backend";
    /** The port that R.string.servicesHost names (pom.xml's backend.port). */
    public static final int PORT = Integer.getInteger("backend.port", 8089);

    /** One request as a route sees it. */
    public static final class Call {
        public final String method;
        public final String path;
        /** The path after the route's prefix, split at '/'. */
        public final List<String> params;
        /** The JSON body (an object, an array or null). */
        public final Object body;
        /** The signed-in user whose ID token came in Authorization, or null. */
        public final String uid;

        Call(String method, String path, List<String> params, Object body, String uid) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.uid = uid;
        }

        public JSONObject json() {
            return body instanceof JSONObject ? (JSONObject) body : new JSONObject();
        }

        /** The caller's uid; answers 401 when nobody is signed in. */
        public String user() throws Failure {
            if (uid == null) throw new Failure(401, "unauthorized");
            return uid;
        }
    }

    /** An error answer: the status and a JSON body {"code", "message"} (code: the status, or the given one). */
    public static final class Failure extends Exception {
        final int status;
        final Object code;

        public Failure(int status, String message) {
            this(status, status, message);
        }

        public Failure(int status, Object code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public interface Route {
        /** A JSONObject, JSONArray, String, Boolean or byte[] (sent as it is). */
        Object answer(Call call) throws Exception;
    }

    private static Backend instance;
    private static HttpServer server;

    /** The data it serves; routes read and change it. */
    public final JSONObject data;
    /** "METHOD /path" of every request served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Route> routes = new LinkedHashMap<>();

    private Backend(JSONObject data) {
        this.data = data;
    }

    public static synchronized Backend get() {
        return instance;
    }

    public static Backend start(File file) throws Exception {
        return start(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    /**
     * Serves the given data from now on: the Firebase stand-in is emptied and filled with the data's
     * "firebase" tree, then each area writes what the real backend keeps there.
     */
    public static synchronized Backend start(JSONObject data) throws Exception {
        FirebaseDatabase.getInstance().clear();
        FirebaseAuth.getInstance().signOut();
        if (data.has("firebase")) FirebaseDatabase.getInstance().seed(data.getJSONObject("firebase").toString());
        Backend backend = new Backend(data);
        SecurityRoutes.register(backend);
        ChatRoutes.register(backend);
        VideoCallRoutes.register(backend);
        TriageRoutes.register(backend);
        EducationRoutes.register(backend);
        ViveRoutes.register(backend);
        SelfManagementRoutes.register(backend);
        instance = backend;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", Backend::serve);
            server.start();
        }
        return backend;
    }

    /** A route for "METHOD /path"; a path ending in '/' takes what follows as params. */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Backend backend = get();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        try {
            String text = new String(readAll(exchange), StandardCharsets.UTF_8).trim();
            Object body = text.isEmpty() ? null : new JSONTokener(text).nextValue();
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            String uid = token == null || token.isEmpty() ? null : FirebaseAuth.verifyIdToken(token);
            backend.requests.add(method + " " + path);
            Log.i(TAG, method + " " + path + " " + text);
            Object answer = backend.dispatch(method, path, body, uid);
            out = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        } catch (Failure f) {
            status = f.status;
            out = error(f.code, f.getMessage());
        } catch (Exception e) {
            Log.e(TAG, method + " " + path, e);
            status = 500;
            out = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(String method, String path, Object body, String uid) throws Exception {
        Route exact = routes.get(method + " " + path);
        if (exact != null) return exact.answer(new Call(method, path, new ArrayList<String>(), body, uid));
        String best = null;
        for (String key : routes.keySet()) {
            String prefix = key.substring(key.indexOf(' ') + 1);
            if (key.startsWith(method + " ") && prefix.endsWith("/") && path.startsWith(prefix)
                    && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) throw new Failure(404, "no endpoint " + method + " " + path);
        List<String> params = new ArrayList<>();
        for (String p : path.substring(best.length()).split("/")) params.add(java.net.URLDecoder.decode(p, "UTF-8"));
        return routes.get(method + " " + best).answer(new Call(method, path, params, body, uid));
    }

    private static byte[] error(Object code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    /** The data's section (an object), created empty when missing. */
    public JSONObject section(String name) throws Exception {
        if (!data.has(name)) data.put(name, new JSONObject());
        return data.getJSONObject(name);
    }

    /** The user of the data: {"token", "type" (1 doctor, else patient), "country", ...}. */
    public JSONObject user(String uid) throws Exception {
        JSONObject users = section("users");
        if (!users.has(uid)) throw new Failure(404, "unknown user " + uid);
        return users.getJSONObject(uid);
    }

    public List<String> userIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (Iterator<String> it = section("users").keys(); it.hasNext(); ) ids.add(it.next());
        return ids;
    }

    /** "doctors" or "patients": the branch of privateUsers/userSearch where the user is kept. */
    public String branch(String uid) throws Exception {
        return user(uid).optInt("type", 0) == 1 ? "doctors" : "patients";
    }

    /**
     * A push as FCM delivers it: the data, with a google.message_id, as extras of a c2dm RECEIVE broadcast to the
     * app's manifest receiver (FirebaseDataReceiver); run the looper (AppHost.idle) after. A message with a
     * notification part (gcm.notification.title/body) is also shown in the tray while the app's process is in the
     * background; its tap opens the launcher activity with the message's other keys as extras.
     */
    public static void push(Context context, Bundle data) {
        if (!data.containsKey("google.message_id")) data.putString("google.message_id", "0:" + System.nanoTime());
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName()).putExtras(data));
        boolean foreground = true;
        for (ActivityManager.RunningAppProcessInfo p : context.getSystemService(ActivityManager.class).getRunningAppProcesses()) {
            if (p.pid == android.os.Process.myPid()) foreground = p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        if (foreground || !data.containsKey("gcm.notification.title") && !data.containsKey("gcm.notification.body")) return;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (String key : data.keySet()) {
            if (!key.startsWith("gcm.notification.")) launch.putExtra(key, data.getString(key));
        }
        NotificationManager tray = context.getSystemService(NotificationManager.class);
        tray.createNotificationChannel(new NotificationChannel("fcm_fallback_notification_channel", "Misc", NotificationManager.IMPORTANCE_DEFAULT));
        int id = (int) SystemClock.uptimeMillis();
        tray.notify("FCM-Notification:" + id, 0, new Notification.Builder(context, "fcm_fallback_notification_channel")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setAutoCancel(true)
                .setContentTitle(data.getString("gcm.notification.title")).setContentText(data.getString("gcm.notification.body"))
                .setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /** FCM to the devices that uid registered (/device/register): the one phone is this process's app. */
    void pushTo(String uid, final Bundle data) throws Exception {
        JSONObject devices = section("devices");
        for (Iterator<String> it = devices.keys(); it.hasNext(); ) {
            if (uid.equals(devices.getJSONObject(it.next()).optString("uid"))) {
                final Context app = FirebaseApp.getInstance().getApplicationContext();
                new Handler(Looper.getMainLooper()).post(() -> push(app, data));
                return;
            }
        }
    }

    /** A request of another user's app (the other person of a call or chat), as if it came over HTTP. */
    public Object request(String uid, String method, String path, Object body) throws Exception {
        requests.add(method + " " + path);
        return dispatch(method, path, body, uid);
    }

    public static JSONArray array(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }
}

package co.go.talrerex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts MainActivity as the launcher would, plays the web page
 * through {@link CordovaBridge}, starts the activities the app asks for, and plays the user's part
 * on the native screens. Used by the start and by the tests.
 */
public final class AppHost {
    public static final String DEVICE_ID = "5f1e2d3c4b5a6978";
    public final ActivityController<MainActivity> main;
    public final CordovaBridge bridge;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The request code of each activity started for a result. */
    private final Map<Activity, Integer> requestCodes = new java.util.HashMap<>();
    /** The intents the app sent outside itself (other apps, system pickers), in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** A step that the phone would refuse (nothing happens on it): the start prints it and goes on. */
    public static final class Refused extends IllegalStateException {
        Refused(String message) {
            super(message);
        }
    }

    public AppHost() {
        this(null);
    }

    public AppHost(Bundle launchExtras) {
        // the device's own id, as every phone has one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // as on a phone, the public folders (Download, ...) are inside the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the roots it resolved in a static cache: a fresh device has its own folders
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        // the system creates the app's content providers before it starts (Robolectric does so only
        // when one is first asked for; Picasso's gives Picasso.get() its context)
        try {
            PackageInfo app = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : app.providers) {
                ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(provider.authority);
                if (client != null) client.close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // the phone's file picker (its documents served by PickedFiles) and camera app
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        install("com.android.documentsui", Intent.ACTION_GET_CONTENT, "*/*");
        install("com.android.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        // the phone's media player plays any sound or video it is given (a minute long)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (launchExtras != null) launch.putExtras(launchExtras);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        stack.add(main);
        bridge = new CordovaBridge(main.get());
        idle();
    }

    /** An app of the phone whose activity takes the action (of the type, if given). */
    private static void install(String app, String action, String type) {
        ComponentName activity = new ComponentName(app, app + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The page's cordova.exec; waits up to timeoutMs for the first answer (null if none came). */
    public CordovaBridge.Answer call(String service, String action, JSONArray args, long timeoutMs) throws Exception {
        String id = bridge.exec(service, action, args);
        return await(id, timeoutMs);
    }

    private final List<CordovaBridge.Answer> pending = new ArrayList<>();
    /** The incoming calls that Telecom already let ring. */
    private final List<ShadowTelecomManager.IncomingCallRecord> rung = new ArrayList<>();
    private int startId;

    /** Waits for the next answer to the callback id; answers to other ids are kept for later. */
    public CordovaBridge.Answer await(String callbackId, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            pending.addAll(bridge.poll());
            for (CordovaBridge.Answer a : pending) {
                if (callbackId == null || a.callbackId.equals(callbackId)) {
                    pending.remove(a);
                    return a;
                }
            }
            if (System.currentTimeMillis() > end) return null;
            Thread.sleep(10);
        }
    }

    /** Runs the main looper and starts every activity that the app asked for. */
    public void idle() {
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            // the phone's Telecom lets each new self-managed incoming call ring and show its UI
            ShadowTelecomManager telecom = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class));
            for (ShadowTelecomManager.IncomingCallRecord call : telecom.getAllIncomingCalls()) {
                if (rung.contains(call)) continue;
                rung.add(call);
                Connection connection = telecom.allowIncomingCall(call);
                if (connection != null) connection.onShowIncomingCallUi();
                changed = true;
            }
            // the services the app started (e.g. from a notification's action)
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; changed = true) {
                try {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                Intent next = shadowOf(c.get()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(c.get()).peekNextStartedActivityForResult();
                    if (forResult != null && forResult.intent.filterEquals(next)) shadowOf(c.get()).getNextStartedActivityForResult();
                    start(next);
                    if (forResult != null && forResult.intent.filterEquals(next)) requestCodes.put(top(), forResult.requestCode);
                    changed = true;
                } else if (next != null) {
                    outside.add(next);
                }
            }
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (stack.size() > 1 && top.get().isFinishing()) {
                top.pause().stop().destroy();
                stack.remove(top);
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
                // an activity started for a result hands its result to the one below
                Integer requestCode = requestCodes.remove(top.get());
                if (requestCode != null) {
                    shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
                }
                below.resume();
                changed = true;
            }
            if (!changed) return;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            inFront(true);
            // FLAG_ACTIVITY_CLEAR_TOP to an activity of the task (e.g. a notification's launcher intent):
            // the activities above it end, and it takes the intent as a new one
            for (int at = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && at < stack.size(); at++) {
                if (stack.get(at).get().getClass() != cls) continue;
                while (stack.size() > at + 1) {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    if (!stopped(above.get())) above.pause().stop();
                    above.destroy();
                }
                ActivityController<? extends Activity> reused = stopped(stack.get(at).get()) ? stack.get(at).restart() : stack.get(at).pause();
                reused.newIntent(intent).resume();
                return;
            }
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.pause();
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            below.stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean stopped(Activity a) {
        return ReflectionHelpers.getField(a, "mStopped");
    }

    /** The user leaves the app (Home): the top activity pauses and stops, and the app's process is in the background. */
    public void home() {
        stack.get(stack.size() - 1).pause().stop();
        inFront(false);
        idle();
    }

    /** The user taps the app's icon: its task comes back to the front as it was left. */
    public void front() {
        inFront(true);
        stack.get(stack.size() - 1).restart().resume();
        idle();
    }

    /** The importance of the app's process, as ActivityManager tells it (FCM shows a notification message's notification only in the background). */
    private static void inFront(boolean front) {
        for (ActivityManager.RunningAppProcessInfo p : RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class).getRunningAppProcesses()) {
            if (p.pid == android.os.Process.myPid()) p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        }
    }

    /** The notifications the app shows: "title: text [action, ...]". */
    public List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification shown : notificationManager().getActiveNotifications()) {
            Notification n = shown.getNotification();
            List<CharSequence> actions = new ArrayList<>();
            for (int i = 0; n.actions != null && i < n.actions.length; i++) actions.add(n.actions[i].title);
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (actions.isEmpty() ? "" : " " + actions));
        }
        return out;
    }

    /** The user taps notification n (in the order of notifications()), or its action with the given title. */
    public void notification(int n, String action) throws Exception {
        StatusBarNotification[] all = notificationManager().getActiveNotifications();
        if (n >= all.length) throw new Refused("no notification " + n);
        StatusBarNotification shown = all[n];
        Notification note = shown.getNotification();
        PendingIntent tapped = action == null ? note.contentIntent : null;
        for (int i = 0; action != null && note.actions != null && i < note.actions.length; i++) {
            if (action.contentEquals(note.actions[i].title)) tapped = note.actions[i].actionIntent;
        }
        if (tapped == null) throw new Refused("nothing to tap on " + notifications().get(n));
        if ((note.flags & Notification.FLAG_AUTO_CANCEL) != 0) notificationManager().cancel(shown.getTag(), shown.getId());
        tapped.send();
        idle();
    }

    private static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The root the user sees: the dialog on top, else the top activity's window. */
    public View screen() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The dialog on top: the one shown last of those still showing (null when none is). */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    public View view(String idName) {
        Activity a = top();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        List<View> all = new ArrayList<>();
        if (id != 0) collect(screen(), id, all);
        if (all.isEmpty()) throw new Refused("no view " + idName + " on " + a.getClass().getSimpleName());
        // the same id on several views (rows of a list, a ViewPager's neighbour pages): the one shown
        for (View one : all) {
            if (one.isShown() && onShownPage(one)) return one;
        }
        return all.get(0);
    }

    private static boolean onShownPage(View v) {
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof ViewPager) {
                ViewPager pager = (ViewPager) c.getParent();
                return c.getLeft() - pager.getPaddingLeft() == pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin());
            }
        }
        return true;
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    public void tap(String idName) {
        View v = view(idName);
        usable(v, idName);
        if (!v.performClick()) throw new Refused(idName + " did not take the tap");
        idle();
    }

    /** A finger can't use a view that is disabled or not shown. */
    private static void usable(View v, String name) {
        if (!v.isShown()) throw new Refused(name + " is not shown");
        if (!v.isEnabled()) throw new Refused(name + " is disabled");
    }

    public void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        idle();
    }

    /** Chooses row n of a list (RecyclerView or ListView) or of a spinner, or n stars of a rating bar. */
    public void pick(String idName, int n) {
        View v = view(idName);
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            list.scrollToPosition(n);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(n);
            if (row == null) throw new Refused("no row " + n + " in " + idName);
            if (!row.itemView.performClick()) clickFirstClickable(row.itemView);
        } else if (v instanceof Spinner) {
            ((Spinner) v).setSelection(n);
        } else if (v instanceof RatingBar) {
            // a finger on star n
            RatingBar bar = (RatingBar) v;
            float x = bar.getPaddingLeft() + (n - 0.5f) * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / bar.getNumStars();
            long t = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        } else {
            AdapterView<?> list = (AdapterView<?>) v;
            list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        }
        idle();
    }

    private static boolean clickFirstClickable(View v) {
        if (v.isClickable() && v.isShown()) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickFirstClickable(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** A finger stroke across the view, from its top-left quarter to its bottom-right quarter. */
    public void draw(String idName) {
        View v = view(idName);
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4, h / 4, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w / 4 + i * w / 20, h / 4 + i * h / 20, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 3 * w / 4, 3 * h / 4, 0));
        idle();
    }

    /** Taps the button of the showing dialog whose text is the given one. */
    public void button(String text) {
        View b = find(screen(), text);
        if (b == null) throw new Refused("no button " + text);
        b.performClick();
        idle();
    }

    /** Taps the text the user sees (e.g. a chip in a list): its view, or the nearest view around it that takes taps. */
    public void press(String text) {
        View v = find(screen(), text);
        if (v == null) throw new Refused("no text " + text);
        while (!v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        usable(v, text);
        if (!v.performClick() && !v.isClickable()) throw new Refused(text + " did not take the tap");
        idle();
    }

    /** Taps row n of the list in the showing dialog (a list or multi-choice dialog). */
    public void row(int n) {
        ListView list = first(screen(), ListView.class);
        if (list == null) throw new Refused("no list in a dialog");
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        idle();
    }

    /** Types into the text field of the showing dialog. */
    public void enter(String text) {
        EditText field = first(screen(), EditText.class);
        if (field == null) throw new Refused("no text field on the screen");
        field.setText(text);
        idle();
    }

    /** The user allows, in the system's dialog, the permissions that the app asked for last. */
    public void allow() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        if (asked == null) throw new Refused("no permission was asked for");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // the dialog is gone: the activity may ask again
        ReflectionHelpers.setField(Activity.class, top(), "mHasCurrentPermissionsRequest", false);
        idle();
    }

    /** The outside screen that the app started last for a result (e.g. the system's file picker) answers it. */
    private void answer(int resultCode, Intent data) {
        Intent asked = open();
        answered = asked;
        shadowOf(top()).receiveResult(asked, resultCode, data);
        idle();
    }

    private Intent answered;

    /** The outside screen that is open: the one started last, until it answers. */
    private Intent open() {
        if (outside.isEmpty() || outside.get(outside.size() - 1) == answered) throw new Refused("nothing was started outside the app");
        return outside.get(outside.size() - 1);
    }

    /** The permissions of the app's request that the system's dialog shows (none when no request is pending). */
    public List<String> asked() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        boolean pending = ReflectionHelpers.getField(top(), "mHasCurrentPermissionsRequest");
        return pending && asked != null ? java.util.Arrays.asList(asked.requestedPermissions) : new ArrayList<>();
    }

    /**
     * The outside screen that is open answers with the file: the camera writes it (a JPEG) where
     * the app asked, the file picker gives its content address, the system's "save as" its file
     * address. Refused while the permissions dialog shows, or when none of these is open.
     */
    public void save(File file) throws Exception {
        if (!asked().isEmpty()) throw new Refused("the permissions dialog is showing");
        Intent asked = open();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            try (OutputStream out = top().getContentResolver().openOutputStream((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Files.copy(file.toPath(), out);
            }
            answer(Activity.RESULT_OK, null);
        } else if (Intent.ACTION_GET_CONTENT.equals(asked.getAction())) {
            answer(Activity.RESULT_OK, new Intent().setData(PickedFiles.uri(file)));
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(asked.getAction())) {
            answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } else {
            throw new Refused("no camera, file picker or save as is open");
        }
    }

    /** The file picker's documents: content://{AUTHORITY}{path} is the file at path, typed by its extension. */
    public static final class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "com.android.documentsui.files";

        static Uri uri(File file) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path(file.getAbsolutePath()).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /** The file's path (MediaStore's _data), name and size, as the picker's documents give them. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = new File(uri.getPath());
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = MediaStore.MediaColumns.DATA.equals(columns[i]) ? file.getPath()
                        : OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length() : null;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("the picker's documents are read-only");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("the picker's documents are read-only");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("the picker's documents are read-only");
        }
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The phone turns: the top activity is destroyed and made again from its saved state. */
    public void rotate() {
        stack.get(stack.size() - 1).recreate();
        idle();
    }

    /** Back: the showing dialog takes it first, else the top activity. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else top().onBackPressed();
        idle();
    }

    /**
     * The phone's media player: the video the VideoView was given is prepared and, once the screen
     * seeks where it wants to start, plays (Robolectric's VideoView only records what it is told).
     * Answers the player.
     */
    public MediaPlayer play(String idName) throws Exception {
        VideoView view = (VideoView) top().findViewById(top().getResources().getIdentifier(idName, "id", top().getPackageName()));
        if (view == null) throw new Refused("no video " + idName);
        ShadowVideoView video = shadowOf(view);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getVideoURIString());
        player.prepare();
        if (video.getOnPreparedListener() != null) video.getOnPreparedListener().onPrepared(player);
        player.seekTo(0);
        if (video.getCurrentVideoState() == ShadowVideoView.START) player.start();
        idle();
        return player;
    }

    /**
     * The system's download service: every download the app enqueued with DownloadManager is fetched
     * from its URL into its destination file, marked successful (or failed), and
     * ACTION_DOWNLOAD_COMPLETE is broadcast for it.
     */
    @SuppressWarnings("unchecked")
    public void downloads() throws Exception {
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        for (Map.Entry<Long, DownloadManager.Request> e : new ArrayList<>(requests.entrySet())) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(e.getValue());
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) continue;
            final String from = request.getUri().toString();
            final File to = new File(request.getDestination().getPath());
            final boolean[] done = new boolean[1];
            Thread fetch = new Thread(() -> {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
                    if (c.getResponseCode() != 200) return;
                    to.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream()) {
                        Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    done[0] = true;
                } catch (Exception ignored) {
                    // a failed download
                }
            });
            fetch.start();
            fetch.join(30000);
            request.setStatus(done[0] ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, e.getKey().longValue()));
        }
        idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts the user sees on the screen, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(screen(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Saves what the screen shows as a PNG. */
    public void png(File file) throws Exception {
        View v = screen();
        endAnimations(v);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        v.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** View animations end, as on the phone by the time the user looks (no frames are drawn here to run them). */
    private static void endAnimations(View v) {
        if (v.getAnimation() != null) v.clearAnimation();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) endAnimations(((ViewGroup) v).getChildAt(i));
        }
    }

    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }
}

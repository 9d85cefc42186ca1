/*
 * Queues chat file downloads and runs them one at a time through the Android DownloadManager into
 * a tmpCall folder under the app's external files directory. addToDownloads appends to a static
 * queue. startDownload takes the head and either reports a file already on disk at once, or
 * enqueues it and records its id in lastDownload. The onComplete receiver checks that id's status,
 * reports success to the presenter or shows an error toast, drops the head and calls startDownload
 * again. The constructor registers the receiver, so onDestroy must be called with the same context
 * to unregister it.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.ImageDownload;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.chat.ChatCT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Download {

    private DownloadManager mgr;
    private ChatCT.Presenter mPresenter;
    private Context mContext;
    /**
     * Static, so the queue and its filename check are shared by all instances and outlive any one
     * of them. The head is always the entry being downloaded or about to be.
     */
    private static List<ImageDownload> downloads = new ArrayList<>();
    private String filename;
    private int type;
    private Map<String, String> message;
    /**
     * Id of the DownloadManager request in flight, or -1 when none is. startDownload will not
     * start another while it is set, which keeps downloads strictly sequential.
     */
    private long lastDownload = -1L;

    public long getLastDownload() {
        return this.lastDownload;
    }

    public Download(Activity context, ChatCT.Presenter presenter) {
        this.mPresenter = presenter;
        this.mContext = context;
        this.mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered on the activity for every download-complete broadcast; onComplete filters
        // them by lastDownload.
        mContext.registerReceiver(onComplete, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    public void onDestroy(Context context) {
        try {
            context.unregisterReceiver(onComplete);
        } catch (Exception ex) {
            Log.e("Download", "onDestroy: unregisterReceiver");
        }
    }

    /**
     * A filename already queued makes the call do nothing, so a file requested twice is fetched
     * and reported only once. Queuing alone starts nothing; startDownload must be called.
     */
    public void addToDownloads(Map<String, String> message, String filename, int type) {
        if (!downloads.isEmpty()) {
            for (ImageDownload imageDownload : downloads) {
                if (imageDownload.getFilename().equals(filename)) return;
            }
        }
        ImageDownload imageDownload = new ImageDownload();
        imageDownload.setMessage(message);
        imageDownload.setFilename(filename);
        imageDownload.setType(type);
        downloads.add(imageDownload);
    }

    public void startDownload(){

        if(downloads.isEmpty()) return;
        // A request is still running; onComplete calls startDownload again once it finishes.
        if(lastDownload != -1L) return;

        filename = downloads.get(0).getFilename();
        type = downloads.get(0).getType();
        message = downloads.get(0).getMessage();
        // The message map must carry the source URL under the key value.
        Uri uriDownload = Uri.parse(message.get("value"));

        File folder = new File(mContext.getExternalFilesDir(null), "tmpCall");

        if (!folder.exists()) {
            folder.mkdir();
        }

        File file = new File(folder, filename);
        // A filename that resolves outside the folder, such as ../x.jpg, is dropped without notice
        // and the next queued entry is tried.
        if (!isInsideFolder(folder, file)) {
            downloads.remove(0);
            startDownload();
            return;
        }
        // si el archivo ya existe en la carpeta, no se descarga
        if (file.exists()) {
            // A file already on disk is reported straight away and the method recurses to the next
            // entry, so a run of cached files is handled in one call.
            mPresenter.returnDownload(filename, type, message);
            downloads.remove(0);
            lastDownload = -1L;
            startDownload();
            return;
        }

        Uri dest = Uri.fromFile(file);
        DownloadManager.Request request = new DownloadManager.Request(uriDownload)
                .setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("Download")
                .setDescription("Something useful. No, really.")
                .setDestinationUri(dest)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // The returned id is what onComplete compares against. filename, type and message stay in
        // fields so the receiver can report them.
        lastDownload = mgr.enqueue(request);
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator keeps a sibling such as tmpCallOld/a from passing as inside
            // tmpCall. Any IOException counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the broadcast for the id in lastDownload is handled; on failure the head is dropped
     * and the queue moves on to the next download.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            if (mContext != null && mPresenter != null) {
                long referenceId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Completions for other ids are ignored and leave the queue untouched.
                if (referenceId != lastDownload) return;
                Boolean downloadResult = checkDowload(referenceId);
                if (downloadResult)  {
                    mPresenter.returnDownload(filename, type, message);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.mdl_chat_error_download), Toast.LENGTH_SHORT).show();
                }
                // The head is removed whether the download succeeded or failed, so a failed file
                // is not retried unless it is queued again.
                if (!downloads.isEmpty()) downloads.remove(0);
                lastDownload = -1L;
                startDownload();
            }
        }
    };

    BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            Toast.makeText(ctxt, "Ummmm...hi!", Toast.LENGTH_LONG).show();
        }
    };

    private String statusMessage(Cursor c) {
        String msg;

        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_FAILED:
                msg = "Download failed!";
                break;

            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;

            case DownloadManager.STATUS_PENDING:
                msg = "Download pending!";
                break;

            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download complete!";
                break;

            default:
                msg = "Download is nowhere in sight";
                break;
        }

        return (msg);
    }

    /**
     * Returns true for any known status other than STATUS_FAILED once the row exists; false when
     * the query fails, the download failed, the row is missing or the status is unknown.
     */
    private Boolean checkDowload(long referenceId) {

        Cursor c = null;
        try {
            c = mgr.query(new DownloadManager.Query().setFilterById(referenceId));
        } catch (Exception e) {
            // On a query failure c stays null, so the method shows the not-found toast and returns
            // false.
            lastDownload = -1L;
        }

        if (c == null) {
            Toast.makeText(mContext, "Descarga no encontrada!", Toast.LENGTH_LONG).show();
        } else {
            if (c.moveToFirst()) {
                // every known status except a failure falls through to a successful result
                switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {

                    case DownloadManager.STATUS_FAILED:
                        Log.e("cifrado", "checkDownload: STATUS_FAILED");
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        Log.e("cifrado", "checkDownload: STATUS_PAUSED");
                    case DownloadManager.STATUS_PENDING:
                        Log.e("cifrado", "checkDownload: STATUS_PENDING");
                    case DownloadManager.STATUS_RUNNING:
                        Log.e("cifrado", "checkDownload: STATUS_RUNNING");
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.e("cifrado", "checkDownload: STATUS_SUCCESSFUL");
                        c.close();
                        return true;
                }
                c.close();
            }
        }
        return false;
    }
}

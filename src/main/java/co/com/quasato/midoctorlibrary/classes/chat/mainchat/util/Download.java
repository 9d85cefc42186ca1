/*
 * Queues chat attachment downloads and runs them one at a time through Android's DownloadManager
 * into a "tmpChat" folder under the app's external files directory. The queue is a static list
 * shared by every instance, and lastDownload holds the id of the download in flight or -1 when
 * idle. Callers add entries with addToDownloads and then call startDownload. The onComplete
 * receiver registered in the constructor reports each finished file to the presenter, drops the
 * queue head and starts the next one. onDestroy must be called to unregister that receiver.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util;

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
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.ChatCT;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.ImageDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Download {

    private Map<String, String> message;
    private int type;
    /**
     * -1 means nothing is in flight; startDownload refuses to begin while this holds a real id,
     * and onComplete ignores broadcasts for any other id.
     */
    private long lastDownload = -1;
    /**
     * filename, type and message copy the queue head while it downloads, so onComplete can report
     * them after the broadcast arrives.
     */
    private String filename = "";
    private Context mContext;
    private ChatCT.Presenter mPresenter;

    public long getLastDownload() {
        return lastDownload;
    }

    private DownloadManager mgr;
    /**
     * Static, so every Download instance shares one queue, and duplicate file names are rejected
     * across instances.
     */
    private static List<ImageDownload> downloads = new ArrayList<>();



    public Download(Context mContext, ChatCT.Presenter presenter) {
        Log.d("Download", "Download: Activity activity, ChatCT.Presenter presenter");
        this.mPresenter = presenter;
        this.mContext = mContext;
        this.mgr = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without this registration completions would never advance the queue; onDestroy undoes
        // it.
        mContext.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    public void onDestroy() {
        try {
            // Unregistering a receiver that is not registered throws, so a second onDestroy call
            // only logs an error.
            mContext.unregisterReceiver(onComplete);
        }catch (Exception e) {
            Log.e("Download", "onDestroy: Error unregister receiver");
        }
    }

    /**
     * Skips a file name that is already queued, even with a different message or type. The head
     * stays in the list until it completes, so re-adding the file that is downloading is also
     * ignored.
     */
    public void addToDownloads(Map<String, String> message, String filename, int type){
        if(!downloads.isEmpty()){
            for (ImageDownload download : downloads) {
                if(download.getFilename().equals(filename)){
                    return;
                }
            }
        }

        ImageDownload imageDownload = new ImageDownload();
        imageDownload.setMessage(message);
        imageDownload.setFilename(filename);
        imageDownload.setType(type);
        downloads.add(imageDownload);
    }


    public String getFilenameDownload(){
        return this.filename;
    }

    public void startDownload(){
        if(downloads.isEmpty()){
            return;
        }

        if(lastDownload != -1){
            return;
        }


        // Only the head is started; it is removed later by onComplete or by the cached-file branch
        // below.
        filename = downloads.get(0).getFilename();
        type = downloads.get(0).getType();
        message =  downloads.get(0).getMessage();

        // The message map must hold the source URL under the "value" key.
        Uri uri= Uri.parse(message.get("value"));
        final File dir = new File(mContext.getExternalFilesDir(null), "tmpChat");
        if (!dir.exists()) {
            dir.mkdir();
        }

        boolean isExists = new File(dir, filename).exists();


        // A file already present in tmpChat is reported at once, removed from the queue, and the
        // next entry is started. The recursion walks past every cached head until it enqueues a
        // real download or empties the queue.
        if(isExists) {
            this.mPresenter.returnDownload(this.filename, this.type, this.message);
            downloads.remove(0);
            lastDownload = -1;
            startDownload();
            return;
        }

        // Downloads land at the same dir/filename path that the existence check looks at, so a
        // later request for the same name is served from disk.
        Uri destinationUri =  Uri.fromFile(new File(dir, filename));
        // enqueue returns the id that onComplete compares against; mobile and Wi-Fi are allowed,
        // but roaming is not.
        lastDownload = mgr.enqueue(
                new DownloadManager.Request(uri)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle("Download")
                        .setDescription("Something useful. No, really.")
                        .setDestinationUri(destinationUri)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE));
        Log.d("DownloadImage", "startDownload: " + lastDownload);
    }

    BroadcastReceiver onNotificationClick=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Toast.makeText(ctxt, "Ummmm...hi!", Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Returns true when the download is found and its status is not STATUS_FAILED, because the
     * remaining cases fall through to STATUS_SUCCESSFUL.
     */
    private Boolean checkDowload(long downloadId) {

        Boolean isSuccesful = false;
        Cursor cursor = null;
        DownloadManager.Query query = null;

        //Verificar que existe el download Id!
        try {
             query = new DownloadManager.Query().setFilterById(downloadId);


            cursor = mgr.query(query);
        } catch (Exception e) {
            // A failed query clears lastDownload and falls through to the not-found toast, so the
            // method returns false.
            lastDownload = -1;
            cursor = null;
        }

        // A null cursor shows a toast, while a cursor with no rows returns false silently and is
        // never closed here.
        if (cursor == null) {
            Toast.makeText(mContext, "Descarga no encontrada!", Toast.LENGTH_LONG).show();
        } else if (cursor.moveToFirst()) {
            switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_FAILED:
                    Log.e("", "checkDownload: STATUS_FAILED");
                    break;
                case DownloadManager.STATUS_PAUSED:
                    Log.e("", "checkDownload: STATUS_PAUSED");
                case DownloadManager.STATUS_PENDING:
                    Log.e("", "checkDownload: STATUS_PENDING");
                case DownloadManager.STATUS_RUNNING:
                    Log.e("", "checkDownload: STATUS_RUNNING");
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.e("", "checkDownload: STATUS_SUCCESSFUL");
                    isSuccesful = true;
                    break;
            }

            cursor.close();
        }

        return isSuccesful;

    }
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Broadcasts for other ids are dropped, and so is any broadcast while idle, because no
            // id equals -1.
            long downloadId = intent.getLongExtra("extra_download_id", 0);
            if (downloadId != lastDownload) return;

            Log.d("DownloadImage", "onReceive: " + downloadId);

            // Both branches clear filename, drop the head, reset lastDownload and start the next
            // entry; only the success branch reports to the presenter.
            if(checkDowload(downloadId)) {
                mPresenter.returnDownload(filename, type, message);
                filename = "";
                if (!downloads.isEmpty()) {
                    downloads.remove(0);
                }
                lastDownload = -1;
                startDownload();
            }else{
                // On failure the head is dropped and the queue moves on to the next download.
                Toast.makeText(ctxt,
                        mContext.getString(R.string.mdl_chat_error_download),
                        Toast.LENGTH_SHORT).show();
                filename = "";
                if (!downloads.isEmpty()) {
                    downloads.remove(0);
                }
                lastDownload = -1;
                startDownload();
            }
        }
    };
}

/*
 * Downloads files one at a time through Android's DownloadManager into tmp/<id>.pdf under the
 * app's external files directory, and reports each local path to the presenter through
 * returnDownload. The queue is a static list shared by all instances. lastDownload holds the
 * DownloadManager id of this instance's running download, or -1 when idle. addToDownloads appends
 * an item and calls startDownload, which enqueues the head only when idle. The onComplete receiver
 * registered in the constructor checks the result, reports or drops the head, resets lastDownload
 * and starts the next item. onDestroy cancels the head and unregisters that receiver.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.util;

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
import co.com.quasato.midoctorlibrary.classes.education.list.EducationCT;
import co.com.quasato.midoctorlibrary.classes.education.list.model.FileToDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFile {

    private EducationCT.Presenter mPresenter;

    private Context mContext;

    private DownloadManager mgr;

    /**
     * -1 marks "nothing running"; startDownload only enqueues while the value is -1.
     */
    private long lastDownload = -1L;

    public long getLastDownload() {
        return lastDownload;
    }

    /**
     * Static, so it is shared across instances. Its head is the item being downloaded or the next
     * one to start. Entries leave on success, on failure, or when the file is already on disk.
     */
    private static List<FileToDownload> downloads = new ArrayList<>();

    public DownloadFile(Context mContext, EducationCT.Presenter mPresenter) {

        this.mPresenter = mPresenter;
        this.mContext = mContext;
        mgr = (DownloadManager) this.mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // Registered on the context passed in; onDestroy unregisters it from the same context.
        mContext.registerReceiver(onComplete, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    // Cancels the current download and unregisters the completion receiver
    public void onDestroy() {
        try {
            if (!downloads.isEmpty()) {
                // Only the head download is cancelled; the remaining entries stay in the static
                // list.
                mgr.remove(downloads.get(0).getIdDownload());
            }
            mContext.unregisterReceiver(onComplete);
        } catch (Exception ignored) {
            Log.e("Download","onDestroy: Error unregister receiver");
        }
    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // Only the download this instance started is handled; on success the head of the
            // queue is reported, otherwise it is dropped so the queue can move on.
            if (referenceId != lastDownload) return;
            if (checkDowload(referenceId)) {
                if (!downloads.isEmpty()) {
                    // The head's path was set in startDownload just before it was enqueued.
                    mPresenter.returnDownload(downloads.get(0).getPath(), downloads.get(0).getId());
                    downloads.remove(0);
                }
                lastDownload = -1L;
                // lastDownload must be reset first, or startDownload would see a busy state and
                // return at once.
                startDownload();
            } else {
                Toast.makeText(ctxt,mContext.getString(R.string.mdl_chat_error_download),Toast.LENGTH_SHORT).show();
                if (!downloads.isEmpty()) {
                    downloads.remove(0);
                }
                lastDownload = -1L;
                startDownload();
            }
        }
    };

    BroadcastReceiver onNotificationClick=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Toast.makeText(ctxt,"Ummmm...hi!",Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Items are deduplicated by id, so asking for the same id twice while it is still queued adds
     * it only once. The method then starts the download if nothing is running.
     */
    public void addToDownloads(String remotePath, String id) {

        if (!downloads.isEmpty()) {
            for (FileToDownload fileToDownload : downloads) {
                if (fileToDownload.getId().equals(id)) {
                    return;
                }
            }
        }

        FileToDownload fileToDownload = new FileToDownload();
        fileToDownload.setUrl(remotePath);
        fileToDownload.setId(id);
        downloads.add(fileToDownload);

        startDownload();
    }

    /**
     * Serves the queue head. For example, with head id "a": if tmp/a.pdf exists, its path is
     * reported at once and the method recurses to the next item. Otherwise the path is stored on
     * the item, the file is enqueued, and the returned id is kept in lastDownload and on the item.
     */
    public void startDownload() {

        if (downloads.isEmpty()) return;

        if (lastDownload != -1L) return;

        Uri uri = Uri.parse(downloads.get(0).getUrl());

        // getExternalFilesDir(null) is app-specific storage; the tmp subfolder is created on first
        // use.
        File dirTmp = new File(mContext.getExternalFilesDir(null), "tmp");

        if (!dirTmp.exists()) dirTmp.mkdir();

        File fileDownloadTmp = new File(dirTmp, downloads.get(0).getId() + ".pdf");

        // An existing file counts as cached. Recursion continues until the queue is empty or an
        // uncached file starts downloading.
        if (fileDownloadTmp.exists()) {

            mPresenter.returnDownload(fileDownloadTmp.getAbsolutePath(), downloads.get(0).getId());
            downloads.remove(0);
            lastDownload = -1L;
            startDownload();

        } else {

            downloads.get(0).setPath(fileDownloadTmp.getAbsolutePath());

            Uri uriDownload = Uri.fromFile(fileDownloadTmp);

            // Allowed over Wi-Fi or mobile data but not while roaming, with a visible
            // notification; the returned id is what the completion broadcast carries.
            lastDownload = mgr.enqueue(new DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle("Download")
                    .setDescription("Something useful. No, really.")
                    .setDestinationUri(uriDownload)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE));

            downloads.get(0).setIdDownload(lastDownload);
        }
    }

    /**
     * Returns true only when the DownloadManager row for the id reports STATUS_SUCCESSFUL. Any
     * other status, a missing row or a failed query gives false, with a toast when the cursor is
     * null.
     */
    private Boolean checkDowload(long downloadId){
        Cursor cursor = null;
        try {
            cursor = mgr.query(new DownloadManager.Query().setFilterById(downloadId));
        } catch (Exception e)
        {
            // A failed query also clears lastDownload, marking this instance idle.
            lastDownload = -1L;
        }

        if (cursor == null) {
            Toast.makeText(mContext,"Descarga no encontrada!",Toast.LENGTH_LONG).show();
        } else{
            if(cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Only a successful download returns true.
                switch (cursor.getInt(columnIndex)){
                    case DownloadManager.STATUS_FAILED:
                        Log.e("","checkDownload: STATUS_FAILED");
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        Log.e("","checkDownload: STATUS_PAUSED");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Log.e("","checkDownload: STATUS_PENDING");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Log.e("","checkDownload: STATUS_RUNNING");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.e("","checkDownload: STATUS_SUCCESSFUL");
                        // The cursor is closed here because returning skips the close after the
                        // switch.
                        cursor.close();
                        return true;
                }
                cursor.close();
            }
        }
        return false;
    }


}

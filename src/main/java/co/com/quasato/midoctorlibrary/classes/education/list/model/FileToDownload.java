/*
 * Mutable holder for one queued PDF download; the strings start null and the download id starts at
 * 0 until set.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.model;

/**
 * A PDF waiting in DownloadFile's queue: its remote url, the content id it belongs to, the local
 * path it is saved to and the DownloadManager id of its download.
 */
public class FileToDownload {

    private String url;
    private String id;
    private String path;
    /**
     * Zero until setIdDownload stores the id of the enqueued download; any lookup by id needs it
     * set first.
     */
    private long idDownload;

    public FileToDownload() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getIdDownload() {
        return idDownload;
    }

    public void setIdDownload(long idDownload) {
        this.idDownload = idDownload;
    }
}

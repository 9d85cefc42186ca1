/*
 * Holds the name and URL of an attached file, both fixed at construction.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

/**
 * A file attached to a diagnosis record.
 */
public class Files {
    private String name;
    private String url;

    public Files(String name, String url) {
        this.name = name;
        this.url = url;
    }
}

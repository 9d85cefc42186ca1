/*
 * Pairs an examination name with a synonym, both fixed by the constructor; only the name can be
 * read back.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

/**
 * An ordered examination of a diagnosis record.
 */
public class Examination {
    private String name;
    private String synonymous;

    public Examination(String name, String synonymous) {
        this.name = name;
        this.synonymous = synonymous;
    }

    public String getName() {
        return name;
    }
}

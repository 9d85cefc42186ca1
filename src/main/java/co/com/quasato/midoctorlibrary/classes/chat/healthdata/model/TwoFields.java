/*
 * Mutable bean of two string cells, item1 and item2, with getters and setters; both stay null
 * until set.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

/**
 * One row of a two column table.
 */
public class TwoFields {
    private String item1;
    private String item2;

    public TwoFields() {
    }

    public String getItem1() {
        return item1;
    }

    public void setItem1(String item1) {
        this.item1 = item1;
    }

    public String getItem2() {
        return item2;
    }

    public void setItem2(String item2) {
        this.item2 = item2;
    }
}

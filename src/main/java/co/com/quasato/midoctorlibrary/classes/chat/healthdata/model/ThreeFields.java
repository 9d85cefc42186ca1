/*
 * Mutable bean of three string cells, item1 to item3, each with a getter and setter; every cell
 * stays null until set, so a renderer reading an unfilled cell gets null.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

/**
 * One row of a three column table.
 */
public class ThreeFields {
    private String item1;
    private String item2;
    private String item3;

    public ThreeFields() {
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

    public String getItem3() {
        return item3;
    }

    public void setItem3(String item3) {
        this.item3 = item3;
    }
}

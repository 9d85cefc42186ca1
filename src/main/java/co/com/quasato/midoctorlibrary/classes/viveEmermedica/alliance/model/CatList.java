/*
 * Plain holder of a list's name and code, filled through setters; the fields are also public and
 * start null.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model;

/**
 * A benefit list of a category in a city (keys name, code).
 */
public class CatList {

    public String name;
    public String code;

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

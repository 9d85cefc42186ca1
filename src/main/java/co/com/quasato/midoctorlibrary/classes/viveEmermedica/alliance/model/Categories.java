/*
 * Holds a category's name and code in public fields that stay null until their setters run.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model;

/**
 * An alliance category of a city (keys name, code).
 */
public class Categories {

    public String name;
    public String code;

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

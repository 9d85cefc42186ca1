/*
 * Holds a city's name, code and state in public fields that stay null until set; each setter only
 * assigns.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model;

/**
 * A city of the alliance directory, with its code, name and state (keys NAME, CODE, STATE).
 */
public class City {

    public String name;
    public String code;
    public String state;

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setState(String state) {
        this.state = state;
    }
}

/*
 * Holds a boolean code with its display name, both set once through the constructor and never
 * changed.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

/**
 * Pair of a boolean CODE and its NAME, as the clinic history sends "privacity".
 */
public class CodeBName {
    private boolean code;
    private String name;

    public CodeBName(boolean code, String name) {
        this.code = code;
        this.name = name;
    }
}

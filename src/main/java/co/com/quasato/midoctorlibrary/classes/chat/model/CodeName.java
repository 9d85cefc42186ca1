/*
 * Plain code/name entry with no extra data; its display text is just the name.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

public class CodeName extends SelectableModel {
    public CodeName(String CODE, String NAME) throws NoSuchFieldException {
        super(CODE, NAME);
    }
}

/*
 * Selectable code/name entry displayed with the code first, so "X1" and "Flu" show as "X1 - Flu".
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

public class CIE10 extends SelectableModel {
    public CIE10(String CODE, String NAME) throws NoSuchFieldException {
        super(CODE, NAME);
    }
    @Override
    public String getFullName(){
        return String.format("%s - %s",CODE,NAME);
    }
}

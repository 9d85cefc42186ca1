/*
 * Selectable code/name entry displayed with the code first, so "X1" and "Name" show as "X1 -
 * Name".
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

public class FamilyMember extends SelectableModel {
    public FamilyMember(String CODE, String NAME) throws NoSuchFieldException {
        super(CODE, NAME);
    }
    @Override
    public String getFullName(){
        return String.format("%s - %s",CODE,NAME);
    }
}

/*
 * Code/name entry displayed as code, dash, name. Besides the checked constructor it has a no-arg
 * one that skips the null check and leaves both fields unset.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

public class LifestyleResponse extends SelectableModel{

    public LifestyleResponse( String CODE, String NAME) throws NoSuchFieldException {
        super(CODE, NAME);
    }
    public LifestyleResponse() {

    }
    @Override
    public String getFullName(){
        return String.format("%s - %s",CODE,NAME);
    }
}

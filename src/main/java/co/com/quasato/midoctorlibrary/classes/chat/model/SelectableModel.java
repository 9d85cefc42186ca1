/*
 * Base for code/name lookup entries. The checked constructor rejects a null code or name with
 * NoSuchFieldException, and getFullName falls back to the plain name.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

public abstract class SelectableModel {
    String CODE;
    String NAME;

    public SelectableModel( String CODE, String NAME) throws NoSuchFieldException {
        if(CODE==null || NAME==null) {
            throw new NoSuchFieldException("Model Not Well Formed (CODE, NAME)");
        }
        this.CODE = CODE;
        this.NAME = NAME;
    }

    /**
     * Leaves CODE and NAME null.
     */
    public SelectableModel() {
    }

    public String getName() {
        return NAME;
    }

    public String getCode() {
        return CODE;
    }

    public String getFullName(){
        return getName();
    }
}

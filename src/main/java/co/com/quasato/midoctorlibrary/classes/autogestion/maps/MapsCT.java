/*
 * Declares View and Presenter contracts, both with no methods.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.maps;

public interface MapsCT {
    interface View{

    }

    interface Presenter{

    }
}

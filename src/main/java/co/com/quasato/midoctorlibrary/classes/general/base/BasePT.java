package co.com.quasato.midoctorlibrary.classes.general.base;

/**
 * Interface representativa de cualquier presentador.
 */
public interface BasePT {

    /**
     * Called when the presenter should begin its work; finish() is its counterpart.
     */
    public void start();
    public void finish();

}

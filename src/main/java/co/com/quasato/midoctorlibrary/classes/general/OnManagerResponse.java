/*
 * Generic single-method callback that receives a response value of type T.
 */
package co.com.quasato.midoctorlibrary.classes.general;

public interface OnManagerResponse<T> {
    void onResponse(T response);
}

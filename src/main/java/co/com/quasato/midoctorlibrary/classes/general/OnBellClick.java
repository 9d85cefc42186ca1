/*
 * Single-method callback, onBellClick, that takes no arguments and returns nothing.
 */
package co.com.quasato.midoctorlibrary.classes.general;

public interface OnBellClick {
    void onBellClick();
}

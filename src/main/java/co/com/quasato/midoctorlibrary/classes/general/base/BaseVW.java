/*
 * Operations a view exposes to presenters: fragment navigation, optionally onto the back stack,
 * and timed toast messages.
 */
package co.com.quasato.midoctorlibrary.classes.general.base;

import android.support.v4.app.Fragment;

public interface BaseVW {

    void navigateToFragment(Fragment fragment);

    void navigateToFragment(Fragment fragment, boolean addToStack);

    void showToastText(String text, int timeLength);

}

/*
 * Contract for the hosting activity, which MiDoctorFragment requires of its context. It covers
 * fragment navigation, toolbar control, hiding the keyboard, launching calls and chats from a
 * Bundle, and bell visibility.
 */
package co.com.quasato.midoctorlibrary.classes.general;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

public interface FragmentNavigationListener {
    void navigateToFragment(Fragment fragment);

    void navigateToFragment(Fragment fragment, boolean addToBackStack);

    void goBack();

    void resetToolbar();

    void setToolbar(Toolbar toolbar);

    void setToolbarTitle(String title);

    View switchToolbar(int layout);

    void finishActivity();

    void launchCalling(Bundle bundle);

    void launchChat(Bundle bundle);

    void goBackToChat();

    void hideSoftKeyboard();

    void setVisibleBell(boolean value);
}

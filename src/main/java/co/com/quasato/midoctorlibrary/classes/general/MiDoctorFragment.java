/*
 * Base fragment that takes its navigation host from the context it is attached to. If the context
 * does not implement FragmentNavigationListener, onAttach throws. The reference is cleared on
 * detach, so the navigation methods work only between attach and detach. It also offers an alert
 * helper and a toast helper, and meets BaseVW by forwarding navigation to the host.
 */
package co.com.quasato.midoctorlibrary.classes.general;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVW;

public abstract class MiDoctorFragment extends Fragment implements BaseVW {
    protected FragmentNavigationListener mListener;
    /**
     * Defaults to true. The setter takes a primitive, so the boxed field is never set to null
     * through it.
     */
    protected Boolean backEnabled = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigationListener) {
            mListener = (FragmentNavigationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentNavigationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference avoids holding on to a detached activity. Calls forwarded after
        // this point will throw NullPointerException.
        mListener = null;
    }

    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    public void showAlert(String message, DialogInterface.OnClickListener PositiveListener, DialogInterface.OnClickListener NegativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // A Cancel button is added only when a negative listener is given; otherwise the dialog
        // shows a lone OK button.
        if (NegativeListener != null)
            builder.setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.mdl_alerts_ok), PositiveListener)
                    .setNegativeButton(getResources().getString(R.string.mdl_alerts_cancel), NegativeListener);
        else
            builder.setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.mdl_alerts_ok), PositiveListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void navigateToFragment(Fragment fragment) {
        // Only forwards to the host, so the host decides how the fragment is shown.
        mListener.navigateToFragment(fragment);
    }

    @Override
    public void navigateToFragment(Fragment fragment, boolean addToBackStack) {
        mListener.navigateToFragment(fragment, addToBackStack);
    }

    /**
     * timeDuration is passed straight to Toast, so callers supply Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    @Override
    public void showToastText(String text, int timeDuration) {
        Toast.makeText(getContext(), text, timeDuration).show();
    }
}

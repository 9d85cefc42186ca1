/*
 * Fragment that shows the beneficiary list and passes the user's actions to BeneficiaryPT, while
 * implementing the view calls the presenter makes back. onCreateView inflates the layout and reads
 * the pediatric flag from the arguments. It then creates the presenter, starts the load, and for
 * pediatric control also requests onboarding. The other methods show toasts, dialogs and the
 * loading overlay, and navigate or close the screen through mListener from the base fragment. The
 * activity's action bar is hidden while this fragment is resumed and shown again on stop.
 */
package co.com.quasato.midoctorlibrary.classes.chat.beneficiary;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.common.dialog.GeneralDialog;
import co.com.quasato.midoctorlibrary.classes.common.models.AppointmentMessageModel;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding.Onboarding;

public class BeneficiaryVW extends MiDoctorFragment implements BeneficiaryCT.View {



    /**
     * Created anew in each onCreateView call, and start is called on it right away.
     */
    private BeneficiaryPT presenter;
    private RecyclerView mRecyclerList;
    private LinearLayout btnContinue;
    /**
     * Stays false unless the arguments set "isPediatricControl". It is passed to the presenter on
     * every continue press and to the onboarding dialog.
     */
    private boolean isPediatricControl = false;
    private Bundle args;
    private View backgroundProgressBar;
    private ProgressBar progressBar;
    private View view;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.mdl_beneficiary_list_vw, container, false);
        btnContinue = view.findViewById(R.id.mdl_etriage_botton_list);
        mRecyclerList = view.findViewById(R.id.recycler_etriage_benefic_list);
        backgroundProgressBar = view.findViewById(R.id.mdl_autogestion_beneficiary_list_view_background_progress_bar);
        progressBar = view.findViewById(R.id.mdl_autogestion_beneficiary_list_progress_bar);

        TextView textView = btnContinue.findViewById(R.id.custom_button_with_image_text_view_title_button);
        textView.setText(getString(R.string.mdl_vive_scheduling_dialog_button));

        Toolbar toolbar = view.findViewById(R.id.container_new_toolbar);
        TextView title = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton imageButtonBack = toolbar.findViewById(R.id.image_button_back);
        title.setText(getString(R.string.mdl_beneficiary_title));

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.finishActivity();
            }
        });


        args =  getArguments();
        if(args!=null) {
            isPediatricControl = args.getBoolean("isPediatricControl", false);
        }
        mRecyclerList.setLayoutManager(new LinearLayoutManager(getContext()));
        // start first looks up the document number and then fetches the beneficiaries.
        presenter = new BeneficiaryPT(this, getContext());
        presenter.start();

        // Onboarding is requested only in the pediatric flow.
        if(isPediatricControl) presenter.startOnBoarding();

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View actualView) {
                presenter.continueAction(isPediatricControl);
            }
        });

        // Replaces the listener set above: back goes to the previous screen
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View actualView) {
                mListener.goBack();
            }
        });


        return view;
    }


    @Override
    public void showToast(String message, int length) {
        showToastText(message, length);
    }

    @Override
    public void showMessageError() {

        // Pressing OK finishes the whole activity rather than just closing the dialog.
        new AlertDialog
                .Builder(requireContext(), R.style.DialogTheme)
                .setTitle(getString(R.string.mdl_vive_scheduling_alert_title))
                .setMessage(getString(R.string.mdl_vive_scheduling_no_scheduling_available_beneficiary))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.finishActivity();
                    }
                })
                .create().show();

    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerList.setAdapter(adapter);
    }

    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        navigateToFragment(fragment, false);
    }

    @Override
    public void setEnable() {
        // The presenter calls this when a beneficiary is tapped; nothing in this class disables
        // the button again.
        btnContinue.setEnabled(true);
    }

    @Override
    public void showOnBoarding(final Category category) {


        if(category!=null){

            // Shown only when category.state is false. The pediatric flag goes to the dialog under
            // "IS_PEDIATRIC_CONTROL".
            if(!category.state){

                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_PEDIATRIC_CONTROL",isPediatricControl);



                final FragmentManager fm = getFragmentManager();
                final Onboarding onboarding= new Onboarding(category);

                onboarding.setArguments(bundle);

                onboarding.setOnClickListener(new Onboarding.Listener() {
                    @Override
                    public void onClickLink() {
                        // Opens the category's URL with an ACTION_VIEW intent.
                        Uri uri = category.url;
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }

                    @Override
                    public void onClickButton() {
                        onboarding.dismiss();
                    }

                    @Override
                    public void onClickCall(String cellPhone) {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+cellPhone));
                        startActivity(intent);
                    }
                });
                onboarding.show(fm, "");
            }

        }

    }

    @Override
    public void showAppointmentDialog(AppointmentMessageModel data) {

        // The dialog's accept button hands control to presenter.nextScreen, which opens scheduling
        // and finishes this activity.
        final GeneralDialog dialog = new GeneralDialog.Builder()
                .title(data.getTitle())
                .subtitle(data.getSubtitle())
                .message(data.getContent())
                .textButton("Continuar")
                .iconButton(R.drawable.ic_mdl_custom_button_arrow)
                .build();
        dialog.setListener(new GeneralDialog.OnGeneralDialogListener() {
            @Override
            public void onAccept() {
                presenter.nextScreen();
            }
        });

        dialog.show(getFragmentManager(), "APPOINTMENT_DIALOG");

    }

    @Override
    public void finishActivity() {
        mListener.finishActivity();
    }


    @Override
    public void onResume() {
        // The host is cast to AppCompatActivity, and its bar is hidden because this layout has its
        // own toolbar.
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        // Shows the action bar again so that other screens keep it.
        super.onStop();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    @Override
    public void showLoading() {
        // The background and the spinner are always toggled together.
        backgroundProgressBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        backgroundProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
}

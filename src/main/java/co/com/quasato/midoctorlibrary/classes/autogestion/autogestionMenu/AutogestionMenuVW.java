/*
 * Self-management menu screen. On creation it inflates its layout, fills in a custom toolbar whose
 * back button ends the host activity, and binds eight menu entries to an AutogestionMenuPT
 * presenter. Each click calls one presenter method, which builds a new destination fragment and
 * hands it back through navigateTo. The presenter is created before the click listeners are
 * attached, so a click always finds it set.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.autogestionMenu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

public class AutogestionMenuVW extends MiDoctorFragment implements AutogestionMenuCT.View {

    /**
     * Rebuilt on every onCreateView call and bound to this fragment as its View, so a recreated
     * view gets a fresh presenter.
     */
    private AutogestionMenuPT presenter;

    //region Create

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Crear vista
        View view = inflater.inflate(R.layout.mdl_autogestion,container,false);

        //Configurar el toolbar para esta pantalla
        Toolbar customToolbar = (Toolbar)view.findViewById(R.id.container_new_toolbar);
        TextView titleToolbar = customToolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton backToolbar = customToolbar.findViewById(R.id.image_button_back);
        titleToolbar.setText(getString(R.string.mdl_vive_alliance_autogestion));
        // mListener is inherited from MiDoctorFragment; the host receives the toolbar only after
        // its title text has been set.
        mListener.setToolbar(customToolbar);

        // Back ends the whole host activity through mListener rather than popping a fragment off
        // the stack.
        backToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Cerrar la actividad
                mListener.finishActivity();
            }
        });



        //Configurar objeto del presentador
        presenter = new AutogestionMenuPT(this, getContext());

        //Configurar las diferentes partes de la pantalla en la vista
        TextView textViewTaxCertificate = view.findViewById(R.id.textView_tax_certificate);
        TextView textViewWithholdingSource = view.findViewById(R.id.textView_withholding_source);
        TextView textViewLetterTraveler = view.findViewById(R.id.textView_letter_traveler);
        TextView textViewCertificateAffiliates = view.findViewById(R.id.textView_affiliation_certificate);
        TextView textViewMembershipCard = view.findViewById(R.id.textView_request_membership_card);
        // Despite its name, this view is the peace-and-safe entry and routes to goToPeaceAndSafe.
        TextView textViewAlliance = view.findViewById(R.id.textView_peace_and_safe);
        TextView textViewCheckInvoice = view.findViewById(R.id.textView_check_invoice);
        TextView textViewAccountStatus = view.findViewById(R.id.textView_account_status);

        //Configurar eventos de los TextView
        textViewTaxCertificate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goToTaxCertificate();
            }
        });

        textViewWithholdingSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goToWithholdingSource();
            }
        });

        textViewLetterTraveler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goToLetterTraveler();
            }
        });

        textViewCertificateAffiliates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goToCertificateAffiliation();
            }
        });

        textViewMembershipCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goToRequestMembershipCard();
            }
        });

        textViewAlliance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goToPeaceAndSafe();
            }
        });

        textViewCheckInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goToCheckInvoice();
            }
        });

        textViewAccountStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.goToAccountStatus();
            }
        });

        return view;
    }

    //endregion

    //region AutogestionMenuCT.View Implementacion
    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        // All eight destinations reach the screen through this one call, each passing true as the
        // second argument to navigateToFragment.
        navigateToFragment(fragment, true);
    }
    //endregion


}

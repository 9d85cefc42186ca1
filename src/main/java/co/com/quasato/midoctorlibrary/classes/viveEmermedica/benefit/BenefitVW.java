/*
 * Fragment showing the benefits of one city, category and sub-list, whose codes and display names
 * arrive as arguments. onCreateView wires the views, starts a BenefitPT with the three codes and
 * writes the header from the three names. The presenter later calls back to build the list and the
 * result count. Row buttons open the dialer with the benefit's phone or a viewer for its link, and
 * the back arrow pops the fragment back stack.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.adapter.BenefitAdapter;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.model.BenefitList;

import java.util.ArrayList;

public class BenefitVW extends MiDoctorFragment implements BenefitCT.View {

    View view;

    RecyclerView recyclerView;
    BenefitAdapter adapter;
    ArrayList<BenefitList> benefitList;

    String numberToCall;
    Uri link;

    public BenefitPT presenter;

    TextView sizeBenefit, cityBenefit, benefit;

    ImageButton imgBtnArrowBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.mdl_vive_emermedica_alliance_benefit_vw, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_benefit_vive_emermedica);

        sizeBenefit = (TextView) view.findViewById(R.id.textview_size_benefit_vive_emermedica);
        cityBenefit = (TextView)view.findViewById(R.id.textview_city_benefit_vive_emermedica);
        benefit = (TextView)view.findViewById(R.id.textview_benefit_vive_emermedica);

        imgBtnArrowBack = (ImageButton) view.findViewById(R.id.imgBtn_Arrow_Back);

        // Arguments must be set and must hold codeCity, codeCategory, codeCatList, nameCity,
        // nameCategory and nameCatlist. Each name needs at least one character, because its first
        // letter is taken with substring(0, 1).
        Bundle data = getArguments();

        String codeCity = data.getString("codeCity");
        String codeCategory = data.getString("codeCategory");
        String codeCatList = data.getString("codeCatList");
        String nameCity = data.getString("nameCity");
        String nameCategory = data.getString("nameCategory");
        String nameCatlist = data.getString("nameCatlist");

        presenter = new BenefitPT(BenefitVW.this, getContext());
        presenter.start(codeCity, codeCategory, codeCatList);

        // Each name is shown with only its first letter upper-cased; for example, nameCity
        // "pUERTO" and nameCategory "SALUD" become "Puerto ~ Salud ~ ".
        cityBenefit.setText(nameCity.substring(0, 1).toUpperCase() + nameCity.substring(1).toLowerCase() + " ~ " +
                nameCategory.substring(0, 1).toUpperCase() + nameCategory.substring(1).toLowerCase() + " ~ ");

        benefit.setText(nameCatlist.substring(0, 1).toUpperCase() + nameCatlist.substring(1).toLowerCase());

        imgBtnArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }


    @Override
    public void setAdapterDoctors(final ArrayList<BenefitList> benefitLists) {
        // Each call replaces the stored list and builds a fresh adapter and layout manager, so a
        // second response fully replaces the rows shown.
        benefitList = benefitLists;
        adapter = new BenefitAdapter(benefitList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());

        recyclerView.setLayoutManager(layoutManager);

        adapter.setOnClickListener(new BenefitAdapter.Listener() {
            @Override
            public void call(String number) {
                numberToCall = number;
                // ACTION_DIAL only fills the number into a dialer; the user still has to place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numberToCall));
                startActivity(intent);
            }

            @Override
            public void web(Uri linkWeb) {
                // startActivity throws when no installed app can handle the link; the catch turns
                // that into a general error dialog.
                try{
                    link = linkWeb;
                    Intent intent = new Intent(Intent.ACTION_VIEW, link);
                    startActivity(intent);


                }catch (Exception e){
                    showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                    e.printStackTrace();

                }

            }
        });

        recyclerView.setAdapter(adapter);
    }


    @Override
    public void setAdapterBenefitsSize(ArrayList<BenefitList> benefitLists) {
        // Picks the singular text only for exactly one item: 1 gives "1 resultado encontrado",
        // while 0 or 3 use the plural form.
        if (benefitLists.size() == 1)
            sizeBenefit.setText(benefitLists.size() + " resultado encontrado");
        else
            sizeBenefit.setText(benefitLists.size() + " resultados encontrados");
    }



    @Override
    public void showErrorMessage() {
        // Request errors appear as a long toast, while link failures use the dialog in showError.
        showToastText(getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
    }

    /**
     * Both arguments are string resource ids; the OK button just cancels the dialog.
     */
    public void showError(int title, int messageId){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(getString(title));
        dialog.setMessage(getString(messageId));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        dialog.show();
    }

}

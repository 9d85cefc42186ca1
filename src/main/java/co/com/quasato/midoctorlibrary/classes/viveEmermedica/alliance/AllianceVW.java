/*
 * Shows a screen of three chained spinners for city, category and benefit, plus a consult button
 * that is enabled only once a benefit is picked. Each spinner is filled by the presenter only
 * after the one above it gets a real choice. The fragment creates its AlliancePT presenter, asks
 * it for onboarding and start data, and receives results through the AllianceCT.View callbacks.
 * Every spinner keeps a placeholder at position 0, so position n maps to index n-1 of the list
 * stored for it. The button packs the chosen codes, names and positions into a Bundle and hands it
 * to the presenter's continueBenefit.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.CatList;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.Categories;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.City;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding.Onboarding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AllianceVW extends MiDoctorFragment implements AllianceCT.View {
    //**Vars**///
    private AllianceCT.Presenter presenter;

    //Views
    private LinearLayout buttonConsult;

    //Vars
    private String numberToCall;
    /**
     * Code and name of the current city, category and benefit. The spinner listeners write them
     * only when a non-placeholder row is chosen and never clear them on a return to position 0.
     * The consult button reads them.
     */
    String codeCity;
    String codeCategory;
    String codeCatList;
    String nameCity;
    String nameCategory;
    String nameCatlist;
    /**
     * Lists received from the presenter that back the three spinners. Each is indexed one below
     * the spinner position because of the placeholder row.
     */
    private ArrayList<City> cities;
    private ArrayList<Categories> categories;
    private ArrayList<CatList> categoriesList;
    Spinner spinnerCity;
    Spinner spinnerCategories;
    Spinner spinnerBenefit;
    /**
     * Display strings of the benefit spinner, rebuilt on every showSpinnerCatList call.
     */
    private ArrayList<String> categoriesLisString;

    //**Methods**///
    //Fragment life cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mdl_vive_emermedica_alliance_vw, container, false);
        buttonConsult = view.findViewById(R.id.button_vive_emermedica_consult);
        spinnerCity = view.findViewById(R.id.spinner_vive_emermedica_alliance_city);
        spinnerCategories = view.findViewById(R.id.spinner_vive_emermedica_alliance_categories);
        spinnerBenefit = view.findViewById(R.id.spinner_vive_emermedica_alliance_benefit);


        // A new presenter is made on each view creation. startOnBoarding is called before start,
        // so the onboarding request goes out first.
        presenter = new AlliancePT(this,getContext());

        //**Calls**//
        presenter.startOnBoarding();
        presenter.start();

        //**Action bar**//
        Toolbar toolbar = view.findViewById(R.id.toolbar_alliance);
        TextView textViewNewTitle = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton imageButtonBack = toolbar.findViewById(R.id.image_button_back);
        textViewNewTitle.setText(getString(R.string.mdl_vive_emermedica_my_health));

        //**TextView**//
        TextView textViewTitle = buttonConsult.findViewById(R.id.custom_button_with_image_text_view_title_button);
        textViewTitle.setText(getString(R.string.mdl_vive_specialist_btn_consult));

        // The button starts disabled because no benefit is chosen yet. The benefit listener is the
        // only place that enables it again.
        disableButton();



        //**Listeners**//
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.goBack();
            }
        });
        buttonConsult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("codeCity",codeCity);
                bundle.putString("codeCategory",codeCategory);
                bundle.putString("codeCatList",codeCatList);
                bundle.putString("nameCity",nameCity);
                bundle.putString("nameCategory",nameCategory);
                bundle.putString("nameCatlist",nameCatlist);
                // Positions are read straight from the spinners with the placeholder row counted,
                // so an item at position n sits at index n-1 of its list.
                bundle.putInt("positionCity",spinnerCity.getSelectedItemPosition());
                bundle.putInt("positionCategory",spinnerCategories.getSelectedItemPosition());
                bundle.putInt("positionCatList",spinnerBenefit.getSelectedItemPosition());


                presenter.continueBenefit(bundle);
            }
        });

        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Disable the spinner for selecting categories if "Selecciona una ciudad" is selected
                spinnerCategories.setEnabled(position != 0);
                ArrayList<String> listCategories = new ArrayList<>();
                listCategories.add("Selecciona una categor\u00eda");

                // Position n maps to cities index n-1 after the sort in showSpinner, so position 1
                // is the first city in label order. The category request is sent with the newly
                // chosen city code.
                if(position!=0){
                    codeCity = cities.get(spinnerCity.getSelectedItemPosition() -1).code;
                    nameCity = cities.get(spinnerCity.getSelectedItemPosition() -1).name;
                    presenter.getCategories(codeCity);
                }


                // The categories spinner is reset here to a placeholder-only list for every
                // position. The real categories appear only when showSpinnerCategories later
                // replaces this adapter.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),R.layout.spinner_item,listCategories);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCategories.setAdapter(adapter);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Disable the spinner for selecting benefits if "Selecciona una categoría" is selected
                spinnerBenefit.setEnabled(position != 0);

                ArrayList<String> listCatList = new ArrayList<>();
                listCatList.add("Selecciona un beneficio");

                if(position!=0){
                    codeCategory = categories.get(spinnerCategories.getSelectedItemPosition()-1).code;
                    nameCategory = categories.get(spinnerCategories.getSelectedItemPosition()-1).name;
                    // The benefit request pairs the code of the last real city choice with the new
                    // category code.
                    presenter.getBenefit(codeCity,codeCategory);
                }


                // As with categories, the benefit spinner is reset to a placeholder-only list
                // until showSpinnerCatList replaces it.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),R.layout.spinner_item,listCatList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBenefit.setAdapter(adapter);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerBenefit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real benefit enables the consult button, and returning to the placeholder
                // disables it again.
                if(position !=0){
                    enableButton();
                }else{
                    disableButton();
                }
                if(position !=0){
                    codeCatList= categoriesList.get(spinnerBenefit.getSelectedItemPosition()-1).code;
                    nameCatlist= categoriesList.get(spinnerBenefit.getSelectedItemPosition()-1).name;

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    //**Methods to implement**//
    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        // Delegates to the base class helper, always passing true as its second argument.
        navigateToFragment(fragment,true);
    }


    //Methods AllianceCT.View interface
    @Override
    public void showSpinner(ArrayList<City> cities) {
        // A presenter result can arrive after the fragment is detached. requireContext would then
        // throw IllegalStateException, so the result is dropped.
        if (getContext() == null) {
            return;
        }
        this.cities = cities;
        // The cities are sorted by the text they show, so spinner position n still maps to
        // cities index n-1; the placeholder is inserted after, so it stays at position 0.
        Collections.sort(cities, new Comparator<City>() {
            @Override
            public int compare(City o1, City o2) {
                return cityLabel(o1).compareTo(cityLabel(o2));
            }
        });
        // Labels are built from the already sorted list, so label i and cities index i describe
        // the same city.
        ArrayList<String> listCity = new ArrayList<>();
        for(int i=0 ; i < cities.size();i++){
            listCity.add(cityLabel(cities.get(i)));

        }
        // The placeholder is inserted after the labels are built, so it is never sorted away from
        // position 0.
        listCity.add(0,"Selecciona una ciudad");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),R.layout.spinner_item,listCity);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(adapter);
    }

    /**
     * Capitalizes the first letter and lowercases the rest of both name and state. For example,
     * name "BOGOTA" with state "CUNDINAMARCA" gives "Bogota (Cundinamarca)". An empty name or
     * state makes substring(0,1) throw. The same label serves as the sort key.
     */
    private String cityLabel(City city) {
        return city.name.substring(0,1).toUpperCase() + city.name.substring(1).toLowerCase()+" ("+city.state.substring(0,1).toUpperCase()+ city.state.substring(1).toLowerCase()+")";
    }

    @Override
    public void showSpinnerCategories(ArrayList<Categories> categories) {
        if (getContext() == null) {
            return;
        }
        this.categories = categories;
        ArrayList<String> listCategories = new ArrayList<>();
        for(int i=0 ; i < categories.size();i++){
            // Uses the same capitalization as the city labels, but without sorting, so spinner
            // order follows the order the presenter supplied.
            listCategories.add(categories.get(i).name.substring(0,1).toUpperCase() + categories.get(i).name.substring(1).toLowerCase());

        }
        // The placeholder is added only when the first formatted name is not already that text.
        // get(0) requires at least one category, since an empty list throws
        // IndexOutOfBoundsException here.
        if(!listCategories.get(0).equals("Selecciona una categor\u00eda")){
            listCategories.add(0,"Selecciona una categor\u00eda");
        }



        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),R.layout.spinner_item,listCategories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategories.setAdapter(adapter);
    }

    @Override
    public void showSpinnerCatList(ArrayList<CatList> categoriesList) {
        if (getContext() == null) {
            return;
        }
        this.categoriesList=categoriesList;
        categoriesLisString = new ArrayList<>();
        for(int i=0 ; i < categoriesList.size();i++){
            categoriesLisString.add(categoriesList.get(i).name.substring(0,1).toUpperCase() + categoriesList.get(i).name.substring(1).toLowerCase());

        }
        // This is the same placeholder check as for categories, and it likewise needs a non-empty
        // benefit list.
        if(!categoriesLisString.get(0).equals("Selecciona un beneficio")){
            categoriesLisString.add(0,"Selecciona un beneficio");

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),R.layout.spinner_item,categoriesLisString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBenefit.setAdapter(adapter);

    }

    @Override
    public void showMessageNoAlliances() {
        if (getContext() == null) {
            return;
        }
        // The city spinner is left holding only the placeholder, so no city can be chosen and no
        // category request is triggered.
        ArrayList<String> listCity = new ArrayList<>();
        listCity.add(0,"Selecciona una ciudad");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),R.layout.spinner_item,listCity);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(adapter);

        // The dialog is non-cancelable, so only the OK button closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                requireContext(),
                R.style.DialogTheme
        );
        alertDialogBuilder
                .setTitle(getString(R.string.mdl_vive_scheduling_alert_title))
                .setMessage(getString(R.string.mdl_vive_alliance_error_get_alliances))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


    @Override
    public void showOnBoarding(Category category) {
        // The onboarding dialog is shown only when the category's state flag is false.
        if (!category.state) {
            FragmentManager fragmentManager = getFragmentManager();
            // The fragment manager is null when the fragment is not attached, and then nothing is
            // shown.
            if (fragmentManager == null) {
                return;
            }
            Onboarding onboarding = new Onboarding(category);
            onboarding.setOnClickListener(new Onboarding.Listener() {
                @Override
                public void onClickLink() {
                    // Hands the category's URL to whichever app handles ACTION_VIEW for it.
                    Uri location = category.url;
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
                    startActivity(mapIntent);

                }

                @Override
                public void onClickButton() {
                    onboarding.dismiss();
                }

                @Override
                public void onClickCall(String number) {
                    numberToCall = number;
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call. Because of that, no call permission is required.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+numberToCall));
                    startActivity(intent);
                }
            });
            onboarding.show(fragmentManager, "");
        }
    }

    /**
     * The tint and the enabled flag change together so the button's look matches its state.
     * requireContext needs the fragment to be attached.
     */
    private void enableButton() {
        Log.d("TEST_BUTTON", "enableContinueButton");
        buttonConsult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_background_specialist_consult)));
        buttonConsult.setEnabled(true);
    }

    /**
     * This is the disabled counterpart of enableButton. It is also called from onCreateView, where
     * the context is already available.
     */
    private void disableButton() {
        Log.d("TEST_BUTTON", "disableContinueButton");
        buttonConsult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_scheduling_dates)));

        buttonConsult.setEnabled(false);
    }


}

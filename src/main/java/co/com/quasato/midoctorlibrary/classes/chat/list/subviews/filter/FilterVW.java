/*
 * A full-screen dialog for choosing chat-list filters: one speciality, one city and an
 * availability checkbox. On creation it asks FirebaseManager for the city map, and it reads
 * specialities from the MiDoctor singleton when the speciality picker opens. Each picker is a
 * FilterList dialog whose target is this fragment, and onFilterSelected routes a choice into
 * setFilter, which updates filterList and the matching label. Apply and Clean report filterList
 * and the checkbox state to the target fragment through OnFiltersListener, so the caller must set
 * that target before the dialog attaches.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.model.City;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.chat.model.Speciality;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.general.UtilGetColor;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class FilterVW extends DialogFragment implements FilterListener {

    String tag = "FilterVW";
    FirebaseManager firebaseManager = new FirebaseManager();
    /**
     * Starts empty and is replaced as a whole by the Firebase response, so a city picker opened
     * before the response arrives lists no cities.
     */
    HashMap<String, City> cities = new HashMap<String, City>();
    Context context;
    Button btnClean;
    Button btnApply;
    ImageButton btnSpecialities;
    ImageButton btnCities;
    ImageButton btnClose;
    TextView txtSpecialities;
    TextView txtCity;
    CheckBox chkAvailability;
    /**
     * Stays null until the city response arrives, then becomes true; nothing else resets it.
     */
    Boolean citiesReady;
    /**
     * Holds at most one selection per filter type, keyed by enum; it is the map that Apply and
     * Clean hand to the listener.
     */
    private EnumMap<FilterTypes, SelectableModel> filterList = new EnumMap<FilterTypes, SelectableModel>(FilterTypes.class);
    /**
     * Only seeds the checkbox in onCreateView; Apply and Clean read the checkbox itself, and
     * nothing here writes the checkbox back to this field.
     */
    private Boolean filterByAvailability = false;

    OnFiltersListener onFiltersListener;

    UtilGetColor getColor;

    /**
     * Lets the anonymous click listeners pass this fragment to setTargetFragment.
     */
    FilterVW self = this;

    /**
     * The city request is issued before super.onCreate and answers asynchronously, at any time
     * after this method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Getting cities list
        getCities();

        super.onCreate(savedInstanceState);
    }

    private void getCities() {
        // Asks for city names with the language code "es", scoped to the country of the current
        // MiDoctor user.
        firebaseManager.getCities("es", MiDoctor.getInstance().getUserCountry(), new OnFirebaseValue<HashMap<String, City>>() {
            @Override
            public void onResponse(HashMap<String, City> response) {
                cities = response;
                citiesReady = true;
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application context is kept for the placeholder string lookups in cleanClick and
        // setFilter.
        context = getActivity().getApplicationContext();

        View view = inflater.inflate(R.layout.mdl_chat_list_filter_vw, container, false);

        btnSpecialities = (ImageButton) view.findViewById(R.id.mdl_chat_list_filter_btn_speciality);
        btnCities = (ImageButton) view.findViewById(R.id.mdl_chat_list_filter_btn_city);
        btnApply = (Button) view.findViewById(R.id.mdl_chat_list_filter_btn_apply);
        btnClean = (Button) view.findViewById(R.id.mdl_chat_list_filter_btn_clean);
        chkAvailability = (CheckBox) view.findViewById(R.id.mdl_chat_list_filter_chk_availability);
        txtSpecialities = (TextView)  view.findViewById(R.id.mdl_chat_list_filter_txt_speciality);
        txtCity = (TextView) view.findViewById(R.id.mdl_chat_list_filter_txt_city);
        btnClose = (ImageButton) view.findViewById(R.id.mdl_chat_list_filter_btn_close);

        getColor = new UtilGetColor();

        //Assign listeners
        btnSpecialities.setOnClickListener(specialitiesOnClick);
        btnCities.setOnClickListener(citiesOnClick);
        btnApply.setOnClickListener(filterClick);
        btnClean.setOnClickListener(cleanClick);
        btnClose.setOnClickListener(closeClick);

        chkAvailability.setChecked(filterByAvailability);

        // Restores the labels of selections preset through setFilterList before the dialog was
        // shown.
        updateView();

        return view;
    }

    /**
     * Resizes the window after super.onStart has created it; getDialog is null when the fragment
     * is shown embedded rather than as a dialog, so the resize is skipped then.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    View.OnClickListener closeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    /**
     * Builds a fresh FilterList on each click, preselects the current speciality if one is set,
     * and copies every speciality value from the MiDoctor map into its list.
     */
    View.OnClickListener specialitiesOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FilterList specialities = new FilterList();
            specialities.selectedFilter = FilterTypes.SPECIALITY;
            // Request code 401 is shared by both pickers; selectedFilter tells the two choices
            // apart.
            specialities.setTargetFragment(self, 401);
            if (filterList.get(FilterTypes.SPECIALITY) != null) {
                specialities.selectedModel = filterList.get(FilterTypes.SPECIALITY);
            }

            Log.i(tag, "onClick: Num Specialities " + MiDoctor.getInstance().getSpecialities().size());

            for (Map.Entry<String, Speciality> speciality: MiDoctor.getInstance().getSpecialities().entrySet()) {
                specialities.list.add(speciality.getValue());
            }
            specialities.show(getFragmentManager(), "FilterList");
        }
    };

    /**
     * Works like the speciality picker, but draws its items from the city map loaded in onCreate;
     * the local variable shadows the field, hence FilterVW.this.cities.
     */
    View.OnClickListener citiesOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FilterList cities = new FilterList();
            cities.selectedFilter = FilterTypes.CITY;
            cities.setTargetFragment(self, 401);
            if (filterList.get(FilterTypes.CITY) != null) {
                cities.selectedModel = filterList.get(FilterTypes.CITY);
            }

            for (Map.Entry<String, City> city: FilterVW.this.cities.entrySet()) {
                cities.list.add(city.getValue());
            }
            cities.show(FilterVW.this.getFragmentManager(), "FilterList");
        }
    };

    /**
     * Sends the live filterList and the current checkbox state, then closes; onFiltersListener is
     * set only in onAttach from the target fragment.
     */
    View.OnClickListener filterClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //Send the filter callback
            onFiltersListener.onSetFilters(filterList, chkAvailability.isChecked());
            //Close dialog
            dismiss();
        }
    };

    /**
     * Empties the selections, unticks the checkbox and restores both placeholders, then notifies
     * the listener at once while leaving the dialog open.
     */
    View.OnClickListener cleanClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            filterList.clear();
            chkAvailability.setChecked(false);
            txtSpecialities.setText(context.getString(R.string.mdl_chat_filter_speciality));
            txtSpecialities.setTextColor(getColor.getColorVersion(getContext(), R.color.mdl_text_gray));
            txtCity.setText(context.getString(R.string.mdl_chat_filter_city));
            txtCity.setTextColor(getColor.getColorVersion(getContext(), R.color.mdl_text_gray));
            //Send the filter callback
            onFiltersListener.onSetFilters(filterList, chkAvailability.isChecked());
        }
    };

    /**
     * A non-null model is stored and its name shown in black; null removes that type and restores
     * the gray placeholder. Any type other than SPECIALITY updates the city label, and the text
     * views must exist, so this only works after onCreateView.
     */
    public void setFilter(FilterTypes filter, SelectableModel selectableModel) {

        if (selectableModel != null) {
            filterList.put(filter, selectableModel);
            if (filter == FilterTypes.SPECIALITY) {
                txtSpecialities.setText(selectableModel.getFullName());
                txtSpecialities.setTextColor(getColor.getColorVersion(getContext(), android.R.color.black));
            } else {
                txtCity.setText(selectableModel.getFullName());
                txtCity.setTextColor(getColor.getColorVersion(getContext(), android.R.color.black));
            }
        } else {
            filterList.remove(filter);
            if (filter == FilterTypes.SPECIALITY) {
                txtSpecialities.setText(context.getString(R.string.mdl_chat_filter_speciality));
                txtSpecialities.setTextColor(getColor.getColorVersion(getContext(), R.color.mdl_text_gray));
            } else {
                txtCity.setText(context.getString(R.string.mdl_chat_filter_city));
                txtCity.setTextColor(getColor.getColorVersion(getContext(), R.color.mdl_text_gray));
            }
        }
    }

    /**
     * Only paints selected entries; labels for absent types keep whatever the layout supplies.
     */
    private void updateView() {
        if (filterList.size() > 0) {
            for (Map.Entry<FilterTypes, SelectableModel> filter : filterList.entrySet()) {
                if (filter.getKey() == FilterTypes.SPECIALITY) {
                    txtSpecialities.setText(filter.getValue().getFullName());
                    txtSpecialities.setTextColor(getColor.getColorVersion(getContext(), android.R.color.black));
                } else {
                    txtCity.setText(filter.getValue().getFullName());
                    txtCity.setTextColor(getColor.getColorVersion(getContext(), android.R.color.black));
                }
            }
        }
    }

    @Override
    public void onFilterSelected(FilterTypes selectedFilter, SelectableModel selectedModel) {
        setFilter(selectedFilter, selectedModel);
    }

    /**
     * The listener is the target fragment, not the host activity, so setTargetFragment must
     * precede showing; a target that does not implement OnFiltersListener turns into a
     * ClassCastException with an explanatory message.
     */
    @Override
    public void onAttach(Context context) {
        Log.i(tag, "onAttach: OK");
        try {
            onFiltersListener = (OnFiltersListener) getTargetFragment();
            Log.i(tag, "onAttach: OK");
        } catch (ClassCastException e) {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException(getTargetFragment().toString()
                    + " must implement NoticeDialogListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        onFiltersListener = null; // => avoid leaking
        super.onDetach();
    }

    /**
     * Returns the live map, so changes made by the caller alter what Apply later sends.
     */
    public Map<FilterTypes, SelectableModel> getFilterList() {
        return filterList;
    }

    /**
     * Copies the given entries into a new EnumMap; the EnumMap(Map) constructor throws
     * IllegalArgumentException when given an empty map that is not itself an EnumMap.
     */
    public void setFilterList(Map<FilterTypes, SelectableModel> filterList) {
        this.filterList = new EnumMap<FilterTypes, SelectableModel>(filterList);
    }

    public Boolean getFilterByAvailability() {
        return filterByAvailability;
    }

    public void setFilterByAvailability(Boolean filterByAvailability) {
        this.filterByAvailability = filterByAvailability;
    }

    /**
     * Declaration order sets EnumMap iteration order, so SPECIALITY entries are visited before
     * CITY in both this class and BaseSort.filterDoctors.
     */
    public enum FilterTypes {
        SPECIALITY, CITY,
    }
}

/*
 * Presenter for choosing a city and a medical specialty before listing doctors. start loads the
 * cities and keeps them sorted in sortListCities. getSpeciality then reads the chosen city's
 * specialists from that list into specialtyList, and continueDoctor reads both lists to build the
 * arguments for DoctorsVW. Calls need that order, since each later method indexes lists the
 * earlier ones fill. startOnboarding fetches onboarding content separately.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.DoctorsVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.model.City;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.model.SpecialistVive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SpecialistPT implements SpecialistCT.Presenter {
    private SpecialistCT.View view;
    private Context mContext;
    private VolleyManager volleyManager;
    /**
     * Cities sorted by name, without the placeholder entry, so index i here matches spinner
     * position i + 1.
     */
    private ArrayList<City>sortListCities;
    /**
     * Specialists of the last chosen city, sorted by name, which continueDoctor indexes into.
     */
    private ArrayList<SpecialistVive>specialtyList;

    SpecialistPT(SpecialistCT.View view, Context context) {
        this.view = view;
        this.mContext = context;
        volleyManager = new VolleyManager(mContext);
    }

    public void startOnboarding(){
        volleyManager.getOnBoarding(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category data) {
                if(data == null){
                    //no hay informacion
                    Log.v("alexpostivo","postivo");
                }else {
                    //si hay data
                    view.showOnboarding(data);
                    Log.v("alexnegativo","negativo");
                }
            }

        });
    }

    public void start() {
        volleyManager.getcity(new OnManagerResponse<ArrayList<City>>() {
            @Override
            public void onResponse(ArrayList<City> data) {
                if (data != null) {
                    mapListCities(data);
                }else{
                    // A null list is treated as a failed load and reported through the view.
                    view.showError(R.string.mdl_general_error);
                }
            }
        });
    }

    private void mapListCities(ArrayList<City> data) {
        sortListCities = data;
        // The list received from the service is sorted in place, by case-sensitive String order of
        // the name.
        Collections.sort(sortListCities, new Comparator<City>() {
            @Override
            public int compare(City o1, City o2) {
                return o1.name.compareTo(o2.name);
            }
        });

        ArrayList<String> citiesName = new ArrayList<>();
        for (int i = 0; i < sortListCities.size(); i++) {
            // Each name and state must be non-empty, since its first character is taken: a city
            // named "MEDELLIN" in state "ANTIOQUIA" becomes "Medellin (Antioquia)".
            citiesName.add(sortListCities.get(i).name.substring(0,1).toUpperCase()+sortListCities.get(i).name.substring(1).toLowerCase()+" ("+sortListCities.get(i).state.substring(0,1).toUpperCase()+sortListCities.get(i).state.substring(1).toLowerCase()+")");
        }
        // The placeholder is inserted at position 0, which shifts every city by one in the
        // spinner.
        citiesName.add(0, "Selecciona una ciudad");
        view.showSpinner(citiesName);
    }

    @Override
    public void getSpeciality(int cityPosition) {
        ArrayList<String>specialistsName = new ArrayList<>();
        // Position 0 is the placeholder, so the city index is position - 1, and for the
        // placeholder only the specialty placeholder is shown.
        if(cityPosition != 0){
            specialtyList= sortListCities.get(cityPosition-1).specialists;

            Collections.sort(specialtyList, new Comparator<SpecialistVive>() {
                @Override
                public int compare(SpecialistVive o1, SpecialistVive o2) {
                    return o1.name.compareTo(o2.name);
                }
            });

           for(int j = 0; j < specialtyList.size();j++){
               specialistsName.add(specialtyList.get(j).name);
            }

        }
        specialistsName.add(0, "Selecciona una especialidad");
        view.showSpinnerSpecialty(specialistsName);
    }

    @Override
    public void continueDoctor(int cityPosition, int specialistPosition) {
            Bundle bundle = new Bundle();

            // Both positions are already zero-based list indices, since the view removes the
            // placeholder offset; for example spinner positions 3 and 2 read sortListCities index
            // 2 and specialtyList index 1.
            String codeCity = sortListCities.get(cityPosition).code;
            String codeSpecialty = specialtyList.get(specialistPosition).code;

            bundle.putString("codeCityKey", codeCity);
            bundle.putString("codespecialistKey", codeSpecialty);
            bundle.putParcelableArrayList("cities",sortListCities);

            bundle.putInt("positionCity",cityPosition); //posicion de la ciudad
            bundle.putInt("positionSpecialist",specialistPosition); //posicion seleccionada en el segundo spinner// especialidad

            DoctorsVW doctorsVW =new DoctorsVW();
            doctorsVW.setArguments(bundle);
            view.navigateTo(doctorsVW);
    }
}

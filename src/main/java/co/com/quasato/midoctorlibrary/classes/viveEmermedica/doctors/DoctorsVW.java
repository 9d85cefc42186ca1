/*
 * Fragment that shows the doctors for a chosen city and specialty, lets the user change both
 * through two spinners, and places a phone call when a doctor row asks for one. Its arguments
 * supply the initial city and specialty codes, the city list with each city's specialists, and the
 * spinner positions to restore. The presenter loads the doctors and calls back setAdapterDoctors
 * and setAdapterDoctorsSize. Choosing a city rebuilds the specialist spinner, and choosing a
 * specialist reloads the doctors. Calls go through a CALL_PHONE permission check and are retried
 * once it is granted.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.adapter.DoctorAdapter;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.model.City;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.model.SpecialistVive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DoctorsVW extends MiDoctorFragment implements DoctorCT.View{
    ArrayList<City> cities;
    ArrayList<SpecialistVive> specialistVives;
    Spinner spinnerCity, spinnerSpecialist;
    ImageButton imgBtnArrowBack;
    /**
     * Guards the restore of the initial specialist position so the first city selection that
     * rebuilds the specialist list applies it; the flag is cleared only when that position is
     * above zero.
     */
    Boolean isFirt = true;
    DoctorAdapter adapter;
    ArrayList<Doctor> doctorsSpecialist;
    TextView sizeDoctors;
    /**
     * Number from the last tapped row, kept so makeCall can run again after the permission result.
     */
    String numberToCall;

    View view;
    public DoctorPT presenter;
    public RecyclerView recyclerView;
    public Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.mdl_vive_emermedica_specialty_doctors_vw, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_doctor_vive_emermedica);
        sizeDoctors = (TextView) view.findViewById(R.id.textview_size_doctors_vive_emermedica);
        spinnerCity = (Spinner) view.findViewById(R.id.spinner_vive_emermedica_doctor_city);
        spinnerSpecialist = (Spinner) view.findViewById(R.id.spinner_vive_emermedica_doctor_specialist);
        imgBtnArrowBack = (ImageButton) view.findViewById(R.id.imgBtn_Arrow_Back);

        // The arguments bundle must be set, and cities must be non-null because both spinners
        // index into it.
        Bundle bundleDoctor = getArguments();
        final String codeCity = bundleDoctor.getString("codeCityKey");
        final String codeSpecialist = bundleDoctor.getString("codespecialistKey");
        cities = bundleDoctor.getParcelableArrayList("cities");
        final int positionCity = bundleDoctor.getInt("positionCity");
        final int positionSpecialist = bundleDoctor.getInt("positionSpecialist");

        presenter = new DoctorPT(this,getContext());
        // The first load uses the codes passed in, before either spinner has a selection.
        presenter.start(codeCity,codeSpecialist);
        showSpinner(positionCity);


        imgBtnArrowBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });



        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayList <String> dataSpecialist = new ArrayList<>();
                // specialistVives is shared with the specialist listener, which reads codes from
                // it by the position of the name shown.
                specialistVives = cities.get(position).specialists;
                // Sorted in place by name, so the names below and the codes read by position
                // follow the same order.
                Collections.sort(specialistVives, new Comparator<SpecialistVive>() {
                    @Override
                    public int compare(SpecialistVive o1, SpecialistVive o2) {
                        return o1.name.compareTo(o2.name);
                    }
                });
                for(int i = 0; i < specialistVives.size(); i++){

                    dataSpecialist.add(specialistVives.get(i).name);
                }

                ArrayAdapter< String > adapterSpecialist = new ArrayAdapter<>(getContext(), R.layout.spinner_item, dataSpecialist);

                adapterSpecialist.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinnerSpecialist.setAdapter(adapterSpecialist);

                // positionSpecialist refers to this name-sorted list; zero needs no call, since a
                // fresh non-empty adapter starts at position zero.
                if (isFirt){
                    if (positionSpecialist > 0){
                        spinnerSpecialist.setSelection(positionSpecialist);
                        isFirt = false;
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerSpecialist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // cities and the city spinner labels share the same order, so the selected
                // position gives the matching city code.
                String code = cities.get(spinnerCity.getSelectedItemPosition()).code;
                // The position indexes specialistVives, sorted like the names it shows.
                String codeSpecialist = specialistVives.get(spinnerSpecialist.getSelectedItemPosition()).code;
                // Each specialist selection starts a new doctor request for the current city and
                // specialty.
                presenter.start(code,codeSpecialist);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        return view;
    }
    /**
     * Each result builds a new adapter and layout manager, replacing the previous list. A tap on a
     * row's call action stores its number and goes to makeCall.
     */
    public void setAdapterDoctors(ArrayList<Doctor> doctors){
        this.doctorsSpecialist = doctors;
        adapter = new DoctorAdapter(doctors);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnClickListener(new DoctorAdapter.Listener() {
            @Override
            public void call(String number) {
                numberToCall = number;
                makeCall();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Calls right away when CALL_PHONE is granted and otherwise asks for it. In both cases the
     * stored numberToCall is the number dialed once the call is allowed.
     */
    public void makeCall() {
        // 123 is the request code for the CALL_PHONE permission
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.CALL_PHONE }, 123);
        } else {
            startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + numberToCall)));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Retries the call only when the first result is a grant for request 123; a denial or an
        // empty result leaves the call unmade.
        if(requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            makeCall();
        }
    }
    @Override
    public void setAdapterDoctorsSize(ArrayList<Doctor> doctorsSpecialist) {
        // Uses the Spanish singular label only for exactly one doctor: 1 gives "1 resultado
        // encontrado", while 0 or 3 take the plural form.
        if(doctorsSpecialist.size() == 1){
            sizeDoctors.setText(doctorsSpecialist.size() + " resultado encontrado");
        }else {
            sizeDoctors.setText(doctorsSpecialist.size() + " resultados encontrados");
        }
    }

    /**
     * Builds one label per city, in the order of cities. For example, name BOGOTA and state
     * CUNDINAMARCA give "Bogota (Cundinamarca)". Each name and state needs at least one character
     * for the substring calls.
     */
    public void showSpinner(int positionCity){


        ArrayList <String> dataCity = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++){
            dataCity.add(cities.get(i).name.substring(0,1).toUpperCase() + cities.get(i).name.substring(1).toLowerCase() + " (" + cities.get(i).state.substring(0,1).toUpperCase() + cities.get(i).state.substring(1).toLowerCase() + ")");
        }

        ArrayAdapter<String> adapterCity = new ArrayAdapter<>(getContext(), R.layout.spinner_item, dataCity);

        adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerCity.setAdapter(adapterCity);
        // Restores the city chosen before; the city listener, registered after this call, fills
        // the specialist spinner for the selected city.
        spinnerCity.setSelection(positionCity);

    }
}

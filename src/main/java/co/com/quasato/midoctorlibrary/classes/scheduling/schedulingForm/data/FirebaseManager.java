/*
 * Loads the scheduling form's option lists and a few per-user values from the Firebase Realtime
 * Database and hands each result to an OnFirebaseValue callback. Every public method starts one
 * single-value read on a fixed or user-built path, turns the snapshot's children into model
 * objects or strings, and reports the result asynchronously, so callers must not expect the result
 * when the method returns. A node that does not exist and a cancelled read both come back as null,
 * while an existing node with no usable children gives an empty list. The only state the methods
 * share is the database handle.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.data;

import android.util.Log;

import androidx.annotation.NonNull;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.City;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.DocumentType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.Gender;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.HealthProvider;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.InformedConsent;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ScheduleType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.SpecialityType;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class FirebaseManager {

    private FirebaseDatabase database;

    public FirebaseManager() {
        // The handle is taken from the MiDoctor singleton once, when the manager is built, and
        // every query below reads through it.
        this.database = MiDoctor.getInstance().getFir();
    }

    public void getDocumentTypes(final OnFirebaseValue<ArrayList<DocumentType>> onResponse) {
        // Reads the document-type items once and keeps only children that have an uppercase NAME
        // key; CODE and TYPE are copied as strings and end up null when a kept child lacks them.
        database.getReference("langs/es/DOCUMENT_TYPES/CO/ITEMS").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ArrayList<DocumentType> documentTypesList;
                if (dataSnapshot.exists()) {
                    documentTypesList = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        // Keys are case-sensitive, so this list needs uppercase NAME while the
                        // genders list below looks for lowercase name.
                        if (value.hasChild("NAME")) {
                            DocumentType itemDocument = new DocumentType();
                            itemDocument.setCODE(
                                    (String) value.child("CODE").getValue()
                            );
                            itemDocument.setNAME(
                                    (String) value.child("NAME").getValue()
                            );
                            itemDocument.setTYPE(
                                    (String) value.child("TYPE").getValue()
                            );
                            documentTypesList.add(itemDocument);
                        }
                    }
                } else {
                    // Null here, rather than an empty list, tells the caller the node itself is
                    // absent; an existing node whose children all lack NAME still yields an empty
                    // list.
                    documentTypesList = null;
                }
                onResponse.onResponse(documentTypesList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read gets the same null as a missing node, so the caller cannot tell
                // the two apart.
                onResponse.onResponse(null);
            }
        });
    }

    public void getGenders(final OnFirebaseValue<ArrayList<Gender>> onResponse) {
        // Reads the gender items once, using lowercase code, name and type keys, and skips
        // children without name.
        database.getReference("langs/es/GENDERS/ITEMS").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ArrayList<Gender> gendersList;
                if (dataSnapshot.exists()) {
                    gendersList = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        if (value.hasChild("name")) {
                            Gender itemGender = new Gender();
                            itemGender.setCode(
                                    (String) value.child("code").getValue()
                            );
                            itemGender.setName(
                                    (String) value.child("name").getValue()
                            );
                            // The database returns whole numbers as Long, so type is read as a
                            // Long; a child with no type sets null.
                            itemGender.setType(
                                    (Long) value.child("type").getValue()
                            );
                            gendersList.add(itemGender);
                        }
                    }
                } else {
                    gendersList = null;
                }
                onResponse.onResponse(gendersList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onResponse.onResponse(null);
            }
        });
    }

    public void getRelationShips(final OnFirebaseValue<List<String>> onResponse) {
        // Collects only the NAME string of each relationship child, in the order the snapshot
        // yields them, and drops children without NAME.
        database.getReference("langs/es/RELATIONSHIP").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<String> relationShipList;
                if (dataSnapshot.exists()) {
                    relationShipList = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        if (value.hasChild("NAME")) {
                            relationShipList.add((String) value.child("NAME").getValue());
                        }
                    }
                } else {
                    relationShipList = null;
                }
                onResponse.onResponse(relationShipList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onResponse.onResponse(null);
            }
        });
    }

    public void getListEps(final OnFirebaseValue<List<HealthProvider>> onResponse) {
        database.getReference("langs/es/EPS_EMERMEDICA/CO/ITEMS").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Unlike the other lists, this one is created before the existence check and then
                // replaced with null for a missing node, so the caller sees the same null-or-list
                // outcome.
                List<HealthProvider> healthProviderList = new ArrayList<>();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        if (value.hasChild("name")) {
                            // The whole child is mapped onto HealthProvider by the database's
                            // class mapper; the lowercase name check only decides whether the
                            // child is included.
                            HealthProvider healthService = value.getValue(HealthProvider.class);
                            healthProviderList.add(healthService);
                        }
                    }
                } else {
                    healthProviderList = null;
                }
                onResponse.onResponse(healthProviderList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onResponse.onResponse(null);
            }
        });
    }

    public void getScheduleTypes(final OnFirebaseValue<List<ScheduleType>> onResponse) {
        database.getReference("langs/es/SCHEDULETYPES").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<ScheduleType> scheduleTypesList;
                if (dataSnapshot.exists()) {
                    scheduleTypesList = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        // A child is kept only when NAME exists, VIEWMOBILE exists and VIEWMOBILE
                        // is true; the && order means the boolean cast runs only once VIEWMOBILE
                        // is known to be present. For example, a child with NAME and VIEWMOBILE
                        // false is dropped.
                        if (value.hasChild("NAME") && value.hasChild("VIEWMOBILE") && (boolean) value.child("VIEWMOBILE").getValue()) {
                            ScheduleType scheduleTypes = new ScheduleType();
                            scheduleTypes.setName((String) value.child("NAME").getValue());
                            // CODE arrives as a Long, is unboxed to long and then narrowed to int,
                            // so a stored 3 becomes the code 3.
                            scheduleTypes.setCode((int) (long) value.child("CODE").getValue());
                            scheduleTypesList.add(scheduleTypes);
                        }
                    }
                } else {
                    scheduleTypesList = null;
                }
                onResponse.onResponse(scheduleTypesList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onResponse.onResponse(null);
            }
        });
    }

    public void getCities(final OnFirebaseValue<List<City>> onResponse) {
        // Reads the city items once and maps each child that has NAME onto City through the class
        // mapper.
        database.getReference("langs/es/CITIES/CO/ITEMS").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<City> citiesList;
                if (dataSnapshot.exists()) {
                    citiesList = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        if (value.hasChild("NAME")) {
                            City itemCity = value.getValue(City.class);
                            citiesList.add(itemCity);
                        }
                    }
                } else {
                    citiesList = null;
                }
                onResponse.onResponse(citiesList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onResponse.onResponse(null);
            }
        });
    }

    public void getSpecialities(final OnFirebaseValue<List<SpecialityType>> onResponse) {
        // Reads the speciality items once and maps each child that has NAME onto SpecialityType
        // through the class mapper.
        database.getReference("langs/es/SPECIALITIES/CO/ITEMS").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<SpecialityType> specialityList;
                if (dataSnapshot.exists()) {
                    specialityList = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        if (value.hasChild("NAME")) {
                            SpecialityType itemSpeciality = value.getValue(SpecialityType.class);
                            specialityList.add(itemSpeciality);
                        }
                    }
                } else {
                    specialityList = null;
                }
                onResponse.onResponse(specialityList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onResponse.onResponse(null);
            }
        });
    }

    public void getInformedConsent(String userId, final OnFirebaseValue<InformedConsent> onResponse) {
        // The path is the user id appended to the consent root, so userId "u1" reads
        // termsAndConditionsBA/u1; the whole node is mapped onto InformedConsent.
        String urlInformedConsent = "termsAndConditionsBA/" + userId;
        database.getReference(urlInformedConsent).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                InformedConsent informedConsentResponse;
                if (dataSnapshot.exists()) {
                    informedConsentResponse = dataSnapshot.getValue(InformedConsent.class);
                } else {
                    informedConsentResponse = null;
                }
                onResponse.onResponse(informedConsentResponse);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onResponse.onResponse(null);
            }
        });
    }

    public void getPatientPhoto(String pUid, final OnFirebaseValue<String> onResponse) {
        // The path is built from the patient uid, so pUid "abc" reads users/patients/abc/photo.
        String urlPatientPhoto = String.format("users/patients/%s/photo", pUid);
        database.getReference(urlPatientPhoto).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String patientPhoto;
                if (dataSnapshot.exists()) {
                    // The photo node is read as a single String value instead of being mapped onto
                    // a model.
                    patientPhoto = dataSnapshot.getValue(String.class);
                    Log.d("TEST_PHOTO", "photo: " + patientPhoto);
                } else {
                    patientPhoto = null;
                }
                onResponse.onResponse(patientPhoto);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onResponse.onResponse(null);
            }
        });
    }
}

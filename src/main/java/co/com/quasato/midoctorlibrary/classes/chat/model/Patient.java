/*
 * Builds a patient profile from a Firebase snapshot node in one of two shapes, chosen by the
 * isFamily flag. A family record has separate first and last names, an owner id and a coded
 * relationship. The account holder's own record has a single full name and always gets MY_PERFIL.
 * City, country and photo are read the same way for both, with empty defaults in place of
 * exceptions, so missing optional data does not stop construction.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

public class Patient extends User {
    private static String  tag = Patient.class.getSimpleName();
    private String country;
    private Boolean isFamily;
    /**
     * Stays empty for the account holder; only family records fill it, from idPatient.
     */
    private String familyId="";
    public enum Relationship {MY_PERFIL, ESPOSO, ESPOSA, HIJO, HIJA}

    /**
     * Null for a family record that has no relationship code.
     */
    private Relationship relation;

    public Patient(DataSnapshot children, String idPatient, Boolean isFamily) {
        super();
        setId(idPatient);
        this.isFamily = isFamily;

        if(isFamily) {
            // Only the first word of each name is kept, so "Ana Maria" and "Lopez Diaz" give "Ana
            // Lopez".
            String firstName[] = children.child("firstName").getValue(String.class).split("\\s+");
            String lastName[] = children.child("lastName").getValue(String.class).split("\\s+");
            String fullName = String.format("%s %s", firstName[0], lastName[0] );
            setFullName(fullName);
            familyId = children.child("idPatient").getValue(String.class);
            // Codes 0 to 3 map to MY_PERFIL, ESPOSO, ESPOSA and HIJO. Any other integer, such as
            // 7, gives HIJA, and a missing code leaves relation null.
            Integer codRel = children.child("relationship").child("CODE").getValue(Integer.class);
            if(codRel!=null) {
                if (codRel == 0) {
                    relation = Relationship.MY_PERFIL;
                } else if (codRel == 1) {
                    relation = Relationship.ESPOSO;
                } else if (codRel == 2) {
                    relation = Relationship.ESPOSA;
                } else if (codRel == 3) {
                    relation = Relationship.HIJO;
                } else {
                    relation = Relationship.HIJA;
                }
            }
        } else {
            setFullName(children.child("fullName").getValue(String.class));
            relation = Relationship.MY_PERFIL;
        }
        if(children.hasChild("city")) {
            DataSnapshot city = children.child("city");
            // City's constructor throws when CODE or NAME reads as null, and the patient then gets
            // an empty city instead of failing.
            try {
                setCity(new City(city.child("CODE").getValue(String.class), city.child("NAME").getValue(String.class), city.child("STATE").getValue(String.class)));
            } catch (NoSuchFieldException e) {
                Log.e(tag,"PATIENT: "+ e.getMessage());
                try {
                    setCity(new City("","",""));
                } catch (NoSuchFieldException e1) {
                    Log.e("ModelPatientSetCity",e1.getMessage());
                }
            }
        }else {
            // With no city node an empty city is still set, so each patient built here carries a
            // city object.
            try {
                setCity(new City("", "", ""));
            } catch (NoSuchFieldException e) {
                Log.e("ModelPatientSetCity", e.getMessage());
            }
        }
        // A missing country node reads as null here and is turned into empty text.
        country = children.child("country").child("NAME").getValue(String.class);
        if(country==null) {
            country="";
        }
        // A malformed photo value is logged and the photo is left unset.
        if(children.hasChild("photo")) {
            String photoUri = children.child("photo").getValue(String.class);
            try {
                setPhoto(Uri.parse(photoUri));
            } catch (Exception e) {
                Log.i(tag, "DOCTOR: Malformed URL");
            }
        }
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Boolean getFamily() {
        return isFamily;
    }

    public void setFamily(Boolean family) {
        isFamily = family;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public Relationship getRelation() {
        return relation;
    }

    public void setRelation(Relationship relation) {
        this.relation = relation;
    }
}

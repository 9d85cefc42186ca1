/*
 * Builds a doctor profile from a Firebase snapshot node, adding availability, rating, VIP flag,
 * care category, specialities and profile percentage to the shared User data. The snapshot
 * constructor reads the required fields first: name, state, first speciality and city. If any is
 * missing it throws NoSuchFieldException before touching the optional fields, so callers get
 * either a fully read doctor or an exception. Missing optional fields fall back to defaults:
 * disconnected, rating 0, category 3, not VIP and percentage 0. Integer availability codes map to
 * the Availability enum the same way in the constructor and in the static getAvailability.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Doctor extends User {
    private static final String tag = Doctor.class.getSimpleName();
    /**
     * Null until set; the snapshot constructor assigns it on every path that returns normally.
     */
    private Availability availability;
    private float rating;
    private boolean vip;
    private int categoryIcare;
    /**
     * -1 means no state was read, and the snapshot constructor rejects a doctor left in that
     * state.
     */
    private int state;
    private Speciality mainSpeciality;
    private double profilePercentage;
    /**
     * Holds each well-formed speciality entry from the snapshot, including the one also kept as
     * mainSpeciality.
     */
    private List<Speciality> specialities;

    /**
     * Blank doctor: rating 0, category 3, state -1 and an empty speciality list, while
     * availability and mainSpeciality stay null.
     */
    public Doctor() {
        rating = 0;
        categoryIcare = 3;
        state = -1;

        specialities = new ArrayList<>();
        profilePercentage = 0;
    }

    /**
     * Throws NoSuchFieldException when the name is null or empty, the state is missing, there is
     * no speciality, or the city lacks CODE, NAME or STATE. A speciality or city whose CODE or
     * NAME reads as null also throws, from SelectableModel.
     */
    public Doctor(DataSnapshot children, String idDoctor) throws NoSuchFieldException {
        super();
        categoryIcare = 3;
        specialities = new ArrayList<>();
        profilePercentage = 0;

        setId(idDoctor);
        setFullName(children.child("fullName").getValue(String.class));
        // A missing "state" leaves -1, which the check below rejects.
        Integer stateValue = children.child("state").getValue(Integer.class);
        state = stateValue != null ? stateValue : -1;
        // The first entry under "specialities" is taken as the main speciality
        Iterator<DataSnapshot> speciIterator = children.child("specialities").getChildren().iterator();
        // With no speciality children, mainSpeciality stays null and the check below throws.
        if(speciIterator.hasNext()) {
            DataSnapshot speciProv = speciIterator.next();
            // The main speciality uses the same uppercase "CODE"/"NAME" keys as the speciality list.
            mainSpeciality = new Speciality(speciProv.child("CODE").getValue(String.class), speciProv.child("NAME").getValue(String.class));
        }
        if(children.hasChild("city")) {
            DataSnapshot city = children.child("city");
            // A city missing any of the three keys is not set, leaving getCity() null, which the
            // check below rejects.
            if(city.hasChild("NAME") && city.hasChild("CODE") && city.hasChild("STATE")) {
                setCity(new City(city.child("CODE").getValue(String.class), city.child("NAME").getValue(String.class), city.child("STATE").getValue(String.class)));
            }
        }

        if(getFullName()==null || getFullName().equals("") || state==-1 || mainSpeciality==null || getCity()==null) {
            throw new NoSuchFieldException("DOCTOR Not Well Formed");
        }
        // Optional fields are read only after validation, so a rejected snapshot never reaches
        // them.
        if(children.hasChild("availability")){
            // Codes 1 to 4 map to DISPONIBLE, OCUPADO, AUSENTE and DESCONECTADO. Any other
            // integer, such as 0 or 9, falls back to DESCONECTADO, the same as the static
            // getAvailability(int).
            switch (children.child("availability").getValue(Integer.class)){
                case 1:
                    toAssignAvailability(Doctor.Availability.DISPONIBLE);
                    break;
                case 2:
                    toAssignAvailability(Doctor.Availability.OCUPADO);
                    break;
                case 3:
                    toAssignAvailability(Doctor.Availability.AUSENTE);
                    break;
                case 4:
                    toAssignAvailability(Doctor.Availability.DESCONECTADO);
                    break;
                default:
                    toAssignAvailability(Doctor.Availability.DESCONECTADO);
            }
        }
        else{
            // Same effect as toAssignAvailability: a doctor with no availability node counts as
            // disconnected.
            availability = Doctor.Availability.DESCONECTADO;
        }
        if(children.hasChild("rating")){
            setRating(children.child("rating").getValue(Float.class));
        }else{
            setRating(0);
        }
        if(children.hasChild("categoryIcare")) {
            setCategoryIcare(children.child("categoryIcare").getValue(Integer.class));
        }else{
            setCategoryIcare(3);
        }
        if(children.hasChild("vip")){
            // vip is read as a raw Long, so 1 means VIP and any other number, such as 0 or 2,
            // means not VIP.
            if(((Long) children.child("vip").getValue())==1){
                setVip(true);
            }
            else{
                setVip(false);
            }
        }
        else{
            setVip(false);
        }
        if(children.hasChild("photo")) {
            String photoUri = children.child("photo").getValue(String.class);
            // A parse failure is only logged and the photo is then not set.
            try {
                setPhoto(Uri.parse(photoUri));
            } catch (Exception e) {
                Log.i(tag, "DOCTOR: Malformed URL");
            }
        }
        if(children.hasChild("profilePercentage")){
            setProfilePercentage(children.child("profilePercentage").getValue(Double.class));
        }else{
            setProfilePercentage(0);
        }
        // All specialities are walked again, including the first, so the main speciality also ends
        // up in the list. Entries lacking NAME or CODE are skipped instead of failing the doctor.
        if(children.hasChild("specialities")){
            DataSnapshot specialities = children.child("specialities");
            for (DataSnapshot specialitie : specialities.getChildren() ) {
                if(specialitie.hasChild("NAME") && specialitie.hasChild("CODE")){
                    Speciality specialityItem = new Speciality(specialitie.child("CODE").getValue(String.class), specialitie.child("NAME").getValue(String.class));
                    getSpecialities().add(specialityItem);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Needs mainSpeciality to be set, which the snapshot constructor guarantees.
        return String.format("Nombre: %s. MainSpeciality: %s",getFullName(), mainSpeciality.getName());
    }

    public Availability getAvailability() {
        return availability;
    }

    public void setAvailability(Availability availability) {
        this.availability = availability;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public List<Speciality> getSpecialities() {
        return specialities;
    }

    public void setSpecialities(List<Speciality> specialities) {
        this.specialities = specialities;
    }

    public int getCategoryIcare() {
        return categoryIcare;
    }

    public void setCategoryIcare(int categoryIcare) {
        this.categoryIcare = categoryIcare;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Speciality getMainSpeciality() {
        return mainSpeciality;
    }

    public void setMainSpeciality(Speciality mainSpeciality) {
        this.mainSpeciality = mainSpeciality;
    }

    public double getProfilePercentage() {
        return profilePercentage;
    }

    public void setProfilePercentage(double profilePercentage) {
        this.profilePercentage = profilePercentage;
    }
    /**
     * Declared in the order of the stored codes 1 to 4.
     */
    public enum Availability {DISPONIBLE, OCUPADO, AUSENTE, DESCONECTADO}

    /**
     * Same assignment as setAvailability; this is the form the snapshot constructor uses.
     */
    public void toAssignAvailability(Availability availability) {
        this.availability = availability;
    }

    /**
     * Converts a stored code, so 3 gives AUSENTE. Anything outside 1 to 4, including 0 and
     * negatives, gives DESCONECTADO.
     */
    public static Availability getAvailability(int availability) {
        switch (availability){
            case 1:
                return Availability.DISPONIBLE;
            case 2:
                return Availability.OCUPADO;
            case 3:
                return Availability.AUSENTE;
            case 4:
                return Availability.DESCONECTADO;
            default:
                return Availability.DESCONECTADO;
        }
    }
}

/*
 * Holds one directory doctor: text fields, an image Uri, a Boolean flag and a list of
 * specialities. Each starts with a non-null default, and each setter overwrites it with exactly
 * what it is given, null included.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.model;

import android.net.Uri;

import java.util.ArrayList;

/**
 * A doctor of the Vive directory (keys fullname, address, mobile, img, axaBelong,
 * city{NAME,STATE}, doctorSpecialities[]). The adapter reads every field, so they start empty
 * rather than null.
 */
public class Doctor {

    public String fullname = "";
    public String address = "";
    public String mobile = "";
    public Uri img = Uri.EMPTY;
    /**
     * Boxed Boolean that starts at false rather than null.
     */
    public Boolean axaBelong = false;
    /**
     * city and state hold the two parts of the source's city object as flat strings.
     */
    public String city = "";
    public String state = "";
    public ArrayList<DoctorSpecialities> doctorSpecialities = new ArrayList<>();

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setImg(Uri img) {
        this.img = img;
    }

    public void setAxaBelong(Boolean axaBelong) {
        this.axaBelong = axaBelong;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The given list itself is kept, not a copy, so later changes to it show through this doctor.
     */
    public void setDoctorSpecialities(ArrayList<DoctorSpecialities> doctorSpecialities) {
        this.doctorSpecialities = doctorSpecialities;
    }
}

/*
 * Contract for the doctor list screen: the view receives the parsed doctors to display and to
 * count, and the presenter declares nothing.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors;

import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.model.Doctor;

import java.util.ArrayList;

public interface DoctorCT {
    interface View{

        void setAdapterDoctors(ArrayList<Doctor> doctorsSpecialist);
        void setAdapterDoctorsSize(ArrayList<Doctor> doctorsSpecialist);
    }
    interface Presenter {

    }
}

/*
 * Plain code/name speciality. Unknown keys are ignored when Firebase maps data onto it, and the
 * no-arg constructor is the form that mapping needs.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Speciality extends SelectableModel {

    public Speciality() {

    }

    public Speciality(String CODE, String NAME) throws NoSuchFieldException {
        super(CODE, NAME);
    }
}

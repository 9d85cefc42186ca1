package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.data.models.pojo;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * This model maps a doctor profile read from Firebase; only the name and the photo are used, the
 * other fields of the record are ignored.
 */
@IgnoreExtraProperties
public class Especialista extends BasePojo {

    private String photo;
    private String firstName;
    private String lastName;

    /**
     * An empty constructor is kept so that Firebase can create instances when it deserializes
     * records.
     */
    public Especialista() {
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}

/*
 * Mutable bean for one chat participant, built with the empty constructor and filled through
 * setters; every field is null until its setter runs.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

import android.net.Uri;

/**
 * Common data of a chat participant: the id of its Firebase node, its name, city and photo.
 */
public class User {
    private String id;
    private String fullName;
    private City city;
    /**
     * Held as an Android Uri; null until setPhoto is called.
     */
    private Uri photo;

    public User() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Uri getPhoto() {
        return photo;
    }

    public void setPhoto(Uri photo) {
        this.photo = photo;
    }
}

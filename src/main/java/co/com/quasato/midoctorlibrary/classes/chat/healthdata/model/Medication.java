/*
 * Mutable bean for one prescription line, filled through setters after the empty constructor. Code
 * and image can only be set, while observation, quantity and name can also be read. The int fields
 * are 0 and the others null until set.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import android.net.Uri;

/**
 * One medication line of a medical prescription.
 */
public class Medication {
    private int code;
    private Uri image;
    private String observation;
    private int quantity;
    private String name;

    public Medication() {
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setImage(Uri image) {
        this.image = image;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

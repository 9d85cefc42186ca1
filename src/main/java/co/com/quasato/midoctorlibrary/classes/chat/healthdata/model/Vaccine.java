/*
 * Pairs one vaccine answer, held as a LifestyleResponse, with the year it applies to, stored
 * unchecked through plain accessors.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import co.com.quasato.midoctorlibrary.classes.chat.model.LifestyleResponse;

public class Vaccine {
    private LifestyleResponse vaccine;
    /**
     * A primitive int, so an unset year reads 0.
     */
    private int year;

    public LifestyleResponse getVaccine() {
        return vaccine;
    }

    public void setVaccine(LifestyleResponse vaccine) {
        this.vaccine = vaccine;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}

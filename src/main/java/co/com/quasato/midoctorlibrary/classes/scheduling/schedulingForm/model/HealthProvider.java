/*
 * Bean for one EPS catalog entry, filled by setters after the no-argument constructor. toString
 * supplies the label, and the booking request sends both values, as healthProviderCode and
 * healthProvider.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

/**
 * Health provider (EPS) catalog item, mapped by the database's bean mapper from
 * langs/es/EPS_EMERMEDICA/CO/ITEMS, whose items hold code and name.
 */
public class HealthProvider {

    private String code;
    private String name;

    public HealthProvider() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Shown as the item's label in the EPS spinner.
     */
    @Override
    public String toString() {
        return name;
    }
}

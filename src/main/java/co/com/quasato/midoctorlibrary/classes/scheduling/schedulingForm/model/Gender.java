/*
 * Plain mutable bean for one gender catalog entry, filled through the no-argument constructor and
 * setters. The appointment request later sends only its code, while the name serves as the visible
 * label.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model;

/**
 * Gender catalog item (langs/es/GENDERS/ITEMS): code (matches the beneficiary's SEX_BENE), name
 * and numeric type.
 */
public class Gender {

    private String code;
    private String name;
    private Long type;

    public Gender() {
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

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    /**
     * Shown as the item's label in the genders spinner.
     */
    @Override
    public String toString() {
        // Returns null when no name was set, so an entry without a name shows as an empty or null
        // label.
        return name;
    }
}

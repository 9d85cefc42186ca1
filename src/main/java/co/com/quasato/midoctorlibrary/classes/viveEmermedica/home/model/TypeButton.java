/*
 * Holds the action button's kind code and phone number from the nested "button" JSON. Onboarding
 * treats code "1" as an in-app action and any other code as a call to tel.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model;

public class TypeButton {

    public String typeButton;
    public String tel;

    public String getTypeButton() {
        return typeButton;
    }

    public void setTypeButton(String typeButton) {
        this.typeButton = typeButton;
    }

    public TypeButton(String typeButton, String tel) {
        this.typeButton = typeButton;
        this.tel = tel;
    }
}

/*
 * Selectable code/name entry that also carries a state. It is displayed as the name followed by
 * the state in parentheses, so "Cali" and "Valle" give "Cali (Valle)".
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

public class City extends SelectableModel {
    private String state;

    public City(String CODE, String NAME, String state) throws NoSuchFieldException {
        super(CODE, NAME);
        this.state = state;
    }

    @Override
    public String getFullName(){
        return String.format("%s (%s)",NAME, state);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}

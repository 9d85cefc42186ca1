/*
 * Holds an entity and group pair as plain strings, both fixed when the object is built.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

/**
 * The health provider entity and group of a diagnosis record.
 */
public class HealthProvider {
    private String entity;
    private String group;

    public HealthProvider(String entity, String group) {
        this.entity = entity;
        this.group = group;
    }
}

/*
 * Holds one rating of a contact by a doctor and flattens it into a string-keyed map for storage;
 * idContact is written under the key "idPatient", so readers of the map must use that key.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.model;

import java.util.HashMap;
import java.util.Map;

public class Calification {
    Long date;
    String idDoctor;
    String idContact;
    Boolean liked;
    String comments;

    public Calification(Long date, String idDoctor, String idContact, Boolean liked, String comments) {
        this.date = date;
        this.idDoctor = idDoctor;
        this.idContact = idContact;
        this.liked = liked;
        this.comments = comments;
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("date",date);
        result.put("idDoctor",idDoctor);
        result.put("idPatient",idContact);
        result.put("liked",liked);
        result.put("comments",comments);

        return result;
    }

}

/*
 * Pairs a participant with its latest conversation; both are fixed by the constructor and only
 * read afterwards, since there are no setters.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

/**
 * An entry of the contact list: a doctor or patient and, when there is one, the latest exchange
 * with it (null when the two never talked).
 */
public class Contact {
    public enum Types {DOCTOR, PATIENT}

    private User user;
    private RecentConversation message;

    public Contact(User user, RecentConversation message) {
        this.user = user;
        this.message = message;
    }

    public User getUser() {
        return user;
    }

    public RecentConversation getMessage() {
        return message;
    }
}

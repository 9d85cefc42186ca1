/*
 * Filters and orders chat contacts, whose users are treated as Doctors. For the USUARIO role it
 * applies the BaseSort filters, keeps doctors with state 1, lists contacts with a message first by
 * newest message, then lists the rest grouped by availability. For any other role it applies only
 * the name search and orders by newest message, with contacts that have no message at the end.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.util;

import co.com.quasato.midoctorlibrary.classes.chat.model.Contact;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortContacts extends BaseSort {

    /**
     * Casts both contact users to Doctor so the BaseSort ordering can be applied to contacts.
     */
    Comparator<Contact> compareContacts = new Comparator<Contact>() {
        @Override
        public int compare(Contact o1, Contact o2) {
            Doctor d1 = (Doctor) o1.getUser();
            Doctor d2 = (Doctor) o2.getUser();
            return compareDoctors(d1, d2);
        }
    };

    public List<Contact> sort(List<Contact> contacts, Roles role) {
        if (role == Roles.USUARIO) {
            // Filtering runs on the extracted doctors and is mapped back to contacts by user id,
            // which keeps the original contact order.
            if (searchString.length() > 0 || filterList.size() > 0) {

                List<Contact> contactsFiltered = new ArrayList<>();

                List<Doctor> doctors = new ArrayList<>();
                for (Contact contact : contacts) {
                    doctors.add((Doctor) contact.getUser());
                }

                doctors = filterDoctors(doctors);

                for (Contact contact : contacts) {
                    for (Doctor doctor : doctors) {
                        if (contact.getUser().getId().equals(doctor.getId())) {
                            contactsFiltered.add(contact);
                            break;
                        }
                    }
                }

                contacts = contactsFiltered;
            }

            // Contacts whose doctor state is not 1 are dropped before the split.
            contacts = filterByState(contacts);

            List<Contact> contacts1 = new ArrayList<>();
            List<Contact> contacts2 = new ArrayList<>();

            // A non-null message decides the group: contacts with a conversation go to contacts1,
            // the rest to contacts2.
            for (Contact contact : contacts) {
                if (contact.getMessage() != null) {
                    contacts1.add(contact);
                } else {
                    contacts2.add(contact);
                }
            }

            // With the flag set, only available contacts remain in the conversation group; the
            // date sort that follows replaces their availability order.
            if (filterByAvailability) {
                //Only the Available users
                contacts1 = filterByAvailability(contacts1);
            }

            // sort the list by last message date
            Collections.sort(contacts1, new Comparator<Contact>() {
                public int compare(Contact c1, Contact c2) {
                    return c2.getMessage().getLastMessageDate().compareTo(c1.getMessage().getLastMessageDate());
                }
            });

            // Always applied to contacts without a message; with the flag set it returns only the
            // available ones, otherwise all four groups in order.
            contacts2 = filterByAvailability(contacts2);

            contacts1.addAll(contacts2);

            contacts = contacts1;

        } else {
            if (searchString.length() > 0) {
                List<Contact> contactsFiltered = new ArrayList<>();
                for (Contact contact : contacts) {
                    if (contact.getUser().getFullName().toLowerCase().contains(searchString.toLowerCase())) {
                        contactsFiltered.add(contact);
                    }
                }

                contacts = contactsFiltered;
            }
            // sort the list by last message date
            Collections.sort(contacts, new Comparator<Contact>() {
                @Override
                public int compare(Contact c1, Contact c2) {
                    if (c1.getMessage() != null && c2.getMessage() != null) {
                        return c2.getMessage().getLastMessageDate().compareTo(c1.getMessage().getLastMessageDate());
                    } else if (c1.getMessage() != null) {
                        return -1;
                    } else if (c2.getMessage() != null) {
                        return 1;
                    }
                    return 0;
                }
            });

        }

        return contacts;
    }

    /**
     * Groups contacts in the order available, away, busy, disconnected, with each group sorted by
     * compareDoctors; any other availability value is dropped. With filterByAvailability set, only
     * the available group is returned.
     */
    private List<Contact> filterByAvailability(List<Contact> contactList) {
        List<Contact> disponibe = new ArrayList<>();
        List<Contact> ausente = new ArrayList<>();
        List<Contact> ocupado = new ArrayList<>();
        List<Contact> desconectado = new ArrayList<>();

        for (Contact contact : contactList) {
            Doctor doctor = (Doctor) contact.getUser();
            switch (doctor.getAvailability()) {
                case DISPONIBLE:
                    disponibe.add(contact);
                    break;
                case OCUPADO:
                    ocupado.add(contact);
                    break;
                case AUSENTE:
                    ausente.add(contact);
                    break;
                case DESCONECTADO:
                    desconectado.add(contact);
                    break;
                default:
                    break;
            }
        }

        Collections.sort(disponibe, compareContacts);

        if (filterByAvailability) {
            return disponibe;
        }

        Collections.sort(desconectado, compareContacts);
        Collections.sort(ocupado, compareContacts);
        Collections.sort(ausente, compareContacts);

        // Appends from the back so the final list is available, away, busy, disconnected.
        ocupado.addAll(desconectado);
        ausente.addAll(ocupado);
        disponibe.addAll(ausente);

        return disponibe;
    }

    /**
     * Keeps only contacts whose doctor state is exactly 1.
     */
    private List<Contact> filterByState(List<Contact> contacts) {
        List<Contact> filteredContacts = new ArrayList<>();
        for (Contact contact : contacts) {
            Doctor doctor = (Doctor) contact.getUser();
            if (doctor.getState() == 1) {
                filteredContacts.add(contact);
            } else {
                int state = doctor.getState();
            }
        }

        return filteredContacts;
    }
}

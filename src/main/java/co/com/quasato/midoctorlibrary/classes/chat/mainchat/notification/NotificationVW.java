/*
 * Declares an empty public class with no members.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.notification;

public class NotificationVW {

}

/*
 * Formats a Date using the device's default time zone. One method gives the full date with 12-hour
 * time and an am/pm marker; the other gives 24-hour hours and minutes, e.g. 14:05.
 */
package co.com.quasato.midoctorlibrary.classes.general;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateFormatter {
    private DateFormatter() {

    }

    public static String recentMessageDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The pattern uses lowercase hh, so 14:05 prints as 02:05 followed by the marker.
        return DateFormat.format("dd/MM/yyyy hh:mm aa", calendar).toString();
    }

    public static String getHour(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return DateFormat.format("HH:mm", calendar).toString();
    }

}

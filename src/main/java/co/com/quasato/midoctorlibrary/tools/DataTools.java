/*
 * Static helpers that convert between Date and String with SimpleDateFormat patterns, plus shared
 * pattern constants.
 */
package co.com.quasato.midoctorlibrary.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataTools {

    /**
     * Four-digit year, month and day, then a literal T and the 24-hour time with seconds.
     */
    public static final String UNIVERSAL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String CERTIFICATE_DATE_FORMAT = "MMMM / dd / yyyy";
    public static final String YEAR_FORMAT = "yyyy";

    public static Date stringToDate(String date, String format){
        // Parsing uses the device's default locale, so month names under CERTIFICATE_DATE_FORMAT
        // must be in that language. Unparseable input returns null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            Date d = simpleDateFormat.parse(date);
            return d;

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String dateToString(Date date, String format){
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe
        // to share.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

}

package com.teldavel.cpox;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatting helpers.
 */
public class Utilities {

    /**
     * @return the date as a name that is safe in a path
     */
    public static String formatDateTime(final Date _date) {
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(_date);
    }

    /**
     * @return the current time, for a results.csv row: no comma
     */
    public static String formatDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
    }

    /**
     * @return the strings joined by the separator
     */
    public static String join(final String[] _strings, final String _separator) {
        return String.join(_separator, _strings);
    }

}

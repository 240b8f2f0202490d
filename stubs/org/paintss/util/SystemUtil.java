// Stand-in for the org.paintss helper library.
package org.paintss.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SystemUtil {
    /** Formats an elapsed time in ms with the pattern, e.g. 75000 and "mm:ss" give 01:15. */
    public static String convertDate(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}

/*
 * Date helpers: the number of whole days from now until a date, and formatting a date with the
 * shared LocaleUtil pattern.
 */
package za.co.lannelor.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class DateUtil {
    public static long daysUntil(Date date) {
        long days = 0;

        if (date != null) {
            Date now = new Date();
            long diff = date.getTime() - now.getTime();

            // convert truncates toward zero, so 36 hours ahead gives 1 and 36 hours past gives -1.
            // A null date gives 0.
            days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }

        return days;
    }

    public static String dueDateFormat(Date date) {
        return LocaleUtil.DATETIME_FORMAT_YMD.format(date);
    }
}

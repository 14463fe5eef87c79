/*
 * Formats a millisecond count as m:ss, or as h:mm:ss from one hour up; 3725000 ms gives "1:02:05".
 */
package za.co.lannelor.util.helper;

public abstract class FormatHelper {

    // Format duration into hours, minutes and seconds
    public static String durationFormat(long ms) {

        long s = ms / 1000;
        long h = s / 3600;
        s -= h * 3600;
        long m = s / 60;
        s -= m * 60;
        return h == 0 ? String.format("%d:%02d", m, s) : String.format("%d:%02d:%02d", h,m,s);
    }
}

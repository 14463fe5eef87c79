/*
 * Holds a refines id and a duration in seconds, and calcDuration turns a SMIL-style clock value
 * such as "90s", "1500ms", "2min", "1h" or "1:02:03.5" into seconds.
 */
package nl.siegmann.epublib.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Stack;

public class MediaItem implements Serializable {
    /**
     * Defaults to an empty string rather than null; SmilParser.parseSMILModels skips media items
     * whose refines is still empty.
     */
    public String refines = "";
    public double duration = 0.0;

    public MediaItem() {
    }

    /**
     * Suffixes are tested in this order: "min", "ms", "s", "h", and otherwise colon form. "ms"
     * must come before "s" because "1500ms" also contains "s"; it gives 1500 / 1000 = 1.5. Parsing
     * uses float, so the result carries float precision, and text that is not a number makes
     * Float.parseFloat throw NumberFormatException.
     */
    public static double calcDuration(String s) {
        if (s == null) {
            return 0.0;
        }
        float hours = 0;
        float mins = 0;
        float secs = 0;
        if (s.contains("min")) {
            mins = Float.parseFloat(s.substring(0, s.indexOf("min")));
        } else if (s.contains("ms")) {
            float millis = Float.parseFloat(s.substring(0, s.indexOf("ms")));
            secs = millis / 1000;
        } else if (s.contains("s")) {
            secs = Float.parseFloat(s.substring(0, s.indexOf("s")));
        } else if (s.contains("h")) {
            hours = Float.parseFloat(s.substring(0, s.indexOf("h")));
        } else {
            // Popping from the end reads seconds first, then minutes, then hours: "1:02:03.5"
            // gives 3600 + 120 + 3.5 = 3723.5, and "2:30" gives 150.
            Stack<String> durationStack = new Stack<>();
            durationStack.addAll(Arrays.asList(s.split(":")));
            secs = Float.parseFloat(durationStack.pop());
            if (durationStack.size() > 0) {
                mins = Float.parseFloat(durationStack.pop());
            }
            if (durationStack.size() > 0) {
                hours = Float.parseFloat(durationStack.pop());
            }
        }
        return hours * 3600 + (mins * 60) + secs;
    }

    public String getRefines() {
        return refines;
    }

    public void setRefines(String refines) {
        this.refines = refines;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}

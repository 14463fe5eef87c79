/*
 * Serializable chapter record passed through Intent and Bundle extras, holding its index, file,
 * title, a playing flag for the list highlight and a millisecond length.
 */
package za.co.lannelor.ui.reader.audiobook;

import java.io.Serializable;

import za.co.lannelor.util.helper.FormatHelper;

public class AudioBookChapter implements Serializable {
    public int index;
    public String fileName;
    public String title;
    public boolean isPlaying = false;
    public long durationMs = 0;

    public String duration() {
        return FormatHelper.durationFormat(durationMs);
    }
}

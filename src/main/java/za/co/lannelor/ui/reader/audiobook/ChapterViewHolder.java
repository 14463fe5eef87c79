/*
 * Caches a chapter row's title TextView so ChapterAdapter can reuse it through the row's tag.
 */
package za.co.lannelor.ui.reader.audiobook;

import android.widget.TextView;

public class ChapterViewHolder {
    public TextView label;
}

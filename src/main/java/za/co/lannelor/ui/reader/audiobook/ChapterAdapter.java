/*
 * Shows each AudioBookChapter in the chapter list as one "title - duration" label. Rows are reused
 * through a ChapterViewHolder kept in each row's tag. The row whose isPlaying flag is set is
 * painted in the theme colour with white text, and every other row is transparent with black text.
 */
package za.co.lannelor.ui.reader.audiobook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import za.co.lannelor.R;

public class ChapterAdapter extends ArrayAdapter {


    public ChapterAdapter(Context context, List data) {
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final AudioBookChapter chapter = (AudioBookChapter) getItem(position);
        final ChapterViewHolder viewHolder;
        View result;
        // A missing item returns whatever view was passed in, which may be null.
        if(chapter == null) {
            return convertView;
        }

        // A new row is inflated and its holder cached in the tag; a recycled row takes the holder
        // from its tag, so findViewById runs only once per row.
        if (convertView == null) {
            viewHolder = new ChapterViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.audiobook_chapter_item, parent, false);
            viewHolder.label = convertView.findViewById(R.id.title);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChapterViewHolder) convertView.getTag();
            result = convertView;
        }

        // For example a chapter titled "Chapter 1" gives "Chapter 1 - " followed by its formatted
        // duration.
        viewHolder.label.setText(String.format("%s - %s", chapter.title, chapter.duration()));
        int backgroundColour;
        int textColour;
        // Both branches set both colours because rows are recycled; a row that once showed the
        // playing chapter would otherwise keep its highlight.
        if(chapter.isPlaying){
            backgroundColour = getContext().getResources().getColor(R.color.theme_primary);
            textColour = getContext().getResources().getColor(R.color.white);
        }else{
            backgroundColour = getContext().getResources().getColor(R.color.transparent);
            textColour = getContext().getResources().getColor(R.color.black);
        }
        viewHolder.label.setBackgroundColor(backgroundColour);
        viewHolder.label.setTextColor(textColour);
        return result;
    }
}

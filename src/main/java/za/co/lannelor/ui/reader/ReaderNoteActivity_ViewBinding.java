/*
 * Looks up each of ReaderNoteActivity's six view fields in the source view by id and assigns it,
 * then clears them all on unbind. Every lookup is required, so a missing id or a view of the wrong
 * type fails when binding. Unlike the reader bindings, this class implements Unbinder directly and
 * has no base binding to chain to.
 */
package za.co.lannelor.ui.reader;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.R;

public class ReaderNoteActivity_ViewBinding implements Unbinder {
    public ReaderNoteActivity target;

    public ReaderNoteActivity_ViewBinding(ReaderNoteActivity target, View source) {
        this.target = target;

        // android.R.id.text1
        target.text1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'text1'",
                TextView.class);
        //android.R.id.icon1
        target.icon1 = Utils.findRequiredViewAsType(source, android.R.id.icon1, "field 'icon1'",
                ImageView.class);
        target.shareIcon = Utils.findRequiredViewAsType(source, R.id.share_icon, "field" + " " +
                        "'shareIcon'",
                ImageView.class);
        target.annotationDate = Utils.findRequiredViewAsType(source, R.id.annotation_date,
                "field 'annotationDate'", TextView.class);
        // Here the app bar is required, while the HTML reader binds it as optional.
        target.mAppBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBar'",
                Toolbar.class);
        target.mEditText = Utils.findRequiredViewAsType(source, android.R.id.edit, "field " +
                        "'mEditText'",
                EditText.class);
    }

    @Override
    public void unbind() {
        ReaderNoteActivity target = this.target;
        // A second unbind throws, because target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.text1 = null;
        target.icon1 = null;
        target.shareIcon = null;
        target.annotationDate = null;
        target.mAppBar = null;
        target.mEditText = null;
    }
}

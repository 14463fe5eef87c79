/*
 * Lets the user write or edit the note attached to one highlight. The highlight, location and type
 * come from the launch intent, or from saved state after recreation, and the activity finishes at
 * once if the highlight or location is missing. It shows the quoted text, the creation date, an
 * icon tinted to the highlight colour and any existing note text. The save menu item stores the
 * text and returns a result bundle to the caller; back and up close without saving.
 */
package za.co.lannelor.ui.reader;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import za.co.lannelor.R;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.util.Highlight.NoteHelper;
import za.co.lannelor.util.LocaleUtil;
import za.co.lannelor.util.helper.BitmapHelper;
import za.co.lannelor.util.helper.StringHelper;

public class ReaderNoteActivity extends AppCompatActivity {
    @BindView(R.id.app_bar) protected Toolbar mAppBar;
    @BindView(android.R.id.edit) protected EditText mEditText;
    @BindView(android.R.id.text1) public TextView text1;
    @BindView(android.R.id.icon1) public ImageView icon1;
    @BindView(R.id.share_icon) public ImageView shareIcon;
    @BindView(R.id.annotation_date) public TextView annotationDate;

    public Unbinder butterKnifeBind;
    public Note note;
    public Highlight highlight;
    public Location location;
    public String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Set theme for toolbar (actionbar)
        setTheme(R.style.Theme_Lannelor);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_note);
        butterKnifeBind = ButterKnife.bind(this);
        // Opening runs with no animation, and finish() does the same when the activity closes.
        overridePendingTransition(0, 0);

        //Add Toolbar
        setSupportActionBar(mAppBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true); //show back button
        }

        //Get arguments
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            highlight = (Highlight) intent.getSerializableExtra("highlight");
            location = (Location) intent.getSerializableExtra("location");
            type = intent.getStringExtra("type");
        } else {
            highlight = (Highlight) savedInstanceState.getSerializable("highlight");
            location = (Location) savedInstanceState.getSerializable("location");
            type = savedInstanceState.getString("type");
        }

        // Both values are needed below, so missing either one closes the screen before any view is
        // filled.
        if (highlight == null || location == null) {
            finish();
            return;
        }

        //Load note
        note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());

        annotationDate.setText(
                LocaleUtil.DATETIME_FORMAT_DISPLAY.format(highlight.getCreatedDate()));
        text1.setText(StringHelper.removeExtraSpaces(location.getText()));

        //Load highlight icon
        String color     = highlight.getColor();
        Resources res    = getResources();
        Bitmap localIcon = BitmapFactory.decodeResource(res, R.drawable.ic_annotation_list_highlight);
        // The stock highlight icon is tinted with the highlight's colour string.
        Bitmap icon      = BitmapHelper.tintImage(localIcon, color);
        icon1.setImageBitmap(icon);

        //load content
        if (note != null) mEditText.setText(note.getContent());

        // Sharing is not offered on this screen.
        shareIcon.setVisibility(View.GONE);
        mEditText.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("highlight", highlight);
        outState.putSerializable("location", location);
        // type is a String, so although it is stored with putSerializable, onCreate reads it back
        // with getString.
        outState.putSerializable("type", type);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        butterKnifeBind.unbind();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without saving, so the caller gets the default cancelled result.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_note, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //region callbacks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.save) onNoteSaved();

        return super.onOptionsItemSelected(item);
    }
    //endregion callbacks

    //region methods
    public final void onNoteSaved() {
	    // The edited text is written to the in-memory highlight and persisted under the highlight
	    // guid with content type TEXT.
	    String noteText = mEditText.getText().toString();

	    highlight.setNote(noteText);
	    NoteHelper.saveNote(highlight.getGuid(), noteText, "TEXT", this);

        // The caller finds the result bundle under the extra key "result", holding type "note" and
        // the updated highlight.
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", "note");
        bundle.putSerializable("highlight", highlight);

        Intent intent = new Intent();
        intent.putExtra("result", bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
    //endregion
}

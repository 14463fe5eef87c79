package za.co.lannelor.ui.reader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Product;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.LocationRepo;

/**
 * Lists the current user's bookmarks of a product by label and passes the chosen one's location
 * to the caller.
 */
public class BookmarksDialog extends DialogFragment {

    /**
     * Receives the location of the bookmark the user chose.
     */
    public interface BookmarkSelector {
        void bookmarkSelected(Location location);
    }

    public final Product product;
    public final BookmarkSelector bookmarkSelector;

    public BookmarksDialog(Product product, BookmarkSelector bookmarkSelector) {
        this.product = product;
        this.bookmarkSelector = bookmarkSelector;
    }

    // The fragment manager rebuilds a shown dialog through this constructor when the activity is
    // recreated. Its collaborators are gone then, so the dialog closes.
    public BookmarksDialog() {
        this(null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (bookmarkSelector == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int userId = LannelorApplication.getAuthCredentials().getUserId();
        final List bookmarks = BookmarkRepo.findBy(
                "BOOKMARK.ASSET_ID = ? AND BOOKMARK._user_id = ? AND BOOKMARK.deleted = 0",
                new String[]{String.valueOf(product.getEntityId()), String.valueOf(userId)});

        CharSequence[] labels = new CharSequence[bookmarks.size()];
        for (int i = 0; i < bookmarks.size(); i++) {
            labels[i] = ((Bookmark) bookmarks.get(i)).getLabel();
        }

        return new AlertDialog.Builder(requireContext(), R.style.WhiteDialogTheme)
                .setTitle(R.string.label_menu_bookmarks)
                .setItems(labels, (dialog, which) -> onBookmarkSelected((Bookmark) bookmarks.get(which)))
                .create();
    }

    /**
     * EPUB bookmarks point at a stored location; PDF bookmarks carry only their page.
     */
    public final void onBookmarkSelected(Bookmark bookmark) {
        Location location = LocationRepo.findOneLocationByGuid(bookmark.getLocationId());
        if (location == null) {
            location = new Location();
            location.setPage(bookmark.getPage());
        }
        bookmarkSelector.bookmarkSelected(location);
    }
}

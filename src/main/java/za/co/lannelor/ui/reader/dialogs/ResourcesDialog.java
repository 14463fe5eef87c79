/*
 * Shows the resource products as a list dialog and acts on the user's pick. newInstance stores the
 * highlight guid in the fragment arguments, and onCreateDialog reads it back. findResources loads
 * the products through the content provider. The label array is built in the same order as that
 * list, so the clicked index selects the matching product. A non-null guid sends the product to
 * the host activity as a ResourceSelector. A null guid opens the product in OpenReaderActivity
 * instead.
 */
package za.co.lannelor.ui.reader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.OpenReaderActivity;

/**
 * Lists the resource products by label. With a highlight guid the chosen resource is handed to the
 * activity's ResourceSelector to be linked to that highlight; without one it is opened.
 */
public class ResourcesDialog extends DialogFragment {

    /**
     * Implemented by the reader: links the chosen resource to the highlight.
     */
    public interface ResourceSelector {
        void resourceSelected(Product resourceProduct, String highlightGuid, DialogFragment dialogFragment);
    }

    /**
     * The values go into the arguments Bundle, which the fragment manager restores after
     * recreation. Passing a null highlightGuid puts the dialog in open mode.
     */
    public static ResourcesDialog newInstance(Product product, String highlightGuid) {
        ResourcesDialog resourcesDialog = new ResourcesDialog();
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        args.putString("highlightGuid", highlightGuid);
        resourcesDialog.setArguments(args);
        return resourcesDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final String highlightGuid = requireArguments().getString("highlightGuid");
        final List resources = findResources();

        // Index i of labels names resources.get(i); the click handler's which relies on this
        // match.
        CharSequence[] labels = new CharSequence[resources.size()];
        for (int i = 0; i < resources.size(); i++) {
            labels[i] = ((Product) resources.get(i)).getLabel();
        }

        return new AlertDialog.Builder(requireContext(), R.style.WhiteDialogTheme)
                .setTitle(R.string.label_menu_resources)
                .setItems(labels, (dialog, which) -> {
                    Product resource = (Product) resources.get(which);
                    // In link mode the host activity must implement ResourceSelector, or the cast
                    // throws ClassCastException.
                    if (highlightGuid != null) {
                        ((ResourceSelector) requireActivity()).resourceSelected(resource, highlightGuid, this);
                    } else {
                        openResource(resource);
                    }
                })
                .create();
    }

    /**
     * Products whose asset type is "resource", in any case, by label.
     */
    public final List findResources() {
        List resources = new ArrayList();
        Cursor cursor = requireContext().getContentResolver().query(
                LannelorContract.Products.buildProductsUri(),
                null,
                LannelorContract.Products.COLUMN_ASSET_TYPE + " = ? COLLATE NOCASE",
                new String[]{"resource"},
                LannelorContract.Products.COLUMN_LABEL + " ASC");

        // A null cursor or no matching rows leaves the list empty, so the dialog shows only its
        // title.
        if (cursor != null) {
            // Positioning before the first row lets the loop's moveToNext read every row, starting
            // with the first.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                resources.add(LannelorContract.Products.fromCursor(cursor));
            }
            cursor.close();
        }
        return resources;
    }

    public final void openResource(Product resource) {
        Intent intent = new Intent(requireContext(), OpenReaderActivity.class);
        intent.putExtra("id", resource.getId());
        startActivity(intent);
    }
}

/*
 * Stand-in for the PDF SDK (not served here): an item of the tools' quick menu, known by its
 * resource id.
 */
package com.soldebex.pdf.tools;

import android.content.Context;
import android.content.res.Resources;

public class QuickMenuItem {

    private final Context mContext;
    private final int mItemId;

    public QuickMenuItem(Context context, int itemId) {
        mContext = context;
        mItemId = itemId;
    }

    /** The entry name of the item's id ("qm_highlight"), or null when it has none. */
    String getItemName() {
        try {
            return mContext.getResources().getResourceEntryName(mItemId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}

package za.co.lannelor.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import za.co.lannelor.R;

public abstract class MenuUtil {

    /**
     * Setting the icon of a menu item
     *
     * @param activity Activity to get the resources from
     * @param id       Id of the resource to use as the icon for menu item
     */
    public static void setIcon(Activity activity, MenuItem item, int id) {
        if (item == null) {
            return;
        }
        item.setIcon(ContextCompat.getDrawable(activity, id));
        setIconColor(activity, item, R.color.action_bar_icon_color);
    }

    /**
     * Set the icon color for specific menu item.
     *
     * @param activity  Activity to get the resources from
     * @param menuItem  Menu item to set the icon color for
     * @param colorResId Resource id for the color to set
     */
    @SuppressWarnings("deprecation")
    public static void setIconColor(Activity activity, MenuItem menuItem, int colorResId) {
        Drawable icon = menuItem.getIcon();
        icon.mutate();
        icon.setColorFilter(activity.getResources().getColor(colorResId),
                PorterDuff.Mode.SRC_IN);
    }

}

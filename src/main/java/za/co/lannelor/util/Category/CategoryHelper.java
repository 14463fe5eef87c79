/*
 * Adds items to a menu's category group, each with an action view whose text1 badge shows a count:
 * one item covers all categories and one is added per category.
 */
package za.co.lannelor.util.Category;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import za.co.lannelor.R;
import za.co.lannelor.domain.Category;

public abstract class CategoryHelper {

    public static MenuItem allCategory(Menu menu, int count) {
        // Item id -1 and order 0 put the All entry first and keep its id apart from the zero-based
        // category positions.
        MenuItem item = menu.add(R.id.menu_categories, -1, 0, "All");
        item.setActionView(R.layout.menu_action_view);

        LinearLayout actionView = (LinearLayout) item.getActionView();
        TextView textView = (TextView) actionView.findViewById(android.R.id.text1);
        textView.setText(String.valueOf(count));
        textView.setVisibility(View.VISIBLE);

        return item;
    }

    public static MenuItem forCategory(Category category, Menu menu, int position) {
        // The position serves as the item id and, plus one, as the sort order, so position 0 sorts
        // at 1, just after All at 0.
        MenuItem item = menu.add(R.id.menu_categories, position, position + 1, category.getLabel());
        item.setActionView(R.layout.menu_action_view);

        LinearLayout actionView = (LinearLayout) item.getActionView();
        TextView textView = (TextView) actionView.findViewById(android.R.id.text1);
        textView.setText(String.valueOf(category.getCount()));
        textView.setVisibility(View.VISIBLE);

        return item;
    }
}

/*
 * Page-change listener that runs the standard TabLayout handling and then also selects the tab at
 * the new page position. It keeps only a weak reference to the tab layout, so the listener does
 * not keep it alive. Once the layout has been collected, selection is skipped.
 */
package za.co.lannelor.ui.widget;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public abstract class WorkaroundTabLayoutOnPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {

    public final WeakReference<TabLayout> mTabLayoutRef;

    public WorkaroundTabLayoutOnPageChangeListener(TabLayout tabLayout) {
        super(tabLayout);
        mTabLayoutRef = new WeakReference<>(tabLayout);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        TabLayout tabLayout = mTabLayoutRef.get();
        if (tabLayout != null) {
            // getTabAt returns null for a position past the tab count, so pages without a tab are
            // ignored.
            TabLayout.Tab tab = tabLayout.getTabAt(position);

            if (tab != null) {
                tab.select();
            }
        }
    }
}

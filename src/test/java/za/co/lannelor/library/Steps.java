package za.co.lannelor.library;

import android.app.Activity;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import za.co.lannelor.Host;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.browse.ProductListFragment;

public class Steps {
    public static void run(Host host, String what) throws Exception {
        Activity a = host.current();
        String[] p = what.split("=", 2);
        switch (p[0]) {
            case "items": {
                List l = UserLibraryItemRepo.findAllWhere(null, null);
                for (Object o : l) {
                    UserLibraryItem i = (UserLibraryItem) o;
                    System.out.println("  item " + i.getId() + " p" + i.getProductId() + " " + i.getLabel() + " " + i.getStatus() + " " + i.getDownloadBytes() + "/" + i.getDownloadTotalBytes() + " " + i.getFilePath() + " " + (i.getFile() != null && i.getFile().exists() ? i.getFile().length() : -1));
                }
                break;
            }
            case "frags": {
                BrowseActivity b = (BrowseActivity) a;
                for (Fragment f : b.getSupportFragmentManager().getFragments()) {
                    if (f instanceof ProductListFragment) {
                        ProductListFragment pf = (ProductListFragment) f;
                        System.out.println(" frag " + f.getClass().getSimpleName() + " filter=" + pf.filterString + " args=" + f.getArguments());
                        Cursor c = pf.mCursor;
                        if (c != null && !c.isClosed()) {
                            for (int i = 0; i < c.getCount(); i++) {
                                c.moveToPosition(i);
                                System.out.println("   " + c.getString(c.getColumnIndexOrThrow("title")) + " " + c.getString(c.getColumnIndexOrThrow("STATUS")));
                            }
                        }
                    }
                }
                break;
            }
            case "tab":
                ((BrowseActivity) a).mPager.setCurrentItem(Integer.parseInt(p[1]));
                break;
            case "cat": {
                BrowseActivity b = (BrowseActivity) a;
                android.view.Menu m = b.mNavigationView.getMenu();
                for (int i = 0; i < m.size(); i++) {
                    if (m.getItem(i).getGroupId() == za.co.lannelor.R.id.menu_categories && m.getItem(i).getTitle().toString().equals(p[1])) {
                        b.goToNavDrawerItem(m.getItem(i));
                    }
                }
                System.out.println("title " + b.getSupportActionBar().getTitle());
                break;
            }
            case "search": {
                BrowseActivity b = (BrowseActivity) a;
                b.searchEditText.setText(p[1]);
                break;
            }
            case "cell":
            case "menuof": {
                BrowseActivity b = (BrowseActivity) a;
                for (Fragment f : b.getSupportFragmentManager().getFragments()) {
                    if (f instanceof ProductListFragment && f.isResumed() && f.getUserVisibleHint()) {
                        androidx.recyclerview.widget.RecyclerView rv = f.getView().findViewById(za.co.lannelor.R.id.list_view);
                        for (int i = 0; i < rv.getChildCount(); i++) {
                            View cell = rv.getChildAt(i);
                            if (((android.widget.TextView) cell.findViewById(android.R.id.text1)).getText().toString().equals(p[1])) {
                                System.out.println("menu of cell in " + f.getClass().getSimpleName());
                                if (p[0].equals("cell")) cell.performClick(); else
                                cell.findViewById(za.co.lannelor.R.id.product_list_item_menu).performClick();
                            }
                        }
                    }
                }
                break;
            }
            case "ctx": {
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                android.widget.ListView lv = ((android.app.AlertDialog) d).getListView();
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    if (lv.getAdapter().getItem(i).toString().equals(p[1])) {
                        lv.performItemClick(lv.getChildAt(i), i, lv.getAdapter().getItemId(i));
                    }
                }
                break;
            }
            case "pref": {
                String[] kv = p[1].split(":");
                android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(kv[0], Boolean.parseBoolean(kv[1])).commit();
                break;
            }
            case "click":
                a.findViewById(host.app.getResources().getIdentifier(p[1], "id", host.app.getPackageName())).performClick();
                break;
            case "open": {
                za.co.lannelor.domain.Product pr = za.co.lannelor.repository.ProductRepo.findOneWhere("title = ?", new String[]{p[1]});
                android.content.Intent in = new android.content.Intent(host.app, za.co.lannelor.ui.OpenReaderActivity.class);
                in.putExtra("id", pr.getId());
                a.startActivity(in);
                break;
            }
            case "back":
                a.onBackPressed();
                break;
            case "left":
                System.out.println("left: " + host.left);
                break;
            case "time":
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(Long.parseLong(p[1])));
                System.out.println("box " + za.co.lannelor.manager.SnappboxManager.getSnappbox());
                break;
            case "start":
                a.startActivity(new android.content.Intent().setClassName(host.app, p[1]));
                break;
            case "type": {
                String[] kv = p[1].split(":", 2);
                ((android.widget.EditText) a.findViewById(host.app.getResources().getIdentifier(kv[0], "id", host.app.getPackageName()))).setText(kv[1]);
                break;
            }
            case "toast":
                System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                break;
            case "get": {
                za.co.lannelor.util.JsonResponse r = za.co.lannelor.util.api.LannelorApiUtil.getWithJsonResponseWithSecurity(host.app, p[1]);
                System.out.println("get " + r.getSuccess() + " " + r.getResponseCode() + " " + r.getJsonObject() + " " + r.getErrorString());
                break;
            }
            case "notif": {
                android.app.NotificationManager nm = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                for (android.app.Notification n : org.robolectric.Shadows.shadowOf(nm).getAllNotifications()) {
                    System.out.println(" notif " + n.extras.get(android.app.Notification.EXTRA_TITLE) + " | " + n.extras.get(android.app.Notification.EXTRA_TEXT) + " | " + java.util.Arrays.toString(n.extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES)) + " del=" + n.deleteIntent);
                }
                za.co.lannelor.services.DownloadService ds = za.co.lannelor.services.DownloadService.sInstance;
                if (ds != null) System.out.println(" keys " + ds.getDownloadNotificationManager().notifications);
                break;
            }
            case "dismiss": {
                android.app.NotificationManager nm = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                for (android.app.Notification n : org.robolectric.Shadows.shadowOf(nm).getAllNotifications()) {
                    if (n.deleteIntent != null) n.deleteIntent.send();
                }
                break;
            }
            case "wait":
                for (int i = 0; i < Integer.parseInt(p[1]) / 500; i++) { Thread.sleep(500); host.idle(200); }
                break;
        }
    }
}

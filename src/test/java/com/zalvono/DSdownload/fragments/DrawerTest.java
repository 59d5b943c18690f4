package com.zalvono.DSdownload.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.items.DrawerItem;

/** Signs in and opens a row of the main screen's drawer; clicks rows and their option menus. */
abstract class DrawerTest extends AppTest {
    protected MainActivity main;

    /** Signs in as admin, taps the drawer row of the mode and returns the view the left pane shows. */
    protected View openDrawerRow(int mode) {
        main = signIn("admin", "secret");
        return drawerRow(mode);
    }

    /** Taps the drawer row of the mode and returns the view the left pane shows. */
    protected View drawerRow(int mode) {
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getItemId() == mode) {
                drawer.performItemClick(null, i, i);
            }
        }
        host.pump(0);
        return ((ViewGroup) main.findViewById(R.id.main_fragment_container_left)).getChildAt(0);
    }

    /** The row shown at the position, laid out. */
    protected View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row's options button and then the option at the index of the menu that pops up. */
    protected void chooseOption(View row, int index) {
        row.findViewById(R.id.options_btn).performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ((LinearLayout) popup.getContentView()).getChildAt(index).performClick();
        host.pump(0);
    }
}

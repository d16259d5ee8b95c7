package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper under the shrunk name that Audio547313
 * calls (no registry serves that name). b starts the item's progress by expanding its action
 * view (the refresh item's progress layout); a stops it again.
 */
public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}

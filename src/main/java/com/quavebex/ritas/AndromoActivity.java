/*
 * Template for the app's screens. onCreate calls the subclass's setContentView and then sets up
 * the action bar from the subclass's toolbar and parent answers. onPostCreate, which runs after
 * onCreate, reads the theme's toolbar swatch, may tint the status bar and hands the color to
 * onToolbarSwatchReady. Subclasses supply the abstract answers, and NavigationHelper judges parent
 * reachability from getParentClassNamesArray.
 */
package com.quavebex.ritas;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, sets up the action bar and hands the theme's
 * toolbar swatch to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Names (without the package) of the activity classes that this one belongs under.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True for a detail screen; this alone is enough for onCreate to show the up button.
     */
    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * True when the screen tints the status bar with the toolbar color itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Read by onCreate, together with isDetailActivity, to decide the up button.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is looked up and configured.
        setContentView();

        ActionBar actionBar = getActionBar();
        // getActionBar can return null; then neither the up button nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // A detail screen or one with a parent screen gets the up button.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The swatch goes to the screen once its views exist; -1 means no color. Unless the
        // screen colors the window itself, the status bar takes the swatch's primary color.
        int toolbarColor = -1;
        int swatchId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        // getResourceId gives 0 when the theme sets no toolbar_theme; then the status bar is left
        // alone and the screen gets -1.
        if (swatchId != 0) {
            int[] swatch = ThemeUtils.getSwatch(this, swatchId);
            // A swatch whose toolbar color is 0 leaves toolbarColor at -1, so 0 never reaches the
            // screen as a color.
            if (ThemeUtils.getToolbarColor(swatch) != 0) {
                toolbarColor = ThemeUtils.getToolbarColor(swatch);
            }
            if (!getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(ThemeUtils.getPrimaryColor(swatch));
            }
        }
        // The accent color is always passed as -1 from here.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Called once the theme's toolbar swatch is known; -1 means no color.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /**
     * Loads the screen's ad once the screen is up; with no ad service there is nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu that the screen inflated. With showCommonItems the base would add
     * its own items; it has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class NavigationHelper {

        /**
         * True when the screen names a parent class other than itself. The style selects the
         * navigation look and does not change the answer.
         */
        public boolean isParentReachable(Context context, String style) {
            // A context that is not one of these screens, such as an application context, has no
            // parent list and answers false.
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            String self = context.getClass().getSimpleName();
            // Example: a screen named X that lists {"X"} is not reachable; {"X", "Main"} is, at
            // the second name. An empty array answers false.
            for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                if (!self.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}

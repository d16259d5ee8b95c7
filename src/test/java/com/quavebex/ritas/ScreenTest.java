/*
 * Drives the real screen under Robolectric: setUp builds and starts it once per test, and each
 * test reaches it through the recycler's laid-out rows, the options menu the shadow records, or an
 * image view built on its own. Context menus are filled by calling createContextMenu on a row into
 * a menu builder. A picked item goes back through onContextItemSelected, so the tests follow the
 * long-press path without input events. Intents and toasts the screen produces are read back from
 * Robolectric's shadows.
 */
package com.quavebex.ritas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen's own jobs: the row context menu, the options menu, sharing, and the aspect-ratio
 * image view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The fully set-up screen, built anew for every test.
     */
    private Audio547313 activity;

    @Before
    public void setUp() {
        // The Host is made before the screen is built, and its services run only once setup has
        // finished; TrackInfoTest keeps the same order.
        Host host = new Host();
        activity = Robolectric.buildActivity(Audio547313.class).setup().get();
        host.runServices();
    }

    private View row(int index) {
        // getChildAt counts only the views laid out at the moment, not adapter positions, so an
        // index past the laid-out rows gives null.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.getChildAt(index);
    }

    @Test
    public void longPressOnARowOpensItsContextMenu() {
        // Filling a context menu builder straight from the row runs the same menu creation a long
        // press would, with no touch event.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(1).createContextMenu(menu);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
            // Every item carries the row's position as its id, here 1 for row 1, so the action is
            // told apart by something other than the id; TrackInfoTest picks Track info with the
            // row index as id and group 6.
            assertEquals(1, menu.getItem(i).getItemId());
        }
        assertEquals(List.of("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"), titles);
        assertTrue(row(1).isLongClickable());
    }

    @Test
    public void shareFromARowSendsItsTitle() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        // Share is the last of the five items, so size minus one selects it.
        activity.onContextItemSelected(menu.getItem(menu.size() - 1));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent is the send intent itself, not a chooser around it, and its text is
        // built from row 0's title.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Listening to Morning Tone", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuHoldsShareModesGotoAndStop() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        // Shuffle and repeat are submenus, so their choices are looked up inside each submenu
        // rather than on the top menu.
        assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
        assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
        assertNotNull(menu.findItem(R.id.stop));
        // The shipped list holds a playlist file, which the manager expands: it can be refreshed.
        assertNotNull(menu.findItem(R.id.refresh));

        // clickMenuItem returns true only when the screen handled the item; with no current track
        // the goto action answers with a toast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // With nothing playing and no current track, the share text falls back to the screen's title.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Listening to Music", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAndReferenceAncestor() {
        // The reference gets 400 by 300 only through its layout params and is never measured or
        // laid out, so the width cap can come from nothing else.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.music_controls);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout holder = new FrameLayout(activity);
        reference.addView(holder);
        // fixedDimensions width keeps the width the parent gives and derives the height from the
        // drawable's ratio, while widthRatio 0.5 caps the width at half the reference ancestor's
        // width: 0.5 times 400 is 200.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimensions, "width")
                .addAttribute(R.attr.referenceView, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        holder.addView(view);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        // A 200x100 image in a 300 px slot limited to half of the 400 px ancestor: 200 wide, 100 high.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Capped at 200 wide, a 2:1 image gives 200 times 100 over 200, which is 100 high.
        assertEquals(100, view.getMeasuredHeight());

        AspectRatioImageView plain = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimensions, "width").build());
        plain.setImageDrawable(view.getDrawable());
        plain.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Without a reference there is no cap, so the full 300 px width gives 300 times 100 over
        // 200, which is 150 high.
        assertEquals(150, plain.getMeasuredHeight());

        // With no ancestor of that id the walk ends at the window's root, which is no view.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimensions, "width")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        unmatched.setImageDrawable(view.getDrawable());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(unmatched);
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // No ancestor matched, so no cap applied and the height is the same 150 as the plain view.
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}

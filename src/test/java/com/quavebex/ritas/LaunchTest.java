/*
 * Launches the player screen with a Host standing in for the system, then reads the row titles the
 * RecyclerView has laid out and the player's title and time. It prints them, draws the window's
 * decor view into a bitmap and saves it as a PNG. Only after that does it check the three bundled
 * tracks and the idle player, so the picture is saved even when an assertion fails.
 */
package com.quavebex.ritas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the screen as Android would, prints what it shows and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchTest {

    @Test
    public void launchShowsTheBundledTracksAndIdlePlayer() throws Exception {
        Host host = new Host();
        // setup takes the activity through create, start and resume; runServices then runs what it
        // started and connects what it bound.
        ActivityController<Audio547313> controller = Robolectric.buildActivity(Audio547313.class).setup();
        host.runServices();
        Audio547313 activity = controller.get();

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only children already laid out are read, so all three titles appear only if the rows fit
        // the 640dp high screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        String titleLine = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        String time = ((TextView) activity.findViewById(R.id.time_current)).getText().toString();
        for (String title : titles) {
            System.out.println("Track: " + title);
        }
        System.out.println("Player: " + titleLine + " " + time);

        View decor = activity.getWindow().getDecorView();
        // Native graphics mode makes the draw produce real pixels; the bitmap takes the decor
        // view's laid out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        // The target directory must already exist, and the file is overwritten on each run.
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + screen.getAbsolutePath());

        assertEquals(List.of("Morning Tone", "Noon Tone", "Evening Tone"), titles);
        assertEquals("No track", titleLine);
        assertEquals("0:00", time);
        assertTrue(activity.findViewById(R.id.play).isShown());
    }
}

package com.ag44.zapette2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app started against the stand-ins, what it holds printed, and a
 * PNG of each section and settings screen saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
    @Test
    public void startsAndSyncsFromTheStandIns() throws Exception
    {
        MainActivity main = AppRun.start();
        // The initial sync can end before the guide is full, so the test waits up to 10 s for more
        // than 50 programmes.
        AppRun.waitFor(() -> Database.tabEPG.size() > 50 ? true : null, 10000);
        System.out.println("Channels: " + Database.tabChaines.size() + ", programmes: " + Database.tabEPG.size()
                + ", recordings: finished " + Database.tabEnregistrementsFinished.size() + ", upcoming " + Database.tabUpcoming.size()
                + ", failed " + Database.tabEnregistrementsDeleted.size() + ", autorecs " + Database.tabAutorec.size()
                + ", time schedules " + Database.tabTimeSchedule.size());
        assertEquals(6, Database.tabChaines.size());
        assertEquals("Canal Un", Database.tabChaines.get(0).channelName);
        assertFalse(Database.tabEnCeMoment.isEmpty());

        // Indexed by section position 0 to 3; each name becomes the file name of that section's
        // PNG.
        String[] names = {"now", "recordings", "grid", "kodi"};
        for (int i = 0; i < names.length; i++)
        {
            main.afficherRubrique(i);
            // The Kodi page's directory listing arrives from a background task, so the shot waits
            // until the adapter holds items.
            if (i == MainActivity.POSITION_KODIPLAYER)
                AppRun.waitFor(() -> PlayerNavigatorFragment.navi.adapter.tab.isEmpty() ? null : true, 10000);
            shot(main, names[i]);
        }
        Class<?>[] settings = {ReglageActivity.class, ReglageGeneralActivity.class, ReglageTVHActivity.class, ReglageKodiActivity.class};
        for (Class<?> c : settings)
            shot(Robolectric.buildActivity((Class<? extends Activity>) c).setup().get(), c.getSimpleName());
        // A non-empty grid.png shows that the shots were written.
        assertTrue(new File("target/screens/grid.png").length() > 0);
    }

    static void shot(Activity a, String name) throws Exception
    {
        // Pending main-looper work runs first, so the view is laid out before it is drawn.
        AppRun.idle();
        View v = a.getWindow().getDecorView();
        // The bitmap takes the decor view's size. A zero width or height would make createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png"))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}

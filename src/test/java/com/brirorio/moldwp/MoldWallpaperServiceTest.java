/*
 * Drives the mold wallpaper through WallpaperHost, which plays the system's part. It covers how
 * the picker finds the service, background and logo scaling, mold ageing at a set speed, drawing
 * only while visible, and touch wiping. Preferences are committed before WallpaperHost.start, so
 * each engine begins with them. WallpaperHost.drawn returns and clears the canvas history, so each
 * call shows only what was drawn since the last one. WallpaperHost.run advances the main looper
 * clock by a given time.
 */
package com.brirorio.moldwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoldWallpaperServiceTest {
    private static final String BACKGROUND = "drawable/background";

    @Test
    public void pickerFindsTheWallpaperWithItsSettingsAndDescription() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WallpaperInfo info = WallpaperHost.find(context);
        assertEquals(MoldWallpaperService.class.getName(), info.getServiceName());
        assertEquals(MoldPreferencesActivity.class.getName(), info.getSettingsActivity());
        assertEquals(context.getString(R.string.wallpaper_description),
                info.loadDescription(context.getPackageManager()).toString());
    }

    @Test
    public void drawsScaledBackgroundAndLogoAndMoldsThatAgeWithSpeed() throws Exception {
        // Three molds at speed 4 keep the count bound and the ageing rate known for the trace
        // below.
        prefs().putString("numberOfMolds", "3").putString("speed", "4").commit();
        WallpaperService.Engine engine = WallpaperHost.start(1080, 1920);
        List<Integer> seen = new ArrayList<Integer>();
        List<Integer> expected = new ArrayList<Integer>();
        // Holds the first mold seen, as {frame, x, y}, so that the same mold can be followed by
        // its position on later passes.
        int[] first = null;
        // At speed 4 a pass runs every 125 ms: half a frame.
        for (int pass = 0; pass < 100 && (first == null || expected.size() <= 32); pass++) {
            String drawn = WallpaperHost.drawn(engine);
            // The background fills the 1080 x 1920 surface; the logo is a third of its width.
            assertTrue(drawn, drawn.contains(BACKGROUND + " at (0,0) with width 120 and height 200"
                    + " using matrix Matrix[pre=[], set={}, post=[scale 9.0 9.6]]"));
            assertTrue(drawn, drawn.contains("post=[scale 2.4 2.4]] at (120,120)"));
            List<int[]> molds = WallpaperHost.molds(drawn);
            // The mold count preference of 3 caps how many molds are drawn.
            assertTrue(drawn, molds.size() <= 3);
            if (first == null && !molds.isEmpty()) {
                first = molds.get(0);
            }
            if (first != null) {
                // Frame names count from 1; 0 marks the mold as gone.
                expected.add(expected.size() < 32 ? (int) (expected.size() * 125 / 1000f * 4) + 1 : 0);
                int frame = 0;
                for (int[] mold : molds) {
                    // The mold is matched by its x and y, not by its place in the list, because
                    // the list order can change as other molds appear or vanish.
                    if (mold[1] == first[1] && mold[2] == first[2]) frame = mold[0];
                }
                seen.add(frame);
            }
            WallpaperHost.run(Duration.ofMillis(125));
        }
        assertEquals(expected, seen);
    }

    @Test
    public void drawsOnlyWhileVisibleAndStopsWhenTheSurfaceIsDestroyed() throws Exception {
        WallpaperService.Engine engine = WallpaperHost.start(480, 800);
        WallpaperHost.run(Duration.ofSeconds(1));
        assertTrue(WallpaperHost.drawn(engine).contains(BACKGROUND));

        engine.onVisibilityChanged(false);
        WallpaperHost.run(Duration.ofSeconds(2));
        assertEquals("", WallpaperHost.drawn(engine));

        engine.onVisibilityChanged(true);
        WallpaperHost.run(Duration.ofSeconds(1));
        assertTrue(WallpaperHost.drawn(engine).contains(BACKGROUND));

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // This call clears drawing left over from before the surface was destroyed, so the next
        // assertion sees only what happened after it.
        WallpaperHost.drawn(engine);
        WallpaperHost.run(Duration.ofSeconds(2));
        assertEquals("", WallpaperHost.drawn(engine));

        // The next engine, as when the previewed wallpaper is set, still scales its own background.
        assertTrue(WallpaperHost.drawn(WallpaperHost.start(480, 800)).contains("post=[scale 4.0 4.0]]"));
    }

    @Test
    public void touchWipesTheMoldUnderItOnly() throws Exception {
        WallpaperService.Engine engine = WallpaperHost.start(1080, 1920);
        int[] mold = firstMold(engine);
        String at = "at (" + mold[1] + "," + mold[2] + ")";

        // This touch lands 10 px past the right edge of the mold, which the tests take to be 64 px
        // wide, so the mold must stay.
        WallpaperHost.touch(engine, mold[1] + 64 + 10, mold[2] + 32);
        assertTrue(WallpaperHost.drawn(engine).contains(at));
        // This touch lands at the mold's centre, so the mold is wiped.
        WallpaperHost.touch(engine, mold[1] + 32, mold[2] + 32);
        assertFalse(WallpaperHost.drawn(engine).contains(at));
    }

    @Test
    public void touchDisabledLeavesMoldsAndAsksForNoTouches() throws Exception {
        prefs().putBoolean("touchEnabled", false).commit();
        WallpaperService.Engine engine = WallpaperHost.start(1080, 1920);
        int[] mold = firstMold(engine);

        // The engine must ask for no touches by setting FLAG_NOT_TOUCHABLE on its window.
        assertNotEquals(0, WallpaperHost.windowFlags(engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The event is sent straight to the engine, without the host's flag check, so the engine
        // itself must ignore it.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mold[1] + 32, mold[2] + 32, 0));
        WallpaperHost.run(Duration.ofMillis(250));
        assertTrue(WallpaperHost.drawn(engine).contains("at (" + mold[1] + "," + mold[2] + ")"));
    }

    /**
     * Polls every 250 ms, up to 25 s in all, and returns the last mold drawn in the first frame
     * that has any.
     */
    private static int[] firstMold(WallpaperService.Engine engine) {
        for (int pass = 0; pass < 100; pass++) {
            WallpaperHost.run(Duration.ofMillis(250));
            List<int[]> molds = WallpaperHost.molds(WallpaperHost.drawn(engine));
            if (!molds.isEmpty()) return molds.get(molds.size() - 1);
        }
        throw new AssertionError("no mold grew");
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }
}

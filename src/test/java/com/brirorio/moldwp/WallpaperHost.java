package com.brirorio.moldwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Stands in for Android's wallpaper host (the picker and the wallpaper's window), on Robolectric.
 * It does the host's part only: finds the wallpaper as the picker does, creates its service and
 * engine, lets the engine draw on its surface, sizes and shows it, runs the clock and delivers
 * touches while the engine's window takes them. Run it with {@code mvn -B test -Dtest=WallpaperHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
    private static final Pattern MOLD = Pattern.compile("drawable/mold(\\d{4}) at \\((\\d+),(\\d+)\\)");

    static WallpaperInfo find(Context context) throws Exception {
        return new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
    }

    @SuppressWarnings("unchecked")
    static WallpaperService.Engine start(int width, int height) throws Exception {
        WallpaperInfo info = find(RuntimeEnvironment.getApplication());
        WallpaperService service = Robolectric.setupService(
                (Class<WallpaperService>) Class.forName(info.getServiceName()));
        WallpaperService.Engine engine = service.onCreateEngine();
        // Android allows drawing once the wallpaper's window surface exists.
        engineField("mDrawingAllowed").setBoolean(engine, true);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
        engine.onVisibilityChanged(true);
        run(Duration.ZERO);
        return engine;
    }

    static void run(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static int windowFlags(WallpaperService.Engine engine) throws Exception {
        return engineField("mWindowFlags").getInt(engine);
    }

    /** Android sends a touch only to a wallpaper window that is not FLAG_NOT_TOUCHABLE. */
    static void touch(WallpaperService.Engine engine, float x, float y) throws Exception {
        if ((windowFlags(engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
            long now = SystemClock.uptimeMillis();
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        }
    }

    /** What the engine drew on its surface since the last call, one bitmap a line. */
    static String drawn(WallpaperService.Engine engine) {
        Canvas canvas = engine.getSurfaceHolder().lockCanvas();
        engine.getSurfaceHolder().unlockCanvasAndPost(canvas);
        ShadowLegacyCanvas surface = Shadow.extract(canvas);
        String description = surface.getDescription();
        surface.resetCanvasHistory();
        return description;
    }

    /** The molds in what was drawn, each as {frame, x, y}, frames counted from 1. */
    static List<int[]> molds(String drawn) {
        List<int[]> molds = new ArrayList<int[]>();
        for (Matcher m = MOLD.matcher(drawn); m.find(); ) {
            molds.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3))});
        }
        return molds;
    }

    private static Field engineField(String name) throws Exception {
        Field field = WallpaperService.Engine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void run() throws Exception {
        WallpaperService.Engine engine = start(1080, 1920);
        System.out.println("Wallpaper started on a 1080 x 1920 surface; each line is one bitmap drawn.");
        int[] mold = null;
        for (int second = 1; second <= 4 || mold == null; second++) {
            run(Duration.ofSeconds(1));
            String frame = lastFrame(drawn(engine));
            System.out.println("\n== after " + second + " s ==\n" + frame);
            List<int[]> molds = molds(frame);
            if (!molds.isEmpty()) {
                mold = molds.get(0);
            }
        }
        System.out.println("\n== touch at (" + (mold[1] + 5) + "," + (mold[2] + 5) + "), on the mold drawn at ("
                + mold[1] + "," + mold[2] + ") ==");
        touch(engine, mold[1] + 5, mold[2] + 5);
        System.out.println(lastFrame(drawn(engine)));
    }

    private static String lastFrame(String drawn) {
        return drawn.substring(drawn.lastIndexOf("Bitmap for resource:com.brirorio.moldwp:drawable/background"));
    }
}

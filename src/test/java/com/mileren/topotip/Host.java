package com.mileren.topotip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.View;

import com.mileren.android.libraries.gfx.engine.activities.PlaygroundActivity;
import com.mileren.topotip.activities.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part (what Android does) for the start command and the tests: resolving the launcher
 * from the manifest, starting the activities the app asks for, letting time pass, taking screens.
 */
public class Host {

    /**
     * A new process for each test: Robolectric keeps static fields from one test to the next, so
     * the app's singletons are dropped as a process restart would drop them.
     */
    public static void newProcess() throws Exception {
        for (String[] f : new String[][]{
                {"com.mileren.topotip.controllers.HomeController", "controller"},
                {"com.mileren.topotip.controllers.SplashController", "controller"},
                {"com.mileren.android.libraries.gfx.engine.controllers.PlaygroundController", "sceneBundle"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Every file MediaPlayer was given, in order. */
    public static final java.util.List<DataSource> played = new java.util.ArrayList<>();

    /** Whether the last file MediaPlayer was given is this one of the storage folder. */
    public static boolean lastPlayed(String file) {
        return played.get(played.size() - 1).equals(DataSource.toDataSource(Utils.getExternalStorageDirectory() + "/" + file));
    }

    /**
     * A user's drag: a touch at (touchX, touchY) in the view and a move start it through the
     * view's touch listener; then, if the app started a drag, the window gets the drag events
     * Android would send for a drop at (x, y) in the target. False when no drag started.
     */
    public static boolean drag(View view, float touchX, float touchY, View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        ShadowWindowManagerGlobal.clearLastDragClipData();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, touchX, touchY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, touchX + 4, touchY + 4, 0));
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        if (clip == null) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, touchX, touchY, 0));
            return false;
        }
        drop(view, touchX, touchY, target, x, y, clip);
        return true;
    }

    /**
     * The drag events alone, for a drag whose ClipData holds an empty intent: under NATIVE
     * graphics this host has no surface for a drag shadow, and startDrag starts no drag.
     */
    public static void drop(View view, View target, float x, float y) {
        drop(view, 0, 0, target, x, y, ClipData.newIntent("drop", new Intent()));
    }

    private static void drop(View view, float touchX, float touchY, View target, float x, float y, ClipData clip) {
        int[] from = new int[2];
        int[] to = new int[2];
        view.getLocationInWindow(from);
        target.getLocationInWindow(to);
        View window = view.getRootView();
        dragEvent(window, DragEvent.ACTION_DRAG_STARTED, from[0] + touchX, from[1] + touchY, view, clip.getDescription(), null, false);
        dragEvent(window, DragEvent.ACTION_DRAG_LOCATION, to[0] + x, to[1] + y, view, clip.getDescription(), null, false);
        dragEvent(window, DragEvent.ACTION_DROP, to[0] + x, to[1] + y, view, clip.getDescription(), clip, false);
        dragEvent(window, DragEvent.ACTION_DRAG_ENDED, 0, 0, view, clip.getDescription(), null, true);
        idle(100);
    }

    private static void dragEvent(View window, int action, float x, float y, Object localState,
                                  ClipDescription description, ClipData clip, boolean result) {
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(localState).setClipDescription(description).setClipData(clip).setResult(result).build());
    }

    /**
     * A scene as a finished download leaves it: the stand-in's bundle folder in the storage
     * folder, beside its check file; and MediaPlayer can play every file, as a device's can.
     */
    public static void installScene(String name) throws java.io.IOException {
        File storage = Utils.getExternalStorageDirectory();
        org.apache.commons.io.FileUtils.copyDirectory(new File("stubs/assets-server/scenes/" + name + ".bundle"),
                new File(storage, name + ".bundle"));
        new File(storage, name + ".chk").createNewFile();
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** A new process, an installed scene and a tap on its button: the playground that opens. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends PlaygroundActivity> openScene(String name) throws Exception {
        newProcess();
        installScene(name);
        HomeActivity home = (HomeActivity) start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).get();
        tap(home.bundleViews.get(name));
        ActivityController<? extends Activity> playground = start(nextStarted());
        idle(100);
        return (ActivityController<? extends PlaygroundActivity>) playground;
    }

    /** The launcher activity, as the package manager resolves it from the manifest. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        return start(intent);
    }

    /** Starts the activity an intent names, up to resumed and visible. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().visible();
    }

    /** The next activity the app asked for, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the next service the app started, as Android would: created, then its start command. */
    public static Service runStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
        service.startCommand(0, 1);
        return service.get();
    }

    /** A user's tap: the click, then the time its animation takes. */
    public static void tap(View view) {
        view.performClick();
        idle(500);
    }

    /** Lets the main thread run, with short sleeps for background work, until done holds (10 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Copies the activity's window, drawn as a device's hardware renderer draws it, into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        int[] result = {-1};
        PixelCopy.request(activity.getWindow(), bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
        idle(0);
        if (result[0] != PixelCopy.SUCCESS) {
            throw new IllegalStateException("PixelCopy failed: " + result[0]);
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

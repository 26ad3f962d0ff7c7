/*
 * Robolectric tests for the hand-over from the splash screen to the home screen, and for the home
 * screen's bundle buttons. Before each test, Host.newProcess clears the app's static singletons.
 * Each test then moves activities through their lifecycle with ActivityController and advances the
 * main looper's fake clock with Host.idle. The first test checks that the splash delay starts
 * again when the screen comes back. The second checks that buttons follow the storage folder on
 * resume, that recreation moves the HomeController singleton to the new activity, and that a
 * narrow button can draw 1%.
 */
package com.mileren.topotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.mileren.topotip.activities.HomeActivity;
import com.mileren.topotip.activities.SplashScreenActivity;
import com.mileren.topotip.controllers.HomeController;
import com.mileren.topotip.views.BundleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Jobs 1 and 2: the splash hands over to the home screen, whose buttons follow what is installed. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Without this, a HomeController or SplashController left over from an earlier test would
        // still hold that test's activity.
        Host.newProcess();
    }

    @Test
    public void splashShowsThenHomeReplacesItAfterTwoSeconds() throws Exception {
        ActivityController<? extends Activity> splash = Host.launch();
        assertTrue(splash.get() instanceof SplashScreenActivity);
        // Left within the delay, the splash starts nothing; back on screen, it waits 2 s again.
        Host.idle(1000);
        // After 1000 ms the splash leaves the screen. The next 3000 ms is well past the 2 s delay,
        // so a null here shows the pending hand-over was cancelled, not just late.
        splash.pause().stop();
        Host.idle(3000);
        assertNull(Host.nextStarted());
        splash.restart().resume();
        // Counted from launch, 1000 + 3000 + 1900 ms would already be past 2 s. Getting null here
        // and an intent after 100 ms more shows the 2 s are counted again from the resume.
        Host.idle(1900);
        assertNull(Host.nextStarted());
        Host.idle(100);
        Intent next = Host.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Besides starting HomeActivity, the splash must finish itself.
        assertTrue(splash.get().isFinishing());
        assertTrue(Host.start(next).get() instanceof HomeActivity);
    }

    @Test
    public void buttonsFollowInstalledScenesOnResume() throws Exception {
        ActivityController<? extends Activity> controller = Host.start(new Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity.class));
        HomeActivity home = (HomeActivity) controller.get();
        // No bundle files have been written yet, and each of the four buttons shows its loader
        // with the loading drawable.
        assertEquals(4, home.bundleViews.size());
        for (BundleView button : home.bundleViews.values()) {
            assertTrue(button.isLoaderVisible());
            assertEquals(R.drawable.loading, loaderImage(button));
        }
        // TT_lunch installed: its bundle folder and check file stand in the storage folder.
        assertTrue(new File(Utils.getExternalStorageDirectory(), "TT_lunch.bundle").mkdirs());
        assertTrue(new File(Utils.getExternalStorageDirectory(), "TT_lunch.chk").createNewFile());
        // Pausing and resuming the same activity is enough to make the buttons check storage
        // again; no new activity is started.
        controller.pause().resume();
        assertTrue(!home.bundleViews.get("TT_lunch").isLoaderVisible());
        assertTrue(home.bundleViews.get("TT_morning").isLoaderVisible());

        // A recreated home screen (a turn of the device) is the one the controller acts for.
        controller.recreate();
        home = (HomeActivity) controller.get();
        assertTrue(!home.bundleViews.get("TT_lunch").isLoaderVisible());
        // Reflection reads the private static HomeController.controller and its context field.
        // assertSame then proves the singleton now points at the recreated activity, not the
        // destroyed one.
        java.lang.reflect.Field single = HomeController.class.getDeclaredField("controller");
        single.setAccessible(true);
        java.lang.reflect.Field context = HomeController.class.getDeclaredField("context");
        context.setAccessible(true);
        assertSame(home, context.get(single.get(null)));

        // A button narrower than 100 px draws a download's first percent.
        BundleView morning = home.bundleViews.get("TT_morning");
        // No assertion follows, so this part passes as long as setting progress to 1, then
        // measuring, laying out and drawing at 90 by 60 px, throws nothing.
        morning.updateProgressBar(1);
        morning.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        morning.layout(0, 0, 90, 60);
        morning.draw(new Canvas(Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Returns the resource id that the loader's background drawable was built from, as recorded by
     * Robolectric's drawable shadow.
     */
    static int loaderImage(BundleView button) {
        ImageView loader = button.findViewById(R.id.loader);
        return shadowOf(loader.getBackground()).getCreatedFromResId();
    }
}

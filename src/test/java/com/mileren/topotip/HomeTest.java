package com.mileren.topotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.mileren.topotip.activities.HomeActivity;
import com.mileren.topotip.activities.SplashScreenActivity;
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
        Host.newProcess();
    }

    @Test
    public void splashShowsThenHomeReplacesItAfterTwoSeconds() throws Exception {
        ActivityController<? extends Activity> splash = Host.launch();
        assertTrue(splash.get() instanceof SplashScreenActivity);
        Host.idle(1900);
        assertNull(Host.nextStarted());
        Host.idle(100);
        Intent next = Host.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertTrue(Host.start(next).get() instanceof HomeActivity);
    }

    @Test
    public void buttonsFollowInstalledScenesOnResume() throws Exception {
        ActivityController<? extends Activity> controller = Host.start(new Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity.class));
        HomeActivity home = (HomeActivity) controller.get();
        assertEquals(4, home.bundleViews.size());
        for (BundleView button : home.bundleViews.values()) {
            assertTrue(button.isLoaderVisible());
            assertEquals(R.drawable.loading, loaderImage(button));
        }
        // TT_lunch installed: its bundle folder and check file stand in the storage folder.
        assertTrue(new File(Utils.getExternalStorageDirectory(), "TT_lunch.bundle").mkdirs());
        assertTrue(new File(Utils.getExternalStorageDirectory(), "TT_lunch.chk").createNewFile());
        controller.pause().resume();
        assertTrue(!home.bundleViews.get("TT_lunch").isLoaderVisible());
        assertTrue(home.bundleViews.get("TT_morning").isLoaderVisible());
    }

    static int loaderImage(BundleView button) {
        ImageView loader = button.findViewById(R.id.loader);
        return shadowOf(loader.getBackground()).getCreatedFromResId();
    }
}

/*
 * Robolectric tests of installing a scene by download. setUp starts an AssetsServer over the
 * stubs/assets-server/scenes folder, puts its URL in the topotip.assets.url property, and records
 * every DownloadServiceAsync.NOTIFICATION broadcast as its download and progress extras. One test
 * taps an uninstalled scene and follows the service through progress to an installed bundle; the
 * other gets an error from a missing zip and from a stopped server. tearDown stops the server and
 * clears the property so later tests don't inherit them.
 */
package com.mileren.topotip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mileren.android.libraries.gfx.engine.models.SceneBundle;
import com.mileren.topotip.activities.HomeActivity;
import com.mileren.topotip.controllers.HomeController;
import com.mileren.topotip.services.DownloadServiceAsync;
import com.mileren.topotip.views.BundleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import assetsserver.AssetsServer;

/** Jobs 3 and 4: a tap on a scene that is not installed downloads it from the assets stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private AssetsServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AssetsServer(0, new File("stubs/assets-server/scenes"));
        server.start();
        System.setProperty("topotip.assets.url", server.url());
        Host.newProcess();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a progress extra is stored with -1, so "start -1" is the
                // plain start notice.
                broadcasts.add(intent.getStringExtra("download") + " " + intent.getIntExtra("progress", -1));
            }
        }, new IntentFilter(DownloadServiceAsync.NOTIFICATION));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("topotip.assets.url");
    }

    private ActivityController<? extends Activity> home() throws Exception {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    @Test
    public void tapDownloadsAndInstallsTheScene() throws Exception {
        ActivityController<? extends Activity> home = home();
        BundleView morning = ((HomeActivity) home.get()).bundleViews.get("TT_morning");
        // A download broken off earlier left its file behind: it is fetched afresh.
        assertTrue(new File(Utils.getExternalStorageDirectory(), "TT_morning").createNewFile());
        Host.tap(morning);
        // Runs the service that the tap started, inside the test.
        DownloadServiceAsync service = (DownloadServiceAsync) Host.runStartedService();
        assertEquals("start -1", broadcasts.get(0));
        assertEquals(R.drawable.download_loader, HomeTest.loaderImage(morning));
        assertTrue(DownloadServiceAsync.getDownloadItem("TT_morning").isRunning());
        // A second tap while it runs starts no second download.
        HomeController.getController(home.get()).startScene(morning, "TT_morning");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Host.waitFor(() -> broadcasts.contains("stop -1"));
        assertTrue(broadcasts.contains("progress 70"));
        // Progress 100 must be the broadcast right before the final one.
        assertEquals("progress 100", broadcasts.get(broadcasts.size() - 2));
        assertFalse(morning.isLoaderVisible());
        File storage = Utils.getExternalStorageDirectory();
        assertTrue(new File(storage, "TT_morning.bundle/stickers.json").isFile());
        assertTrue(new File(storage, "TT_morning.chk").isFile());
        // Installed means the unpacked bundle with its stickers.json, a .chk file beside it, and
        // the leftover file gone.
        assertFalse(new File(storage, "TT_morning").exists());
        assertTrue(new SceneBundle("TT_morning", "topotip", false).isActive());
        // After home is paused and resumed, the installed scene keeps its loader hidden while
        // TT_evening, never downloaded here, still shows its loader.
        home.pause().resume();
        assertFalse(morning.isLoaderVisible());
        assertTrue(((HomeActivity) home.get()).bundleViews.get("TT_evening").isLoaderVisible());
    }

    @Test
    public void missingZipOrServerDownEndsOnNoConnection() throws Exception {
        server.stop();
        // The new server serves the app's storage folder instead of the scenes folder, so
        // TT_lunch's zip request meets the 404 noted below.
        server = new AssetsServer(0, Utils.getExternalStorageDirectory());
        server.start();
        System.setProperty("topotip.assets.url", server.url());
        HomeActivity home = (HomeActivity) home().get();
        for (String scene : new String[]{"TT_lunch", "TT_evening"}) {
            BundleView button = home.bundleViews.get(scene);
            Host.tap(button);
            Host.runStartedService();
            Host.waitFor(() -> broadcasts.contains("error -1"));
            // Both failures end the same way: the no-connection image, the scene inactive and no
            // stop broadcast.
            assertEquals(R.drawable.noconnection, HomeTest.loaderImage(button));
            assertFalse(new SceneBundle(scene, "topotip", false).isActive());
            assertFalse(broadcasts.contains("stop -1"));
            // Cleared so that the next scene's wait isn't satisfied by this scene's error
            // broadcast.
            broadcasts.clear();
            // The first gets a 404 with its page; the second finds no server at all.
            server.stop();
        }
    }
}

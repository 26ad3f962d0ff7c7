/*
 * Robolectric tests of the playground activity opened on TT_morning: its background, looping
 * soundtrack, orientation and wallet entries, the toolbar shown and hidden by taps on the
 * background, the mute and Up menu actions, and back. The soundtrack player is read by reflection
 * from the activity's controller field. Cleanup is checked through the player's shadow state,
 * where END means released, and through the static PlaygroundController.sceneBundle being null.
 */
package com.mileren.android.libraries.gfx.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import com.mileren.android.libraries.gfx.engine.activities.PlaygroundActivity;
import com.mileren.android.libraries.gfx.engine.controllers.PlaygroundController;
import com.mileren.android.libraries.gfx.engine.views.StickersView;
import com.mileren.android.libraries.gfx.engine.views.WalletView;
import com.mileren.topotip.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 5 and 9: an installed scene's button opens the playground; its toolbar and menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundTest {

    private ActivityController<? extends PlaygroundActivity> playground;
    private PlaygroundActivity activity;

    @Before
    public void setUp() throws Exception {
        playground = Host.openScene("TT_morning");
        activity = playground.get();
        assertEquals("TT_morning", activity.getIntent().getStringExtra("sceneBundle"));
    }

    /** The playground's soundtrack player, as the controller holds it. */
    private ShadowMediaPlayer soundtrack() throws Exception {
        // Reads the field afresh on each call; tests that check cleanup keep the shadow from
        // before, so its state can still be read once the activity is gone.
        return shadowOf(player());
    }

    private MediaPlayer player() throws Exception {
        // getDeclaredField throws NoSuchFieldException if either private field is renamed, so
        // these names must track PlaygroundActivity and PlaygroundController.
        java.lang.reflect.Field c = PlaygroundActivity.class.getDeclaredField("controller");
        c.setAccessible(true);
        java.lang.reflect.Field p = PlaygroundController.class.getDeclaredField("player");
        p.setAccessible(true);
        return (MediaPlayer) p.get(c.get(activity));
    }

    @Test
    public void opensTheSceneWithBackgroundSoundtrackAndWallet() throws Exception {
        ImageView background = (ImageView) activity.findViewById(R.id.stickersPlaygroundBackground);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The background bitmap is expected to be scaled to the full screen width.
        assertEquals(screenWidth, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertEquals(ShadowMediaPlayer.State.STARTED, soundtrack().getState());
        assertTrue(player().isLooping());
        assertTrue(Host.lastPlayed("TT_morning.bundle/soundtrack.mp3"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        WalletView wallet = (WalletView) activity.findViewById(R.id.bottomContainer);
        assertEquals(2, wallet.getChildCount());
        StickersView sun = (StickersView) wallet.getChildAt(0);
        StickersView cloud = (StickersView) wallet.getChildAt(1);
        assertEquals("Sun", sun.getSticker().getLabel());
        int size = activity.getResources().getDimensionPixelSize(R.dimen.stickers_default_size_in_bottom_bar);
        assertEquals(size, cloud.getLayoutParams().width);
        // Identity, not equality: the entry must show the very drawable returned as its shadowed
        // image.
        assertTrue(cloud.getDrawable() == cloud.getImageDrawableShadowed());
        assertTrue(cloud.isEnabled());
        // The animated sticker is enabled once its animation is loaded in the background.
        Host.waitFor(() -> sun.getAnimationDrawable() != null);
        assertTrue(sun.isEnabled());
        assertEquals(2, sun.getAnimationDrawable().getNumberOfFrames());
    }

    @Test
    public void toolbarAndMenuActions() throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        // The action bar starts hidden, and each click on the background toggles it.
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.stickersPlaygroundBackground).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.stickersPlaygroundBackground).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());

        assertTrue(menu.findItem(R.id.action_mute_on).isVisible());
        assertFalse(menu.findItem(R.id.action_mute_off).isVisible());
        // The photo item stays hidden here, which is why the photo test calls
        // onOptionsItemSelected directly.
        assertFalse(menu.findItem(R.id.action_menu_photo).isVisible());
        // Muting pauses the soundtrack and swaps which of the two mute items is visible; unmuting
        // restarts it and swaps them back.
        menu.performIdentifierAction(R.id.action_mute_on, 0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, soundtrack().getState());
        assertFalse(menu.findItem(R.id.action_mute_on).isVisible());
        assertTrue(menu.findItem(R.id.action_mute_off).isVisible());
        menu.performIdentifierAction(R.id.action_mute_off, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, soundtrack().getState());
        assertTrue(menu.findItem(R.id.action_mute_on).isVisible());

        ShadowMediaPlayer player = soundtrack();
        playground.pause();
        // Pausing the activity pauses the soundtrack; resume restores the running state for the Up
        // check that follows.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        playground.resume();

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up only finishes the activity; the release is checked after the lifecycle is driven to
        // destroy.
        assertTrue(activity.isFinishing());
        // Up cleans up as back does, once the activity is destroyed: the soundtrack is released.
        playground.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(PlaygroundController.sceneBundle);
    }

    @Test
    public void backReturnsHomeAndCleansUp() throws Exception {
        ShadowMediaPlayer player = soundtrack();
        // Unlike Up, back cleans up at once: sceneBundle and the player are checked before any
        // lifecycle step, and destroy afterwards just completes the lifecycle.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(PlaygroundController.sceneBundle);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        playground.pause().stop().destroy();
    }
}

/*
 * Robolectric tests of dragging TT_morning's stickers between the wallet and the scene container.
 * setUp opens the scene and takes the wallet's first two entries, the sun and the cloud. Every
 * test adds copies through addToScene, which checks that each accepted drop appends exactly one
 * child. The tests then check where copies land and the per-sticker max, moving a copy and
 * touching its transparent corner, and dropping a copy back on the wallet.
 */
package com.mileren.android.libraries.gfx.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mileren.android.libraries.gfx.engine.activities.PlaygroundActivity;
import com.mileren.android.libraries.gfx.engine.views.StickersView;
import com.mileren.android.libraries.gfx.engine.views.WalletView;
import com.mileren.topotip.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6, 7 and 8: stickers dragged between the wallet and the scene. */
@RunWith(RobolectricTestRunner.class)
public class DragTest {

    private FrameLayout scene;
    private StickersView sun;
    private StickersView cloud;

    @Before
    public void setUp() throws Exception {
        PlaygroundActivity activity = Host.openScene("TT_morning").get();
        scene = (FrameLayout) activity.findViewById(R.id.topContainer);
        WalletView wallet = (WalletView) activity.findViewById(R.id.bottomContainer);
        sun = (StickersView) wallet.getChildAt(0);
        cloud = (StickersView) wallet.getChildAt(1);
        // The animated sun becomes enabled only once its animation has loaded in the background,
        // so a drag of it before this point would be refused.
        Host.waitFor(sun::isEnabled);
    }

    private StickersView addToScene(StickersView entry, float x, float y) {
        int before = scene.getChildCount();
        assertTrue(Host.drag(entry, 10, 10, scene, x, y));
        assertEquals(before + 1, scene.getChildCount());
        // The copy is read at the old child count, so each new copy is expected to be appended as
        // the last child.
        return (StickersView) scene.getChildAt(before);
    }

    @Test
    public void addPutsACopyAtTheDropPointUpToTheMax() throws Exception {
        StickersView copy = addToScene(cloud, 100, 120);
        assertSame(cloud.getSticker(), copy.getSticker());
        // Both margins subtract half the intrinsic width, so the copy is treated as square and
        // centred on the drop point: with a width of 80, a drop at 100, 120 gives margins 60 and
        // 80.
        int half = copy.getDrawable().getIntrinsicWidth() / 2;
        ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) copy.getLayoutParams();
        assertEquals(100 - half, at.leftMargin);
        assertEquals(120 - half, at.topMargin);
        assertTrue(Host.lastPlayed("TT_morning.bundle/cloud.mp3"));
        assertTrue(cloud.isInWallet());

        // The cloud's max is 2: after the second copy its wallet entry stays disabled.
        addToScene(cloud, 200, 220);
        assertFalse(cloud.isInWallet());
        assertEquals(0.5f, cloud.getAlpha(), 0);
        assertFalse(Host.drag(cloud, 10, 10, scene, 50, 50));
        // Three children: the scene's first, non-sticker child and the two cloud copies; the
        // refused drag added none.
        assertEquals(3, scene.getChildCount());

        // An animated sticker plays its animation, then ends on its first frame.
        StickersView sunCopy = addToScene(sun, 150, 300);
        assertTrue(sunCopy.getDrawable() instanceof AnimationDrawable);
        Host.idle(500);
        // After half a second the finished one-shot animation has been swapped for a still
        // BitmapDrawable.
        assertTrue(sunCopy.getDrawable() instanceof BitmapDrawable);
        assertTrue(Host.lastPlayed("TT_morning.bundle/sun.mp3"));
    }

    @Test
    public void moveOnTheSceneAndTransparentTouchBringsTheOtherForward() throws Exception {
        StickersView sunCopy = addToScene(sun, 100, 100);
        StickersView cloudCopy = addToScene(cloud, 200, 300);
        Host.idle(500);
        // Counted before the move, so the assertion below shows that the move itself plays a
        // sound.
        int played = Host.played.size();
        float middle = sunCopy.getWidth() / 2f;
        assertTrue(Host.drag(sunCopy, middle, middle, scene, 150, 200));
        ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) sunCopy.getLayoutParams();
        // The grab point stays under the finger: the margins are the drop point less the grab
        // offset, truncated to int.
        assertEquals((int) (150 - middle), at.leftMargin);
        assertEquals((int) (200 - middle), at.topMargin);
        assertEquals(View.VISIBLE, sunCopy.getVisibility());
        assertTrue(Host.played.size() > played);
        assertSame(sunCopy, scene.getChildAt(scene.getChildCount() - 1));

        // A corner of the round sun is transparent: no drag, and the cloud comes forward.
        assertFalse(Host.drag(sunCopy, 1, 1, scene, 10, 10));
        assertSame(cloudCopy, scene.getChildAt(scene.getChildCount() - 1));
        assertFalse(scene.getChildAt(0) instanceof StickersView);
    }

    @Test
    public void dropOnTheWalletRemovesItAndEnablesTheEntry() throws Exception {
        addToScene(cloud, 100, 100);
        StickersView copy = addToScene(cloud, 200, 200);
        assertFalse(cloud.isInWallet());
        WalletView wallet = (WalletView) cloud.getParent();
        assertTrue(Host.drag(copy, 20, 20, wallet, 10, 10));
        // Two children remain: the non-sticker child and the first copy.
        assertEquals(2, scene.getChildCount());
        assertTrue(cloud.isInWallet());
        assertEquals(1f, cloud.getAlpha(), 0);
        assertTrue(Host.drag(cloud, 10, 10, scene, 60, 60));
    }
}

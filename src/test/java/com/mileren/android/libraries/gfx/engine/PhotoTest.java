/*
 * Robolectric tests, with native graphics so pixels are really drawn, of two image outputs. The
 * photo test drops a cloud on TT_morning, takes a screenshot as the reference, fires the photo
 * menu action and compares sampled pixels of the colour and black-and-white JPEGs against it. The
 * progress-bar test draws an ImageProgressBar into a 320 x 120 bitmap, samples its colours, border
 * and shadow, then swaps in new images.
 */
package com.mileren.android.libraries.gfx.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.mileren.android.libraries.gfx.engine.activities.PlaygroundActivity;
import com.mileren.android.libraries.gfx.engine.views.ImageProgressBar;
import com.mileren.android.libraries.gfx.engine.views.StickersView;
import com.mileren.android.libraries.gfx.engine.views.WalletView;
import com.mileren.topotip.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Jobs 10 and 11: the scene saved as two photos; the engine's ImageProgressBar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /**
     * Compares red, green and blue within 11 levels each and ignores alpha, since shifts 0, 8 and
     * 16 never reach the alpha byte; the slack absorbs JPEG loss and resampling.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xFF;
            int a = (actual >> shift) & 0xFF;
            assertTrue(String.format("%08x ~ %08x", expected, actual), Math.abs(e - a) < 12);
        }
    }

    @Test
    public void photoWritesColourAndBlackAndWhiteScenes() throws Exception {
        PlaygroundActivity activity = Host.openScene("TT_morning").get();
        FrameLayout scene = (FrameLayout) activity.findViewById(R.id.topContainer);
        WalletView wallet = (WalletView) activity.findViewById(R.id.bottomContainer);
        Host.drop(wallet.getChildAt(1), scene, 100, 100);
        // Index 1 because the scene's first child is not a sticker, so the dropped cloud follows
        // it.
        StickersView cloud = (StickersView) scene.getChildAt(1);
        View image = activity.findViewById(R.id.stickersPlaygroundBackground);
        // The screenshot is taken before the photo action, so it records what the photos are
        // expected to reproduce.
        Bitmap shown = BitmapFactory.decodeFile(Host.screenshot(activity, "photo").getPath());
        int[] origin = new int[2];
        image.getLocationInWindow(origin);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Called directly because the photo item is hidden in the toolbar menu while the bar is
        // not shown.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_menu_photo));

        File[] photos = Utils.getOutputMediaFile().listFiles();
        // Sorting puts the colour photo first: after the shared timestamp, '.' sorts before '_BW'.
        Arrays.sort(photos);
        // Exactly two files means the pictures folder must hold nothing else when the test starts.
        assertEquals(2, photos.length);
        assertTrue(photos[0].getName().matches("STICKERS_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(photos[1].getName().matches("STICKERS_\\d{8}_\\d{6}_BW\\.jpg"));
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());

        // Each photo holds the scene as the screen shows it, stretched to the photo's size: the
        // sticker's middle and the background's corner.
        Bitmap colour = BitmapFactory.decodeFile(photos[0].getPath());
        Bitmap bw = BitmapFactory.decodeFile(photos[1].getPath());
        assertEquals(colour.getWidth(), bw.getWidth());
        assertEquals(colour.getHeight(), bw.getHeight());
        int[][] points = {{cloud.getLeft() + cloud.getWidth() / 2, cloud.getTop() + cloud.getHeight() / 2},
                {5, image.getHeight() - 5}};
        for (int[] p : points) {
            // Maps a view point onto the photo in proportion: if the photo is twice the view's
            // width, x 100 becomes 200; multiplying before dividing keeps integer precision.
            int x = p[0] * colour.getWidth() / image.getWidth();
            int y = p[1] * colour.getHeight() / image.getHeight();
            // The screenshot is in window coordinates, so the background's window origin is added.
            assertColor(shown.getPixel(origin[0] + p[0], origin[1] + p[1]), colour.getPixel(x, y));
            // In black and white the cloud's middle is expected dark grey and the background's
            // corner nearly white.
            assertColor(p == points[0] ? 0xFF404040 : 0xFFF0F0F0, bw.getPixel(x, y));
        }
    }

    @Test
    public void imageProgressBarShowsProgressInFullColour() {
        ImageProgressBar bar = new ImageProgressBar(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.drawable, "@drawable/morning").build());
        bar.setBorder(4, new ColorDrawable(Color.BLACK), 0);
        bar.setShadow(new ColorDrawable(Color.DKGRAY), 6);
        bar.setProgress(50);
        Bitmap screen = Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888);
        bar.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 320, 120);
        bar.draw(new Canvas(screen));
        // x 40 lies in the left part, inside the 50 percent progress, where the image is expected
        // in full colour.
        assertColor(0xFFFFD54F, screen.getPixel(40, 60));
        // Washed out toward white: 0.4 * c + 0.6 * 255 in each channel.
        int washed = screen.getPixel(280, 60);
        assertTrue(Integer.toHexString(washed), Math.min(Color.red(washed), Math.min(Color.green(washed), Color.blue(washed))) > 170);
        // The border runs along the image's edge, and the shadow lies around it.
        int edge = 0;
        while (Color.alpha(screen.getPixel(edge, 60)) == 0) {
            edge++;
        }
        assertTrue(edge > 0);
        // Six pixels in from the first opaque pixel must be dark: 0x40 sits just below the 0x44
        // red of Color.DKGRAY, so the shadow colour fails and only the black border passes.
        assertTrue(Color.red(screen.getPixel(edge + 6, 60)) < 0x40);

        // An image set after the first draw is fitted to the view as the first one was.
        Bitmap red = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        bar.setImageBitmap(red);
        // Cleared between draws so a pixel left by the earlier image can't satisfy the next check.
        screen.eraseColor(Color.TRANSPARENT);
        bar.draw(new Canvas(screen));
        assertColor(Color.RED, screen.getPixel(130, 60));
        Bitmap blue = red.copy(Bitmap.Config.ARGB_8888, true);
        blue.eraseColor(Color.BLUE);
        bar.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), blue));
        screen.eraseColor(Color.TRANSPARENT);
        bar.draw(new Canvas(screen));
        assertColor(Color.BLUE, screen.getPixel(130, 60));
    }
}

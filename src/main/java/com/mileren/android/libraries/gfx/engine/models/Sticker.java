package com.mileren.android.libraries.gfx.engine.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mileren.android.libraries.gfx.engine.Utils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * One sticker of a scene, read by Gson from the scene's stickers.json. File names are relative to
 * the scene's bundle folder; images are scaled by the scene's scale factor.
 */
public class Sticker {

    private static final int SHADOW_RADIUS = 4;
    private static final int DEFAULT_FRAME_DURATION = 100;

    // stickers.json fields
    private String label;
    private String drawableFile;
    private String bwDrawableFile;
    private String soundFile;
    private String[] animationFiles;
    private int frameDuration = DEFAULT_FRAME_DURATION;
    private int max = 1;
    /** Memory-optimized stickers are shown at width x height pixels while they animate. */
    public boolean isMemoryOptimized = false;
    public int width;
    public int height;

    // set when the scene is loaded, and by the layout of the sticker's view
    private transient String bundleDirectory;
    private transient float scaleFactor = 1;
    private transient int x, y, layoutWidth, layoutHeight;

    public String getLabel() {
        return label;
    }

    public String getDrawableFile() {
        return drawableFile;
    }

    public int getMax() {
        return max;
    }

    public void setBundleDirectory(String bundleDirectory) {
        this.bundleDirectory = bundleDirectory;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setLayoutInfo(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.layoutWidth = width;
        this.layoutHeight = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return layoutWidth;
    }

    public int getHeight() {
        return layoutHeight;
    }

    public File getSoundFile() {
        return soundFile == null ? null : new File(bundleDirectory, soundFile);
    }

    public boolean gotAnimation() {
        return animationFiles != null && animationFiles.length > 0;
    }

    public Bitmap getColorBitmap() {
        return decode(drawableFile);
    }

    /**
     * Null when the sticker has no black-and-white image.
     */
    public Bitmap getBWBitmap() {
        return decode(bwDrawableFile);
    }

    /**
     * The animation frames, played once.
     */
    public AnimationDrawable getAnimation() throws FileNotFoundException {
        AnimationDrawable animation = new AnimationDrawable();
        for (String frame : animationFiles) {
            Bitmap bitmap = decode(frame);
            if (bitmap == null) {
                throw new FileNotFoundException(new File(bundleDirectory, frame).getPath());
            }
            animation.addFrame(new BitmapDrawable(Resources.getSystem(), bitmap), frameDuration);
        }
        animation.setOneShot(true);
        return animation;
    }

    public Drawable getFirstDrawable(boolean withShadow, Context context) throws FileNotFoundException {
        return getFirstDrawable(withShadow, false, context);
    }

    /**
     * The sticker's still image, in colour or black and white, with or without its shadow.
     */
    public Drawable getFirstDrawable(boolean withShadow, boolean blackAndWhite, Context context) throws FileNotFoundException {
        String file = blackAndWhite ? bwDrawableFile : drawableFile;
        Bitmap bitmap = decode(file);
        if (bitmap == null) {
            throw new FileNotFoundException(new File(bundleDirectory, String.valueOf(file)).getPath());
        }
        if (withShadow) {
            bitmap = addShadow(bitmap, context);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public Drawable getDrawableWithShadow(Context context) throws FileNotFoundException {
        return getFirstDrawable(true, context);
    }

    /**
     * The image over a blurred dark copy of its shape, offset down and right.
     */
    private Bitmap addShadow(Bitmap bitmap, Context context) {
        int pad = 2 * SHADOW_RADIUS;
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + pad, bitmap.getHeight() + pad, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint shadowPaint = new Paint();
        shadowPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, SHADOW_RADIUS, SHADOW_RADIUS, shadowPaint);
        result = Utils.blurBitmap(result, SHADOW_RADIUS, context);
        canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    private Bitmap decode(String file) {
        return file == null ? null : Utils.decodeBitmap(new File(bundleDirectory, file).getPath(), scaleFactor);
    }
}

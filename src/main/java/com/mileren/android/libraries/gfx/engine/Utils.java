package com.mileren.android.libraries.gfx.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Storage folders, bitmap helpers and the image cache that sticker bitmaps are read through.
 */
public class Utils {

    private static LruCache<String, Bitmap> imageCache = null;

    /**
     * The project's folder in external storage, made when missing.
     */
    public static File getExternalStorageDirectory(String project) {
        File dir = new File(Environment.getExternalStorageDirectory(), project);
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder that saved photos go to, made when missing.
     */
    public static File getOutputMediaFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Stickers");
        dir.mkdirs();
        return dir;
    }

    /**
     * Sets up the cache of decoded images, an eighth of the heap, once.
     */
    public static void setImageCache() {
        if (imageCache == null) {
            imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }
    }

    /**
     * Decodes an image file scaled by scale (0 keeps its size), through the image cache when it is
     * set. Null when the file can't be decoded.
     */
    public static Bitmap decodeBitmap(String path, float scale) {
        String key = path + "@" + scale;
        Bitmap bitmap = imageCache != null ? imageCache.get(key) : null;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return null;
            }
            if (scale != 0 && scale != 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            }
            if (imageCache != null) {
                imageCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * A box blur of the given radius, three passes, on a copy of the bitmap's pixels.
     */
    public static Bitmap blurBitmap(Bitmap source, int radius, Context context) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3 && radius > 0; pass++) {
            blurLine(pixels, tmp, w, h, 1, w, radius);
            blurLine(tmp, pixels, h, w, w, 1, radius);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each of the lines lines (count pixels, step apart; lines lineStep apart) over a
     * window of 2 * radius + 1 pixels clamped at the ends, channel by channel.
     */
    private static void blurLine(int[] in, int[] out, int count, int lines, int step, int lineStep, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sum, in[base + clamp(i, count) * step], 1);
            }
            for (int i = 0; i < count; i++) {
                out[base + i * step] = (sum[0] / window) << 24 | (sum[1] / window) << 16 | (sum[2] / window) << 8 | (sum[3] / window);
                add(sum, in[base + clamp(i + radius + 1, count) * step], 1);
                add(sum, in[base + clamp(i - radius, count) * step], -1);
            }
        }
    }

    private static int clamp(int i, int count) {
        return Math.max(0, Math.min(count - 1, i));
    }

    private static void add(int[] sum, int pixel, int sign) {
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * ((pixel >> 16) & 0xFF);
        sum[2] += sign * ((pixel >> 8) & 0xFF);
        sum[3] += sign * (pixel & 0xFF);
    }

    /**
     * Writes the bitmap as a JPEG; with addToGallery the media scanner is told of the new file.
     */
    public void saveBitmap(Context context, File file, Bitmap bitmap, boolean addToGallery) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        if (addToGallery) {
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        }
    }
}

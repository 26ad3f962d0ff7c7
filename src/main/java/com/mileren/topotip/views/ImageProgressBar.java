/*
 * Draws an image centred in the view, faded toward a base colour, with the left part of the
 * unfaded image laid over it in proportion to a 0–100 progress value, plus an optional blurred
 * shadow and a rounded border. Each new image is fitted at the next draw: padded by shadow plus
 * border size, scaled to the canvas, and its blurred shadow cached. Every draw paints shadow,
 * faded image, progress crop and border in that order, each step first calling resetPaints because
 * all share mPaint and cm.
 */
package com.mileren.topotip.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mileren.topotip.R;
import com.mileren.topotip.Utils;

public class ImageProgressBar extends View {

    private static final String TAG = "ImageProgressBar";

    /**
     * Selector values returned by dimensionToScale and compared in scaleToFit.
     */
    static int HEIGHT = 0;
    static int WIDTH = 1;

    /**
     * Holds the current image; the first draw replaces it with the padded, scaled copy that every
     * later step and margin uses.
     */
    Bitmap background = null;
    Bitmap mask = null;

    Drawable source = null;
    ColorDrawable borderColor = null;
    int borderDimension = 0;
    int borderRadius = 0;
    int shadowRadius = 0;
    /**
     * Padding size as it ends up after scaling, set by scaleToFit and used to inset the border to
     * the image edge.
     */
    int topFitMargin = 0;
    int leftFitMargin = 0;

    Paint mPaint = new Paint();
    float transparency = 0.6f;
    int baseColorBackground = 0xffffffff;
    /**
     * Field initialisers run in declaration order, so transparency and baseColorBackground must
     * stay above this line. With transparency 0.6 and white, a channel of 100 becomes
     * 0.4*100 + 0.6*255 = 193.
     */
    float matrix[] = getColorMatrix(baseColorBackground);
    ColorMatrix cm = new ColorMatrix();
    private LightingColorFilter lightingColorFilter;
    private ColorDrawable shadowColor;
    /**
     * Cleared whenever a new image is set; guards the padding and scaling, which must not be
     * applied twice to the same image.
     */
    private boolean scaled = false;
    private int progress = 0;
    /**
     * Blurred copy of the padded, scaled image; reset to null with each new image so it is blurred
     * again.
     */
    private Bitmap shadowBitmap = null;

    public ImageProgressBar(Context context) {
        super(context);
    }

    /**
     * The drawable attribute may be absent; setImageDrawable then ignores the null and the view
     * draws nothing.
     */
    public ImageProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageProgressBar, 0, 0);
        Drawable drawable = a.getDrawable(R.styleable.ImageProgressBar_drawable);
        a.recycle();
        setImageDrawable(drawable);
    }

    public ImageProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageProgressBar, defStyle, 0);
        Drawable drawable = a.getDrawable(R.styleable.ImageProgressBar_drawable);
        a.recycle();
        setImageDrawable(drawable);
    }

    /**
     * Drawables without an intrinsic size report -1; they are rendered as a single pixel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // The drawable's own bitmap is returned; only other drawables are rendered into a new ARGB
        // bitmap at their intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Only the stored matrix changes; no redraw is requested, so the new fade appears at the next
     * draw.
     */
    public void setTransparency(float transparency) {
        this.transparency = transparency;
        matrix = getColorMatrix(baseColorBackground);
    }

    public void setBaseColorBackground(int baseColorBackground) {
        this.baseColorBackground = baseColorBackground;
        matrix = getColorMatrix(baseColorBackground);
    }

    /**
     * 4x5 matrix: each RGB channel becomes (1-transparency)*c + transparency*base; alpha is unchanged.
     */
    private float[] getColorMatrix(int baseColorBackground) {
        return new float[]{
                            1 - transparency, 0, 0, 0, ((baseColorBackground >> 16) & 0xFF) * transparency,
                            0, 1 - transparency, 0, 0, ((baseColorBackground >> 8) & 0xFF) * transparency,
                            0, 0, 1 - transparency, 0, ((baseColorBackground >> 0) & 0xFF) * transparency,
                            0, 0, 0, 1f, 0};
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null != background) {
            // Scaling waits for the first draw because the canvas size is unknown before then. It
            // runs once for each image.
            if (!scaled) {
                scaleBackground(canvas);
            }

            int leftMargin = leftMargin(canvas, background);
            int topMargin = topMargin(canvas, background);
            // A zero shadow radius skips both the shadow and its blur.
            if (shadowRadius != 0) {
                drawShadow(canvas, leftMargin, topMargin);
            }
            drawBackground(canvas, leftMargin, topMargin);

            // With progress 0 no overlay is drawn, so only the faded image shows.
            if (0 != progress) {
                drawProgress(canvas);
            }

            if (null != borderColor) {
                drawBorder(canvas, leftMargin, topMargin);
            }
        }
    }

    private void scaleBackground(Canvas canvas) {
        // Padding is added before scaling, so it is scaled along with the image. Example: 100×50
        // with shadow 5 and border 3 pads by 8 to 116×66.
        if (shadowRadius != 0 || borderDimension != 0) {
            addBackgroundPadding(shadowRadius + borderDimension);
        }
        background = scaleToFit(background, canvas);
        scaled = true;
    }

    private void drawBackground(Canvas canvas, int leftMargin, int topMargin) {
        resetPaints();
        // resetPaints left cm as identity; loading the fade matrix here affects only this step. In
        // edit mode no filter is set, so the image shows unfaded.
        cm.set(matrix);
        if (!isInEditMode()) {
            mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        canvas.drawBitmap(background, leftMargin, topMargin, mPaint);
    }

    private void drawShadow(Canvas canvas, int leftMargin, int topMargin) {
        resetPaints();
        // resetPaints left cm as identity, so in edit mode with no shadow colour the shadow is
        // untinted.
        if (null == shadowColor && !isInEditMode()) {
            cm.set(getColorMatrix(Color.DKGRAY));
        }
        // Same colour as multiply and add: each channel becomes c*k/255 + k, clamped. With k = 64
        // and c = 200 that gives 114. Without a shadow colour the grey matrix above tints it.
        mPaint.setColorFilter(lightingColorFilter != null ? lightingColorFilter : new ColorMatrixColorFilter(cm));
        // The blur is cached after an image's first draw. In edit mode the unblurred image is used.
        if (null == shadowBitmap && !isInEditMode()) {
            shadowBitmap = Utils.blurBitmap(background, shadowRadius, getContext());
        } else if (isInEditMode()) {
            shadowBitmap = background;
        }
        canvas.drawBitmap(shadowBitmap, leftMargin, topMargin, mPaint);
    }

    private void drawProgress(Canvas canvas) {
        resetPaints();
        // The copy is cropped from the left edge, padding included, and drawn with the identity
        // filter from resetPaints, so the uncovered width appears unfaded over the faded image.
        mask = background.copy(background.getConfig(), true);
        // Crop width = width*progress/100, e.g. 200 px at 45 gives 90, and at least 1 px. Progress
        // above 100 makes createBitmap throw.
        mask = Bitmap.createBitmap(mask, 0, 0, Math.max(1, (int) (mask.getWidth() * (progress * 0.01 ))), mask.getHeight());
        canvas.drawBitmap(mask, leftMargin(canvas, background), topMargin(canvas, background), mPaint);
    }

    private void drawBorder(Canvas canvas, int leftMargin, int topMargin) {
        resetPaints();
        // resetPaints cleared the stroke style and colour, so they are set here again for each
        // draw.
        mPaint.setColor(borderColor.getColor());
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(borderDimension);
        mPaint.setAntiAlias(true);
        // The rectangle is inset by the scaled padding so the stroke runs along the edge of the
        // original image rather than the padded bitmap.
        canvas.drawRoundRect(
                new RectF(
                        leftMargin + leftFitMargin,
                        topMargin + topFitMargin,
                        (leftMargin + background.getWidth()) - leftFitMargin,
                        (topMargin + background.getHeight()) - topFitMargin),
                borderRadius,
                borderRadius,
                mPaint
        );
    }

    private void resetPaints() {
        // Clears state left by the previous step, such as the border's stroke style or the
        // background's fade filter, and puts an identity filter in place outside edit mode.
        mPaint.reset();
        cm.reset();
        mPaint.setAntiAlias(true);
        if (!isInEditMode()) {
            mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
    }

    private void addBackgroundPadding(int padding) {
        if (padding != 0) {
            // Grows the bitmap by padding on each side and draws the image at (padding, padding),
            // leaving a transparent frame for the shadow blur and border.
            Bitmap paddedBitmap = Bitmap.createBitmap((2 * padding) + background.getWidth(), (2 * padding) + background.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(paddedBitmap);
            canvas.drawARGB(0, 255, 255, 255);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(background, padding, padding, paint);
            background = null;
            background = paddedBitmap;
        }
    }

    private int leftMargin(Canvas canvas, Bitmap bitmapToCenter) {
        int bitmapWidth = bitmapToCenter.getWidth();
        int canvasWidth = canvas.getWidth();
        int whitespace = canvasWidth - bitmapWidth;
        // Integer halving centres the bitmap; e.g. canvas 300 and bitmap 240 give 30.
        return whitespace / 2;
    }

    private int topMargin(Canvas canvas, Bitmap bitmapToCenter) {
        int bitmapHeight = bitmapToCenter.getHeight();
        int canvasHeight = canvas.getHeight();
        int whitespace = canvasHeight - bitmapHeight;
        return whitespace / 2;
    }

    private Bitmap scaleToFit(Bitmap source, Canvas canvas) {
        Bitmap result;
        int w = source.getWidth();
        int h = source.getHeight();
        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();
        // Keeps the aspect ratio, trying the dimension picked by dimensionToScale first and
        // rescaling from the source if the other side overflows. Example: 200×100 into 300×120
        // first gives 300×150, too tall, then (300·120)/150 = 240 by 120.
        if (dimensionToScale(source) == WIDTH) {
            result = Bitmap.createScaledBitmap(source, canvasWidth, canvasWidth * h / w, true);
            if (result.getHeight() > canvasHeight) {
                result = Bitmap.createScaledBitmap(source, (result.getWidth() * canvasHeight) / result.getHeight(), canvasHeight, true);
            }
        } else {
            result = Bitmap.createScaledBitmap(source, canvasHeight * w / h, canvasHeight, true);
            if (result.getWidth() > canvasWidth) {
                result = Bitmap.createScaledBitmap(source, canvasWidth, (result.getHeight() * canvasWidth) / result.getWidth(), true);
            }
        }
        // w and h are the padded size, so this scales the padding by the same factor; e.g. padding
        // 8 on a 116 px width scaled to 232 gives 16.
        leftFitMargin = result.getWidth() * (borderDimension + shadowRadius) / w;
        topFitMargin = result.getHeight() * (borderDimension + shadowRadius) / h;
        return result;
    }

    private int dimensionToScale(Bitmap source) {
        // Portrait images scale by height; landscape and square ones by width.
        return (source.getWidth() < source.getHeight() ? HEIGHT : WIDTH);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Only a redraw is requested; onDraw reads progress directly, and values above 100 make
        // the crop fail.
        invalidate();
    }

    public void setImageDrawable(Drawable imageDrawable) {
        // A null drawable is ignored and the current image stays.
        if (imageDrawable != null) {
            background = drawableToBitmap(imageDrawable);
            // The new image is fitted, padded and shadowed again at the next draw.
            scaled = false;
            shadowBitmap = null;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cm = new ColorMatrix(matrix);
            invalidate();
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        // Same reset as setImageDrawable, taking the bitmap as given; null is ignored.
        if (bitmap != null) {
            background = bitmap;
            scaled = false;
            shadowBitmap = null;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cm = new ColorMatrix(matrix);
            invalidate();
        }
    }

    public void setBorder(float dimension, ColorDrawable color, float radius) {
        borderColor = color;
        // Sizes are truncated to whole pixels. No redraw is requested, and padding uses the border
        // size only when an image is fitted, so this should precede setting the image.
        borderDimension = (int) dimension;
        borderRadius = (int) radius;
    }

    public void setShadow(ColorDrawable color, float radius) {
        shadowColor = color;
        // Using the colour both to multiply and to add tints the shadow toward it; null clears the
        // filter so drawShadow falls back to the grey matrix.
        lightingColorFilter = color != null ? new LightingColorFilter(color.getColor(), color.getColor()) : null;
        shadowRadius = (int) radius;
    }
}

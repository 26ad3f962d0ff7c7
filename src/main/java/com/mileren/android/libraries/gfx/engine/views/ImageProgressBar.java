package com.mileren.android.libraries.gfx.engine.views;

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

import com.mileren.android.libraries.gfx.engine.R;
import com.mileren.android.libraries.gfx.engine.Utils;

/**
 * Draws an image centred in the view and tinted toward a base colour. The left part, proportional
 * to progress, is drawn over it in its original colours. An optional blurred shadow sits beneath
 * and an optional rounded border is drawn on top.
 */
public class ImageProgressBar extends View {

    private static final String TAG = "ImageProgressBar";
    /**
     * HEIGHT and WIDTH are only tags returned by dimensionToScale and compared against each other.
     */
    static int HEIGHT = 0;
    static int WIDTH = 1;
    Bitmap background = null;
    Bitmap mask = null;
    Drawable source = null;

    /**
     * Color of the border.
     */
    ColorDrawable borderColor = null;

    /**
     * Border dimension in number of pixel.
     */
    int borderDimension = 0;

    /**
     * Radius for border rectangle.
     */
    int borderRadius = 0;

    /**
     * Shadow radius.
     */
    int shadowRadius = 0;

    /**
     * Top margin used to draw the border of the image.
     */
    int topFitMargin = 0;

    /**
     * Left margin used to draw the border of the image.
     */
    int leftFitMargin = 0;

    /**
     * Paint class used to draw the background image.
     */
    Paint mPaint = new Paint();

    /**
     * Factor used to color image. A value near 1 will render the image very colored.
     * Transparency has to be a value between 0 and 1.
     */
    float transparency = 0.6f;

    /**
     * Base color used to color the background image.
     */
    int baseColorBackground = 0xffffffff;

    /**
     * Array of number used to build the colorMatrix that we use to color the image of the progress bar.
     *
     * The matrix has this format:
     * ColorMatrix cm = new ColorMatrix([
     * a,b,c,d,e,
     * f,g,h,i,j,
     * k,l,m,n,o,
     * p,q,r,s,t,
     * ]);
     *
     * where letters instead of numbers.
     */
    float matrix [] = getColorMatrix(baseColorBackground );

    /// Matrix that wraps all the information to apply a modification (in this case colorize) to the image.
    ColorMatrix cm = new ColorMatrix();

    /// Filter applied to the shadow rendering.
    private LightingColorFilter lightingColorFilter;

    /**
     * Boolean that is false when the image has not been scaled. Its state is automatically changed to true when the image has been scaled.
     * When this variable is set to false, the scaling will be reapplied.
     */
    private boolean scaled = false;

    /**
     * Percentage, values are between 0-100.
     * When its value is 100, progress bar is fully loaded.
     */
    private int progress = 0;

    /**
     * Color applied to the shadow.
     */
    private ColorDrawable shadowColor;

    /**
     * This bitmap holds the blurred shadow image.
     */
    private Bitmap shadowBitmap = null;

    /**
     * Creates the Progress Bar
     * @param context {@link android.content.Context}
     */
    public ImageProgressBar(Context context) {
        super(context);
    }

    /**
     * Creates the Progress Bar
     * @param context {@link android.content.Context}
     * @param attrs {@link android.util.AttributeSet}
     */
    public ImageProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // If the drawable attribute is absent, getDrawable yields null, setImageDrawable ignores
        // it and background stays null, so onDraw paints nothing.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageProgressBar, 0, 0);
        Drawable s = ta.getDrawable(R.styleable.ImageProgressBar_drawable);
        ta.recycle();
        setImageDrawable(s);
    }

    /**
     * Creates the Progress Bar
     * @param context {@link android.content.Context}
     * @param attrs {@link android.util.AttributeSet}
     * @param defStyle default style
     */
    public ImageProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageProgressBar, defStyle, 0);
        Drawable s = ta.getDrawable(R.styleable.ImageProgressBar_drawable);
        ta.recycle();
        setImageDrawable(s);
    }

    /**
     * Method used to convert a {@link android.graphics.drawable.Drawable} to {@link android.graphics.Bitmap}.
     *
     * @param drawable The {@link android.graphics.drawable.Drawable} we want to convert.
     * @return {@link android.graphics.Bitmap} The corresponding bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap. Any other drawable is rendered at its
        // intrinsic size; one without a size (a colour, a shape) is rendered as a single pixel.
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Method used to set the trasparency value of the image color.
     * @param transparency
     * A value near 1 will color the image very much. A value near 0 won't color the image too much.
     * The value, range, is between 0-1.
     */
    public void setTransparency (float transparency) {
        this.transparency = transparency;
        // The matrix bakes transparency into its values, so it is rebuilt here; the change shows
        // at the next draw.
        matrix = getColorMatrix(baseColorBackground);
    }

    /**
     * Setter for background color.
     * @param baseColorBackground An integer that represents the color that has to be used to color the background,
     * in ARGB format (for example 0xffffffff).
     */
    public void setBaseColorBackground (int baseColorBackground) {
        this.baseColorBackground = baseColorBackground;
        matrix = getColorMatrix(baseColorBackground);
    }

    /**
     * Returns the color matrix used to colorize the progress bar.
     * Base color is passed as integer.
     * @param baseColor Color as integer.
     * @return The matrix used to colorize an image to a specific color.
     */
    private float[] getColorMatrix(int baseColor) {

        // Each RGB channel becomes c*(1-t) + base*t and alpha is kept. With t = 0.6 and a white
        // base, a channel of 100 becomes 100*0.4 + 255*0.6 = 193.
        return new float [] {
                1 - transparency, 0, 0, 0, ((baseColor >> 16) & 0XFF) * transparency,
                0, 1 - transparency, 0, 0, ((baseColor >> 8) & 0XFF) * transparency,
                0, 0, 1 - transparency, 0, (baseColor & 0XFF) * transparency,
                0, 0, 0, 1, 0,
        };
    }

    /**
     * Order matters: shadow first so it lies beneath, then the tinted image, then the untinted
     * progress part, and the border last on top.
     */
    @Override
    protected synchronized void onDraw( Canvas canvas) {
        super.onDraw(canvas);

        if (background != null) {

            int leftMargin;

            int topMargin;

            // The image is scaled only at the first draw after it was set.
            if (!scaled) {
                // Scaling replaces background with a padded, canvas-fitted copy. It must run once
                // an image only, because running it again would pad and rescale the already
                // processed bitmap.
                scaleBackground(canvas);
            }

            // Calculates the margins to be applied to the image in order to render the image in the center of the view.
            leftMargin = leftMargin(canvas, background);
            topMargin = topMargin(canvas, background);

            // Shadowing the image if the shadowRadius is different from zero.
            if (shadowRadius != 0) {
                drawShadow(canvas, leftMargin, topMargin);
            }

            drawBackground(canvas, leftMargin, topMargin);
            // Progress 0 is skipped because createBitmap throws on a zero-width crop.
            if (progress != 0) {
                drawProgress( canvas );
            }
            if (borderColor != null) {
                drawBorder(canvas, leftMargin, topMargin);
            }
        }
    }

    /**
     * Padding is added before fitting so the shadow blur and the border have room inside the
     * scaled image. Border and shadow must therefore be set before the first draw to be included.
     */
    private void scaleBackground( Canvas canvas ) {

        // If shadow radius or border dimension are different from zero we need to add that space to the background image.
        if (shadowRadius != 0 || borderDimension != 0) {
            addBackgroundPadding (shadowRadius + borderDimension);
        }

        // We need to find the right dimension to draw the image without scaling it and without adding too much borders to it.
        background = scaleToFit(background, canvas);
        scaled = true; // We set that this image has been scaled.
    }

    private void drawBackground( Canvas canvas, int leftMargin, int topMargin ) {
        resetPaints();
        // resetPaints left cm at identity, so the tint matrix is loaded again.
        cm.set(matrix);

        // The color filter is not applied when rendering inside the layout editor.
        if(!isInEditMode()){
            mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }

        // The image is rendered in the canvas.
        canvas.drawBitmap(background, leftMargin, topMargin, mPaint);

    }

    /**
     * setShadow is the only place that makes shadowRadius non-zero, and it also creates
     * lightingColorFilter, so the filter exists whenever this runs.
     */
    private void drawShadow(Canvas canvas, int leftMargin, int topMargin) {
        resetPaints();

        // Setting the color of the shadow, default value is dark gray.
        if (shadowColor == null && !isInEditMode()) {
            cm.set(getColorMatrix(Color.DKGRAY));
        }
        // Instead of using the color matrix to set the shadow color, we use the lighting filter to colorize the image.
        mPaint.setColorFilter(lightingColorFilter);

        // The blurred image is computed the first time for each image and then kept in memory.
        if (shadowBitmap == null && !isInEditMode()) {
            // The blur is computed once from the padded, scaled background and kept, so it spreads
            // into the padding around the image.
            shadowBitmap = Utils.blurBitmap(background, shadowRadius, getContext());
        } else if (isInEditMode()) {

            // When this view is displayed inside the editor we do not create a blurred image.
            // Instead we display the normal image.
            shadowBitmap = background;
        }

        canvas.drawBitmap(shadowBitmap, leftMargin, topMargin, mPaint);
    }

    private void drawProgress( Canvas canvas ) {
        resetPaints();

        // The overlay is the left progress% of a copy of the background, drawn with the identity
        // filter so it keeps its original colours. A 200 px width at 35 gives a 70 px crop, and a
        // crop is at least 1 px wide. Values above 100 make createBitmap throw.
        mask = background.copy( background.getConfig(), true);
        mask = Bitmap.createBitmap(mask, 0, 0, Math.max(1, (int) (mask.getWidth() * (((double)progress) * 0.01))), mask.getHeight());
        canvas.drawBitmap(mask, leftMargin(canvas, background), topMargin(canvas, background), mPaint);

    }

    private void drawBorder( Canvas canvas, int leftMargin, int topMargin ) {
        resetPaints();
        mPaint.setColor(borderColor.getColor());
        mPaint.setStyle( Paint.Style.STROKE );
        mPaint.setStrokeWidth(borderDimension);
        mPaint.setAntiAlias(true);
        // The rectangle is inset by the fit margins so the stroke outlines the scaled image rather
        // than the padding. The stroke is centred on the rectangle's edge.
        canvas.drawRoundRect(new RectF(leftFitMargin + leftMargin, topFitMargin + topMargin, background.getWidth() + leftMargin - leftFitMargin, background.getHeight() + topMargin - topFitMargin), borderRadius, borderRadius, mPaint);
    }

    /**
     * Every drawing step starts from a cleared paint and an identity matrix, so a filter, colour
     * or stroke from the previous step never leaks into the next.
     */
    private void resetPaints() {
        mPaint.reset();
        cm.reset();
        mPaint.setAntiAlias(true);
        if(!isInEditMode()){
            mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
    }

    private void addBackgroundPadding (int size) {

        if (size != 0) {
            // This is a transparent canvas 2*size larger in each dimension, with the image drawn
            // at (size, size). For example, 100x80 with size 6 becomes 112x92.
            Bitmap newBackground = Bitmap.createBitmap(background.getWidth() + (size * 2), background.getHeight() + (size * 2), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBackground);

            canvas.drawARGB(0, 255, 255, 255);

            canvas.drawBitmap(background, size, size, new Paint(Paint.FILTER_BITMAP_FLAG));

            // Release the reference to the old bitmap
            background = null;
            background = newBackground; // Background is now the new bitmap, with the padding.
        }
    }

    /**
     * Integer division, so odd leftover space loses a pixel. The result is negative when the
     * bitmap is larger than the canvas.
     */
    private int leftMargin( Canvas canvas, Bitmap bitmapToCenter ) {
        int bitmapWidth = bitmapToCenter.getWidth();
        int canvasWidth = canvas.getWidth();
        int whitespace = canvasWidth - bitmapWidth;
        return whitespace / 2;

    }

    private int topMargin( Canvas canvas, Bitmap bitmapToCenter ) {
        int bitmapHeight = bitmapToCenter.getHeight();
        int canvasHeight = canvas.getHeight();
        int whitespace = canvasHeight - bitmapHeight;
        return whitespace / 2;

    }

    /**
     * Keeps the aspect ratio and fits inside the canvas. A 200x100 source on a 300x120 canvas
     * first becomes 300x150, which is too high, so it becomes 120*300/150 = 240 wide, giving
     * 240x120.
     */
    private Bitmap scaleToFit( Bitmap source, Canvas canvas ) {
        Bitmap scaledBitmap;

        int srcBitmapWidth = source.getWidth();
        int srcBitmapHeight = source.getHeight();
        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();

        if (dimensionToScale(source) == WIDTH) {

            // We want to scale the image in the way that we fill all the canvas in width; if it gets too high, we fit the height instead
            scaledBitmap = Bitmap.createScaledBitmap(source, canvasWidth, (canvasWidth * srcBitmapHeight / srcBitmapWidth), true);
            if (scaledBitmap.getHeight() > canvasHeight) {
                scaledBitmap = Bitmap.createScaledBitmap(source, (canvasHeight * scaledBitmap.getWidth() / scaledBitmap.getHeight()), canvasHeight, true);
            }

        } else {

            // We want to scale the image in the way that we fill all the canvas in height; if it gets too wide, we fit the width instead
            scaledBitmap = Bitmap.createScaledBitmap(source, (canvasHeight * srcBitmapWidth / srcBitmapHeight), canvasHeight, true);
            if (scaledBitmap.getWidth() > canvasWidth) {
                scaledBitmap = Bitmap.createScaledBitmap(source, canvasWidth, (canvasWidth * scaledBitmap.getHeight() / scaledBitmap.getWidth()), true);
            }
        }

        // There is always a margin between the real image (background without the borders), we need to calculate it.
        leftFitMargin = scaledBitmap.getWidth() * (borderDimension + shadowRadius) / srcBitmapWidth;
        topFitMargin = scaledBitmap.getHeight() * (borderDimension + shadowRadius) / srcBitmapHeight;

        return scaledBitmap;
    }

    /**
     * Square and landscape images return WIDTH; only portrait images return HEIGHT.
     */
    private int dimensionToScale( Bitmap source ) {
        int result = WIDTH;
        if (source.getWidth() < source.getHeight()) {
            result = HEIGHT;
        }
        return result;
    }

    /**
     * Set the percentage to fill the progress bar.
     * @param progress percentage, values are between 0-100. Default value is 0. To render the progress bar specify a value.
     */
    public void setProgress( int progress ) {
        // The value is not clamped; drawProgress relies on it being 0 to 100.
        this.progress = progress;
        invalidate();
    }


    /**
     * Sets a {@link android.graphics.drawable.Drawable}.
     * If null is passed nothing will be changed.
     * @param icon {@link android.graphics.drawable.Drawable} to be used by {@link ImageProgressBar}
     */
    public void setImageDrawable( Drawable icon ) {

        if (icon != null) {
            background = drawableToBitmap(icon);
            // The new image is fitted, padded and shadowed again at the next draw.
            scaled = false;
            shadowBitmap = null;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The colour matrix is rebuilt from the current tint so the new image starts with the
            // present colour.
            cm = new ColorMatrix(matrix);
            invalidate();
        }
    }

    /**
     * Sets a {@link android.graphics.Bitmap}.
     * If null is passed nothing will be changed.
     * @param icon {@link android.graphics.Bitmap} to be used by {@link ImageProgressBar}
     */
    public void setImageBitmap( Bitmap icon ) {
        if (icon != null) {
            background = icon;
            scaled = false;
            shadowBitmap = null;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cm = new ColorMatrix(matrix);
            invalidate();
        }
    }

    /**
     * Setter method of border, by default it is not shown since it has no color, in order to show it we must initialize the border using
     * this method.
     *
     * @param dim Integer that represents the dimension of the rectangle border.
     * @param color Color of the border.
     * @param radius Integer, it make the border radius smoother when different from zero.
     */
    public void setBorder( float dim, ColorDrawable color, float radius ) {
        // Values are truncated to int. The border dimension only enlarges the padding if this is
        // called before the first draw.
        this.borderColor = color;
        this.borderDimension = (int) dim;
        this.borderRadius = (int) radius;
    }

    /**
     * Setter method of shadow, by default it is not shown since its radius is zero, in order to show it we must initialize the shadow using
     * this method.
     *
     * @param color {@link android.graphics.drawable.ColorDrawable} Color of the shadow.
     * @param radius Float, the radius used to blur the image.
     */
    public void setShadow( ColorDrawable color , float radius ) {
        this.shadowColor = color;
        // color must be non-null. The same colour is used as multiplier and as additive term, so
        // each channel becomes c*color/255 + color, clamped to 255.
        this.lightingColorFilter = new LightingColorFilter(color.getColor(), color.getColor());
        this.shadowRadius = (int) radius;
    }
}

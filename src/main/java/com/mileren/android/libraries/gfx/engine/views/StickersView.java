package com.mileren.android.libraries.gfx.engine.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.mileren.android.libraries.gfx.engine.models.Sticker;

/**
 *  StickerView as ImageView:
 *  shows the sticker drawable, and can play its AnimationDrawable.
 *  Semitrasparent during dragging
 *
 *  If an IStickerView interface is set
 *  then onStickerAnimationEnd() is called at the end of an animation.
 */
public class StickersView extends ImageView {


    /* ************************************************************************************************
     * ************************************************************************************************
     * ******************** DEFS
     * ************************************************************************************************
     * ************************************************************************************************
     *
     */

    // callback interface

    public static interface IStickerView {

        // called by the StickerView when an Animation is finished
        public void onStickerAnimationEnd();

    }

    /**
     * Fade action (in/out)
     */
    public enum FadeType {
        In, Out
    };



    /* ************************************************************************************************
     * ************************************************************************************************
     * ******************** ATTRIBUTES
     * ************************************************************************************************
     * ************************************************************************************************
     *
     */

    // Used when trasparency factor has not been set
    private final float default_transparency_factor = 0.5f;

    Drawable iconShadowed = null;

    /** Flag per lo stato \ locazione dell'oggetto */
    private boolean is_in_wallet = true;

    /** Flag per lo stato \ locazione dell'oggetto */
    private boolean is_on_scene = false;

    /** Flag per lo stato \ locazione dell'oggetto */
    private boolean is_available_for_scene = true;

    /**
     * StickersView data
     */
    private Sticker data = null;

    /**
     * Animation drawable object.
     */
    private AnimationDrawable animationDrawable = null;

    /**
     * Shadow builder
     */
    private View.DragShadowBuilder shadowBuilder = null;

    private Drawable bitmap  = null;

    /** callback set by service application */
    private IStickerView iStickerView;

    /**
     * These hold the pending "animation ended" callback so stopAnimation can cancel it.
     */
    private Handler mAnimationHandler;
    private Runnable mAnimationRunnable;
    private int duration;

    /**
     * The listener is invoked on the main thread once the animation's frames have played.
     */
    public void setIStickerView(IStickerView value) {
        iStickerView = value;
    }

    /** Locazione dell'oggetto */
    public void setInWallet()
    {
        is_in_wallet = true;
        is_on_scene = false;
    }

    /** Locazione dell'oggetto */
    public void setOnScene()
    {
        is_in_wallet = false;
        is_on_scene = true;
    }

    /** Whether the sticker is on the scene */
    public boolean isOnScene() { return is_on_scene; }

    /**
     * Flag per lo stato \ locazione dell'oggetto
     */
    public boolean isInWallet() { return is_in_wallet; }

    /**
     * Getter
     * @return data
     */
    public Sticker getSticker() { return data; }

    /**
     * Setter
     * @param st
     */
    public void setSticker(Sticker st) { data = st; }

    /* ************************************************************************************************
     * ************************************************************************************************
     * ******************** Interface
     * ************************************************************************************************
     * ************************************************************************************************
     *
     */

    Context ctx = null;

    public StickersView(Context context) {
        super(context);
        ctx = context;
    }

    public StickersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /* ************************************************************************************************
     * ************************************************************************************************
     * ******************** Animation Helpers
     * ************************************************************************************************
     * ************************************************************************************************
     *
     */

    /**
     *  Semitrasparent during dragging
     * @param mode
     */
    public void setDraggingStatus(boolean mode){
        // Alpha is 0.5 while dragging and fully opaque otherwise.
        if(mode) setAlpha(default_transparency_factor); // reduce to semitrasparent
        else
            setAlpha(1f);
    }

    /**
     * Getter
     */
    public AnimationDrawable getAnimationDrawable() { return animationDrawable; }

    /**
     * Setter
     * @param ad
     */
    public void setAnimationDrawable(AnimationDrawable ad) { animationDrawable = ad; }


    /**
     * Starts the animation drawable of the sticker; when it ends the first drawable of the
     * sticker is shown again.
     *
     * @return true if an animation has been successfully started, false otherwise
     */
    public boolean startAnimation() {
        // Requires a sticker to be set; any exception is caught and the method returns false.
        boolean success = false;
        try{

            if(animationDrawable != null)
            {
                animationDrawable.stop();
                if(animationDrawable.isRunning()){
                    Log.w(this.getClass().getSimpleName(),"startAnimation: skipped because already running.");
                }else{
                    // memory optimized stickers are scaled to their real size
                    ViewGroup.LayoutParams layoutParams = null;
                    int actualWidth = 0;
                    int actualHeight = 0;
                    // Memory-optimized stickers are shown at the sticker's real width and height.
                    // FIT_XY stretches the frames to that size. The sizes are captured before the
                    // drawable is swapped.
                    if (getSticker().isMemoryOptimized) {
                        actualWidth = getSticker().width;
                        actualHeight = getSticker().height;
                        setScaleType(ScaleType.FIT_XY);
                    }
                    setImageDrawable(animationDrawable);
                    if(getSticker().isMemoryOptimized) {
                        layoutParams = getLayoutParams();
                        layoutParams.width = actualWidth;
                        layoutParams.height = actualHeight;
                        Log.d("StickerView:", "anim width: " + layoutParams.width + " height: " + layoutParams.height);
                        setLayoutParams(layoutParams);
                    }
                    animationDrawable.start();

                    final ViewGroup.LayoutParams finalLayoutParams = layoutParams;
                    final int finalActualWidth = actualWidth;
                    final int finalActualHeight = actualHeight;
                    // Posted on the main looper so the view is touched on the UI thread. The delay
                    // is the total frame time plus 40 ms, because 160 / 4 is evaluated first. For
                    // example, 10 frames of 100 ms give 1040 ms. The end callback of an earlier
                    // start is cancelled, so only this one stays pending.
                    if(mAnimationHandler != null) mAnimationHandler.removeCallbacks(mAnimationRunnable);
                    mAnimationHandler = new Handler(Looper.getMainLooper());
                    mAnimationRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setImageDrawable(getSticker().getFirstDrawable(false,false,getContext()));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // This puts back the real sticker size on the same LayoutParams object
                            // that was set before the animation started.
                            if(getSticker().isMemoryOptimized) {
                                finalLayoutParams.width = finalActualWidth;
                                finalLayoutParams.height = finalActualHeight;
                                setLayoutParams(finalLayoutParams);
                            }
                            if(iStickerView != null) iStickerView.onStickerAnimationEnd();
                        }
                    };
                    mAnimationHandler.postDelayed(mAnimationRunnable, getDuration() + 160 / 4);
                    success = true;

                }

            }else{
                Log.i(this.getClass().getSimpleName(),"startAnimation: this sticker has no animation.");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Sum of all frame durations in milliseconds; animationDrawable must be non-null.
     */
    private int getDuration(){
        int iDuration=0;

        for (int i=0; i<animationDrawable.getNumberOfFrames(); i++) {
            iDuration += animationDrawable.getDuration(i);
        }
        return iDuration;
    }

    /**
     * Fades last 500 ms with no delay. The partial fade-in starts from alpha 0.5 instead of 0.
     */
    public void startAnimationFadeIn(){startAnimationFade(500, 0, FadeType.In, 0.0f );}
    public void startAnimationPartialFadeIn(){startAnimationFade(500, 0, FadeType.In, 0.5f );}

    public void startAnimationFadeOut(){startAnimationFade(500, 0, FadeType.Out, 0.0f );}

    public Drawable getImageDrawableShadowed() { return iconShadowed; }

    public void setImageDrawableShadowed(Drawable u) { iconShadowed = u; }


    /**
     * Avvia l'animazione di Fade (in or out)
     * @param _duration  milliseconds
     * @param _delay milliseconds
     * @param _type In or Out
     * @param factor alpha at the faded end of the animation
     */
    private void startAnimationFade(long _duration, long _delay, FadeType _type, float factor) {
        // AnimationSet(false) lets each child keep its own interpolator. This animation alpha is
        // separate from the alpha set by setDraggingStatus.
        AnimationSet fadeSet = new AnimationSet(false);
        Animation animation;

        if(_type == FadeType.In)
            animation = new AlphaAnimation(factor, 1);
        else
            animation = new AlphaAnimation(1, factor);

        animation.setDuration(_duration);
        animation.setStartOffset(_delay);
        animation.setInterpolator(new AccelerateInterpolator());
        fadeSet.addAnimation(animation);
        // Because fill-after keeps the final state, a fade-out leaves the view at the faded alpha
        // until another animation replaces it.
        fadeSet.setFillAfter(true); // keep the fade at ending

        // This is View.startAnimation(Animation), not the no-argument sticker animation method
        // above.
        startAnimation(fadeSet);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The sticker receives the new position and size only when the bounds changed, so a
        // sticker must be set before the first layout.
        if(changed) {
            Log.d(this.getClass().getSimpleName(), "onLayout: view at position (" + left + "," + top+ ") size: " + (right-left) + "x" + (bottom-top) + ", label=" + getSticker().getLabel());
            getSticker().setLayoutInfo(left, top, right-left, bottom-top);
        }

    }


    /**
     * Cancelling the pending runnable ensures the end listener is not called after a manual stop.
     * The first frame is shown at once.
     */
    public void stopAnimation(){
        if( animationDrawable != null && animationDrawable.isRunning()){
            animationDrawable.stop();
        }
        if(mAnimationHandler != null) mAnimationHandler.removeCallbacks(mAnimationRunnable);
         try {
            this.setImageDrawable(this.getSticker().getFirstDrawable(false,false,this.getContext()));
         }catch (Exception e){
            e.printStackTrace();
         }

    }

    /**
     * Get the DragShadowBuilder for this StickersView
     */
    public View.DragShadowBuilder getShadowBuilder(){
        return getShadowBuilder(0, 0);
    }

    /**
     * Get the DragShadowBuilder for this StickersView
     * @param startTouchX where in the image the user clicked
     * @param startTouchY where in the image the user clicked
     */
    public View.DragShadowBuilder getShadowBuilder(float startTouchX, float startTouchY) {
        // If the first drawable cannot be obtained or is null, the error is caught and the
        // previously built builder, possibly null, is returned.
        try{
            shadowBuilder =
                    MyDragShadowBuilder.fromBitmap
                            (getContext(),
                                    this.getSticker().getFirstDrawable(false,false,this.getContext()),
                                    1.0f,
                                    (int)startTouchX,
                                    (int)startTouchY);
        }catch (Exception e){
            e.printStackTrace();
        }
        return shadowBuilder;
    }


    // embedded static class for shadow drawing on drag
    private static class MyDragShadowBuilder extends View.DragShadowBuilder {

        private Drawable shadow;

        private int touchX = 0;
        private int touchY = 0;

        private static float factor = 1.5f;

        // custom build from drawable
        public static View.DragShadowBuilder fromBitmap(Context context, Drawable drawable, float zoomfactor, int touchX, int touchY) {

            if (drawable == null) {
                throw new IllegalArgumentException("Bitmap cannot be null");
            }

            factor = zoomfactor;

            MyDragShadowBuilder builder = new MyDragShadowBuilder();

            builder.shadow = drawable;

            // Bounds are set to the drawable's minimum size, so with a factor above 1 the image
            // fills only the top-left part of the larger shadow. For example, 80x60 at 1.5 gives a
            // 120x90 shadow.
            builder.shadow.setBounds(0, 0, builder.shadow.getMinimumWidth(), builder.shadow.getMinimumHeight() );

            // build
            {
                builder.touchX = touchX;
                builder.touchY = touchY;
            }

            return builder;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {

            shadowSize.x = (int)(shadow.getMinimumWidth() * factor);
            shadowSize.y = (int)(shadow.getMinimumHeight() * factor);

            // (0,0) means no touch point was given, so a real touch at the exact corner also
            // centres the shadow. Touch coordinates are not scaled by factor.
            if(touchX == 0 && touchY == 0) {
                // default position is in the middle
                shadowTouchPoint.x = shadowSize.x / 2;
                shadowTouchPoint.y = shadowSize.y / 2;
            }
            else{
                shadowTouchPoint.x = touchX;
                shadowTouchPoint.y = touchY;
            }

            Log.d("METRICS ShadowBuilder", "W:" + shadowSize.x + " H:" + shadowSize.y + " X:" + touchX + " Y:" + touchY);
        }
    }


}

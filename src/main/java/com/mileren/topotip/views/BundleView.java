/*
 * Wraps an inflated layout holding an ImageProgressBar and an ImageView loader, and drives both as
 * download state changes. The constructors that receive attributes pass the view's image, border
 * and shadow attributes on to the progress bar. The other methods set the progress and change the
 * loader's visibility and background among the loading, download and no-connection drawables. The
 * frame animation started on the loader is kept so that later calls can restart or stop it.
 */
package com.mileren.topotip.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mileren.topotip.R;

public class BundleView extends FrameLayout {

    /**
     * Set only by startDownloadAnimation, so that method must run before stopDownloadAnimation;
     * updateProgressBar and setNetworkError check for null instead.
     */
    private AnimationDrawable frameAnimation;
    ImageProgressBar progressBar;
    ImageView loader;

    /**
     * Unlike the other two constructors, this one reads no attributes, so the progress bar gets no
     * image, border or shadow from BundleView.
     */
    public BundleView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bundle_view_layout, this);
        progressBar = (ImageProgressBar) findViewById(R.id.progressBar);
        loader = (ImageView) findViewById(R.id.loader);
    }

    public BundleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bundle_view_layout, this);
        progressBar = (ImageProgressBar) findViewById(R.id.progressBar);
        loader = (ImageView) findViewById(R.id.loader);
        // getCustomAttributes writes to progressBar, so it can only run after inflation and the
        // lookups.
        getCustomAttributes(context, attrs);
    }

    private void getCustomAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BundleView, 0, 0);
        try {
            // A missing image attribute yields null, which setImageDrawable ignores, so the bar
            // keeps any drawable it took from its own attributes.
            progressBar.setImageDrawable(a.getDrawable(R.styleable.BundleView_image));
            // The colour is read as a drawable and cast to ColorDrawable; when absent it is null,
            // and the bar then draws no border. Missing sizes default to 0.
            progressBar.setBorder(a.getDimension(R.styleable.BundleView_borderSize, 0), (ColorDrawable) a.getDrawable(R.styleable.BundleView_borderColor), (a.getDimension(R.styleable.BundleView_borderRadius, 0)));
            // A null shadow colour leaves the shadow unfiltered.
            progressBar.setShadow((ColorDrawable) a.getDrawable(R.styleable.BundleView_shadowColor), (a.getInteger(R.styleable.BundleView_shadowRadius, 0)));
        } finally {
            // Recycling in finally returns the TypedArray even when a cast above throws.
            a.recycle();
        }
    }

    public BundleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bundle_view_layout, this);
        progressBar = (ImageProgressBar) findViewById(R.id.progressBar);
        loader = (ImageView) findViewById(R.id.loader);
        getCustomAttributes(context, attrs);
    }

    public void update() {

    }

    /**
     * Shows the loader and restarts a stored download animation, if any, before passing the
     * progress on.
     */
    public void updateProgressBar(int progress) {
        loader.setVisibility(View.VISIBLE);
        if (frameAnimation != null) {
            frameAnimation.start();
        }
        progressBar.setProgress(progress);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);

    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void enable() {
        loader.setVisibility(View.GONE);
        // At 100 the progress bar shows the whole image unfaded.
        progressBar.setProgress(100);
    }

    public void disable() {
        // Replaces any animation background with the static loading drawable and empties the
        // progress bar.
        loader.setBackgroundResource(R.drawable.loading);
        loader.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    public void startDownloadAnimation() {
        loader.setVisibility(View.VISIBLE);
        loader.setBackgroundResource(R.drawable.download_loader);
        // The cast relies on the download_loader resource being a frame animation; the drawable is
        // kept so later calls can control it.
        frameAnimation = (AnimationDrawable) loader.getBackground();
        frameAnimation.start();
    }

    public void stopDownloadAnimation() {
        frameAnimation.stop();
        loader.setBackgroundResource(R.drawable.loading);
    }

    /**
     * Stops a running animation first, since replacing the background does not stop it.
     */
    public void setNetworkError() {
        if (frameAnimation != null) {
            frameAnimation.stop();
        }
        loader.setBackgroundResource(R.drawable.noconnection);
    }

    public void setImageProgressDrawable(Drawable drawable) {
        progressBar.setImageDrawable(drawable);
    }

    public void showLoader(boolean show) {
        if (show) {
            loader.setVisibility(View.VISIBLE);
        } else {
            loader.setVisibility(View.GONE);
        }

    }

    public boolean isLoaderVisible() {
        return loader.getVisibility() == View.VISIBLE;
    }
}

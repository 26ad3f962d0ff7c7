package com.mileren.android.libraries.gfx.engine.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mileren.android.libraries.gfx.engine.R;
import com.mileren.android.libraries.gfx.engine.activities.PlaygroundActivity;
import com.mileren.android.libraries.gfx.engine.models.SceneBundle;
import com.mileren.android.libraries.gfx.engine.models.Sticker;
import com.mileren.android.libraries.gfx.engine.views.StickersView;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * MVC:
 * A class that configures the sticker board: stickers, sound, and other things
 */
public class PlaygroundController {

    /**
     * Static, so every controller shares one bundle; cleanUp clears it for all of them and
     * initializeViews reloads it on demand.
     */
    public static SceneBundle sceneBundle;

    public static String name = "";
    public static String project = "";

    MediaPlayer player = null;
    private boolean isActionbarVisible = true;
    private boolean isPlaying = true;

    //reference to a context
    private Context context;

    /**
     * The extras are stored in the static name and project fields so that initBundle can rebuild
     * the bundle later without the intent.
     */
    public PlaygroundController(Context context, Intent intent) {
        this.context = context;
        //initialize necessary params from life cycle call
        name = intent.getStringExtra("sceneBundle");
        project = intent.getStringExtra("project");

        initBundle();
    }

    public void initBundle() {
        try {
            // When the bundle files are missing, the exception is logged and sceneBundle is
            // null, so no other scene's bundle is shown.
            sceneBundle = new SceneBundle(name, project, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            sceneBundle = null;
        }
    }

    /**
     * After this, createStickerView returns null and any pending animation loader aborts, because
     * both check for a null context. The background player is released.
     */
    public void cleanUp() {
        Log.i(getClass().getSimpleName(), "cleanUp" );

        if (player != null) {
            player.release();
            player = null;
        }
        context = null;
        sceneBundle = null;
    }

    /**
     * Initialize the views for the background and stickers
     * @param background
     */
    public void initializeViews(ImageView background) {

        // Needed after cleanUp, which nulls the shared static bundle.
        if (sceneBundle == null) {
            initBundle();
        }

        //set the background sound
        playBackgroundSound(sceneBundle.getBackgroundMusicFileName(), true);
        //set the bitmap as the image view
        background.setImageBitmap(sceneBundle.getBackground());
        //add all stickers to the wallet
        for (Sticker sticker : sceneBundle.stickers) {
            // Passing false skips the synchronous animation load; animated stickers get their
            // animation from StickerAnimationLoaderAsync instead.
            StickersView sv = this.createStickerView(sticker, false);
            ((PlaygroundActivity) context).addStickerToWallet(sv);
            try{
                Drawable imgShadow = sticker.getDrawableWithShadow(context);
                sv.setImageDrawable(imgShadow);
                sv.setImageDrawableShadowed(imgShadow);
                // Animated stickers stay disabled and marked as dragging until the loader attaches
                // the animation and re-enables them.
                if (sticker.gotAnimation()) {
                    sv.setDraggingStatus(true);
                    sv.setEnabled(false);
                    new StickerAnimationLoaderAsync().execute(sv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void onPause () {
        //stop the player
        stopPlayer();
    }

    /**
     * used to play the background music
     * @param fileName
     * @param isLooping
     */
    public void playBackgroundSound(String fileName, boolean isLooping) {

        // One player is kept and reused for the background track; stopPlayer and startPlayer act
        // on this same instance.
        if (player == null) {
            player = new MediaPlayer();
        }

        try{
            player.setDataSource(sceneBundle.getBundleDirectory().getPath() + "/" + fileName);
            player.prepare();
            player.start();
            player.setLooping(isLooping);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void playSound(File file) {
        if (file == null) {
            Log.d(getClass().getSimpleName(), "playSound: no file to play.");
            return;
        }
        MediaPlayer tmpPlayer = new MediaPlayer();
        try{
            tmpPlayer.setDataSource(file.getPath());
            tmpPlayer.prepare();
            tmpPlayer.start();
            tmpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }catch(Exception e)
        {
            e.printStackTrace();
            tmpPlayer.release();
        }
    }

    /**
     * Pausing and rewinding to 0 means the next startPlayer plays the track from the beginning.
     */
    public void stopPlayer() {
        if (player != null)
        {
            player.pause();
            player.seekTo(0);
            isPlaying = false;

        }
    }

    /**
     * isPlaying starts true, so the first toggle stops the music.
     */
    public void togglePlayer() {
        if (isPlaying) {
            stopPlayer();
        }else{
            startPlayer();
        }
    }

    public void startPlayer() {
        if( player != null)
        {
            player.start();
            isPlaying = true;
        }
    }

    /* Helper Methods */
    /**
     * Creates a StickersView with an external Sticker
     * @param sticker
     * @return
     */
    private StickersView createStickerView(Sticker sticker, boolean loadAnimation) {
        StickersView sv;

        if (context == null) {
            Log.w(getClass().getSimpleName(),"createStickerView: failed! Context is null");
            sv = null;
        }
        else {
            sv = new StickersView(context);
            sv.setSticker(sticker);
            try {
                sv.setImageDrawable(sv.getDrawable());

                // The animation is loaded only when the caller asks for it and the view has none
                // yet.
                if (loadAnimation && sv.getAnimationDrawable() == null) {
                    //then load the animation
                    AnimationDrawable a = sticker.getAnimation();
                    //set animation
                    sv.setAnimationDrawable(a);
                }

                //get dimension first
                int width = (int) context.getResources().getDimension(R.dimen.stickers_default_size_in_bottom_bar);
                // The sticker is square, using the same dimension for width and height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);

                //set that
                sv.setLayoutParams(lp);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the view yields null, the same as a missing context.
                sv = null;
            }
        }

        return sv;
    }

    /**
     * isActionbarVisible starts true, so the first call hides the bar.
     */
    public void toggleActionBar(ActionBar actionBar) {
        if (isActionbarVisible) {
            actionBar.hide();
            isActionbarVisible = false;
        }else {
            actionBar.show();
            isActionbarVisible = true;
        }
    }

    public void initializeActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Because the visibility flag starts true, this toggle hides the action bar on setup.
        toggleActionBar(actionBar);

    }

    public boolean isPortraitScene() {
        return sceneBundle.isPortraitScene();
    }

    /* Inner Classes */
    /**
     * Async acton to load the animation file for a sticker
     */
    class StickerAnimationLoaderAsync extends AsyncTask<StickersView, Void, AnimationDrawable> {

        /**
         * Set in doInBackground and read in onPostExecute on the UI thread.
         */
        private StickersView sv = null;
        private Drawable imgShadow = null;

        @Override
        protected AnimationDrawable doInBackground(StickersView... sv) {

            AnimationDrawable drawable = null;

            // The context is null once cleanUp has run, so nothing is loaded and onPostExecute
            // receives null.
            if (context == null) {

                Log.w(getClass().getSimpleName(), "StickerAnimationLoaderAsync: context is null. Aborting load.");

            } else {

                Log.d(getClass().getSimpleName(), "StickerAnimationLoaderAsync::doInBackground..");

                try {

                    this.sv = sv[0];
                    Sticker sticker = this.sv.getSticker();
                    drawable = sticker.getAnimation();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(AnimationDrawable a) {
            super.onPostExecute(a);
            // A sticker whose animation failed to load is enabled without it; after cleanUp (sv
            // null) nothing is touched.
            if (a != null) {
                sv.setAnimationDrawable(a);
            }
            if (sv != null) {
                sv.setDraggingStatus(false);
                sv.startAnimationPartialFadeIn();
                sv.setEnabled(true);
            }
            Log.d(getClass().getSimpleName(), "StickerAnimationLoaderAsync:: onPostExecute success!");
        }
    }

    public SceneBundle getSceneBundle() {
        return sceneBundle;
    }
}

/*
 * Home screen with four scene buttons. Each click plays a zoom animation and, when it ends, asks
 * the shared HomeController to either download that scene's bundle or open it. The map bundleViews
 * links scene names to their buttons. HomeController uses it to refresh button state on resume and
 * to find the button that download broadcasts refer to. Button clicks only work while the activity
 * is resumed: onResume registers the controller's receiver and refreshes the buttons, and onPause
 * unregisters it.
 */
package com.mileren.topotip.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mileren.topotip.R;
import com.mileren.topotip.animations.SwitchAnimationUtil;
import com.mileren.topotip.controllers.HomeController;
import com.mileren.topotip.views.BundleView;

import java.util.HashMap;

public class HomeActivity extends ActionBarActivity {

    private static String TAG = "Home";
    /**
     * Keys must equal the scene names the controller gives its SceneBundles, because checkScenes
     * looks up each button by SceneBundle name. A button under a different key would never be
     * enabled or updated.
     */
    public HashMap<String, BundleView> bundleViews;
    private HomeController controller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the home screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_home_layout);

        SwitchAnimationUtil animUtil = new SwitchAnimationUtil();
        // Plays the vertical flip on the whole window content once, at creation.
        animUtil.startAnimation(getWindow().getDecorView(), SwitchAnimationUtil.AnimationType.FLIP_VERTICAL);

        // The controller is a process-wide singleton; it acts for the home screen that asked last.
        controller = HomeController.getController(this);
        // Filled only after setContentView, since findViewById needs the inflated layout. The
        // casts assume these four ids are BundleView instances; any other view type throws
        // ClassCastException here.
        bundleViews = new HashMap<String, BundleView>();
        bundleViews.put("TT_afternoon", (BundleView) findViewById(R.id.button_afternoon));
        bundleViews.put("TT_morning", (BundleView) findViewById(R.id.button_morning));
        bundleViews.put("TT_evening", (BundleView) findViewById(R.id.button_evening));
        bundleViews.put("TT_lunch", (BundleView) findViewById(R.id.button_lunch));

        bundleViews.get("TT_afternoon").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d(TAG, "button_afternoon clicked!");
                // The scene is not started on the click itself but in onAnimationEnd, so the zoom
                // feedback finishes before a download begins or the playground opens.
                final Animation animZoomIn = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.zoom_in);
                animZoomIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // If the bundle is not yet active and not already downloading, this starts
                        // its download. Otherwise it starts the playground activity through the
                        // controller's stored context.
                        controller.startScene(view, "TT_afternoon");
                        // Called right after startScene so the slide pair applies to an activity
                        // start that startScene may have just issued.
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animZoomIn);
            }
        });

        // Returning false leaves the touch unconsumed, so the click listener above still fires.
        bundleViews.get("TT_afternoon").setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Same zoom-then-start sequence as the afternoon button, for the evening scene.
        bundleViews.get("TT_evening").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d(TAG, "button_evening clicked!");
                Animation animZoomIn = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.zoom_in);
                animZoomIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        controller.startScene(view, "TT_evening");
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animZoomIn);
            }
        });

        // Same sequence for the morning scene.
        bundleViews.get("TT_morning").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d(TAG, "button_morning clicked!");
                Animation animZoomIn = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.zoom_in);
                animZoomIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        controller.startScene(view, "TT_morning");
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animZoomIn);
            }
        });

        // Same sequence for the lunch scene.
        bundleViews.get("TT_lunch").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d(TAG, "button_lunch clicked!");
                Animation animZoomIn = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.zoom_in);
                animZoomIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        controller.startScene(view, "TT_lunch");
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animZoomIn);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // called to enable receiver.
        controller.startReceiver();
        // onResume already runs on the UI thread, so runOnUiThread executes checkScenes
        // immediately rather than queueing it.
        runOnUiThread(new Runnable() {
            public void run() {
                controller.checkScenes(bundleViews);
            }
        });
        Log.d(TAG, "onResume startReceiver");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are missed, so the next onResume rebuilds button state from
        // the download service's item state through checkScenes.
        controller.stopReceiver();
        Log.d(TAG, "onPause stopReceiver");
    }
}

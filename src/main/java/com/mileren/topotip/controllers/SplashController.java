/*
 * Singleton that holds the latest context passed to getController and, on request, starts the home
 * screen from it after a fixed delay.
 */
package com.mileren.topotip.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mileren.topotip.R;
import com.mileren.topotip.activities.HomeActivity;

/**
 * Singleton that keeps the latest context passed to getController, so a recreated splash screen
 * is the one it acts for.
 */
public class SplashController {

    /**
     * Delay in milliseconds before the home screen starts.
     */
    private static int DELAY = 2000;
    private static SplashController controller = null;

    private Context context = null;

    private SplashController(Context context){
        this.context = context;
    }

    public static SplashController getController(Context context){
        if (controller == null){
            controller = new SplashController(context);
        }
        controller.context = context;
        return controller;
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called from a thread that
     * has one, such as the UI thread.
     */
    public void startHomeAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stored context must be an Activity, because the next line casts it to apply
                // the transition.
                context.startActivity(new Intent(context, HomeActivity.class));
                ((Activity)context).overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
            }
        }, DELAY);
    }
}

package com.mileren.topotip.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mileren.topotip.R;
import com.mileren.topotip.controllers.SplashController;

/**
 * Shows the splash layout for DELAY milliseconds, then replaces itself with HomeActivity.
 */
public class SplashScreenActivity extends Activity {

    /**
     * Milliseconds: 2000 is two seconds.
     */
    private static int DELAY = 2000;
    private SplashController controller;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_layout);
        controller = SplashController.getController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts the delayed start again, since a pause cancels it.
        startHomeAfterDelay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the splash (back, or another app) before the delay cancels the pending start.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void startHomeAfterDelay() {
        // Created on the UI thread, so the runnable runs on the main looper.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class));
                // close this activity
                finish();
                // Follows startActivity and finish so the slide applies to this switch.
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
            }
        }, DELAY);
    }

}

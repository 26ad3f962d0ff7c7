package com.mileren.topotip.animations;

import android.view.View;

/**
 * Plays an entrance animation on a view as a screen switches to it.
 */
public class SwitchAnimationUtil {

    public enum AnimationType {
        FLIP_VERTICAL
    }

    private static final long DURATION = 500;

    public void startAnimation(View view, AnimationType type) {
        if (type == AnimationType.FLIP_VERTICAL) {
            view.setRotationX(-90);
            view.animate().rotationX(0).setDuration(DURATION).start();
        }
    }
}

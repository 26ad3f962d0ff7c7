package com.mileren.topotip;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app the way Android does, under Robolectric as its
 * host, and writes a PNG of each screen it shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> splash = Host.launch();
        System.out.println("On screen: " + splash.get().getClass().getName()
                + " -> " + Host.screenshot(splash.get(), "1-splash"));
        Host.idle(2000);
        Intent next = Host.nextStarted();
        if (splash.get().isFinishing()) {
            splash.pause().stop().destroy();
        }
        ActivityController<? extends Activity> home = Host.start(next);
        Host.idle(1000);
        System.out.println("On screen: " + home.get().getClass().getName()
                + " -> " + Host.screenshot(home.get(), "2-home"));
    }
}

/*
 * Process-wide singleton that owns the four scene bundles and drives their downloads and launches.
 * startScene either starts a download through a service intent carrying id, url and filename, or
 * starts the playground activity. The broadcast receiver reads each download event's id, finds the
 * registered BundleView in viewMap and updates its loader, progress and enabled state. viewMap
 * uses the scene name as the callback id in both directions. The stored context is replaced on
 * every getController call, so the most recent caller must bracket its visible period with
 * startReceiver and stopReceiver.
 */
package com.mileren.topotip.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.mileren.android.libraries.gfx.engine.activities.PlaygroundActivity;
import com.mileren.android.libraries.gfx.engine.models.SceneBundle;
import com.mileren.topotip.Utils;
import com.mileren.topotip.services.DownloadServiceAsync;
import com.mileren.topotip.views.BundleView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class HomeController {
    private static final String TAG = "HomeController";
    private static HomeController controller = null;
    /**
     * Maps callback id (the scene name) to the view that last registered for it. A later put for
     * the same id replaces the earlier view.
     */
    private HashMap<String, View> viewMap = new HashMap<String, View>();

    /**
     * Used only as the initial capacity of the scenes map.
     */
    static final int MAXSCENES = 4;

    Context context;
    HashMap<String, SceneBundle> scenes;


    /**
     * Each broadcast carries an operation under "download" and a callback id under "id". The
     * operation is tested by separate ifs: "progress" must match exactly, while the other three
     * ignore case.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String op = extras.getString("download");
                String callbackId = extras.getString("id");
                BundleView bundleView = (BundleView) viewMap.get(callbackId);
                if (bundleView == null) {
                    Log.e(TAG, "Receiver: FATAL ERROR: bundleView is null!! callbackId=" + callbackId);
                }else{
                    if(op.equals("progress")){
                        // Bundle.getInt returns 0 when "progress" is absent, so the bar would
                        // reset to 0.
                        int progress = extras.getInt("progress");
                        Log.d(TAG, "Receiver: progress: " + progress + ", callbackId=" + callbackId);
                        bundleView.updateProgressBar(progress);
                    }
                    if(op.equalsIgnoreCase("start")){
                        Log.d(TAG, "Receiver: start: callbackId=" + callbackId);
                        bundleView.showLoader(true);
                        bundleView.startDownloadAnimation();
                    }
                    // A finished download ends the animation and makes the button clickable again.
                    if(op.equalsIgnoreCase("stop")){
                        Log.d(TAG, "Receiver: stop: callbackId=" + callbackId);
                        bundleView.stopDownloadAnimation();
                        bundleView.enable();
                    }

                    // A failed download leaves the button disabled with a network error shown,
                    // until checkScenes re-evaluates it on the next resume.
                    if(op.equalsIgnoreCase("error")){
                        Log.d(TAG, "Receiver: error: callbackId=" + callbackId);
                        bundleView.stopDownloadAnimation();
                        bundleView.disable();
                        bundleView.setNetworkError();
                    }

                }
            }
        }
    };

    /**
     * The SceneBundle constructor can throw FileNotFoundException, and one catch covers all four
     * puts. A failure on one bundle therefore skips the bundles after it. startScene treats such a
     * missing name as ready and opens the playground.
     */
    private HomeController(Context context) {
        this.context = context;
        scenes = new HashMap<String, SceneBundle>(MAXSCENES);

        try {
            scenes.put("TT_afternoon", new SceneBundle("TT_afternoon", "topotip",false));
            scenes.put("TT_morning", new SceneBundle("TT_morning", "topotip",false));
            scenes.put("TT_lunch", new SceneBundle("TT_lunch", "topotip",false));
            scenes.put("TT_evening", new SceneBundle("TT_evening", "topotip",false));
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        }
    }

    /**
     * The latest caller's context is kept, so a recreated home screen registers the receiver and
     * starts activities itself.
     */
    public static HomeController getController(Context context) {
        // Lazy creation with no locking; the shown callers reach it from activity lifecycle
        // methods on the UI thread.
        if (controller == null) {
            controller = new HomeController(context);
        }
        controller.context = context;
        return controller;
    }

    /**
     * For example, "TT_lunch" while inactive and not downloading starts a download into the
     * external storage directory plus "/TT_lunch". An active bundle, or a name not in scenes,
     * opens the playground.
     */
    public void startScene(View view, String name) {

        SceneBundle bundleToStart = scenes.get(name);
        BundleView bundleView = (BundleView) view;

        if (bundleToStart != null && !bundleToStart.isActive()) {
            // A click during a running download does nothing.
            if(!bundleToStart.isAlreadyDownloading()){
                startDownload(bundleToStart.getDownloadUrl(), bundleToStart.name, new File(Utils.getExternalStorageDirectory() + "/" + bundleToStart.name), view);
            }
        } else {
            startStickersPlayground(context, name);
        }
    }

    private boolean startDownload(String url, String callback_id, File local_file, View view) {
        DownloadServiceAsync.DownloadItem di = DownloadServiceAsync.getDownloadItem(callback_id);
        // A second guard: it refuses to start when the service already reports a running item with
        // this id, and returns false.
        if (di != null && di.isRunning()) {
            Log.w(TAG, "startDownload:: WARN: cannot start download because already running! " + di);
            return false;
        }
        if (viewMap == null) {
            Log.e(TAG, "startDownload:: FATAL ERROR! viewMap is null!");
            return false;
        }
        if (view == null) {
            Log.w(TAG, "startDownload:: WARN!!! Progress view is null. Progress will not be notified");
        } else {
            Log.d(TAG, "startDownload:: progressView set! " + view.getClass().getSimpleName() + ", callback_id=" + callback_id);
            // The view is registered before the service starts, so the first broadcasts for this
            // id can find it.
            viewMap.put(callback_id, view);
        }

        String local_filename = local_file.getAbsoluteFile().getAbsolutePath();
        Log.i(TAG, "startDownload: local_filename=" + local_filename);
        // start service
        Intent intent = new Intent(context, DownloadServiceAsync.class);
        intent.putExtra("id", callback_id);
        intent.putExtra("url", url);
        intent.putExtra("filename", local_filename);
        intent.putExtra("isZip", true);

        // Started with the latest stored context, which getController last replaced.
        context.startService(intent);

        return true;
    }

    /**
     * Uses the same id and target path rule as startScene, because getCallbackId returns the
     * bundle name.
     */
    public boolean downloadBundle(SceneBundle sceneBundle, View viewProgress) {
        return startDownload(sceneBundle.getDownloadUrl(), getCallbackId(sceneBundle), new File(Utils.getExternalStorageDirectory() + "/" + sceneBundle.name), viewProgress);
    }

    /**
     * The playground receives the scene name and the fixed project "topotip".
     */
    private void startStickersPlayground(Context context, String name) {
            Intent intent = new Intent(context, PlaygroundActivity.class);
            intent.putExtra("sceneBundle", name);
            intent.putExtra("project", "topotip");
            context.startActivity(intent);
    }

    /**
     * Each scene with a matching button is first disabled, then re-enabled if its download has
     * completed or the bundle is active. Buttons whose key matches no scene are left untouched.
     */
    public void checkScenes(HashMap<String, BundleView> bundleViews) {

        for (SceneBundle s : scenes.values()) {
            BundleView b = bundleViews.get(s.name);

            if (b != null) {
                b.disable();
                updateDownloadViewStatus(b, s.name);

                if (s.isActive()) {
                    b.enable();
                }
            }
        }
    }

    /**
     * A running download gets the new view mapped to its id, so a recreated home screen receives
     * progress on its current button.
     */
    public void updateDownloadViewStatus(BundleView bundleView, String key) {
        Log.d(TAG, "updateViewStatus(), " + key);
        DownloadServiceAsync.DownloadItem di = DownloadServiceAsync.getDownloadItem(key);
        if (di != null) {
            if (di.isRunning()) {
                bundleView.startDownloadAnimation();
                setProgressView(bundleView, di.getId());
            } else if (di.isCompleted()) {
                bundleView.enable();
            }
        } else {
            Log.v(getClass().getSimpleName(), "getView::onPostDownload: Item not in que. " + bundleView);
        }
    }

    /**
     * The filter action "download notification" must match the action the download service
     * broadcasts.
     */
    public void startReceiver() {
        stopReceiver();
        context.registerReceiver(receiver, new IntentFilter("download notification"));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered. It
     * is caught here, so calling this before any registration only prints a stack trace.
     */
    public void stopReceiver() {
        try {
            if (receiver != null)
                context.unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setProgressView(View view, String callback_id) {
        if (view == null) {
            Log.e(TAG, "setProgressView:: could not set because view is null!");
            return;
        }

        if (viewMap == null) {
            Log.w(TAG, "setProgressView:: WARN!! viewMap is null!!!");
            return;
        }

        viewMap.put(callback_id, view);
    }

    /**
     * The scene name is the callback id, which keeps service intents, broadcasts and viewMap keys
     * aligned.
     */
    public static String getCallbackId(SceneBundle sceneBundle) {
        return sceneBundle.name;
    }
}

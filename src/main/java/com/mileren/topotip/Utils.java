package com.mileren.topotip;

import java.io.File;

/**
 * The app's side of the engine's Utils: its storage folder is the engine's folder for the project
 * "Topotip", where SceneBundle looks for the scenes.
 */
public class Utils extends com.mileren.android.libraries.gfx.engine.Utils {

    public static final String PROJECT = "Topotip";

    public static File getExternalStorageDirectory() {
        return getExternalStorageDirectory(PROJECT);
    }
}

/*
 * Describes one scene bundle kept in a project's external storage directory: its fixed file names,
 * a download URL built from the scene name, and whether the bundle is installed. When the bundle
 * is active and stickers are requested, the constructor parses stickers.json with Gson, decodes
 * the background to compute the scale factor, and passes each sticker the bundle path and that
 * factor. getBackground sets scaleFactor and isPortraitScene as side effects, and getBw_background
 * and isPortraitScene rely on it having run. A download is written to a temporary zip and later
 * renamed into place.
 */
package com.mileren.android.libraries.gfx.engine.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mileren.android.libraries.gfx.engine.Utils;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class SceneBundle {

    private static final String TAG = "SceneBundle";
    public String name;
    public String directoryName;
    public String zipName;
    public String projectName;
    public String backGroundMusicFilename;
    public String backgroundFileName;
    public String backgroundBWFileName;
    /**
     * Stays null until decodeStickerJson runs, which happens only for an active bundle constructed
     * with loadStickers true.
     */
    public Sticker stickers[];
    public boolean isPortraitScene = true;

    private Bitmap background;
	private Bitmap bw_background;
    private boolean portraitScene;
    private boolean m_is_active = false;
    private boolean isAlreadyDownloading = false;
    /**
     * Zero means getBackground has not yet decoded a background, and callers test for zero to
     * trigger that.
     */
    private float scaleFactor = 0;
    /**
     * The base URL comes from the system property and falls back to the built-in default when the
     * property is unset.
     */
    private String assetsUrl = System.getProperty("topotip.assets.url", "http://stickers-host.example/assets/stickers/");
    private String downloadUrl;
    private int index = 0;

    public SceneBundle(String name, String project, Boolean loadStickers) throws FileNotFoundException {
        this.name = name;
        // Only the first letter is capitalised, so "farm" gives the directory "Farm.bundle".
        this.directoryName = toUpperCaseFirst(name) + ".bundle";
        this.zipName = "1.0.zip";
        this.projectName = toUpperCaseFirst(project);
        this.backGroundMusicFilename = "soundtrack.mp3";
        this.backgroundFileName = "background.png";
        this.backgroundBWFileName = "background_bw.png";

        //create the download url
        index = name.indexOf('_');
        // indexOf returns -1 when there is no underscore, and substring(0) then keeps the whole
        // name. "farm_barn" gives index 4 and the segment "barn", "barn" gives "barn", and only
        // "_barn" reaches the else branch, which keeps "_barn" whole.
        if (index != 0) {
            this.downloadUrl = assetsUrl + project + "/" + name.substring(index + 1) + "/" + this.zipName;
        }else{
            this.downloadUrl = assetsUrl + project + "/" + name + "/" + this.zipName;
        }
		
	    // Captured once at construction, so getBackground keeps using this value even if the files
	    // appear or vanish later.
	    m_is_active = isActive();

        //check if we want to load the stickers
        if (m_is_active && loadStickers) {
            // A missing stickers.json propagates as FileNotFoundException out of the constructor.
            this.decodeStickerJson();
            // Stickers must receive a real factor. If the background cannot be decoded, the factor
            // stays 0 and each sticker receives 0.
            if (scaleFactor == 0) {
                this.getBackground(); //get the scaleing factor right
            }
            for (Sticker sticker : this.stickers) {
                try{
                    sticker.setBundleDirectory(this.getBundleDirectory().getPath());
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                sticker.setScaleFactor(this.scaleFactor);
            }
        }
    }


    public void decodeStickerJson() throws FileNotFoundException{
        //creating a Gson object
        Gson gson = new Gson();

        //creating a BufferedReader object
        BufferedReader br = new BufferedReader( new FileReader( this.getBundleDirectory() + "/stickers.json" ));

        //converting the json string to array of Sticker objects
        try {
            // Gson maps the top-level JSON array to Sticker[], and the finally block closes the
            // reader even when parsing throws.
            this.stickers = gson.fromJson(br, Sticker[].class);
        } finally {
            IOUtils.closeQuietly(br);
        }
    }


    /**
     * Returns null for null and "" for empty input. toUpperCase uses the default locale.
     */
    protected String toUpperCaseFirst(String name) {
        if (name == null) {
            return null;
        }

        if (name.equals("")) {
            return "";
        }

        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }



    public File getBundleZipTmp() {
        // The temporary file sits next to the final zip, as "1.0.zip.tmp", so the rename stays
        // within one directory.
        return new File(Utils.getExternalStorageDirectory(this.projectName), this.zipName + ".tmp");
    }

    public File getBundleZip() {
        return new File(Utils.getExternalStorageDirectory(this.projectName), this.zipName);
    }

    public File getBundleDirectory() {
        return new File(Utils.getExternalStorageDirectory(this.projectName), this.directoryName);
    }

    public boolean isActive() {
        // The marker uses the name as given, while the bundle directory uses the capitalised name,
        // so "farm" needs "farm.chk" and "Farm.bundle".
        File f = new File(Utils.getExternalStorageDirectory(this.projectName) + "/" + this.name + ".chk");
        return getBundleDirectory().exists() && f.exists();
    }

    /**
	 * Get the background
     * @return
     */
    public Bitmap getBackground() {
        // Once decoded and scaled, the cached bitmap is returned without recomputing scaleFactor
        // or orientation.
        if (this.background != null) {
            return this.background;
        }
        else if (this.m_is_active) {
            this.background = BitmapFactory.decodeFile(this.getBundleDirectory().getPath() + "/" + this.backgroundFileName);
            // On a failed decode, scaleFactor stays 0 and isPortraitScene keeps its default of
            // true.
            if (this.background == null) {
                return null;
            }
            DisplayMetrics metric = Resources.getSystem().getDisplayMetrics();

            // The bitmap's width is fitted to the screen's short side for a portrait image and to
            // its long side for a landscape one, whatever the device orientation. On a 1920x1080
            // screen, an 800x600 background gets 1920/800 = 2.4 and becomes 1920x1440.
            if (metric.widthPixels > metric.heightPixels) {
                if (this.background.getWidth() < this.background.getHeight()) {
                    isPortraitScene = true;
                    scaleFactor = (float)metric.heightPixels / (float)this.background.getWidth();
                } else {
                    isPortraitScene = false;
                    scaleFactor = (float)metric.widthPixels / (float)this.background.getWidth();
                }
            } else {
                if (this.background.getWidth() < this.background.getHeight()) {
                    isPortraitScene = true;
                    scaleFactor = (float)metric.widthPixels / (float)this.background.getWidth();
                } else {
                    isPortraitScene = false;
                    scaleFactor = (float)metric.heightPixels / (float)this.background.getWidth();
                }
            }
			
            this.background = scaled(this.background);
        }
        else {
            // An inactive bundle leaves the background null, so null is returned.
            Log.w(getClass().getSimpleName(),"getBackground: bundle '" + this.name +"' not active!");
        }
		Log.d(TAG, "scaleFactor: " + this.scaleFactor);

        return this.background;
    }

    /**
     * Unlike getBackground, this does not check m_is_active. It is scaled by the scaleFactor that
     * getBackground computed, so that it matches the colour background and the stickers.
     */
    public Bitmap getBw_background() {
        if (this.bw_background != null) {
            return this.bw_background;
        }
        else {
            this.bw_background = BitmapFactory.decodeFile(this.getBundleDirectory().getPath() + "/" + this.backgroundBWFileName);
            if (this.bw_background == null) {
                return null;
            }
            this.bw_background = scaled(this.bw_background);
        }
        return this.bw_background;
    }

    /**
     * The bitmap resized by scaleFactor. An exact factor of 1 keeps the decoded bitmap as is.
     */
    private Bitmap scaled(Bitmap bitmap) {
        if (scaleFactor == 1) {
            return bitmap;
        }
        // The int casts truncate, so a 601-pixel side at factor 2.4 becomes 1442.
        return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleFactor), (int)(bitmap.getHeight() * scaleFactor), true);
    }

    public String getBackgroundMusicFileName() {
        return this.backGroundMusicFilename;
    }

    public boolean isAlreadyDownloading() {
        return isAlreadyDownloading;
    }

    public void setAlreadyDownloading(boolean isAlreadyDownloading) {
        this.isAlreadyDownloading = isAlreadyDownloading;
    }

    public boolean isPortraitScene() {
        // Forces a decode so that orientation reflects the actual background rather than the
        // default.
        if (this.scaleFactor == 0 ){
            this.getBackground();
        }
        return this.isPortraitScene;
    }

    /**
     * Moves the finished temporary download into place as the bundle zip.
     * @return false when the zip is not in place, e.g. the temporary file is missing
     */
    public boolean renameTmpToZip () {
        File tmp = this.getBundleZipTmp();
        File bundle = this.getBundleZip();

        //rename to tmp to bundle (actual .zip)
        return tmp.renameTo(bundle);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}

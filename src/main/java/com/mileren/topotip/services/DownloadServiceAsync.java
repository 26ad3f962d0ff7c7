/*
 * Runs file downloads as an Android service. Each start intent gives a URL, a destination file, an
 * id and a zip flag. The service records a DownloadItem in a static map keyed by id and hands it
 * to an AsyncTask. The task streams the HTTP body into a ".tmp" file and renames it onto the
 * destination. For a zip it also extracts the entries under Utils.getExternalStorageDirectory(),
 * deletes the archive and touches an "<id>.chk" marker. Start, progress, finish and error go out
 * as broadcasts, and finish and error drop the item from the map.
 */
package com.mileren.topotip.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.mileren.topotip.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadServiceAsync extends Service {

    /**
     * Broadcast action for every notification. Receivers tell the kinds apart by the "download"
     * extra ("start", "progress", "stop" or "error") and find the item by the "id" extra.
     */
    public static final String NOTIFICATION = "download notification";
    public String url;
    /**
     * Sentinel compared with the startId that onStartCommand receives: when they are equal, the
     * task uses plain execute instead of the thread pool.
     */
    public static final int startId = -999;
    /**
     * Share of the 0-100 progress scale given to the transfer. onStartCommand lowers it to 70 for
     * zips, which leaves 100 - 70 = 30 points for extraction in unzipBundle.
     */
    private int target_progress = 100;
    private static String TAG = "DownloaderService";
    /**
     * id, path and isZip describe the latest start only; every onStartCommand overwrites them, so
     * a task must copy what it needs when it is created.
     */
    private String id;
    private String path;
    private boolean isZip;
    /**
     * Shared by every service instance and task. All puts and removes happen on the main thread:
     * in onStartCommand, and in the notify methods called from onPostExecute. A second start with
     * the same id replaces the earlier entry.
     */
    private static HashMap<String, DownloadItem> downloadHashmap = new HashMap<String, DownloadItem>();


    /**
     * Returns null for an id that was never started, or whose download has already finished or
     * failed, because both outcomes remove the entry.
     */
    public static DownloadItem getDownloadItem(String id) {
        return downloadHashmap.get(id);
    }

    public static class DownloadItem {
        private String id;
        private String url = null;
        private File local_filename = null;
        /**
         * Moves from initialized to running on the start or progress broadcasts, then to completed
         * or error in the finish or error notifiers.
         */
        private statusType status = statusType.initialized;

        public DownloadItem(String url, File f, String id) {
            this.url = url;
            this.local_filename = f;
            this.id = id;
            status = statusType.initialized;
        }

        public String getId() {
            return id;
        }

        public statusType getStatus() {
            return status;
        }

        public boolean localFileExists() {
            // Requiring length > 0 means an empty file counts as missing.
            boolean ret = (local_filename != null && local_filename.exists() && local_filename.length() > 0);
            Log.i(this.getClass().getSimpleName(), "localFileExists: ret="+ret);
            return ret;
        }

        public void deleteLocalFile() {
            try {
                local_filename.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean isRunning() {
            return status == statusType.running;
        }

        private enum statusType {
            initialized,
            running,
            completed,
            error
        }

        public boolean isCompleted() {
            return status == statusType.completed;
        }
    }

    /**
     * A void method, not a constructor, so it runs only when called explicitly; it just logs the
     * map size.
     */
    public void DownloadService() {
        Log.d(TAG, "constructor invoked! Queue size: " + downloadHashmap.size());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        File file = null;
        // Without an intent, file stays null and the else branch is skipped, so only an error
        // broadcast with no id is sent.
        if (intent != null) {
            String filename = intent.getStringExtra("filename");
            file = new File(filename);
            id = intent.getStringExtra("id");
            url = intent.getStringExtra("url");
            path = file.getAbsolutePath();
            isZip=intent.getBooleanExtra("isZip",false);
        }
        if (file == null) {
            Log.e(TAG, "Error! File is null");
            notifyDownloadError(null);
        } else {
            if (isZip)
            {
               target_progress=70;
            }
            // The item is stored before the task starts, so getDownloadItem can find it as soon as
            // onStartCommand returns.
            final DownloadItem download = new DownloadItem(url, file, id);
            downloadHashmap.put(id, download);
            // Spawn background task
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, a task runs in parallel on THREAD_POOL_EXECUTOR unless
                // startId equals the -999 sentinel.
                if (startId != DownloadServiceAsync.startId) {
                    System.out.println("executeOnExecutor");
                    (new DownloaderAsync()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, download);
                } else {
                    (new DownloaderAsync()).execute(download);
                }
            } else {
                (new DownloaderAsync()).execute(download);
            }
            // Sent after the task is launched; it marks the item running even before the first
            // progress post arrives.
            notifyDownloadStart(download);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One task per DownloadItem. Its Boolean result chooses between the finish and error
     * broadcasts in onPostExecute.
     */
    class DownloaderAsync extends AsyncTask<DownloadItem, Void, Boolean> {

        /**
         * Set in downloadZip on the worker thread and read later in onPostExecute on the main
         * thread.
         */
        private DownloadItem download;
        // A later start overwrites the service's fields, so each task keeps the ones it began
        // with. A zip's download fills the bar to 70, the unzip the rest; any other file to 100.
        private final boolean isZip = DownloadServiceAsync.this.isZip;
        private final int target_progress = isZip ? DownloadServiceAsync.this.target_progress : 100;

        @Override
        protected Boolean doInBackground(DownloadItem... download) {

            return downloadZip(download[0]);
        }


        /**
         * Every failure, including ones thrown by unzipBundle, is caught at the end, logged, and
         * turned into false.
         */
        public Boolean downloadZip(DownloadItem download) {
            this.download = download;
            int old_progress = -1;
            // For example, "/d/scene.zip" is written first to "/d/scene.zip.tmp". Only a finished
            // transfer is renamed onto the real name.
            File local_file_tmp = new File(download.local_filename + ".tmp");
            local_file_tmp.delete();
            try {
                File local_filename = this.download.local_filename;

                File local_path = local_filename.getParentFile();

                Log.d(getClass().getSimpleName(), "downloadZip:: path: " + local_path);
                Log.d(getClass().getSimpleName(), "downloadZip:: url: " + download.url);
                if (!local_path.exists()) {
                    Log.d(getClass().getSimpleName(), "downloadZip:: creating directory " + local_path);
                    // mkdir creates only the last directory level, so the grandparent must already
                    // exist.
                    local_path.mkdir();
                }

                if(local_filename.exists())
                {
                    Log.w(getClass().getSimpleName(), "Warn! File already exists!! file=" + local_filename);
                    local_filename.delete();
                }
                // Downloaded afresh whether or not a stale file was there.
                {
                    long downloaded = 0;
                    FileOutputStream fos;
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(download.url);


                    if(local_file_tmp.exists())
                    {
                        Log.d(getClass().getSimpleName(), "downloadZip:: zipTmp file exists " + local_file_tmp);
                        // Asks the server for the bytes after those already held, and the stream
                        // then appends to the temp file.
                        httpget.addHeader("Range", "bytes=" + local_file_tmp.length() + "-");
                        Log.d("downloadZip","Riparto da: "+local_file_tmp.length());
                        downloaded = local_file_tmp.length();
                        fos = new FileOutputStream(local_file_tmp, true);

                    } else {
                        Log.d(getClass().getSimpleName(), "downloadZip:: zipTmp file does NOT exists " + local_file_tmp);
                        fos = new FileOutputStream(local_file_tmp);
                    }

                    HttpResponse response;
                    try {
                        response = httpclient.execute(httpget);
                        // An error answer (404 with its page, say) is no scene.
                        if (response.getStatusLine().getStatusCode() / 100 != 2) {
                            throw new IOException(response.getStatusLine() + " at " + download.url);
                        }
                    } catch (IOException e) {
                        // Closes the temp file's stream before rethrowing, so no open handle is
                        // left behind.
                        fos.close();
                        throw e;
                    }
                    HttpEntity resEntity = response.getEntity();

                    InputStream is = resEntity.getContent();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // Counts only the bytes still expected. If the server sends no length,
                    // getContentLength is -1, so fileLength is at most 0 and the else branch
                    // throws.
                    long fileLength = resEntity.getContentLength()-downloaded;
                    long total = 0;

                    byte data[] = new byte[1024 * 1024];
                    int count = 0;
                    BufferedOutputStream bos = new BufferedOutputStream(fos, data.length);
                    if (fileLength > 0) {
                        try {
                            while ((count = bis.read(data)) != -1) {
                                total += count;
                                bos.write(data, 0, count);

                                // Worked example: 2,500,000 of 5,000,000 bytes with target 70
                                // gives 0.5 * 70 = 35. Posting only when the integer changes keeps
                                // the number of broadcasts to about target + 1.
                                int progress = (int) ((total / (float) fileLength) * target_progress);
                                if (progress != old_progress) {
                                    final int finalProgress = progress;
                                    // Posted to the main looper so the broadcast and the status
                                    // write happen on the main thread, the same thread that
                                    // mutates the map.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            notifyDownloadProgress(finalProgress, download);
                                        }
                                    });
                                    old_progress = progress;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    } else {
                        throw new IOException("Nothing to download at " + download.url);
                    }
                    try {
                        bos.flush();
                        bos.close();
                        fos.flush();
                        fos.close();
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Up to here the destination name is absent, because it was deleted above;
                    // readers see it only after the full body is written.
                    local_file_tmp.renameTo(local_filename);

                }

                //se è uno zip fare l'unzip prima di notificare che è completato
                if (isZip)
                {
                    Log.d(getClass().getSimpleName(), "downloadZip:: ready to unzipBundle..");
                    // An extraction failure throws out of this block, so the catch below returns
                    // false and an error broadcast follows.
                    unzipBundle(download);
                    createUnzipChecksum(download.id);
                }

                // Posted last, so the bar reaches 100 only after the transfer and any extraction
                // are done.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        notifyDownloadProgress(100, download);
                    }
                });

            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Error: " + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                notifyDownloadFinished(download);
            } else {
                notifyDownloadError(download);
            }
        }
    }

    private void removeItemFromList(String id){
        Log.d(TAG, "removeItemFromList:: queue size=" + downloadHashmap.size() + ", id="+id);
        downloadHashmap.remove(id);
    }
    /**
     * Each progress broadcast also forces the status to running.
     */
    public void notifyDownloadProgress(int progress, DownloadItem download){

        Log.d(TAG, "notifyDownloadProgress");
        // Building an Intent for Broadcaster
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("download", "progress");
        intent.putExtra("progress", progress);
        intent.putExtra("id", download.id);
        download.status = DownloadItem.statusType.running;
        sendBroadcast(intent);
    }

    public void notifyDownloadStart(DownloadItem download){

        Log.d(TAG, "notifyDownloadStart");
        // Building an Intent for Broadcaster
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("download", "start");
        intent.putExtra("id", download.id);
        download.status = DownloadItem.statusType.running;
        sendBroadcast(intent);
    }

    public void notifyDownloadFinished(DownloadItem download){

        Log.d(TAG, "notifyDownloadFinished");
        // Building an Intent for Broadcaster
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("download", "stop");
        intent.putExtra("id", download.id);
        download.status = DownloadItem.statusType.completed;
        // Removed before the broadcast, so a receiver calling getDownloadItem for this id gets
        // null.
        removeItemFromList(download.id);
        sendBroadcast(intent);
    }

    public void notifyDownloadError(DownloadItem download)
    {
        Log.d(TAG, "notifyDownloadError");
        // Building an Intent for Broadcaster
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("download", "error");
        // download is null when the service was started without an intent
        if (download != null) {
            intent.putExtra("id", download.id);
            download.status = DownloadItem.statusType.error;
            removeItemFromList(download.id);
        }
        sendBroadcast(intent);
    }



    /**
     * Reads the archive twice. The first pass counts the entries to use as the progress
     * denominator, and the second writes them under Utils.getExternalStorageDirectory().
     */
    public void unzipBundle(final DownloadItem zipItem)throws Exception {
        File rootZipEntry = null;

        try {

            String _zipFile = zipItem.local_filename.getAbsolutePath();
            InputStream fis = new FileInputStream(_zipFile);


            int             count_zis = 0;
            Log.d(TAG, "unzip: "+ _zipFile);
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry        ze;
            byte[]          buffer = new byte[1024 * 1024];

            // An archive with no entries leaves count_zis at 0. The second loop then never runs,
            // so the division below is never reached.
            while ((ze = zipStream.getNextEntry()) != null) {
                count_zis++;
            }
            zipStream.close();

            InputStream is = new FileInputStream(_zipFile);

            Log.d(TAG, "id: "+ _zipFile);
            zipStream = new ZipInputStream(new BufferedInputStream(is));
            int             total_zis = 0;
            int oldProgress_zis=-1;
            while ((ze = zipStream.getNextEntry()) != null) {
                String filename = ze.getName();

                Log.d(TAG, "filename: " +Utils.getExternalStorageDirectory()+"/"+filename);

                // Reject entries that would be written outside the target directory
                String targetDir = new File(String.valueOf(Utils.getExternalStorageDirectory())).getCanonicalPath();
                String targetFile = new File(Utils.getExternalStorageDirectory() + "/" + filename).getCanonicalPath();
                // Comparing canonical paths catches names such as "../x". Appending the separator
                // stops a sibling directory that merely shares the prefix from passing the test.
                if (!targetFile.startsWith(targetDir + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + filename);
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
					File fmd = new File(Utils.getExternalStorageDirectory()+"/"+filename);
					//NB:condizione e assegnamento rootzip solo al primo elemento del loop
					if (rootZipEntry==null)
					{
						rootZipEntry=fmd;
						if (rootZipEntry.exists()) {
							FileUtils.deleteDirectory(rootZipEntry);
						}
					}
                    if (fmd.exists())
                        Log.d("unzipBundle","la dir esiste già "+fmd.getAbsolutePath());
                    fmd.mkdirs();
					
                    continue;
                }

                // Parents of file entries are not created here; they must come from earlier
                // directory entries in the archive.
                FileOutputStream fout = new FileOutputStream(Utils.getExternalStorageDirectory() + "/" + filename);

                BufferedOutputStream bos = new BufferedOutputStream(fout, buffer.length);
                int count;

                while((count = zipStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }

                // close output streams
                bos.flush();
                bos.close();
                fout.close();
                zipStream.closeEntry();
                total_zis++;

                // Uses the service's target_progress. For example, 3 of 10 entries with target 70
                // gives 0.3 * 30 = 9, which is broadcast as 79.
                int progress_zis = (int) (((float)total_zis/count_zis)*(100-target_progress));
                if (progress_zis != oldProgress_zis) {
                    final int finalProgress_zis = progress_zis;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            notifyDownloadProgress(target_progress + finalProgress_zis, zipItem);
                            Log.d(TAG, "unzip progress: "+ zipItem.id+(target_progress + finalProgress_zis));

                        }
                    });
                    oldProgress_zis = progress_zis;
                }
                }

            if (zipStream != null) {
                zipStream.close();
            }
            // elimino il file zip
            new File(_zipFile).delete();
            Log.d(TAG, "rm zip: "+_zipFile);
        } catch (Exception e) {
            Log.e("Error: Unzip failed", e.getMessage());
            // On any failure the archive and the root directory are removed. The failure is then
            // rethrown as a generic Exception so the task reports an error.
            zipItem.local_filename.delete();
			try {
				FileUtils.deleteDirectory(rootZipEntry);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
            throw new Exception("Download Error");
        }
    }
	
	/**
	 * FileUtils.touch creates an empty "<storage>/<id>.chk" file, or updates its timestamp if it
	 * exists. A failure is only printed, so the download still counts as successful.
	 */
	private void createUnzipChecksum(String sceneName) {
	    String checksumFileName = Utils.getExternalStorageDirectory() + "/"+ sceneName +".chk";
	
	    try {
			FileUtils.touch(new File(checksumFileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

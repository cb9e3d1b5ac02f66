/*
 * Disk cache for image and video resources that the web view requests, keyed by full URL. loadUrl
 * maps the URL's extension to a MIME type and serves a stored file when both its entry and its
 * file exist. Otherwise it downloads the file synchronously with downloadAndStore and calls itself
 * again to serve the new file. The index is a serialized CacheContainer in Cache.log: it is read
 * once at construction, pruned of entries unused for more than ten days, and rewritten after each
 * download and whenever saveCacheFile is called. processingURLs, guarded by lockObject, holds URLs
 * being downloaded, so concurrent requests for one URL do not start a second download.
 */
package com.teltadex.flexybox;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.microsoft.appcenter.crashes.Crashes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class CacheManager {

    private static final String LOG_TAG = "CacheManager";

    private static final String CACHE_FILE_NAME = "Cache.log";

    private static final int DEFAULT_MAX_AGE_DAYS = 10;

    protected final Activity activity;

    /**
     * The app's private files directory, which is where openFileInput and openFileOutput read and
     * write, so paths built from it point at those same files.
     */
    protected final File rootDir;

    private CacheContainer cacheContainer;

    private final ReentrantLock lockObject = new ReentrantLock();

    /**
     * URLs with a download in progress; read and changed only while lockObject is held.
     */
    private final ArrayList<String> processingURLs = new ArrayList<>();

    public CacheManager(Activity activity) {
        this.activity = activity;
        rootDir = activity.getFilesDir();
        // Order matters: the index must be loaded before cleanupFiles reads it for expired
        // entries.
        tryLoadFile();
        cleanupFiles();

    }

    public WebResourceResponse loadUrl(String url) {
        String extension = url.substring(Math.max(url.lastIndexOf("."), 0));
        if (extension.isEmpty()) {

            //not cacheable or file type not handled
            return null;

        }
        String mimeType =  getMimeType(extension);

        // Only extensions known to getMimeType are cached; a null result tells the caller to let
        // the web view load the URL itself.
        if (mimeType != null) {
            boolean contains;

            lockObject.lock();
            try {
                contains = processingURLs.contains(url);
            }
            finally {
                lockObject.unlock();
            }

            // Another call is downloading this URL right now; the response has no data stream, so
            // the view does not start a second fetch.
            if (contains) {

                //returning dummy to avoid loading file multiple times when file is not already cached
                return new WebResourceResponse(mimeType, "UTF-8", null); //todo handle proper mimetype &encoding


            } else {

                CacheFile cachedFile = cacheContainer.Cache.get(url);

                if (cachedFile != null) {
                    String cachedFileName = rootDir.getPath() + File.separator + cachedFile.fileName;
                    File cachedFileLocal = new File(cachedFileName);

                    if (cachedFileLocal.exists()) {
                        // Refreshing the use time keeps the entry from being pruned at the next
                        // construction; it reaches disk with the next saveCacheFile.
                        cachedFile.lastUsedDate = new Date();

                        Log.d(LOG_TAG, "Loading from cache: " + url);

                        try {
                            return new WebResourceResponse(cachedFile.mimeType, cachedFile.encoding, new FileInputStream(cachedFileLocal)); //todo handle proper mimetype & encoding
                        } catch (FileNotFoundException e) {
                            Log.d(LOG_TAG, "Error loading cached file: " + cachedFileLocal.getPath() + " : " + e.getMessage(), e);
                            Crashes.trackError(e);
                            return null;
                        }
                    } else {
                        try {
                            // The index lists the URL but its file is gone, so the stale entry is
                            // dropped before downloading again.
                            cacheContainer.Cache.remove(url);
                            return downloadAndStore(url, mimeType) ? loadUrl(url) : null; //recursive call once the file is stored or being loaded
                        } catch (Exception e) {
                            Log.d(LOG_TAG, "Error reading file over network: " + cachedFileLocal.getPath(), e);
                            Crashes.trackError(e);
                            return null;
                        }
                    }
                } else {

                    try {
                        // A false result from a failed download gives null, so the web view
                        // fetches normally; on true the second loadUrl finds either the new entry
                        // or the in-progress marker.
                        return downloadAndStore(url, mimeType) ? loadUrl(url) : null; //recursive call once the file is stored or being loaded
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "Error loading URL over network: " + url, e);
                        Crashes.trackError(e);
                        return null;
                    }
                }

            }
        } else {
            return null;
        }
    }

    private void tryLoadFile() {
        try {
            String cacheFileName = getFilePath(CACHE_FILE_NAME);
            File cacheFile = new File(cacheFileName);
            if (cacheFile.exists()) {
                loadCachedFile();
            } else {
                cacheContainer = new CacheContainer();
            }
        } catch (ClassNotFoundException | IOException e) {
            Log.e(LOG_TAG, "Exception in loadCacheFile", e);
            cacheContainer = new CacheContainer(); //seems like file didn't load, reset the value
            Crashes.trackError(e);
        }
    }

    /**
     * Reads the whole index as one CacheContainer object; an unknown class or a corrupt stream
     * throws, and tryLoadFile then starts with an empty container.
     */
    private void loadCachedFile() throws IOException, ClassNotFoundException {
        try (FileInputStream fis = activity.openFileInput(CACHE_FILE_NAME);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            cacheContainer = (CacheContainer) ois.readObject();
        }

    }

    private void cleanupFiles() {

        // Expired keys are collected first and removed afterwards, because removing from the
        // HashMap while iterating its entry set would throw ConcurrentModificationException.
        ArrayList<String> expired = getExpiredUrls();
        removeFiles(expired);
    }

    private void removeFiles(ArrayList<String> expired) {
        for (String url :
                expired) {
            CacheFile expiredFile = cacheContainer.Cache.get(url);

            if (expiredFile != null){
                String fileName = getFilePath(expiredFile.fileName);
                File file = new File(fileName);

                if (file.exists()){
                    file.delete();
                }

            }

            // The entry is removed even when its file no longer exists.
            cacheContainer.Cache.remove(url);

        }
    }

    private String getFilePath(String fileName) {
        return rootDir.getPath() + File.separator + fileName;

    }

    private ArrayList<String> getExpiredUrls(){

        Date now = new Date();

        ArrayList<String> toRemoveList = new ArrayList<>();
        for (Map.Entry<String, CacheFile> entry : cacheContainer.Cache.entrySet()
        ) {
            // Math.abs treats a last-use time in the future, such as after a clock change, the
            // same as one in the past.
            long dif = Math.abs(now.getTime() - entry.getValue().lastUsedDate.getTime());
            // convert truncates to whole days: 10 days 23 hours gives 10 and is kept, while 11
            // days gives 11 and is removed.
            long diffDays = TimeUnit.DAYS.convert(dif, TimeUnit.MILLISECONDS);
            if (diffDays > DEFAULT_MAX_AGE_DAYS){
                toRemoveList.add(entry.getKey());
            }

        }

        return toRemoveList;
    }

    protected void saveCacheFile() {
        // MODE_PRIVATE replaces any existing Cache.log, so the file holds the latest full index;
        // failures are logged and reported but not thrown.
        try (FileOutputStream fos = activity.openFileOutput(CACHE_FILE_NAME, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(cacheContainer);
        } catch (IOException e) {
            e.printStackTrace();
            Crashes.trackError(e);
        }
    }

    private boolean downloadAndStore(String url, String mimeType) {
        boolean contains;

        // Checking and adding under one lock makes the claim atomic, so of two concurrent calls
        // for one URL only one downloads.
        lockObject.lock();
        try {
            //make sure this URL is not already being downloaded
            contains = processingURLs.contains(url);
            if (!contains) {
                processingURLs.add(url);
            }
        }
        finally {
            lockObject.unlock();
        }

        if (!contains) {

            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {

                // A name-based UUID comes from the URL bytes, so the same URL always maps to the
                // same file name; the last path segment is appended, e.g. ".../img/logo.png" ends
                // in "_logo.png".
                String fileName = UUID.nameUUIDFromBytes(url.getBytes()) + "_" + url.substring(url.lastIndexOf('/') + 1);

                URL serverUrl = new URL(url);

                conn = (HttpURLConnection) serverUrl.openConnection();
                conn.connect();

                // Any status other than 200 is reported along with the URL, and nothing is stored.
                if (conn.getResponseCode() != 200) {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("URL", url);

                    Crashes.trackError(new Exception("Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage()), properties, null);
                } else {

                    // download the file
                    is = conn.getInputStream();
                    fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);

                    // Copies the body in 8 KiB chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[8 * 1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }

                    // The entry is added only after the whole body has been written, and the index
                    // is saved right away.
                    CacheFile cacheFile = new CacheFile(url, fileName, mimeType, "UTF-8"); //todo check if this default is ok for encoding
                    cacheContainer.Cache.put(url, cacheFile);
                    saveCacheFile();
                    Log.d(LOG_TAG, "Cache file: " + cacheFile.fileName + " stored. ");
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Loading exception: " + e.getMessage());

                Map<String, String> properties = new HashMap<>();
                properties.put("URL", url);

                Crashes.trackError(e, properties, null);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                }

                if (conn != null) {
                    conn.disconnect();
                }

                // Releasing the claim in finally means a failed download does not leave the URL
                // blocked for later requests.
                lockObject.lock();
                try {
                    processingURLs.remove(url);
                }
                finally {
                    lockObject.unlock();
                }
            }
        }
        // True when another call owns the download or the URL is now in the index; false after a
        // failed download of a URL that was not cached.
        return contains || cacheContainer.Cache.containsKey(url);
    }

    private String getMimeType(String extension) {
        String mimeType;
        // Matching is case-sensitive, so ".PNG" or ".JPG" returns null and is not cached.
        switch (extension) {
            case ".png":
                mimeType = "image/png";
                break;
            case ".jpeg":
            case ".jpg":
                mimeType = "image/jpeg";
                break;
            case ".gif":
                mimeType = "image/gif";
                break;
            case ".bmp":
                mimeType = "image/bmp";
                break;
            case ".mp4":
                mimeType = "video/mp4";
                break;
            case ".webm":
                mimeType = "video/webm";
                break;
            case ".ogv":
                mimeType = "video/ogg";
                break;
            default:
                mimeType = null;
                break;
        }

        return mimeType;
    }
}

/*
 * Serves web files from an in-memory cache. getResource turns a URL into a relative file key by
 * removing Config.HTTP_PREFIX and any query string. loadCacheFile then reads that file once into a
 * MemoryFile, and the result is wrapped in a WebResourceResponse whose MIME type comes from the
 * extension. Files come from the static directory in app storage when its config.json existed at
 * construction, otherwise from the bundled www assets. setActivity must be called before the first
 * getSingleton, because the constructor reads the activity.
 */
package com.galbenex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.MemoryFile;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class ResourceProxy {
    /* 已加载文件的内存缓存，以文件路径为键 */
    public static HashMap<String, MemoryFile> map = new HashMap<String, MemoryFile>();

    private static Activity activity = null;
    private static ResourceProxy proxy = null;
    private String jrwdDir = null;
    private final String TAG = "david";
    /**
     * Set once in the constructor, so a static directory that appears later does not change the
     * source used by this instance.
     */
    private boolean verIsExists = false;

    private ResourceProxy() {
        jrwdDir = activity.getBaseContext().getFilesDir().getAbsolutePath() + Config.STATIC_DIR;
        File version = new File(jrwdDir + Config.VERSION_FILE_NAME);
        verIsExists = version.exists();
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Creates the instance on the first call, which needs setActivity to have run, or the
     * constructor fails on the null activity.
     */
    public static ResourceProxy getSingleton() {
        if (proxy == null) {
            proxy = new ResourceProxy();
        }
        return proxy;
    }

    /**
     * Loads a file into the cache if it is not already there; on any IOException the key stays
     * absent, so getResource returns null and the next request tries again.
     */
    public void loadCacheFile(String key) {
        InputStream in = null;
        try {
            if (!map.containsKey(key)) {

                if (verIsExists) {
                    // load from jrwd directory first
                    File target = new File(jrwdDir + key);
                    // Both paths are resolved canonically, so a key such as "../x" that escapes
                    // the static directory is rejected; the added separator keeps a sibling such
                    // as "staticx" from passing the prefix test.
                    String base = new File(jrwdDir).getCanonicalPath();
                    if (!target.getCanonicalPath().startsWith(base + File.separator)) {
                        throw new IOException("path outside static directory: " + key);
                    }
                    in = new FileInputStream(target);
                } else {
                    // load from asset directory as default
                    in = activity.getResources().getAssets().open(Config.ASSETS_FOLDER + key);
                }
                // The MemoryFile is sized from in.available() before the stream is copied into it.
                MemoryFile file = new MemoryFile(key, in.available());
                IOUtils.copy(in, file.getOutputStream());
                map.put(key, file);
                Log.d(TAG, "load MemoryFile:" + key);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "error to load MemoryFile:" + (verIsExists ? "From SD:" : "From Asset:") + key);
        } finally {
            // The source stream is closed whether or not loading succeeded; the MemoryFile itself
            // stays open in the map.
            try {
                if (in != null) {
                    in.close();
                    Log.i(TAG, "inputstream release");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the path after the prefix, without the text from the last "?", e.g. prefix P and URL
     * P + "js/app.js?v=3" give "js/app.js"; URLs that do not start with the prefix give an empty
     * key.
     */
    private String getFileKeyFromURL(String url) {
        String fileKey = "";
        String httpPrefix = Config.HTTP_PREFIX;
        if (url.startsWith(httpPrefix)) {
            int pos = url.lastIndexOf("?");
            if (pos > 0) {
                fileKey = url.substring(httpPrefix.length(), pos);
            } else {
                fileKey = url.substring(httpPrefix.length());
            }
        }
        return fileKey;
    }

    @SuppressLint("NewApi")
    public WebResourceResponse getResource(String urlServer) {
        String key = getFileKeyFromURL(urlServer);
        if (!key.isEmpty()) {
            if (!map.containsKey(key)) {
                loadCacheFile(key);
            }
            String mimeType = getMimeTypeForExtension(key);
            MemoryFile file = map.get(key);
            if (file != null) {
                return new WebResourceResponse(mimeType, "UTF-8", file.getInputStream());
            }
        }
        return null;
    }

    /**
     * Takes the text after the last dot, lower-cased (e.g. "css/Main.CSS" gives "css"); a path
     * with no dot is used whole as the extension. Types that MimeTypeMap does not know fall back
     * to the list below, and any other unknown type yields null.
     */
    private String getMimeTypeForExtension(String path) {
        String extension = path;
        int lastDot = extension.lastIndexOf('.');
        if (lastDot != -1) {
            extension = extension.substring(lastDot + 1);
        }
        // Convert the URI string to lower case to ensure compatibility with
        // MimeTypeMap.
        extension = extension.toLowerCase(Locale.getDefault());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            if (extension.equalsIgnoreCase("js"))
                return "text/javascript";
            else if (extension.equalsIgnoreCase("css"))
                return "text/css";
            else if (extension.equalsIgnoreCase("gif"))
                return "image/gif";
            else if (extension.equalsIgnoreCase("png"))
                return "image/png";
            else if (extension.equalsIgnoreCase("txt"))
                return "text/plain";
            else if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg"))
                return "image/jpeg";
            else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm"))
                return "text/html";
        }
        return mimeType;
    }
}

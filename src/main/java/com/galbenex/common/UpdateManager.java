/*
 * Keeps a copy of the web content in app storage and updates it from a server. setActivity must
 * run first, to fix the directory paths and create the update directory. copyAssetsFiles fills the
 * static directory from bundled assets when it has no config.json or an older timestamp.
 * updateFiles compares the fileList maps of the static config.json and the server config.json
 * already placed in the update directory, downloads the changed entries there, and then copyFiles
 * merges that directory over the static one. A ".temp" copy of the manifest lets an interrupted
 * run skip files already fetched, and failCopy.txt lists assets that could not be copied, so they
 * are downloaded on the next run.
 */
package com.galbenex.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    /**
     * Any Context; it supplies the files directory, the private app directories and the assets.
     */
    private static Context activity;
    private static String TAG = "david";

    /**
     * These three paths are null until setActivity runs, so every other method depends on it.
     */
    public static String cacheDir;
    public static String webviewDir;
    public static String databaseDir;

    public static void setActivity(Context context) {
        activity = context;
        cacheDir = activity.getFilesDir().getAbsolutePath();
        webviewDir = activity.getDir("webview", Context.MODE_PRIVATE).getAbsolutePath();
        databaseDir = activity.getDir("database", Context.MODE_PRIVATE).getAbsolutePath();

        // create website update directory
        UpdateManager.createDirectory(cacheDir + Config.UPDATE_DIR);
    }

    /*
     * 根据文件差异列表，遍历下载服务器文件
     */
    public static void updateFiles(String host) {
        // Each entry is fetched from host + key and written to the update directory + key, so host
        // must end where the relative keys begin.
        String updateDirName = cacheDir + Config.UPDATE_DIR;
        String staticDirName = cacheDir + Config.STATIC_DIR;

        List<String> newFiles = getNewFiles(staticDirName, updateDirName);
        int size = newFiles.size();
        Log.i(TAG, "newFiles---" + size);
        if (size > 0) {
            // 备份服务器更新文件标记
            File ver = new File(updateDirName + Config.VERSION_FILE_NAME);
            // The .temp copy remembers this run's manifest; if a download fails and the method
            // returns early, the next getNewFiles uses it to skip files that already exist with
            // the same timestamp.
            File temp = new File(updateDirName + Config.VERSION_FILE_NAME + ".temp");
            try {
                FileUtils.copyFile(ver, temp);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String[] array = newFiles.toArray(new String[size]);
            for (int i = 0; i < size; i++) {
                // A key that resolves outside the update directory, such as "../static/x", is
                // skipped rather than downloaded there.
                if (!isInsideDirectory(updateDirName, updateDirName + array[i])) {
                    Log.i(TAG, "skip file outside update directory: " + array[i]);
                    continue;
                }
                // Creates the parent folders of nested keys, e.g. "js/lib/a.js" creates update
                // directory + "js/lib".
                if (array[i].lastIndexOf('/') > -1) {
                    createDirectory(updateDirName + array[i].substring(0, array[i].lastIndexOf('/')));
                }
                // The first failed download stops the whole run, leaving config.json and the .temp
                // file in place for a retry; the static directory is not touched.
                if (!getServerFile(host + array[i], updateDirName + array[i])) {
                    return;
                }
            }
            // 文件全部下载完毕时删除备份文件
            temp.delete();

            // 下载完毕时删除复制文件失败时的记录文件
            File errFile = new File(staticDirName + "failCopy.txt");
            if (errFile.exists()) {
                errFile.delete();
            }

            // 标记文件全部下载完毕
            File updated = new File(updateDirName + Config.VERSION_FILE_NAME + ".updated");
            // The ".updated" name marks a finished download; copyFiles merges only when this
            // marker exists, so if the copy does not happen now, a later copyFiles call can still
            // finish it.
            ver.renameTo(updated);
            // 拷贝文件，覆盖旧文件夹
            copyFiles();

            Log.i(TAG, "all file get from server");
        } else {
            // Nothing differs from the static manifest, so the server manifest is discarded.
            File versionFile = new File(updateDirName + Config.VERSION_FILE_NAME);
            versionFile.delete();
            Log.i(TAG, "no need to do anything ,cause we are newest!");
        }
    }

    /*
     * 将更新成功后的文件夹拷贝至新的文件夹
     */
    public static boolean copyFiles() {
        // Renames the marker back to config.json before copying, so the static directory receives
        // the new manifest, and then deletes the whole update directory. The return value says
        // only whether the marker existed, not whether the copy succeeded.
        String updateDir = cacheDir + Config.UPDATE_DIR;
        String staticDir = cacheDir + Config.STATIC_DIR;
        File updateFile = new File(updateDir + Config.VERSION_FILE_NAME + ".updated");
        boolean copyResult = updateFile.exists();
        if (copyResult) {
            Log.i(TAG, "has config.json.updated");
            File version = new File(updateDir + Config.VERSION_FILE_NAME);
            updateFile.renameTo(version);
            try {
                // The copy merges: files in the update directory overwrite their static
                // counterparts, and static files without a counterpart stay.
                FileUtils.copyDirectory(new File(updateDir), new File(staticDir));
                Log.i(TAG, "copy from " + updateDir + " to " + staticDir);
                FileUtils.deleteDirectory(new File(updateDir));
                Log.i(TAG, "copy all files finished");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "config.json.updated NOT exists ");
        }
        return copyResult;
    }

    /*
     * 比较新旧文件清单，并且得出更新文件列表
     */
    private static List<String> getNewFiles(String staticDir, String updateDir) {
        // Each manifest read falls back to "{}" when the file is missing or unreadable. A missing
        // static manifest therefore makes every server entry new, and a missing server manifest
        // gives an empty list.
        List<String> files = new ArrayList<String>();
        String readerOld = "{}";
        String readerNew = "{}";
        String readerTemp = "{}";
        try {
            InputStream inOld = new FileInputStream(staticDir + Config.VERSION_FILE_NAME);
            readerOld = IOUtils.toString(inOld);
            inOld.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            InputStream inNew = new FileInputStream(updateDir + Config.VERSION_FILE_NAME);
            readerNew = IOUtils.toString(inNew);
            inNew.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // load temp file if exists
        File tempVer = new File(updateDir + Config.VERSION_FILE_NAME + ".temp");
        if (tempVer.exists()) {
            try {
                InputStream inTemp = new FileInputStream(tempVer);
                readerTemp = IOUtils.toString(inTemp);
                inTemp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject oldJson = getConfigFileList(readerOld);
            JSONObject newJson = getConfigFileList(readerNew);
            JSONObject tempJson = getConfigFileList(readerTemp);
            // Values are compared as longs: old 100 and new 120 lists the key, and a key absent
            // from the old map is listed as new; the .temp check below can then take it off again.
            Iterator<?> it = newJson.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                if (oldJson.has(key)) {
                    if (oldJson.getLong(key) != newJson.getLong(key)) {
                        Log.i(TAG, "new update need found: " + key);
                        files.add(key);
                    }
                } else {
                    // oldJson 中没有的key为新增的文件
                    files.add(key);
                }
                // tempJson中有的且文件已存在，则说明之前已经下载过，从列表中移除
                if (tempJson.length() > 0 && tempJson.has(key)) {
                    if (tempJson.getLong(key) == newJson.getLong(key)) {
                        File file = new File(updateDir + key);
                        if (file.exists()) {
                            files.remove(key);
                            Log.i(TAG, "new update already downloaded: " + key);
                        }
                    }
                }
            }
            // 每次更新时将文件复制失败时的相关文件列表添加到更新文件列表中
            File errFile = new File(staticDir + "failCopy.txt");
            if (errFile.exists()) {
                try {
                    List<String> failedLines = FileUtils.readLines(errFile);
                    files.addAll(failedLines);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "error to read failCopy.txt when getting new files.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "error to load JSON when getting new files.");
        }
        return files;
    }

    /*
     * 比较版本文件的“更新时间”，判断是否需要更新
     */
    public static boolean isNeedUpdate(String staticConfig, String serverConfig) {
        // A missing or unreadable timestamp counts as 0, so local 0 against server 5 gives true,
        // while equal values give false.
        long statictimestamp = getConfigTimestamp(staticConfig);
        long servetimestamp = getConfigTimestamp(serverConfig);
        return statictimestamp < servetimestamp;
    }

    /*
     * 根据config.json获取文件清单文件列表
     */
    public static JSONObject getConfigFileList(String json) {
        // Returns the "fileList" object when a key matches it in any case. Otherwise it returns
        // the whole parsed object, whose top-level keys are then treated as the list. If parsing
        // fails, the result is an empty object.
        JSONObject versionJson = new JSONObject();
        try {
            versionJson = new JSONObject(json);
            Iterator<?> it = versionJson.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                if (key.equalsIgnoreCase("fileList")) {
                    return versionJson.getJSONObject(key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return versionJson;
    }

    /*
     * 根据config.json获取更新级别
     */
    public static int getConfigUpdateLevel(String json) {
        // Result is -1 when no updateLevel key exists, and -2 when the JSON cannot be parsed or
        // the value is not an int.
        int updateLevel = -1;
        try {
            JSONObject versionJson = new JSONObject(json);
            Iterator<?> it = versionJson.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                if (key.equalsIgnoreCase("updateLevel")) {
                    return versionJson.getInt(key);
                }
            }
        } catch (JSONException e) {
            updateLevel = -2;
            e.printStackTrace();
        }
        return updateLevel;
    }

    /*
     * 根据文件清单中的版本号信息，获取“更新时间”
     */
    public static long getConfigTimestamp(String json) {
        // Result is 0 when the timestamp key is absent or the JSON is invalid, which makes such a
        // manifest count as the oldest.
        long timestamp = 0;
        try {
            JSONObject versionJson = new JSONObject(json);
            Iterator<?> it = versionJson.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                if (key.equalsIgnoreCase("timestamp")) {
                    return versionJson.getLong(key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, "get timestamp error!!");
        }
        return timestamp;
    }

    public static void copyAssetsFiles() {
        // If the bundled config.json cannot be opened, the IOException is caught and nothing is
        // copied. An existing static copy with an equal or newer timestamp, e.g. after a server
        // update raised it above the bundled one, is left as it is.
        String staticDir = cacheDir + Config.STATIC_DIR;

        File fileStatic = new File(staticDir);
        // The static directory must exist before config.json is checked and files are written into
        // it.
        fileStatic.mkdirs();

        File staticVersion = new File(staticDir + Config.VERSION_FILE_NAME);
        try {
            InputStream instream = activity.getResources().getAssets().open(Config.ASSETS_FOLDER + Config.VERSION_FILE_NAME);
            String assetJson = IOUtils.toString(instream);
            instream.close();
            // 静态目录中没有 config.json 时直接复制资产文件
            if (!staticVersion.exists()) {
                Log.d(TAG, "file no exists -------------- ");
                copyAssetToStatic(staticDir, assetJson);
            } else {
                Log.d(TAG, "file exists -------------- ");
                InputStream in = new FileInputStream(staticVersion);
                String staticJson = IOUtils.toString(in);
                in.close();
                Log.d(TAG, "statictimestamp-------------- " + getConfigTimestamp(staticJson));
                Log.d(TAG, "asserttimestamp-------------- " + getConfigTimestamp(assetJson));
                if (UpdateManager.getConfigTimestamp(staticJson) < UpdateManager.getConfigTimestamp(assetJson)) {
                    // delete legacy data
                    try {
                        // Each delete group has its own try block, so a failure here still lets
                        // the assets be copied again.
                        FileUtils.deleteDirectory(new File(cacheDir + "/tqmd"));
                        Log.d(TAG, "delete---- " + cacheDir + "/tqmd files-------------- ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // These two share one try block, so if deleting the webview directory
                        // throws, the database directory is kept.
                        FileUtils.deleteDirectory(new File(webviewDir));
                        FileUtils.deleteDirectory(new File(databaseDir));
                        Log.d(TAG, "delete---- " + webviewDir);
                        Log.d(TAG, "delete---- " + databaseDir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // copy new assets data to static directory
                    copyAssetToStatic(staticDir, assetJson);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * 将资产文件复制到静态目录
     */
    private static void copyAssetToStatic(String staticDir, String assetJson) {
        // Copies every fileList key from the www assets, and a failure for one key does not stop
        // the others. Failed keys go to failCopy.txt for updateFiles to download, and config.json
        // is written last, with the asset manifest.
        JSONObject versionJson = getConfigFileList(assetJson);
        Iterator<?> it = versionJson.keys();
        Set<String> failedKeys = new HashSet<String>();
        while (it.hasNext()) {
            String key = it.next().toString();
            try {
                InputStream in = activity.getResources().getAssets().open(Config.ASSETS_FOLDER + key);
                File outFile = new File(staticDir + key);
                // The parent folders of nested keys are created by this call.
                FileUtils.copyInputStreamToFile(in, outFile);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                failedKeys.add(key);
                Log.d(TAG, "error to copy file from asset: " + key);
            }
        }
        try {
            // 将复制失败文件的KEY写到文本文件中
            if (!failedKeys.isEmpty()) {
                File errFile = new File(staticDir + "failCopy.txt");
                FileUtils.writeLines(errFile, failedKeys);
            }
            // 写入 config.json
            File version = new File(staticDir + Config.VERSION_FILE_NAME);
            FileOutputStream out = new FileOutputStream(version);
            // Writes the bytes in the platform default charset.
            out.write(assetJson.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "First finished to copy assets files.");
    }

    /**
     * Compares canonical paths, so "update/../static/x" resolves into static and returns false,
     * and the separator rules out sibling prefixes. A path that cannot be resolved counts as
     * outside.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates missing parent folders too; the result of mkdirs is ignored, so a later write is
     * where a failure shows up.
     */
    public static void createDirectory(String dirName) {
        File f = new File(dirName);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /*
     * 根据文件路径下载文件
     */

    public static boolean getServerFile(String urlServer, String newFilename) {
        // Copies the response in 1 KB chunks into newFilename, replacing any file already there.
        // It returns true only after the whole body is written, and false on any exception,
        // including a malformed URL.
        InputStream is = null;
        OutputStream os = null;
        try {
            URL url = new URL(urlServer);
            URLConnection con = url.openConnection();
            is = con.getInputStream();
            byte[] bs = new byte[1024];
            int len;
            os = new FileOutputStream(newFilename);
            while ((len = is.read(bs)) != -1) {
                os.write(bs, 0, len);
            }
            os.close();
            is.close();
            Log.i(TAG, newFilename + " downloaded from server:" + urlServer);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, newFilename + " failed to download from server:" + urlServer);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
            if (os != null) {
                // a part-written file would pass for downloaded when the update resumes
                new File(newFilename).delete();
            }
            return false;
        }
    }

}

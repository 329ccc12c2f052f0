package com.teltetec.babaoti.util;

import android.content.Context;
import android.os.Environment;

import com.teltetec.babaoti.activities.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Where the app keeps its files, and file helpers. Root: the app's external files directory (its
 * internal one when there is no external storage): downloads in root/download/&lt;uid&gt;/, cached
 * images in root/imageCache; the general cache is the app cache directory; exports go to the
 * public Download directory.
 */
public class FileUtils {

    private static Context context() {
        return MyApplication.getInstance();
    }

    private static String dir(File file) {
        file.mkdirs();
        return file.getAbsolutePath();
    }

    public static String getRootDirectoryPath() {
        File root = context().getExternalFilesDir(null);
        return dir(root != null ? root : context().getFilesDir());
    }

    public static String getFileDownloadBasePath() {
        return dir(new File(getRootDirectoryPath(), "download"));
    }

    /** A path for a new download of user uid; the directory is created, the file is not. */
    public static String getFileDownloadPath(String uid, String filename) {
        return new File(dir(new File(getFileDownloadBasePath(), uid)), filename).getAbsolutePath();
    }

    public static String getImageCacheBasePath() {
        return dir(new File(getRootDirectoryPath(), "imageCache"));
    }

    public static String getCacheBasePath() {
        return dir(context().getCacheDir());
    }

    public static String getExportFilePath() {
        return dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    public static boolean checkFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** Deletes everything under path, and path itself when deleteThisPath. */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        if (path == null) return;
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) file.delete();
    }

    /** Total bytes of the files under file (0 when it does not exist). */
    public static long getFolderSize(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /** e.g. 0 -> "0KB", 1536 -> "1.50KB", 5 * 1024 * 1024 -> "5.00MB". */
    public static String getFormatSize(double size) {
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024;
        int i = 0;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        if (value == 0) return "0KB";
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString() + units[i];
    }

    /** Copies src to dest (parent directories created); false on any error. */
    public static boolean copyFile(String src, String dest) {
        try {
            File out = new File(dest);
            out.getParentFile().mkdirs();
            InputStream in = new FileInputStream(src);
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            } finally {
                in.close();
                os.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

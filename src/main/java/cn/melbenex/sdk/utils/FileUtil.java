package cn.melbenex.sdk.utils;

import android.text.TextUtils;

import cn.melbenex.sdk.file.FilePath;

import java.io.File;

public class FileUtil {

    public static boolean deleteFile(FilePath path) {
        // False when nothing was there or the folder is not empty.
        return new File(path.toString()).delete();
    }

    public static boolean exists(FilePath path) {
        return new File(path.toString()).exists();
    }

    /**
     * True when the folder is there or was made; an empty path is the current folder.
     */
    public static boolean ensureFolder(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        File folder = new File(path);
        // mkdirs also makes missing parents. It returns false when a file has that name or
        // creation fails.
        return folder.isDirectory() || folder.mkdirs();
    }
}

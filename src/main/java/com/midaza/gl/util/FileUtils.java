/*
 * Builds paths under external storage, or under the data directory when storage isn't mounted, and
 * writes string contents to files after creating missing parent directories. Style files reach
 * writeFile through getStyleFilePath, which places them in a fixed MapStyleData folder.
 * getParentDir feeds createParentDirs.
 */
package com.midaza.gl.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    private static final String STYLE_FILE_NAME_FORMAT = "style_%s.json";
    private static final String STYLE_FILE_DIR = "MapStyleData";

    public static String getStorageDir() {
        String cachePath = "";
        // External storage is used only when its state is MEDIA_MOUNTED; otherwise the path of the
        // internal data directory is returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cachePath = Environment.getExternalStorageDirectory().toString();
        } else {
            cachePath = Environment.getDataDirectory().toString();
        }

        return cachePath;
    }

    /**
     * For styleId "42" this gives <storage>/MapStyleData/style_42.json.
     */
    public static String getStyleFilePath(String styleId) {
        return getStorageDir()
                + File.separator
                + STYLE_FILE_DIR
                + File.separator
                + String.format(STYLE_FILE_NAME_FORMAT, styleId);
    }

    public static boolean writeFile(String path, String contents) {
        return writeFile(path, contents, false);
    }

    public static boolean writeFile(String path, String contents, boolean append){
        // Null or empty contents return false without touching the file, so an empty string never
        // truncates an existing file.
        if (StringUtils.isEmpty(contents)) {
            return false;
        }
        FileWriter fileWriter = null;
        try {

            createParentDirs(path);
            fileWriter = new FileWriter(path, append);
            fileWriter.write(contents);
            fileWriter.close();
        } catch (IOException e) {
            // Write failures surface as RuntimeException, so false only ever means the contents
            // were empty.
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }

        return true;
    }

    /**
     * 获取父目录路径
     */
    public static String getParentDir(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }

        // Only the last separator counts: "a/b/c.json" gives "a/b", a bare name gives "", and "/x"
        // also gives "" because the text before index 0 is empty.
        int index = path.lastIndexOf(File.separator);
        if (index == -1) {
            return "";
        }

        return path.substring(0, index);
    }

    public static boolean writeStyleFile(String styleId, String contents) {
        return writeFile(getStyleFilePath(styleId), contents);
    }

    public static boolean createParentDirs(String path) {
        String dir = getParentDir(path);

        if (StringUtils.isEmpty(dir)) {
            return false;
        }

        File dirFile = new File(dir);
        // Returns true when the directory already exists or mkdirs creates it; a path with no
        // parent part returns false.
        return (dirFile.exists() && dirFile.isDirectory()) || dirFile.mkdirs();
    }

}

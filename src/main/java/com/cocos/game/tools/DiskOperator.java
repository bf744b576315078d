/*
 * Resolves every path against one static root and wraps java.io calls around it, so callers pass
 * relative names such as "logs" or "save_data.json". Text is always written and read as UTF-8.
 * Failures come back as false, null or an empty list instead of exceptions.
 */
package com.cocos.game.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * File access relative to one root folder, which AppActivity sets to the app's files folder. ""
 * is the root itself.
 */
public class DiskOperator {

    private static String m_root = "";

    public static void setRootDirectory(String root) {
        m_root = root;
    }

    private static File getFile(String path) {
        return new File(m_root, path);
    }

    public static boolean isDirectoryExist(String path) {
        return getFile(path).isDirectory();
    }

    public static boolean createDirectory(String path) {
        // Also creates missing parent folders; returns false when the folder already exists or
        // can't be made.
        return getFile(path).mkdirs();
    }

    public static boolean isFileExist(String path) {
        // False for a folder of that name.
        return getFile(path).isFile();
    }

    public static boolean saveTextToFile(String text, String path) {
        // Creates or truncates the file; the parent folder must already exist, or the open fails
        // and false is returned.
        try (FileOutputStream stream = new FileOutputStream(getFile(path))) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the file can't be read.
     */
    public static String readTextFromFile(String path) {
        try {
            return new String(Files.readAllBytes(getFile(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Bare names of the files and/or folders in the folder; empty when the folder doesn't exist.
     */
    public static ArrayList<String> getContentsOfDirectory(String path, boolean files, boolean folders) {
        ArrayList<String> result = new ArrayList<>();
        // Null when the path is not a folder or can't be listed.
        File[] contents = getFile(path).listFiles();
        if (contents != null) {
            for (File file : contents) {
                // With both flags false nothing is added; for example, files=true and
                // folders=false on a folder holding file a and folder b gives [a].
                if ((files && file.isFile()) || (folders && file.isDirectory())) {
                    result.add(file.getName());
                }
            }
        }
        return result;
    }

    public static boolean deleteFile(String path) {
        // Fails on a folder that still has contents.
        return getFile(path).delete();
    }
}

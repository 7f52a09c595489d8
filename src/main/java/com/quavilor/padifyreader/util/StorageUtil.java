package com.quavilor.padifyreader.util;

import android.content.Context;

import java.io.File;

/**
 * File system helpers for the stored issues.
 */
public class StorageUtil
{
    /**
     * @return bytes free where the issues are unpacked (the app's files folder).
     */
    public static long getAvailableSpace(Context context)
    {
        return context.getFilesDir().getUsableSpace();
    }

    public static boolean deleteFile(String path)
    {
        return new File(path).delete();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(String path)
    {
        File directory = new File(path);
        // listFiles gives null for a plain file or a missing path, so those are simply deleted.
        File[] children = directory.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteDirectory(child.getPath());
            }
        }
        // A folder can only be deleted once it is empty, hence the children go first.
        return directory.delete();
    }
}

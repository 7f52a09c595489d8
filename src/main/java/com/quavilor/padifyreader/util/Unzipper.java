/*
 * Walks the archive's entries once, making folders for directory entries and copying each file
 * entry's bytes to the same relative path under targetDir. The paths are fixed at construction and
 * unzip does all the work in a single pass.
 */
package com.quavilor.padifyreader.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip archive under a target folder.
 */
public class Unzipper
{
    private String zipPath;
    private String targetDir;

    public Unzipper(String zipPath, String targetDir)
    {
        this.zipPath = zipPath;
        this.targetDir = targetDir;
    }

    /**
     * @throws IOException when the archive can't be read or a file can't be written.
     */
    public void unzip() throws IOException
    {
        // The finally block closes the archive whether or not extraction succeeds.
        ZipFile zipFile = new ZipFile(zipPath);
        try
        {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                // Entry names are relative paths, so a/b.txt lands at targetDir/a/b.txt.
                File target = new File(targetDir, entry.getName());
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made first, since an archive may list a file before its
                // folder entry, or with no folder entry at all.
                target.getParentFile().mkdirs();
                InputStream input = zipFile.getInputStream(entry);
                OutputStream output = new FileOutputStream(target);
                // read returns -1 at the end of the entry; each pass writes only count bytes,
                // which may be fewer than 4096.
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, count);
                }
                output.close();
                input.close();
            }
        }
        finally
        {
            zipFile.close();
        }
    }
}

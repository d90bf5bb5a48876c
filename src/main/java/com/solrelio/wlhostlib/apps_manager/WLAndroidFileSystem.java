/*
 * Maps each IFileSystem call straight onto java.io.File and file streams on the device's own
 * storage, adding only the small rules of mkdirs, create and clearDirectory.
 */
package com.solrelio.wlhostlib.apps_manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IFileSystem on the device's own files.
 */
public class WLAndroidFileSystem implements IFileSystem {

    @Override
    public boolean isFile(File file) {
        return file.isFile();
    }

    @Override
    public boolean isDirectory(File file) {
        return file.isDirectory();
    }

    @Override
    public boolean exists(File file) {
        return file.exists();
    }

    @Override
    public boolean mkdirs(File dir) {
        // True when the directory already exists too, where File.mkdirs alone would give false.
        return dir.isDirectory() || dir.mkdirs();
    }

    @Override
    public boolean delete(File file) {
        return file.delete();
    }

    @Override
    public boolean create(File file, boolean ownerOnly) {
        try {
            // An existing file makes this false, so create never hands back a file that was
            // already there.
            if (!file.createNewFile())
                return false;
        } catch (IOException e) {
            return false;
        }
        // Read and write are first taken from everyone, then given back to the owner alone; any
        // step that fails makes the result false, though the file stays created.
        return !ownerOnly || (file.setReadable(false, false) && file.setReadable(true, true)
                && file.setWritable(false, false) && file.setWritable(true, true));
    }

    @Override
    public boolean clearDirectory(File dir, boolean recursive) {
        File[] files = dir.listFiles();
        // Null when dir is no directory or can't be listed.
        if (files == null)
            return false;

        boolean success = true;
        for (File file : files) {
            if (file.isDirectory()) {
                // Without recursive, subdirectories stay in place with their contents and don't
                // affect the result.
                if (recursive)
                    success &= clearDirectory(file, true) && file.delete();
            } else {
                // &= keeps going after a failed delete, so the rest is still cleared while the
                // result turns false.
                success &= file.delete();
            }
        }
        return success;
    }

    @Override
    public InputStream openForReading(File file) throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openForWriting(File file, boolean append) throws IOException {
        return new FileOutputStream(file, append);
    }
}

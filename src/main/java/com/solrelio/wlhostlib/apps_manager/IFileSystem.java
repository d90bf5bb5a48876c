package com.solrelio.wlhostlib.apps_manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The storage under the apps manager's cache: the catalog, manifests, icons and bundles.
 */
public interface IFileSystem {
    boolean isFile(File file);

    boolean isDirectory(File file);

    boolean exists(File file);

    boolean mkdirs(File dir);

    boolean delete(File file);

    /**
     * Creates the empty file; ownerOnly makes it readable and writable by this app only.
     */
    boolean create(File file, boolean ownerOnly);

    /**
     * Deletes what the directory holds, subdirectories too when recursive; the directory stays.
     */
    boolean clearDirectory(File dir, boolean recursive);

    InputStream openForReading(File file) throws IOException;

    OutputStream openForWriting(File file, boolean append) throws IOException;
}

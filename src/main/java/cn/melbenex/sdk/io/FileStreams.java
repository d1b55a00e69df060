/*
 * Thin wrappers that open file streams by path; the caller owns each stream and must close it.
 */
package cn.melbenex.sdk.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStreams {

    public static InputStream openInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }

    /**
     * With append false an existing file is truncated on open.
     */
    public static OutputStream openOutputStream(String path, boolean append) throws IOException {
        return new FileOutputStream(path, append);
    }
}

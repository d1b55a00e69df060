package cn.melbenex.sdk.io;

import java.io.InputStream;

/**
 * A file that can be read; openStream gives null when it cannot be opened.
 */
public interface ReadableFile {
    InputStream openStream();
}

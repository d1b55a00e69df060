package cn.melbenex.sdk.io;

import java.io.OutputStream;

/**
 * A file that can be written; each open gives null when it cannot be opened.
 */
public interface WritableFile {
    OutputStream openAppendStream();

    OutputStream openOverwriteStream();
}

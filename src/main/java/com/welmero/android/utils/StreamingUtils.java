/*
 * Reads an input stream to its end and returns everything read as one byte array, 1024 bytes at a
 * time; the stream is left open.
 */
package com.welmero.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamingUtils
{

    public static byte[] getBytes(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;

        // read returns -1 at end of stream, and each pass copies only the len bytes actually read.
        while ((len = is.read(buf)) != -1)
            bos.write(buf, 0, len);

        return bos.toByteArray();
    }
}

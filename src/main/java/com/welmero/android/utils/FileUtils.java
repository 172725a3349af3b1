/*
 * File helpers. One lists candidate external-storage root paths from environment variables and the
 * platform storage directory; another copies a file through NIO channels; a third rescales an
 * image and writes it back over its own file as JPEG. The methods are independent and share only
 * the path-separator pattern.
 */
package com.welmero.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FileUtils
{

    /**
     * Splits paths on "/" to reach their last segment.
     */
    public static final Pattern DIR_SEPARATOR = Pattern.compile("/");

    /**
     * Gathers root paths in a HashSet, so duplicates collapse and the order of the returned array
     * is not defined. With no EMULATED_STORAGE_TARGET, the primary root is EXTERNAL_STORAGE, or
     * "/storage/sdcard0" if that is empty. Otherwise it is the emulated target, with a numeric
     * user folder added when one is found. Entries from SECONDARY_STORAGE are always added when
     * set.
     */
    public static String[] getStorageDirectories()
    {
        final Set<String> result = new HashSet<>();

        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget))
        {
            if (TextUtils.isEmpty(rawExternalStorage))
            {
                result.add("/storage/sdcard0");
            }
            else
            {
                result.add(rawExternalStorage);
            }
        }
        else
        {
            String rawUserId;

            // Before API 17, no user folder is appended.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                rawUserId = "";
            }
            else
            {
                // the last path segment is the user id when it is numeric
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // For example, "/storage/emulated/0" has last segment "0", which turns an emulated
                // target of "/storage/emulated" into "/storage/emulated/0".
                String[] folders = DIR_SEPARATOR.split(path);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;

                try
                {
                    // The parse only tests whether the segment is numeric; a segment such as
                    // "sdcard" throws and leaves isDigit false.
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                }
                catch (NumberFormatException ignored)
                {
                }

                rawUserId = isDigit ? lastFolder : "";
            }

            if (TextUtils.isEmpty(rawUserId))
            {
                result.add(rawEmulatedStorageTarget);
            }
            else
            {
                result.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        if (!TextUtils.isEmpty(rawSecondaryStorages))
        {
            // SECONDARY_STORAGE holds several paths joined by the platform path separator, ":" on
            // Android.
            String[] rawSecondaryStorage = rawSecondaryStorages.split(File.pathSeparator);

            Collections.addAll(result, rawSecondaryStorage);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Overwrites destFile with the full content of sourceFile; each channel that was opened is
     * closed in the finally block.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException
    {
        FileChannel source = null;
        FileChannel destination = null;

        try
        {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Transfers from offset 0 over the source's full length.
            source.transferTo(0, source.size(), destination);
        }
        finally
        {
            // Either field can still be null if opening a stream threw before assignment.
            if (source != null)
            {
                source.close();
            }
            if (destination != null)
            {
                destination.close();
            }
        }
    }

    /**
     * Decodes the image through the content resolver and scales it to exactly width × height,
     * without keeping the aspect ratio. It then overwrites the file at the URI's path with a JPEG.
     * The URI's path must therefore be a writable local file path.
     */
    public static void resizeImage(Context context, Uri photoUri, int width, int height, int quality) throws IOException
    {
        Bitmap photoBitmap;

        photoBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);

        // Passing true enables filtering when scaling.
        photoBitmap = Bitmap.createScaledBitmap(photoBitmap, width, height, true);

        // false truncates the file instead of appending to it.
        FileOutputStream fos = new FileOutputStream(photoUri.getPath(), false);

        // The stream is closed even when the write fails.
        try
        {
            // Quality runs from 0 to 100, higher meaning less compression.
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);

            fos.flush();
        }
        finally
        {
            fos.close();
        }
    }
}

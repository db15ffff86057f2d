package com.example.djsongmixerthree.helper;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.view.WindowManager;

import java.io.File;

/**
 * Helpers shared by the activities.
 */
public class Const {

    /**
     * Returns the file name without its last extension.
     */
    public static String removeExtension(String name) {
        // Only the last dot counts, so "a.b.mp3" becomes "a.b", and a name without a dot comes
        // back whole.
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * Called after the file was deleted: asks the media scanner to scan its path, so that the media
     * store drops the file.
     */
    public static void deleteFile(Context context, File file, String mimeType) {
        // With a null listener the caller is never told when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{mimeType}, null);
    }

    /**
     * Sets or clears the given bits in the window's layout-params flags.
     */
    public static void setWindowFlag(Activity activity, int bits, boolean on) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        if (on) {
            params.flags |= bits;
        } else {
            // The complement clears only the given bits and leaves every other flag as it was.
            params.flags &= ~bits;
        }
        // setAttributes makes the window apply the changed flags.
        activity.getWindow().setAttributes(params);
    }
}

/*
 * Stand-in for PocketSphinx (its native decoder is not served for this machine): the models are
 * not shipped, so syncing makes the app's folder for the recognizer's files and returns it.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {
    private final File dir;

    public Assets(Context context) throws IOException {
        dir = new File(context.getFilesDir(), "sync");
    }

    public File syncAssets() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }
}

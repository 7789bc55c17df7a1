package com.bradavan.ar.recognition;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers that extract folders of the app's assets into the app data path, where the native
 * libraries read them.
 */
public class Commons {

    /**
     * Copies the files of an assets folder into the folder of the same name under the app data
     * path. Sub folders are skipped.
     *
     * @param folder the folder name inside the assets
     * @param context the Android context
     */
    public static void copyFolderFromAssets(String folder, Context context) {
        copyFolder(folder, context, false);
    }

    /**
     * Copies an assets folder with all its sub folders into the app data path.
     *
     * @param folder the folder name inside the assets
     * @param context the Android context
     */
    public static void copyFolderRecursivelyFromAssets(String folder, Context context) {
        copyFolder(folder, context, true);
    }

    private static void copyFolder(String folder, Context context, boolean recursive) {
        AssetManager assetManager = context.getAssets();
        try {
            String[] files = assetManager.list(folder);
            new File(RecognitionManager.getAppDataPath(context) + folder).mkdirs();
            for (String file : files) {
                String path = folder + "/" + file;
                // An asset folder lists its entries; a file lists none.
                if (assetManager.list(path).length > 0) {
                    if (recursive)
                        copyFolder(path, context, true);
                } else {
                    copyFile(assetManager, path, RecognitionManager.getAppDataPath(context) + path);
                }
            }
        } catch (IOException e) {
            Log.e("Commons", "copyFolderFromAssets error:" + e.getMessage());
        }
    }

    private static void copyFile(AssetManager assetManager, String assetPath, String outPath) throws IOException {
        InputStream in = assetManager.open(assetPath);
        OutputStream out = new FileOutputStream(outPath);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        out.flush();
        out.close();
        in.close();
    }
}

package com.c2.comm.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.c2.comm.Comm;

import java.io.File;

/**
 * Tank pictures kept in the app's files folder by tank id, the fallback when a tank has no image
 * of its own.
 */
public class TankImageDownloader {

    /** The stored picture of the tank with this id, or null when there is none. */
    public static Bitmap getImageForId(int id) {
        if (Comm.context() == null) {
            return null;
        }
        File file = new File(Comm.context().getFilesDir(), "image_tank-" + id + ".jpg");
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}

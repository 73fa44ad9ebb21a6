package com.renteno.selfieflash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Run with (file, JPEG bytes, matrix, options): decodes the picture, turns it by the matrix (mirror and
 * rotation) and writes it as JPEG to the file, which the media scanner then adds to the gallery.
 */
@SuppressWarnings("deprecation")
class DecodeCompressAndSendToFile extends AsyncTask<Object, Void, Void> {
    private final Context context;

    DecodeCompressAndSendToFile(Activity activity) {
        // The application context keeps the task from holding the activity after it is gone.
        context = activity.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Object... params) {
        File plik = (File) params[0];
        byte[] data = (byte[]) params[1];
        // A null file or null data writes nothing.
        if (plik == null || data == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, (BitmapFactory.Options) params[3]);
        // Bytes that don't decode give null, and nothing is written.
        if (bitmap == null) return null;
        zapisz(context, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), (Matrix) params[2], true), plik);
        return null;
    }

    /** Writes the bitmap as JPEG to the file and has the media scanner add it. */
    static void zapisz(Context context, Bitmap bitmap, File plik) {
        try (FileOutputStream out = new FileOutputStream(plik)) {
            // JPEG at quality 95.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(App.debugTAG, "Saving " + plik + ": " + e);
            // A failed write is never scanned.
            return;
        }
        // The scan runs after try-with-resources has closed the stream, so the whole file is on
        // disk.
        MediaScannerConnection.scanFile(context, new String[]{plik.getPath()}, new String[]{"image/jpeg"}, null);
    }
}

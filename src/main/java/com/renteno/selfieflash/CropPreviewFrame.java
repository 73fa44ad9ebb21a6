package com.renteno.selfieflash;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Run with (NV21 preview frame of Selfie.csize, zoom region, matrix): turns that region of the frame into an
 * ARGB bitmap, turns it by the matrix and shows it in the image view.
 */
@SuppressWarnings("deprecation")
class CropPreviewFrame extends AsyncTask<Object, Void, Bitmap> {
    private final ImageView imageView;

    CropPreviewFrame(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        byte[] nv21 = (byte[]) params[0];
        Rect rect = (Rect) params[1];
        // chroma is where the interleaved V,U plane starts, right after width * height luma bytes.
        // The frame is width * height * 3 / 2 bytes.
        int frameWidth = Selfie.csize.width, chroma = frameWidth * Selfie.csize.height;
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Each 2x2 block of luma shares one V,U pair after the luma plane.
                int luma = nv21[y * frameWidth + x] & 0xff;
                // The chroma row is y / 2, and x is rounded down to even. NV21 stores V first,
                // then U.
                int uv = chroma + (y / 2) * frameWidth + (x & ~1);
                // Chroma is centred on 128.
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                // YUV to RGB with full-range coefficients; kanal clamps each channel to 0..255.
                argb[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(kanal(luma + 1.402 * v),
                        kanal(luma - 0.344 * u - 0.714 * v), kanal(luma + 1.772 * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        // The matrix turns and mirrors; filtering smooths the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), (Matrix) params[2], true);
    }

    private static int kanal(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}

package com.renteno.selfieflash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/** Opening, setting up and releasing the camera, the sizes and turns of its image, and taking a photo. */
@SuppressWarnings("deprecation")
class CameraUtils {

    /** That camera opened, or null where there is none with that id or it can't be opened. */
    static Camera getCameraInstance(int cameraID) {
        try {
            // getCameraInfo throws a RuntimeException for an id with no camera, so a missing
            // camera also ends in null.
            Camera.getCameraInfo(cameraID, new CameraInfo());
            return Camera.open(cameraID);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Only releases. The caller's variable still holds the released camera.
     */
    static void releaseAndNull(Camera camera) {
        if (camera != null) camera.release();
    }

    static Camera releaseCamera(Camera camera, Preview preview) {
        // The preview drops its reference first; surfaceCreated skips the camera when mCamera is
        // null.
        if (preview != null) preview.mCamera = null;
        if (camera != null) {
            // The preview is stopped before release.
            camera.stopPreview();
            camera.release();
        }
        // Always null, so callers can write mCamera = releaseCamera(mCamera, preview).
        return null;
    }

    static Parameters setParameters(Parameters parameters) {
        parameters.setPictureFormat(ImageFormat.JPEG);
        return parameters;
    }

    private static int displayDegrees(Activity activity) {
        // getRotation is 0..3, giving 0, 90, 180 or 270 degrees.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    /** The display orientation for the camera at the current display rotation, as Camera.setDisplayOrientation documents it. */
    static int getResultRotation(Activity activity, CameraInfo info) {
        int degrees = displayDegrees(activity);
        // The front camera is mirrored. E.g. orientation 270 at rotation 0: (360 - 270 % 360) %
        // 360 = 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) return (360 - (info.orientation + degrees) % 360) % 360;
        // E.g. a back camera at 90 with the display turned 90: (90 - 90 + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }

    /** The window size in the camera's orientation: x and y swapped where the camera is turned 90 or 270 degrees. */
    static Point getRotatedDisplaySize(Activity activity, Point size, int cameraOrientation) {
        // E.g. orientation 270 at rotation 0: 270 % 180 = 90, so x and y swap.
        if ((cameraOrientation + displayDegrees(activity)) % 180 == 90) return new Point(size.y, size.x);
        return new Point(size.x, size.y);
    }

    /** The size nearest the target's aspect ratio, then nearest its height; null for no sizes. */
    static Size getOptimalPreviewSize(List<Size> sizes, Point target) {
        if (sizes == null) return null;
        // target.y must not be 0.
        double targetRatio = (double) target.x / target.y;
        Size best = null;
        for (Size size : sizes) {
            if (best == null) { best = size; continue; }
            double diff = Math.abs((double) size.width / size.height - targetRatio);
            double bestDiff = Math.abs((double) best.width / best.height - targetRatio);
            // Ratios within 0.001 count as equal, and then the height nearer target.y wins. For an
            // 800x450 target, 1280x720 and 640x360 tie on ratio; 640x360 wins (90 from 450 against
            // 270). A strict tie keeps the earlier size.
            if (diff < bestDiff - 0.001 || (diff < bestDiff + 0.001 && Math.abs(size.height - target.y) < Math.abs(best.height - target.y)))
                best = size;
        }
        return best;
    }

    /** The centred part of the preview frame that the zoom shows: all of it at 0, 100 / (100 + zoom) of each side as zoom grows. */
    static void UpdateZoomRegion(Size previewSize, int zoom, Rect rect) {
        // E.g. 640x480 at zoom 10: width 64000 / 110 = 581, height 436, left 29, top 22.
        int width = previewSize.width * 100 / (100 + zoom), height = previewSize.height * 100 / (100 + zoom);
        int left = (previewSize.width - width) / 2, top = (previewSize.height - height) / 2;
        rect.set(left, top, left + width, top + height);
    }

    /**
     * Takes a photo where one may start, and returns false until the callbacks set the flag back to true; else
     * returns the flag as it was. Without zoom (trybPreview false) the photo is what imageV shows, written here.
     */
    static boolean zrobZdjecie(Camera camera, boolean trybPreview, boolean moznaRobicFote, ShutterCallback shutter,
                               PictureCallback picture, ImageView imageV, Activity activity) {
        // With no camera, or a photo already under way, the flag is returned as it was and nothing
        // happens.
        if (camera == null || !moznaRobicFote) return moznaRobicFote;
        Drawable drawable = imageV.getDrawable();
        // Only without zoom does this method write a file, from the bitmap imageV shows before
        // takePicture.
        if (!trybPreview && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            File plik = App.getOutputMediaFile(activity, activity.getString(R.string.app_name));
            if (plik != null) DecodeCompressAndSendToFile.zapisz(activity, bitmap, plik);
        }
        camera.takePicture(shutter, null, picture);
        // false blocks further photos until the callbacks set the flag back.
        return false;
    }
}

package com.renteno.selfieflash;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

/** The camera's preview surface, and imageV, the image view that Selfie lays over it. */
@SuppressWarnings("deprecation")
class Preview extends SurfaceView implements SurfaceHolder.Callback {
    Camera mCamera;
    final ImageView imageV;
    /**
     * Set even when there is no camera yet, since the flag records only the surface.
     */
    boolean utworzonoPowierzchnie;

    Preview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        imageV = new ImageView(context);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        utworzonoPowierzchnie = true;
        // Without a camera only the flag is set, and no layout is done.
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(App.debugTAG, "Preview display: " + e);
        }
        // Runs even after an IOException, so the views are still sized.
        SetLayoutParams(holder, holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        utworzonoPowierzchnie = false;
    }

    void SetImageViewVisibility(boolean visible) {
        imageV.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sizes the preview and imageV, centred, so that the camera image (Selfie.csize, turned by
     * Selfie.resultRotation) keeps its aspect ratio. The window bounds them, not the surface's own size, which
     * still has the old orientation's shape after a turn.
     */
    void SetLayoutParams(SurfaceHolder holder, int width, int height) {
        if (Selfie.csize == null) return;
        // A 90 or 270 degree turn swaps the image's width and height.
        boolean turned = Selfie.resultRotation % 180 == 90;
        double ratio = turned ? (double) Selfie.csize.height / Selfie.csize.width : (double) Selfie.csize.width / Selfie.csize.height;
        int w = Selfie.canvasSize.x, h = Selfie.canvasSize.y;
        // E.g. canvas 1080x1920, csize 640x480 turned: ratio 0.75. 1080 is not over 1440, so h =
        // 1080 / 0.75 = 1440, giving 1080x1440.
        if (w > h * ratio) w = (int) Math.round(h * ratio);
        else h = (int) Math.round(w / ratio);
        setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        imageV.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }
}

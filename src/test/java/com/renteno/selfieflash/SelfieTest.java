/*
 * Drives Selfie under Robolectric, with a front camera registered before each test and AsyncTasks
 * run inline. The tests check the camera setup, the screen flash and its brightness changes, the
 * saved photos, the permission toasts, the dialogs, and the pause, resume and rotation cycle.
 * Photos are read back from the Pictures folder named after the app and judged by where their
 * light and dark halves lie. ZoomCamera replaces the camera shadow in the tests that need zoom
 * reported and a real JPEG from takePicture. SurfaceFrame gives every SurfaceView a holder whose
 * frame matches the view.
 */
package com.renteno.selfieflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Native graphics mode gives bitmaps real pixels and real JPEG encoding and decoding, which the
 * brightness checks on photos rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SelfieTest.SurfaceFrame.class)
@SuppressWarnings("deprecation")
public class SelfieTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** The host's part: Robolectric's surface holder has no surface frame, where a device's gives the surface's size. */
    @Implements(SurfaceView.class)
    public static class SurfaceFrame extends ShadowSurfaceView {
        @RealObject private SurfaceView view;
        /**
         * The frame is computed on each call, so it follows the view's size after layout or a
         * turn.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, view.getWidth(), view.getHeight());
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A camera that reports zoom and takes a 40x20 JPEG, dark on the left and light on the right. */
    @Implements(Camera.class)
    public static class ZoomCamera extends ShadowCamera {
        @RealObject private Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Parameters reads zoom support and its maximum from these string keys, so setting
            // them makes isZoomSupported true and getMaxZoom 10.
            Camera.Parameters parameters = super.getParameters();
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            return parameters;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLACK);
            // The left half, x 0 to 19, stays black; the right half, x 20 to 39, turns white.
            for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) picture.setPixel(x, y, Color.WHITE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Both callbacks run at once inside takePicture, shutter first, so no looper idling is
            // needed for the JPEG to arrive.
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Before
    public void frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // With orientation 270 in portrait, display rotation 0, getResultRotation gives (360 - 270
        // % 360) % 360 = 90, the value the first test expects.
        info.orientation = 270;
        // CAMERA_FACING_FRONT doubles as the camera id, which the first test compares with the
        // last opened id.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        // AsyncTasks run on the calling thread, so a saved file exists as soon as its task is
        // started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // alertDialog is static and would otherwise carry over into the next test.
        App.alertDialog = null;
        ShadowCamera.clearCameraInfo();
    }

    private ActivityController<Selfie> start(boolean storage) {
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Selfie.class).setup();
    }

    private static Object field(Selfie selfie, String name) throws Exception {
        // The name must match Selfie's private field exactly, or getDeclaredField throws.
        Field field = Selfie.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(selfie);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due in that time,
        // such as delayed posts.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private File[] photos() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name)).listFiles();
        // listFiles returns null while the folder does not exist.
        return files == null ? new File[0] : files;
    }

    private Bitmap photo() throws Exception {
        // Assumes at least one photo; with several, the order from listFiles decides which one is
        // read.
        byte[] jpeg = Files.readAllBytes(photos()[0].toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static int light(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // The mean of the three channels, from 0 for black to 255 for white.
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
    }

    /** Mirrored and turned by 90 degrees: the light right half is on top, the dark left half below. */
    private static void assertTurned(Bitmap bitmap, int width, int height) {
        // ZoomCamera's 40x20 picture, turned by 90 degrees, comes out 20x40.
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        // Sampling the middle column at 1/8 and 7/8 of the height stays clear of the JPEG blur
        // along the middle edge, and the limits of 200 and 50 leave room for compression.
        assertTrue(light(bitmap, width / 2, height / 8) > 200);
        assertTrue(light(bitmap, width / 2, height * 7 / 8) < 50);
    }

    private static int drawableOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensFrontCameraWithPreviewSizeOrientationAndBuffer() throws Exception {
        Selfie selfie = start(true).get();
        Camera camera = (Camera) field(selfie, "mCamera");
        Camera.Parameters parameters = camera.getParameters();

        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(parameters.getSupportedPreviewSizes().contains(Selfie.csize));
        assertEquals(Selfie.csize, parameters.getPreviewSize());
        assertTrue(parameters.getSupportedPictureSizes().contains(parameters.getPictureSize()));
        // 90 is the front-camera result worked out in frontCamera.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // NV21 takes 12 bits a pixel, so a 640x480 preview needs 640 * 480 * 3 / 2 = 460800 bytes
        // per buffer.
        for (byte[] buffer : shadowOf(camera).getAddedCallbackBuffers())
            assertEquals(Selfie.csize.width * Selfie.csize.height * 3 / 2, buffer.length);
        assertEquals(View.VISIBLE, selfie.findViewById(R.id.imageView1).getVisibility());
        assertEquals(View.INVISIBLE, selfie.findViewById(R.id.screenflash).getVisibility());
    }

    @Test
    @Config(shadows = ZoomCamera.class)
    public void screenFlashPhotoIsLitThenSavedMirroredAndTurned() throws Exception {
        // Automatic brightness (1) is set first, so the test can see it switched to manual (0)
        // during the flash and restored afterwards.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Selfie selfie = start(true).get();
        View flash = selfie.findViewById(R.id.screenflash);

        selfie.findViewById(R.id.imageView1).performClick();
        assertEquals(View.VISIBLE, flash.getVisibility());
        // 1f is full brightness for this window.
        assertEquals(1f, selfie.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // At 999 ms nothing is saved yet. One more millisecond, 1000 in all, brings the shot, the
        // end of the flash and the restored settings.
        idle(999);
        assertEquals(0, photos().length);

        idle(1);
        assertEquals(View.INVISIBLE, flash.getVisibility());
        // -1f means the window no longer overrides the system brightness.
        assertEquals(-1f, selfie.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(1, photos().length);
        assertTurned(photo(), 20, 40);
    }

    @Test
    public void deniedStorageOnlyToastsAndDeniedBrightnessStillShowsOverlay() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // Denies WRITE_SETTINGS through its app op, while start(false) leaves storage ungranted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<Selfie> controller = start(false);
        Selfie selfie = controller.get();

        selfie.findViewById(R.id.imageView1).performClick();
        // Without storage permission the press only toasts: there is no overlay and no photo.
        assertEquals(app.getString(R.string.toast_denied_saving), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, selfie.findViewById(R.id.screenflash).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted before a pause and resume cycle, after which the next press gets past
        // the storage check.
        controller.pause().resume();
        selfie.findViewById(R.id.imageView1).performClick();
        // A denied brightness setting still lets the flash run: a toast and the overlay, but the
        // window brightness is not forced to 1.
        assertEquals(app.getString(R.string.toast_denied_brightness), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, selfie.findViewById(R.id.screenflash).getVisibility());
        assertNotEquals(1f, selfie.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    @Config(shadows = ZoomCamera.class)
    public void flashButtonTogglesAndPhotoWithFlashOffHasNoOverlay() {
        Selfie selfie = start(true).get();
        View flashButton = selfie.findViewById(R.id.imageView3);
        // The flash starts on, and each press swaps the button's drawable.
        assertEquals(R.drawable.flash_on, drawableOf(flashButton));
        flashButton.performClick();
        assertEquals(R.drawable.flash, drawableOf(flashButton));

        selfie.findViewById(R.id.imageView1).performClick();
        // With the flash off, the press shows no overlay, yet the photo is still saved within 1000
        // ms.
        assertEquals(View.INVISIBLE, selfie.findViewById(R.id.screenflash).getVisibility());
        idle(1000);
        assertEquals(1, photos().length);

        flashButton.performClick();
        assertEquals(R.drawable.flash_on, drawableOf(flashButton));
    }

    @Test
    public void galleryCameraKeyAndBack() {
        Selfie selfie = start(true).get();
        selfie.findViewById(R.id.imageView2).performClick();
        Intent gallery = shadowOf(selfie).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        // The camera key is consumed (true) and starts a shot, which the visible overlay shows.
        assertTrue(selfie.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        assertEquals(View.VISIBLE, selfie.findViewById(R.id.screenflash).getVisibility());

        selfie.onBackPressed();
        // Back asks before closing, with a message made of the closing text and the app name.
        assertEquals(app.getString(R.string.closing) + " " + app.getString(R.string.app_name),
                shadowOf(App.alertDialog).getMessage().toString());
        App.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selfie.isFinishing());
    }

    @Test
    public void noCameraShowsDialogWhoseButtonFinishes() {
        // With no camera registered, the activity shows the no_cam dialog instead of a preview.
        ShadowCamera.clearCameraInfo();
        Selfie selfie = start(true).get();
        assertEquals(app.getString(R.string.no_cam), shadowOf(App.alertDialog).getMessage().toString());
        App.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selfie.isFinishing());
    }

    @Test
    public void pauseReleasesResumeReopensAndTurnRecomputesSizes() throws Exception {
        ActivityController<Selfie> controller = start(true);
        Selfie selfie = controller.get();
        Camera first = (Camera) field(selfie, "mCamera");
        controller.pause();
        // Pause releases the camera, and resume opens a new instance rather than reusing the old
        // one.
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        Camera second = (Camera) field(selfie, "mCamera");
        assertNotSame(first, second);
        assertFalse(shadowOf(second).isReleased());

        Point portrait = Selfie.canvasSize;
        // +land turns the device to landscape, so the canvas width and height swap.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(new Point(portrait.y, portrait.x), Selfie.canvasSize);
        // Landscape is rotation 1, so 90 degrees, giving (360 - (270 + 90) % 360) % 360 = 0 in
        // getResultRotation.
        assertEquals(0, Selfie.resultRotation); // the display turned by 90 degrees as the camera is
        assertEquals(0, shadowOf(second).getDisplayOrientation());
    }

    @Test
    public void noZoomFrameShowsTurnedInImageViewAndPhotoSavesIt() throws Exception {
        Selfie selfie = start(true).get();
        Camera camera = (Camera) field(selfie, "mCamera");
        int width = Selfie.csize.width, height = Selfie.csize.height;
        byte[] frame = new byte[width * height * 3 / 2];
        // Chroma bytes of 128 give u and v of 0, so each pixel's colour is its luma alone, in grey
        // scale.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // The right half of each luma row is 255, white; the left half stays 0, black, because a
        // new array starts at zero.
        for (int y = 0; y < height; y++) java.util.Arrays.fill(frame, y * width + width / 2, (y + 1) * width, (byte) 255);

        // Delivers the frame as a preview callback. Idling the looper then runs the crop task's
        // onPostExecute, which sets imageV's bitmap.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView imageV = ((Preview) field(selfie, "mPreview")).imageV;
        // A frame width wide and height high, turned by 90 degrees, comes out height wide and
        // width high.
        assertTurned(((BitmapDrawable) imageV.getDrawable()).getBitmap(), height, width);

        // Without ZoomCamera, the one photo saved has imageV's size and turn, so it is the bitmap
        // imageV shows.
        selfie.findViewById(R.id.imageView1).performClick();
        idle(1000);
        assertEquals(1, photos().length);
        assertTurned(photo(), height, width);
        assertEquals(View.INVISIBLE, selfie.findViewById(R.id.screenflash).getVisibility());
    }
}

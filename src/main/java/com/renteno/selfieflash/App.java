/*
 * Keeps one current AlertDialog in a static field. Each new dialog dismisses the one before it, a
 * pause hides it and a resume shows it again. Permission helpers give each permission a request
 * code. They either ask at runtime or open a system settings screen with startActivityForResult,
 * so the answers come back with those codes. Screen helpers hide the system bars and measure the
 * window or the whole display, and file helpers name a new JPEG in the public Pictures folder or
 * open a gallery. The interstitial ad loads through a callback the caller supplies, and it is
 * shown only while the static interstitial field is non-null and interstitialCanceled is false.
 */
package com.renteno.selfieflash;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;

/** Static helpers and state shared by SplashExt and Selfie: dialogs, permissions, screen, files and the ad. */
@SuppressWarnings("deprecation")
public class App {
    /**
     * Log tag that Consent, Preview and DecodeCompressAndSendToFile pass to Log.
     */
    static final String debugTAG = "SelfieFlash";
    /**
     * Ad unit that createAd loads its interstitial from.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /** The one dialog shown at a time; cleared when a button of it is pressed or it is cancelled. */
    static AlertDialog alertDialog;
    /**
     * Null means no ad is ready, since interstitialIsLoaded only tests this field against null.
     */
    static InterstitialAd interstitial;
    /**
     * While true, showAdWhenLoaded shows nothing, even when an ad is loaded.
     */
    static boolean interstitialCanceled;

    // ---------------- Dialogs

    private static void pokazDialog(AlertDialog.Builder builder) {
        // Only one dialog stays on screen: the previous one is dismissed before the new one is
        // built.
        if (alertDialog != null) alertDialog.dismiss();
        final AlertDialog dialog = builder.create();
        // The identity check is needed because the old dialog's dismissal can arrive after
        // alertDialog already points at the new one. Clearing the field without it would lose the
        // new dialog, and dialogDismiss and dialogShow would then do nothing for it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (alertDialog == dialog) alertDialog = null;
            }
        });
        alertDialog = dialog;
        dialog.show();
    }

    /** On pause the dialog is hidden but kept, so that dialogShow brings it back on resume. */
    static void dialogDismiss() {
        // hide, unlike dismiss, fires no dismiss listener, so the field keeps the dialog.
        if (alertDialog != null) alertDialog.hide();
    }

    static void dialogShow() {
        if (alertDialog != null) alertDialog.show();
    }

    static void showInfoDialog(Activity activity, String title, String text) {
        pokazDialog(new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null));
    }

    static void showExitDialog(final Activity activity, String text) {
        pokazDialog(new AlertDialog.Builder(activity).setMessage(text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes ends the activity; no only closes the dialog, because a null
                        // listener just dismisses it.
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null));
    }

    static void showSorryDialog(Activity activity, String text, DialogInterface.OnClickListener listener) {
        pokazDialog(new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, listener));
    }

    /**
     * Tells why the permission is needed. Where it can only be granted by hand (manually), the button opens the
     * screen for that; else it asks for the permission again.
     */
    static void showRationale(final Activity activity, final String permission, int messageId, final boolean manually, final int buttonTextId) {
        pokazDialog(new AlertDialog.Builder(activity).setMessage(messageId)
                .setPositiveButton(manually ? buttonTextId : android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In the manual case buttonTextId is both the button label and the toast
                        // text. Otherwise the request code comes from kodUprawnienia, so a retried
                        // camera request still answers with 101.
                        if (manually) StartPermissionActivityForResult(activity, permission, buttonTextId);
                        else zapytajOuprawnienia(activity, permission, kodUprawnienia(permission));
                    }
                }));
    }

    /** WRITE_SETTINGS has no runtime dialog: the message, then the system screen, answering with result 103. */
    static void specialPermissionDialog(final Activity activity, final String permission, int messageId) {
        pokazDialog(new AlertDialog.Builder(activity).setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        otworzEkranUprawnienia(activity, permission);
                    }
                }));
    }

    // ---------------- Permissions

    /** The request codes that SplashExt handles: 101 camera, 102 storage, 103 WRITE_SETTINGS. */
    private static int kodUprawnienia(String permission) {
        if (Manifest.permission.CAMERA.equals(permission)) return 101;
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) return 102;
        // Any other permission, WRITE_SETTINGS included, falls through to 103.
        return 103;
    }

    static void zapytajOuprawnienia(Activity activity, String permission, int code) {
        // The answer arrives later in the activity's onRequestPermissionsResult with the same
        // code; nothing is known on return.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
    }

    static boolean czyPrzyznanoUprawnienia(Context context, String permission) {
        // From Android 6, WRITE_SETTINGS is granted on a system screen rather than at runtime, so
        // Settings.System.canWrite is asked instead of checkSelfPermission. Older versions fall
        // through to the plain check.
        if (Manifest.permission.WRITE_SETTINGS.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(context);
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A toast of the text, then the screen where the permission is granted or denied by hand. */
    static void StartPermissionActivityForResult(Activity activity, String permission, int textId) {
        Toast.makeText(activity, textId, Toast.LENGTH_LONG).show();
        otworzEkranUprawnienia(activity, permission);
    }

    private static void otworzEkranUprawnienia(Activity activity, String permission) {
        // WRITE_SETTINGS opens its own manage screen; every other permission opens this app's
        // details page, where permissions are switched by hand.
        String action = Manifest.permission.WRITE_SETTINGS.equals(permission)
                ? Settings.ACTION_MANAGE_WRITE_SETTINGS : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        // The package URI limits either screen to this app, and the request code lets
        // onActivityResult tell which permission it was.
        activity.startActivityForResult(new Intent(action, Uri.parse("package:" + activity.getPackageName())),
                kodUprawnienia(permission));
    }

    // ---------------- Screen and files

    static void hideSystemUI(Window window, View.OnSystemUiVisibilityChangeListener listener) {
        View decor = window.getDecorView();
        // In sticky immersive mode the bars come back briefly on a swipe and then hide again. The
        // LAYOUT flags keep the content laid out as if the bars were absent, so the view does not
        // jump when they show.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The listener hears each change of system UI visibility, for example when the bars come
        // back.
        decor.setOnSystemUiVisibilityChangeListener(listener);
    }

    static Point getWindowResolution(Activity activity) {
        Point size = new Point();
        // getSize leaves out the area of system decorations such as a navigation bar, so it can be
        // smaller than getScreenResolution.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    static Point getScreenResolution(Activity activity) {
        Point size = new Point();
        // getRealSize gives the whole display, bars included.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    static BitmapFactory.Options setUpBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at 8 bits per channel with alpha, 4 bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /** A new JPEG file in Pictures/folderName, or null where that folder can't be made. */
    static File getOutputMediaFile(Activity activity, String folderName) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        // An existing folder is used as it is; mkdirs only runs when the folder is missing, and
        // its failure ends in null.
        if (!folder.isDirectory() && !folder.mkdirs()) return null;
        // The name is the current time in milliseconds, so the files sort in the order they were
        // taken.
        return new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    static void OpenGallery(Activity activity) {
        // The intent has only a MIME type and no data URI, so the system picks an app that views
        // images.
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setType("image/*"));
    }

    // ---------------- Ads

    /** Where consent is still demanded, only non-personalised ads are asked for. */
    static void createAd(Activity activity, InterstitialAdLoadCallback loadCallback, boolean consentDemanded) {
        AdRequest.Builder request = new AdRequest.Builder();
        if (consentDemanded) {
            Bundle extras = new Bundle();
            // npa set to 1 asks for non-personalised ads.
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // Loading is asynchronous; the ad, or the failure, reaches the caller through
        // loadCallback.
        InterstitialAd.load(activity, AD_UNIT_ID, request.build(), loadCallback);
    }

    static boolean interstitialIsLoaded() {
        return interstitial != null;
    }

    static void showAdWhenLoaded(Activity activity) {
        // An ad is shown only when it is loaded and not cancelled; otherwise the call does
        // nothing.
        if (interstitialIsLoaded() && !interstitialCanceled) interstitial.show(activity);
    }
}

/*
 * Robolectric tests that walk SplashExt through its permission steps: camera under request code
 * 101, storage under 102, then the write-settings screen under 103, after which a countdown
 * reveals the start button. Instead of showing system prompts, each test feeds the activity's
 * answers by calling onRequestPermissionsResult and onActivityResult directly. It then checks the
 * screens started for result, the toasts and the dialog held in the static App.alertDialog. Clicks
 * and posted callbacks only run once the main looper is idled, so assertions that depend on them
 * come after an idle.
 */
package com.renteno.selfieflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashExtTest {
    /**
     * The test application, used to grant permissions, seed preferences and resolve the string
     * resources that the assertions compare against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // App.alertDialog is static, so it is cleared after every test so that an earlier test's
        // dialog cannot satisfy or break a later assertion.
        App.alertDialog = null;
    }

    /**
     * A grant-results array with one entry, matching a request for a single permission.
     */
    private static int[] answer(int result) {
        return new int[]{result};
    }

    /**
     * Reads the shared static dialog, so a call when no dialog was set fails with a
     * NullPointerException rather than an assertion message.
     */
    private void assertDialog(int messageId) {
        assertTrue(App.alertDialog.isShowing());
        assertEquals(app.getString(messageId), shadowOf(App.alertDialog).getMessage().toString());
    }

    /**
     * Each call pops the next started-for-result intent, so calls must follow the order in which
     * the activity opened its screens.
     */
    private void assertScreen(Activity activity, String action, int code) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        assertEquals("package:" + app.getPackageName(), screen.intent.getDataString());
        assertEquals(code, screen.requestCode);
    }

    /** Camera granted, saving and brightness asked before: the splash starts its countdown at once. */
    private SplashExt readySplash() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The flags are written before the activity is built, so its setup already sees that
        // saving and brightness were asked about.
        app.getSharedPreferences("USTAWIENIA", Context.MODE_PRIVATE).edit()
                .putBoolean("pozwolenie_zapis_zapytano", true).putBoolean("pozwolenie_jasnosc_zapytano", true).commit();
        return Robolectric.setupActivity(SplashExt.class);
    }

    @Test
    public void launchShowsPermissionsHidesStartAndAsksForCamera() {
        SplashExt splash = Robolectric.setupActivity(SplashExt.class);
        shadowOf(Looper.getMainLooper()).idle(); // the consent update and the ad load fail: no service here

        assertEquals(View.GONE, splash.findViewById(R.id.button_start).getVisibility());
        assertFalse(((Switch) splash.findViewById(R.id.switch_using)).isChecked());
        assertFalse(((Switch) splash.findViewById(R.id.switch_saving)).isChecked());
        // App ops are left at their default here, and the brightness switch comes up checked.
        assertTrue(((Switch) splash.findViewById(R.id.switch_brightness)).isChecked());
        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Only the camera is asked for at launch; storage (102) follows only after the camera
        // answer.
        assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertNull(App.interstitial);
    }

    @Test
    public void permissionWalkEndsInCountdownThatShowsStart() throws InterruptedException {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write settings is set to errored so that the walk reaches the write-settings screen and
        // request 103.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SplashExt splash = Robolectric.setupActivity(SplashExt.class);

        // The grant is made before the answer is delivered, so a permission check inside the
        // handler agrees with the result array.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, answer(PackageManager.PERMISSION_GRANTED));
        assertEquals(102, shadowOf(splash).getLastRequestedPermission().requestCode);

        splash.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, answer(PackageManager.PERMISSION_DENIED));
        // The asked flag is stored once storage was asked about, which is what readySplash seeds
        // to skip this step.
        assertTrue(app.getSharedPreferences("USTAWIENIA", Context.MODE_PRIVATE).getBoolean("pozwolenie_zapis_zapytano", false));
        assertScreen(splash, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 102); // denied for good: granted by hand
        assertDialog(R.string.permission_denied_settings);

        // The earlier details screen was already popped at 93, so the next one started must be the
        // write-settings screen.
        App.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen(splash, Settings.ACTION_MANAGE_WRITE_SETTINGS, 103);
        // Even a cancelled return from that screen ends the walk; start stays hidden until the
        // countdown runs out.
        splash.onActivityResult(103, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, splash.findViewById(R.id.button_start).getVisibility());

        // The wait is 7 s of real time before idling; start becomes visible only after it.
        Thread.sleep(7000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button_start).getVisibility());
    }

    @Test
    public void deniedOrEmptyCameraAnswerShowsRationaleThatWaitsAcrossPause() {
        ActivityController<SplashExt> controller = Robolectric.buildActivity(SplashExt.class).setup();
        SplashExt splash = controller.get();

        // An empty answer is handled like a denial and brings up the same rationale dialog.
        splash.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertDialog(R.string.permission_denied_camera);
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, answer(PackageManager.PERMISSION_DENIED));
        assertDialog(R.string.permission_denied_camera);

        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // Pausing dismisses the dialog, and resuming brings the same dialog back without a new
        // camera request.
        controller.pause();
        assertFalse(App.alertDialog.isShowing());
        controller.resume();
        assertDialog(R.string.permission_denied_camera);
        assertSame(asked, shadowOf(splash).getLastRequestedPermission()); // no request stacked on the dialog

        // Confirming the rationale shows a toast, opens the app details screen under the camera
        // code 101 and clears App.alertDialog.
        App.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.grant_manually), ShadowToast.getTextOfLatestToast());
        assertScreen(splash, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 101);
        assertNull(App.alertDialog);
    }

    @Test
    public void switchesPressedByUserDenyByHandOrAsk() {
        SplashExt splash = readySplash();
        Switch camera = splash.findViewById(R.id.switch_using);
        assertTrue(camera.isChecked());
        // Setting the switches from the current grants during setup counts as no user action.
        assertNull(shadowOf(splash).getNextStartedActivityForResult()); // syncing the switches opened nothing

        // Only pressed switches act; unchecking the granted camera cannot revoke it, so the user
        // is sent to app details with a toast.
        camera.setPressed(true);
        camera.setChecked(false);
        assertEquals(app.getString(R.string.deny_manually), ShadowToast.getTextOfLatestToast());
        assertScreen(splash, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 101);

        Switch saving = splash.findViewById(R.id.switch_saving);
        saving.setPressed(true);
        // Checking saving asks for storage under 102.
        saving.setChecked(true);
        assertEquals(102, shadowOf(splash).getLastRequestedPermission().requestCode);
    }

    @Test
    public void policyButtonShowsPrivacyNote() {
        SplashExt splash = readySplash();
        splash.findViewById(R.id.button_policy).performClick();
        assertDialog(R.string.text_privatepolicy);
        assertEquals(app.getString(R.string.title_privatepolicy), shadowOf(App.alertDialog).getTitle().toString());
    }

    @Test
    public void startButtonOpensSelfieAndFinishesSplash() {
        SplashExt splash = readySplash();
        // Start opens Selfie and finishes the splash, so back does not return to it.
        splash.findViewById(R.id.button_start).performClick();
        assertEquals(Selfie.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

/*
 * Runs a splash screen that leads the user through camera, storage-write and system-settings-write
 * permissions before opening the Selfie activity. onCreate loads the stored "asked" flags, starts
 * an interstitial ad load and wires the switches. onResume then runs the permission routine, which
 * rechecks grants, syncs the switches and asks for the next missing permission in a fixed order:
 * camera, storage, settings. Results come back through onRequestPermissionsResult or
 * onActivityResult, which save the flags to SharedPreferences and rerun the routine. The start
 * button appears when the ad loads or six seconds after all three steps are settled.
 */
package com.renteno.selfieflash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;

import java.util.Timer;
import java.util.TimerTask;

public class SplashExt extends Activity {
    /**
     * Refreshed by each sprawdzUprawnienia call; uruchom and the welcome sequence both test it
     * before moving on.
     */
    private boolean pozwolenie_kamera;//ZAUWAŻ ŻE KAMERA TO JEDYNY UPRAWNIENIE KONIECZNE.
    private boolean pozwolenie_zapis;
    /**
     * The _zapytano flags record that the user was asked, not that access was granted. They are
     * saved under keys of the same name in the USTAWIENIA preferences.
     */
    private boolean pozwolenie_zapis_zapytano;
    private boolean pozwolenie_jasnosc_zapytano;
    private boolean pozwolenie_jasnosc;

    /**
     * Created once in wczytajZapisaneDane and reused for every apply, so that method must run
     * before any result callback writes through it.
     */
    private SharedPreferences.Editor edit;
    /**
     * Created in onCreate so that cancel() in rozpocznijOdliczanieSplash and uruchom always has an
     * object to act on.
     */
    private Timer waitTimer;
    private InterstitialAd interstitial;
    private Consent consent;
    private SplashExt activity;
    /**
     * Milliseconds, passed straight to Timer.schedule.
     */
    private final int czas = 6000; // JAK DŁUGO CZEKAMY PRZED POKAZANIEM PRZYCISKU START
    private Button startButton;
    private ProgressBar progressBar;
    private Switch switchCamera;
    private Switch switchSaving;
    private Switch switchBrightness;
    private ImageButton buttonPolicy;

    private final boolean debugLogs = false;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.splash_extended);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        consent = new Consent(this);//debugowanie zgody osobowych
        consent.setDebug();
        consent.setParams(true, false);
        consent.requestConsentInfoUpdate();
        // True when consent status is REQUIRED or UNKNOWN right after the update request; the
        // value is handed to App.createAd.
        boolean consentDemanded =
                consent.consentInformation.getConsentStatus()== ConsentInformation.ConsentStatus.REQUIRED ||
                        consent.consentInformation.getConsentStatus()== ConsentInformation.ConsentStatus.UNKNOWN;

        // Must run before anything that writes through edit or tests the _zapytano flags.
        wczytajZapisaneDane();

        waitTimer = new Timer();

        App.interstitialCanceled = false;
        App.createAd(this, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // The ad is kept on App.interstitial; onAdShowedFullScreenContent clears it,
                    // so an ad that has been shown is not kept there.
                    App.interstitial = interstitialAd;
                    App.interstitial.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Log.d("TAG", "The ad was dismissed.");
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    Log.d("TAG", "The ad failed to show.");
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    App.interstitial = null;
                                    Log.d("TAG", "The ad was shown.");

                                }
                            });
                    // A loaded ad reveals the start button at once, without waiting for the
                    // permission countdown.
                    showStartButton();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.i(App.debugTAG, loadAdError.getMessage());
                    // On failure the button stays hidden until the countdown in
                    // rozpocznijOdliczanieSplash shows it.
                    App.interstitial = null;
                }
            },consentDemanded);

        wczytajElementyWidoku();

    }

    private void showStartButton() {
        startButton.setVisibility(View.VISIBLE);
    }

    /**
     * The order matters: grants are rechecked first, so the switches and the welcome sequence both
     * see current values.
     */
    private void rutynaUprawnien() {
        sprawdzUprawnienia();
        dostosujPrzelaczniki();
        nadajUprawnieniaPowitalne();
    }

    /**
     * Settings access is checked through App.czyPrzyznanoUprawnienia rather than
     * checkSelfPermission. The asked flags are only ever set to true here, never cleared, so a
     * permission that is already granted never triggers a prompt.
     */
    private void sprawdzUprawnienia() {
        boolean camera_allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean write_allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean brightness_allowed = App.czyPrzyznanoUprawnienia(getApplicationContext(), Manifest.permission.WRITE_SETTINGS);
        pozwolenie_kamera = camera_allowed;
        pozwolenie_zapis = write_allowed;
        pozwolenie_jasnosc = brightness_allowed;
        if(write_allowed) pozwolenie_zapis_zapytano = true;
        if(brightness_allowed) pozwolenie_jasnosc_zapytano = true;
    }

    private void wczytajElementyWidoku() {
        startButton = findViewById(R.id.button_start);
        // Hidden unless an ad is already loaded; otherwise the ad callback or the countdown
        // reveals it.
        if (!App.interstitialIsLoaded()) startButton.setVisibility(View.GONE);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uruchom();
            }
        });
        progressBar = findViewById(R.id.progressBar);
        switchCamera = findViewById(R.id.switch_using);
        switchSaving = findViewById(R.id.switch_saving);
        switchBrightness = findViewById(R.id.switch_brightness);
        buttonPolicy = findViewById(R.id.button_policy);
        buttonPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPolicyInfo();
            }
        });

        // Below API 23 permissions are granted at install time, so the switches are shown but
        // cannot be toggled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            switchCamera.setEnabled(false);
            switchSaving.setEnabled(false);
            switchBrightness.setEnabled(false);
        }else {
            switchCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked in dostosujPrzelaczniki also fires this listener; the isPressed
                    // guard ignores those programmatic changes so that syncing the switches does
                    // not start requests.
                    if (!buttonView.isPressed()) return;
                    // Switching off goes to the screen opened by reagujNaPrzelacznik; switching on
                    // requests the permission with the same code the welcome sequence uses.
                    reagujNaPrzelacznik(Manifest.permission.CAMERA, isChecked);
                    if (isChecked) nadajUprawnieniaKamera();
                }
            });

            switchSaving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!buttonView.isPressed()) return;
                    reagujNaPrzelacznik(Manifest.permission.WRITE_EXTERNAL_STORAGE, isChecked);
                    if (isChecked) nadajUprawnieniaZapis();
                }
            });
            switchBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!buttonView.isPressed()) return;
                    reagujNaPrzelacznik(Manifest.permission.WRITE_SETTINGS, isChecked);
                    if (isChecked) nadajUprawnieniaJasnosc();
                }
            });

        }

    }

    private void showPolicyInfo() {
        App.showInfoDialog(this, getString(R.string.title_privatepolicy), this.getResources().getString(R.string.text_privatepolicy));
    }

    /**
     * Acts only when the switch is turned off and opens App's permission screen for result with
     * the deny_manually text.
     */
    private void reagujNaPrzelacznik(String uprawnienie, boolean isChecked) {
        if (!isChecked) App.StartPermissionActivityForResult(activity, uprawnienie, R.string.deny_manually);
    }

    private void dostosujPrzelaczniki() {
        switchCamera.setChecked(pozwolenie_kamera);
        switchSaving.setChecked(pozwolenie_zapis);
        switchBrightness.setChecked(pozwolenie_jasnosc);
    }

    @SuppressLint("ApplySharedPref")
    private void wczytajZapisaneDane() {
        SharedPreferences prefs = getSharedPreferences("USTAWIENIA", MODE_PRIVATE);
        edit = prefs.edit();

        pozwolenie_zapis_zapytano = prefs.getBoolean("pozwolenie_zapis_zapytano", false);
        pozwolenie_jasnosc_zapytano = prefs.getBoolean("pozwolenie_jasnosc_zapytano", false);
    }

    /**
     * Asks for at most one permission per call and then returns; the next one is asked when the
     * result callback reruns rutynaUprawnien. For example, with camera granted and neither flag
     * set, it sends request 102. Its result sets the storage flag and reruns the routine, which
     * then asks for settings.
     */
    private void nadajUprawnieniaPowitalne() {

        if (powitalneUprawnieniaZalatwione())
        {
            Log.e("Solash", " powitalneUprawnieniaZalatwione");
            rozpocznijOdliczanieSplash();

            return;
        }

        if (!pozwolenie_kamera) {
            nadajUprawnieniaKamera();
            return;
        }

        if (!pozwolenie_zapis_zapytano) {
            nadajUprawnieniaZapis();
            return;
        }

        if (!pozwolenie_jasnosc_zapytano) {
            nadajUprawnieniaJasnosc();
            return;
        }

        Log.e("Solash",
                " \t koniec funkcji " +
                "pozwolenieJsnoscZapytano:"+pozwolenie_jasnosc_zapytano +
                " \tpozwolenieZapisZapytano:"+ pozwolenie_zapis_zapytano);

        if (powitalneUprawnieniaZalatwione())
        {
            rozpocznijOdliczanieSplash();
        }
    }

    /**
     * On API 23 and above, settings access goes through App.specialPermissionDialog; on older
     * versions it is a normal request with code 103, which is handled in
     * onRequestPermissionsResult.
     */
    private void nadajUprawnieniaJasnosc() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            App.specialPermissionDialog(activity, Manifest.permission.WRITE_SETTINGS, R.string.permission_denied_settings);
        }else {
            ActivityCompat.requestPermissions(SplashExt.this, new String[]{Manifest.permission.WRITE_SETTINGS}, 103);
        }
    }

    private void nadajUprawnieniaZapis() {
        // Code 102 must match the case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(SplashExt.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
    }

    private void nadajUprawnieniaKamera() {
        // Code 101 is handled by the camera case in onRequestPermissionsResult.
        App.zapytajOuprawnienia(this, Manifest.permission.CAMERA, 101);
    }



    /**
     * Becomes true once camera access is granted and the other two permissions have each been
     * asked at least once, whether or not they were granted.
     */
    private boolean powitalneUprawnieniaZalatwione() {

        return pozwolenie_kamera  &&
                pozwolenie_zapis_zapytano &&
                pozwolenie_jasnosc_zapytano;
    }

    public void KURWA(){
        Log.e("Solash", " \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA \t\tKURWA ");
    }

    /**
     * Starts the countdown that shows the start button once the welcome permissions are settled.
     */
    private void rozpocznijOdliczanieSplash() {

        // The earlier countdown is cancelled before a new Timer is created, so only one runs.
        waitTimer.cancel();
        waitTimer = new Timer();

        // schedule throws IllegalStateException on a cancelled Timer; it is caught here and only
        // printed.
        try {
            Log.e("Solash", " TIMER  \tschedule \tnew TimerTask()");
            waitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so the view change is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                showStartButton();
                        }
                    });
                }
            }, czas);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void uruchom() {
        if (pozwolenie_kamera) {   //PARANOIDALNE PYTANIE, NIE POWINNO TU DOJŚĆ NIC UPRAWNIEŃ I UAKTYWNIĆ PRZYCISKU
            // Cancelling stops a pending countdown task from touching this activity after finish.
            waitTimer.cancel();
            // finish() removes the splash from the back stack, so Back from Selfie does not return
            // here.
            startActivity(new Intent(SplashExt.this, Selfie.class));
            finish();
        }
    }

    @Override
    public void onPause() {
        // App's dialog is dismissed here and shown again in onResume.
        App.dialogDismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        App.dialogShow();
        // The routine runs only when App holds no alert dialog, so a rationale dialog on screen is
        // not followed by a new request.
        if (App.alertDialog == null) {
            rutynaUprawnien();
        }

        App.interstitialIsLoaded();

    }

    @Override
    public void onStart() {
        super.onStart();

        App.interstitialIsLoaded();

    }

    @Override
    public void onStop() {
        activity.isFinishing();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,data);

        // Any return with code 103 marks settings as asked, whatever resultCode is, so the
        // sequence does not ask again.
        if (requestCode == 103){
            pozwolenie_jasnosc_zapytano = true;

            edit.putBoolean("pozwolenie_jasnosc_zapytano", pozwolenie_jasnosc_zapytano);
            edit.apply();
        }

        // After any activity result, grants are rechecked; without camera access a rationale is
        // shown instead of continuing the sequence.
        sprawdzUprawnienia();

        if (!pozwolenie_kamera) {
            App.showRationale(activity, Manifest.permission.CAMERA, R.string.permission_denied_camera, true, R.string.grant_manually);
        } else {
            dostosujPrzelaczniki();
            nadajUprawnieniaPowitalne();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // An empty result array is treated as a camera denial; the storage and settings
                // cases return silently instead.
                if ( !(grantResults.length > 0) ) {
                    App.showRationale(activity, Manifest.permission.CAMERA, R.string.permission_denied_camera, true, R.string.grant_manually);
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rutynaUprawnien();
                } else {
                    // The two branches differ only in the fourth argument to showRationale, which
                    // is true when the system would no longer show its own rationale after this
                    // denial.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        App.showRationale(activity, permissions[0], R.string.permission_denied_camera, true, R.string.grant_manually);
                    }  else {
                        App.showRationale(activity, permissions[0], R.string.permission_denied_camera, false, R.string.grant_manually);
                    }
                }
                break;
            }
            case 102: {
                if (grantResults.length == 0) return;

                // Storage is marked as asked even when it is denied, so the welcome sequence moves
                // on to settings instead of asking again.
                pozwolenie_zapis_zapytano = true;
                edit.putBoolean("pozwolenie_zapis_zapytano", pozwolenie_zapis_zapytano);
                edit.apply();

                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // A denial with no rationale available sends the user to App's permission
                    // screen with the grant_manually text.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        App.StartPermissionActivityForResult(activity, permissions[0], R.string.grant_manually);
                    }
                }

                rutynaUprawnien();
                break;
            }
            case 103: {
                if (grantResults.length == 0) return;

                // The runtime path for code 103, used below API 23, saves the same flag and key as
                // onActivityResult.
                pozwolenieJasnoscZapytano();

                rutynaUprawnien();
                break;
            }
        }

    }

    private void pozwolenieJasnoscZapytano() {
        pozwolenie_jasnosc_zapytano = true;

        edit.putBoolean("pozwolenie_jasnosc_zapytano", pozwolenie_jasnosc_zapytano);
        edit.apply();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only logs the new orientation; the layout is not reloaded here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.e("ZOOMIN+", ("\t\t SPLASH newConfig.orientation"));
        }
    }
}

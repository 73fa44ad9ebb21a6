/*
 * Wraps the User Messaging Platform's consent information for one activity. Callers build the
 * request parameters, optionally with debug settings that place the device in the EEA, and then
 * ask for an update whose outcome is only logged. The calls go in the order setDebug (when
 * debugging), then setParams, then requestConsentInfoUpdate, because each one uses the field the
 * previous one sets.
 */
package com.renteno.selfieflash;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/** Asks the consent SDK whether personalised ads need the user's consent. */
class Consent {
    /**
     * Left open to callers, which read the consent status from it after an update.
     */
    final ConsentInformation consentInformation;
    private final Activity activity;
    private ConsentDebugSettings debugSettings;
    private ConsentRequestParameters params;

    Consent(Activity activity) {
        this.activity = activity;
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    }

    /** Debug settings that place the device in the EEA, where consent is asked for. */
    void setDebug() {
        debugSettings = new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA).build();
    }

    void setParams(boolean debug, boolean underAgeOfConsent) {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(underAgeOfConsent);
        // Uses what setDebug last built, so setDebug must run first when debug is true.
        if (debug) builder.setConsentDebugSettings(debugSettings);
        params = builder.build();
    }

    void requestConsentInfoUpdate() {
        // The result is only logged; the updated status stays in consentInformation for callers to
        // read.
        consentInformation.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Log.i(App.debugTAG, "Consent status: " + consentInformation.getConsentStatus());
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.i(App.debugTAG, "Consent update failed: " + formError.getMessage());
                    }
                });
    }
}

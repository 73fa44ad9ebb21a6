// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: no consent service is reached.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    /** The status stays UNKNOWN: each update is answered, on the main thread, through its failure listener. */
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public int getConsentStatus() {
                return ConsentStatus.UNKNOWN;
            }

            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener onSuccess, final OnConsentInfoUpdateFailureListener onFailure) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onFailure.onConsentInfoUpdateFailure(new FormError("No consent service is reachable"));
                    }
                });
            }
        };
    }
}

// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: no consent service is reached.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public interface DebugGeography {
        int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static class Builder {
        public Builder(Context context) {}

        /**
         * The geography is dropped here, whereas the real builder applies it.
         */
        public Builder setDebugGeography(int debugGeography) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}

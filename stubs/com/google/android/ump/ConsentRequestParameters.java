// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: no consent service is reached.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        /**
         * Here the tag is dropped; the real builder keeps it in the parameters it builds.
         */
        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

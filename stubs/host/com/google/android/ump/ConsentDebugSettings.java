/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), which is not served
 * here: only the members that CmpService calls. It answers at once: the consent information
 * update succeeds, no consent form is required, a form closes with no error, nothing is stored.
 */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    private ConsentDebugSettings() {}

    public interface DebugGeography {
        int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static class Builder {
        public Builder(Context context) {}

        /**
         * The geography is ignored, so no debug region takes effect, unlike the library's builder.
         */
        public Builder setDebugGeography(int geography) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}

// Stand-in for the MoPub SDK (its ad server is gone): initializing completes at once.
package com.mopub.common;

import android.content.Context;

public final class MoPub {

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }
}

// Stand-in for MoPub's initialization listener (its ad server is gone).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}

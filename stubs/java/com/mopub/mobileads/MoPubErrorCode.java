// Stand-in for MoPub's error codes (its ad server is gone).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}

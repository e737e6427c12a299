// Stand-in for the MoPub ads SDK's error codes: the only one the stand-in reports is NO_FILL.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * The SDK's enum has many more codes.
     */
    NO_FILL
}

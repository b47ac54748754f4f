// Stand-in for the InMobi SDK class com.inmobi.androidsdk.IMAdRequest (not the real SDK): only its ErrorCode type
// is named by the code (IMAdListener.onAdRequestFailed). The stand-in never fails a request.
package com.inmobi.androidsdk;

public class IMAdRequest {

    /** Why a request failed. */
    public enum ErrorCode {
        NO_FILL
    }
}

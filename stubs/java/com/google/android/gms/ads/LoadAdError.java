/* Stand-in for the Google Mobile Ads SDK (see MobileAds): why an ad did not load. */
package com.google.android.gms.ads;

public class LoadAdError {
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "{ \"Code\": " + code + ", \"Message\": \"" + message + "\" }";
    }
}

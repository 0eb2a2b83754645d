/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here and is not rebuilt: it lets
 * AdsPlugin run. It shows plain placeholders and reaches no ad server.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private static final String VERSION = "0.0.0-standin";

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    public static String getVersion() {
        return VERSION;
    }
}

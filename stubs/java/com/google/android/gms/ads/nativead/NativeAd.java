/* Stand-in for the Google Mobile Ads SDK (see MobileAds): only named by AdsPlugin. */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}

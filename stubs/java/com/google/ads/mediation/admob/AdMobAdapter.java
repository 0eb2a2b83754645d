/* Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds): the key of network extras. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

/*
 * Stand-in for the Google Mobile Ads SDK (see MobileAds): a banner view that shows a plain
 * placeholder, one solid shape at the ad's size with the word "Ad", once its ad has loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        AdRequest.load(adUnitId, () -> {
            if (adListener == null) return;
            removeAllViews();
            int width = adSize.width > 0 ? toPixels(adSize.width) : LayoutParams.MATCH_PARENT;
            addView(placeholder(), new LayoutParams(width, toPixels(adSize.height > 0 ? adSize.height : 50)));
            adListener.onAdLoaded();
        }, error -> {
            if (adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** A destroyed view hears no more of its ad. */
    public void destroy() {
        adListener = null;
    }

    private TextView placeholder() {
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(0xFFFFD54F);
        return ad;
    }

    private int toPixels(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}

/*
 * Exercises AdsPlugin through AppHost: banners placed under the web view and their hide, show and
 * removal, load failures and their timed retry, the collapsible request extras, interstitials, and
 * the exit dialog with its ad. Banner checks reach the views through bannerLayout, which expects
 * the plugin to have made a LinearLayout the first child of the activity's content view. The tests
 * use ca-app-pub-1/2 as a unit that loads and not-a-unit as one that fails.
 */
package com.galdevia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galdevia.invoice.AppHost;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsPluginTest {
    private static final String BANNER = "[{\"adUnitId\": \"ca-app-pub-1/2\"}]";

    /**
     * Used only after banner_init, once the plugin has wrapped the web view in the layout this
     * casts to.
     */
    private static LinearLayout bannerLayout(AppHost host) {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        return (LinearLayout) content.getChildAt(0);
    }

    @Test
    public void initAnswersTheSdkVersion() {
        // init answers with a string payload, the ads SDK's version.
        assertEquals("s0.0.0-standin", new AppHost().last("AdsPlugin", "init", "[]"));
    }

    @Test
    public void aLoadedBannerStandsUnderTheWebViewInAVerticalLayout() {
        AppHost host = new AppHost();
        // A single success message with the keep flag 0: the banner answers once, when its load
        // ends.
        assertEquals(List.of("S01 AdsPlugin1 sOK"), host.exec("AdsPlugin", "banner_init", BANNER));
        LinearLayout layout = bannerLayout(host);
        assertEquals(LinearLayout.VERTICAL, layout.getOrientation());
        // Exactly two children, in order: the web view on top, then the ad below it.
        assertEquals(2, layout.getChildCount());
        assertSame(host.webView, layout.getChildAt(0));
        assertTrue(layout.getChildAt(1) instanceof AdView);
    }

    @Test
    public void bannerHideShowAndRemove() {
        AppHost host = new AppHost();
        host.exec("AdsPlugin", "banner_init", BANNER);
        // The same view is kept across calls, so its visibility and its parent can be checked
        // after each action.
        View banner = bannerLayout(host).getChildAt(1);
        assertEquals("sOK", host.last("AdsPlugin", "banner_hide", "[]"));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("sOK", host.last("AdsPlugin", "banner_show", "[]"));
        assertEquals(View.VISIBLE, banner.getVisibility());

        assertEquals("sOK", host.last("AdsPlugin", "banner_remove", "[]"));
        assertEquals(1, bannerLayout(host).getChildCount());
        // Removal detaches the ad view itself, not only its place in the layout.
        assertEquals(null, banner.getParent());
        // A banner made again takes the removed one's place.
        host.exec("AdsPlugin", "banner_init", BANNER);
        assertTrue(bannerLayout(host).getChildAt(1) instanceof AdView);
    }

    @Test
    public void aFailedBannerAnswersAnErrorAndRetriesAfterTenMinutes() {
        AppHost host = new AppHost();
        // The load error after the fixed prefix varies, so only the prefix is checked.
        List<String> messages = host.exec("AdsPlugin", "banner_init", "[{\"adUnitId\": \"not-a-unit\"}]");
        assertTrue(messages.get(0), messages.get(0).startsWith("F09 AdsPlugin1 sError in load Banner: "));
        // Each load attempt logs "Init Banner": one now, two after ten minutes of main-looper
        // time, so the retry is posted on the main looper with that delay.
        assertEquals(1, ShadowLog.getLogsForTag("AdsPlugin").stream().filter(log -> log.msg.equals("Init Banner")).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(2, ShadowLog.getLogsForTag("AdsPlugin").stream().filter(log -> log.msg.equals("Init Banner")).count());
    }

    @Test
    public void useCollapsePutsTheCollapsibleExtrasOnTheRequest() {
        AppHost host = new AppHost();
        host.exec("AdsPlugin", "banner_init", "[{\"adUnitId\": \"ca-app-pub-1/2\", \"use_collapse\": true}]");
        // Reads the request the AdView holds and its network extras, which are keyed by adapter
        // class.
        Object request = ReflectionHelpers.getField(bannerLayout(host).getChildAt(1), "request");
        Map<Class<?>, Bundle> extras = ReflectionHelpers.getField(request, "networkExtras");
        // use_collapse asks for a bottom collapsible banner; the request id varies, so only its
        // presence is checked.
        assertEquals("bottom", extras.get(AdMobAdapter.class).getString("collapsible"));
        assertNotNull(extras.get(AdMobAdapter.class).getString("collapsible_request_id"));
    }

    @Test
    public void interstitialDismissalReachesTheKeptListener() {
        AppHost host = new AppHost();
        assertEquals("sOK", host.last("AdsPlugin", "interstitial_init", BANNER));
        // interstitial_dimiss sends nothing at once but keeps its callback, AdsPlugin2, for a
        // later dismissal.
        assertEquals(List.of(), host.exec("AdsPlugin", "interstitial_dimiss", "[]"));
        assertEquals("sOK", host.last("AdsPlugin", "interstitial_load", "[]"));
        // The show call, AdsPlugin4, succeeds once with keep 0; dismissing the ad then answers on
        // AdsPlugin2 with S11, success with the callback still kept.
        assertEquals(List.of("S01 AdsPlugin4 sOK", "S11 AdsPlugin2 sOK"), host.exec("AdsPlugin", "interstitial_show", "[]", "dismiss"));
    }

    @Test
    public void interstitialLoadAndShowAnswerErrorsWhenNoAdIsReady() {
        AppHost host = new AppHost();
        host.exec("AdsPlugin", "interstitial_init", "[{\"adUnitId\": \"not-a-unit\"}]");
        // With a unit that fails, load sends back exactly one failure message.
        List<String> messages = host.exec("AdsPlugin", "interstitial_load", "[]");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("F09 AdsPlugin2 sError in load interstitial: "));
        // No ad loaded, so the third call's show fails at once with a fixed text.
        assertEquals(List.of("F09 AdsPlugin3 sThe interstitial ad wasn't ready yet."), host.exec("AdsPlugin", "interstitial_show", "[]"));
    }

    @Test
    public void dialogExitAnswersOutYesOrNo() throws Exception {
        AppHost host = new AppHost();
        String open = "[{\"action\": \"open\", \"message\": \"Leave?\", \"button_yes\": \"Yes\", \"button_no\": \"No\"}]";
        // With no exit ad prepared, open answers OUT straight away.
        assertEquals("sOUT", host.last("AdsPlugin", "dialog.exit", open));

        assertEquals("sOK", host.last("AdsPlugin", "dialog.exit", "[{\"action\": \"prepare\", \"adUnitId\": \"ca-app-pub-1/3\"}]"));
        // After prepare, open sends nothing until the user answers, and the dialog holds the ad
        // inside panelAdView.
        assertEquals(List.of(), host.exec("AdsPlugin", "dialog.exit", open));
        ViewGroup panel = ShadowDialog.getLatestDialog().findViewById(com.galdevia.invoice.R.id.panelAdView);
        assertTrue(panel.getChildAt(0) instanceof AdView);
        // The yes button answers on AdsPlugin3, the callback of the open call.
        assertEquals(List.of("S01 AdsPlugin3 sYES"), host.answer("yes"));
        // Closing the dialog prepares the next exit ad.
        assertEquals(List.of("S01 AdsPlugin4 sNO"), host.exec("AdsPlugin", "dialog.exit", open, "no"));

        // dimiss leaves no prepared ad, so the next open answers OUT as it did before prepare.
        assertEquals("sOK", host.last("AdsPlugin", "dialog.exit", "[{\"action\": \"dimiss\"}]"));
        assertEquals("sOUT", host.last("AdsPlugin", "dialog.exit", open));
    }
}

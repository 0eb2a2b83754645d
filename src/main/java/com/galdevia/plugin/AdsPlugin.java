/*
 * Bridges Cordova JavaScript actions to the Google Mobile Ads SDK. It covers SDK start-up, an
 * adaptive banner placed under the WebView, one interstitial held between load and show, and a
 * medium-rectangle banner shown inside an exit confirmation dialog. The calls depend on state kept
 * in fields across actions, so order matters: interstitial_init must come before
 * interstitial_load, and interstitial_load before interstitial_show. dialog.exit with "prepare"
 * must run before an open, or the open answers "OUT" at once. A failed banner or interstitial load
 * schedules its own retry, and that retry carries no callback.
 */
package com.galdevia.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsPlugin extends CordovaPlugin {

	private static final String LOG_CLASS = "AdsPlugin";
	/**
	 * Null until banner_init runs. It is set back to null on a load failure and on removal, so the
	 * next init builds a new AdView.
	 */
	private AdView adBannerView;
	private AdView adBannerViewExit;
	/**
	 * Built once, on the first successful banner load, and kept after banner_remove so a later
	 * banner can join it again.
	 */
	private LinearLayout rootLinearLayoutBanner;
	private CordovaWebView cordovaWebView;
	/**
	 * Set by interstitial_init; interstitialLoad refuses to load while it is null.
	 */
	private String mInterstitialAdUnitId;
	/**
	 * Holds at most one loaded ad: set on load success, cleared on load failure and when shown.
	 */
	private InterstitialAd mInterstitialAd;
	/**
	 * Stored by interstitial_dimiss and answered with keep-callback results, so it can report
	 * every later dismissal.
	 */
	private CallbackContext mInterstitialCallbackContext;
	private NativeAd mNativeAdExit;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The WebView is kept so the banner layout can move its view into a new parent.
		this.cordovaWebView = webView;
	}

	/**
	 * Returns false for an unknown action so Cordova reports it. Each handled branch returns true
	 * and answers through callbackContext, often later from an SDK callback.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		if (action.equals("init")) {
			// Success is sent only once SDK initialization completes, and carries the SDK version
			// string.
			MobileAds.initialize(cordova.getActivity(), new OnInitializationCompleteListener() {
				@Override public void onInitializationComplete(InitializationStatus status) {
					callbackContext.success(MobileAds.getVersion().toString());
				}});
			return true;
		}
		
		if (action.equals("banner_init")) {
			bannerInit(args.getJSONObject(0), callbackContext);
			return true;
		}

		if (action.equals("banner_show")) {
			bannerShow(callbackContext);			
			return true;
		}
		
		if (action.equals("banner_hide")) {
			bannerHide(callbackContext);			
			return true;
		}
		
		// Removal is posted to the UI thread, so success goes out before the banner is actually
		// destroyed.
		if (action.equals("banner_remove")) {
			bannerRemove();
			callbackContext.success();
			return true;
		}
		
		// Only the ad unit id is stored here; no ad is requested until interstitial_load.
		if (action.equals("interstitial_init")) {
			interstitialInit(args.getJSONObject(0), callbackContext);
			callbackContext.success();
			return true;
		}

		if (action.equals("interstitial_load")) {
			interstitialLoad(callbackContext);
			return true;
		}

		if (action.equals("interstitial_show")) {
			interstitialShow(callbackContext);
			return true;
		}

		// Nothing is answered now; the context waits for dismissal events of loaded interstitials.
		if (action.equals("interstitial_dimiss")) {
			mInterstitialCallbackContext = callbackContext;
			return true;
		}

		// options.action picks the step: "prepare" loads the exit banner, "dimiss" destroys it,
		// and any other value, e.g. "open", shows the dialog.
		if (action.equals("dialog.exit")) {
			JSONObject options = args.getJSONObject(0);
			if (options.getString("action").equals("prepare")) {
				initDialogExit(options, callbackContext);
			} else if (options.getString("action").equals("dimiss")) {
				dimissDialogExit(callbackContext);
      } else {
        openDialogExit(options, callbackContext);
      }
			return true;
		}
		
		return false;
	}

	/**
	 * Builds and loads a banner only when none exists; otherwise it answers success at once.
	 * callbackContext is null on retries, so every use of it is guarded, and the real answer comes
	 * later from the listener.
	 */
	private void bannerInit(JSONObject options, final CallbackContext callbackContext) {

		Log.d(LOG_CLASS, "Init Banner");

		try {

			if (adBannerView == null) {

				adBannerView = new AdView(cordova.getActivity());
				AdSize adSize = this.getAdSize();
				adBannerView.setAdSize(adSize);
				adBannerView.setAdUnitId(options.getString("adUnitId"));
				adBannerView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError adError) {
						Log.d(LOG_CLASS, "Banner fail load: " + adError.toString());
						if (callbackContext != null) callbackContext.error("Error in load Banner: " + adError.toString());
						if (adBannerView != null) adBannerView.destroy();
						adBannerView = null;
						new Handler().postDelayed(new Runnable() {
							@Override public void run() {
								bannerInit(options, null);
							}
						}, 600000); // 10 minuta
					}

					@Override
					public void onAdLoaded() {

						Log.d(LOG_CLASS, "BANNER LOAD CALL");

						// The layout is built on the first successful load. The WebView is moved into a
						// vertical LinearLayout with weight 1, so the banner added after it keeps
						// its own height at the bottom.
						if (rootLinearLayoutBanner == null) {

							// Get the Cordova's top view (probably android.webkit.WebView)
							View view = cordovaWebView.getView();
							// Get the Cordova's top view parent
							ViewGroup parentView = (ViewGroup) cordovaWebView.getView().getParent();
							// Create a new LinearLayout
							rootLinearLayoutBanner = new LinearLayout(cordova.getActivity());
							// If the Cordova's top view parent is not the new LinearLayout
							if (parentView != rootLinearLayoutBanner) {
								// Remove Cordova's top view from its parent
								parentView.removeView(view);
								// Set the orientation of the new LinearLayout to vertical
								rootLinearLayoutBanner.setOrientation(LinearLayout.VERTICAL);
								// Set layout params of the new LinearLayout to: MATCH_PARENT and weight 0.0
								rootLinearLayoutBanner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F));
								// Set layout params of the Cordova's top view to: MATCH_PARENT and weight 1.0
								view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
								// Add the Cordova's top view to the new LinearLayout
								rootLinearLayoutBanner.addView(view);
								// Add the new LinearLayout to the Cordova's top view parent
								if (rootLinearLayoutBanner.getParent() != parentView) {
									// Detach the layout from any other parent first, since
									// Android's addView throws when the child already has a
									// parent.
									removeFromParentView(rootLinearLayoutBanner);
									parentView.addView(rootLinearLayoutBanner);
								}
							}
							// Remove the banner from its parent
							removeFromParentView(adBannerView);
							// Add the banner to the new LinearLayout
							rootLinearLayoutBanner.addView(adBannerView);

							// Any RelativeLayout children of the content view are raised above the
							// new layout, so they stay drawn over the WebView and the banner.
							ViewGroup rootView = cordova.getActivity().findViewById(android.R.id.content);
							if (rootView != null) {
								for (int i = 0; i < rootView.getChildCount(); i++) {
									View childView = rootView.getChildAt(i);
									if (childView instanceof RelativeLayout) {
										childView.bringToFront();
									}
								}
							}
						} else if (adBannerView.getParent() == null) {
							// A banner made again after banner_remove joins the layout built before.
							rootLinearLayoutBanner.addView(adBannerView);
						}

						// Success is sent only after a load; a retry with a null context loads
						// silently.
						if (callbackContext != null) callbackContext.success();
					}
				});

				AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

				// use_collapse is optional. Only when it is present and true is a
				// bottom-collapsible banner requested, and the random UUID gives each such request
				// its own id.
				if (options.has("use_collapse") && options.getBoolean("use_collapse")) {
					Bundle extras = new Bundle();
					extras.putString("collapsible", "bottom");
					extras.putString("collapsible_request_id", UUID.randomUUID().toString());
					adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				}

				// The ad request is posted to the UI thread.
				cordova.getActivity().runOnUiThread(() -> {
					adBannerView.loadAd(adRequestBuilder.build());
				});
			} else {
				// A banner already exists: answer success without loading again.
				if (callbackContext != null) callbackContext.success();
			}
			
		} catch (JSONException e) {
			Log.d(LOG_CLASS, "Banner exception JSON: " + e.getMessage());
			if (callbackContext != null) callbackContext.error("JSON Error " + e.getMessage());
		}
		catch (Exception e) {
			Log.d(LOG_CLASS, "Banner exception: " + e.getMessage());
			if (callbackContext != null) callbackContext.error("Error " + e.getMessage());
		}
	}

	/**
	 * Resumes and shows the banner only when it is GONE. Success is answered in every case, even
	 * when there is no banner.
	 */
	private void bannerShow(CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(() -> {
			if (adBannerView != null && adBannerView.getVisibility() == View.GONE) {
				adBannerView.resume();
				adBannerView.setVisibility(View.VISIBLE);
			}
			callbackContext.success();
		});
		
	}

	/**
	 * GONE frees the banner's height, so the weight-1 WebView fills the layout. Success is
	 * answered even when nothing was visible.
	 */
	private void bannerHide(CallbackContext callbackContext) {

		cordova.getActivity().runOnUiThread(() -> {
			if (adBannerView != null && adBannerView.getVisibility() == View.VISIBLE) {
				adBannerView.pause();
				adBannerView.setVisibility(View.GONE);
			}
			callbackContext.success();
		});
		
	}

	/**
	 * The short form only destroys the banner and never rebuilds it.
	 */
	private void bannerRemove() {
		bannerRemove(null, null);
	}
	
	/**
	 * Destroys the banner on the UI thread, then rebuilds it through bannerInit only when both
	 * options and callbackContext are given. When no banner exists, nothing happens and no
	 * callback is answered.
	 */
	private void bannerRemove(JSONObject options, CallbackContext callbackContext) {

		if (adBannerView != null) {

			cordova.getActivity().runOnUiThread(() -> {
				removeFromParentView(adBannerView);
				adBannerView.removeAllViews();
				adBannerView.destroy();
				adBannerView = null;
				if (options != null && callbackContext != null) bannerInit(options, callbackContext);
			});
		}
		
	}

	/**
	 * A missing adUnitId key answers a JSON error, and the stored id is left as it was.
	 */
	private void interstitialInit(JSONObject options, CallbackContext callbackContext) {
		
		try {
			mInterstitialAdUnitId = options.getString("adUnitId");
			callbackContext.success();
		}
		catch (JSONException e) {
			callbackContext.error("JSON Error " + e.getMessage());
		}

	}

	/**
	 * Needs mInterstitialAdUnitId. On success it stores the ad and hooks its dismissal callback.
	 * On failure it clears the ad and schedules a retry with a null context, so only the first
	 * caller gets the error.
	 */
	private void interstitialLoad(CallbackContext callbackContext) {

		try {

			if (mInterstitialAdUnitId != null) {

				AdRequest adRequest = new AdRequest.Builder().build();

				cordova.getActivity().runOnUiThread(() -> {
					InterstitialAd.load(cordova.getActivity(), mInterstitialAdUnitId, adRequest,
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd interstitialAd) {
							Log.d(LOG_CLASS, "InterstitialAd load");
							mInterstitialAd = interstitialAd;
							// Registered on each loaded ad, so every dismissal is sent to the
							// context stored by interstitial_dimiss, if any.
							mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
								@Override
								public void onAdDismissedFullScreenContent() {
									Log.d(LOG_CLASS, "InterstitialAd dimiss");
									if (mInterstitialCallbackContext != null) {
										PluginResult result = new PluginResult(PluginResult.Status.OK);
										result.setKeepCallback(true);
										mInterstitialCallbackContext.sendPluginResult(result);
									}
								}
							});
							if (callbackContext != null) callbackContext.success();
						}

						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							Log.d(LOG_CLASS, "InterstitialAd fail load: " + loadAdError.toString());
							mInterstitialAd = null;
							if (callbackContext != null) callbackContext.error("Error in load interstitial: " + loadAdError.toString());
							new Handler().postDelayed(new Runnable() {
								@Override public void run() {
									interstitialLoad(null);
								}
							}, 600000); // 10 minuta
						}
					});
				});
			} else {
				Log.d(LOG_CLASS, "Call load InterstitialAd without init adUnitId");
				if (callbackContext != null) callbackContext.error("Call load InterstitialAd without init adUnitId");
			}
		}
		catch (Exception e) {
			Log.d(LOG_CLASS, "Interstitial exception: " + e.getMessage());
			if (callbackContext != null) callbackContext.error("Error " + e.getMessage());
		}

	}

	private void interstitialShow(CallbackContext callbackContext) {
		
		// Shows only an ad that has already loaded, once, as an ad shows only once. Otherwise it
		// logs and answers an error.
		if (mInterstitialAd != null) {
			// The field is copied and cleared before posting, so a second show call made before
			// the UI thread runs gets an error instead of the same ad.
			InterstitialAd interstitialAd = mInterstitialAd;
			mInterstitialAd = null;
			cordova.getActivity().runOnUiThread(() -> {
				interstitialAd.show(cordova.getActivity());
				callbackContext.success();
			});
		} else {
			Log.d(LOG_CLASS, "The interstitial ad wasn't ready yet.");
			callbackContext.error("The interstitial ad wasn't ready yet.");
		}
		

	}

	/**
	 * Returns the former parent, or null when the view was not attached.
	 */
	private ViewGroup removeFromParentView(View view) {
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		if (viewGroup != null) viewGroup.removeView(view);
		return viewGroup;
	}

	// Pilverac funkcija za uzimanje dinamicke velicine banera
	private AdSize getAdSize() {

		// Converts the window width to dp for an adaptive anchored banner. For example, 1080 px at
		// density 2.625 gives (int) 411.43 = 411 dp. Any exception falls back to SMART_BANNER.
		try {
			// Determine the screen width (less decorations) to use for the ad width.
			DisplayMetrics outMetrics = cordova.getActivity().getResources().getDisplayMetrics();
			float widthPixels = outMetrics.widthPixels;
			
			// From API 30 on, the width comes from the current window bounds instead of the
			// display metrics.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				widthPixels = cordova.getActivity().getWindowManager().getCurrentWindowMetrics().getBounds().width();
			}
				
			float density = outMetrics.density;
			int adWidth = (int)(widthPixels / density);

			return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(cordova.getActivity(), adWidth);
		}
		catch (Exception e) {
			return AdSize.SMART_BANNER;
		}
	}

	/**
	 * Answers "OUT" at once when no exit banner was prepared. Otherwise it shows a dialog holding
	 * that banner. Yes answers "YES". No, or a dismissal, destroys the banner, prepares a new one
	 * with the same ad unit id, and answers "NO".
	 */
	private void openDialogExit(JSONObject options, CallbackContext callbackContext) {
		if (adBannerViewExit == null) {
			callbackContext.success("OUT");
		} else {
			cordova.getActivity().runOnUiThread(() -> {
				try {
					Activity activity = cordova.getActivity();
					String packageName = activity.getApplication().getPackageName();
					Resources resources = activity.getApplication().getResources();			
					AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					LayoutInflater inflater = activity.getLayoutInflater();
					// The layout and the panel id are looked up by name in the application's
					// package resources.
					View dialogLayout = inflater.inflate(resources.getIdentifier("ads_dialog_exit", "layout", packageName), null);
					LinearLayout panelAdView = dialogLayout.findViewById(dialogLayout.getResources().getIdentifier("panelAdView", "id", packageName));
					panelAdView.addView(adBannerViewExit);
					builder.setMessage(options.getString("message"));
					builder.setView(dialogLayout)
                  .setPositiveButton(options.getString("button_yes"), new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int id) {
                      callbackContext.success("YES");
										}})
									.setNegativeButton(options.getString("button_no"), new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int id) {
											try {
												// The ad unit id is saved into options before
												// destroy, because initDialogExit reads it from
												// there to prepare the next banner.
												options.put("adUnitId", adBannerViewExit.getAdUnitId());
												adBannerViewExit.removeAllViews();
												adBannerViewExit.destroy();
												adBannerViewExit = null;
												// initDialogExit gets the same context, so its load
												// listener may answer through it again later.
												initDialogExit(options, callbackContext);
												callbackContext.success("NO");
											} catch (Exception ex) {
												adBannerViewExit = null;
												callbackContext.error(ex.getMessage());
											}
										}
									})
									.setOnDismissListener(new DialogInterface.OnDismissListener() {
										// On dismissal it runs the same teardown and re-prepare
										// steps as the No button.
										@Override public void onDismiss(DialogInterface dialog) {
											try {
												options.put("adUnitId", adBannerViewExit.getAdUnitId());
												adBannerViewExit.removeAllViews();
												adBannerViewExit.destroy();
												adBannerViewExit = null;
												initDialogExit(options, callbackContext);
												callbackContext.success("NO");
											} catch (Exception ex) {
												adBannerViewExit = null;
												callbackContext.error(ex.getMessage());
											}
										}
									});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} catch (Exception ex) {
					// Missing message or button keys, or a failed layout lookup, end here as an
					// error.
					callbackContext.error(ex.getMessage());
				}
			});
		}
	}

	/**
	 * Builds a MEDIUM_RECTANGLE (300x250 dp) banner only when none exists and answers from its
	 * load listener. Unlike the main banner, a failed load is not retried and the view is kept.
	 */
	private void initDialogExit(JSONObject options, CallbackContext callbackContext) {
		try {
			if (adBannerViewExit == null) {
				adBannerViewExit = new AdView(cordova.getActivity());
				adBannerViewExit.setAdSize(AdSize.MEDIUM_RECTANGLE);
				adBannerViewExit.setAdUnitId(options.getString("adUnitId"));
				adBannerViewExit.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError adError) {
						Log.d(LOG_CLASS, "Banner fail load: " + adError.toString());
						callbackContext.error("Error in load Banner: " + adError.toString());
					}

					@Override
					public void onAdLoaded() {
						Log.d(LOG_CLASS, "BANNER LOAD CALL");
						callbackContext.success();
					}
				});

				AdRequest adRequest = new AdRequest.Builder().build();

				cordova.getActivity().runOnUiThread(() -> {
					adBannerViewExit.loadAd(adRequest);
				});
			} else {
        // Already prepared: answer success without a new request.
        callbackContext.success();
      }
		} catch (Exception ex) {
			callbackContext.error(ex.getMessage());
		}
	}

	/**
	 * Destroys any prepared exit banner on the calling thread and always answers success, even
	 * when nothing was prepared.
	 */
	private void dimissDialogExit(CallbackContext callbackContext) {
		if (adBannerViewExit != null) {
				adBannerViewExit.removeAllViews();
				adBannerViewExit.destroy();
				adBannerViewExit = null;
		}
		callbackContext.success();
	}

}

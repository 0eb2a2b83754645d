package com.galdevia.invoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts MainActivity under Robolectric and does the web page's part, as cordova.js does: enables
 * the bridge (gap_init, polling mode) and sends each call through Cordova's JS interface. Each
 * message Cordova sends back reads as "S01 callbackId payload": S for success or F for failure, 1
 * when the callback is kept, the status, then the payload (s for a string, JSON for an object).
 */
public class AppHost {
    public static final String START_PAGE = "file:///android_asset/www/index.html";
    // How Android's permission prompt is started and answers
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final CordovaWebView appView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final AtomicInteger running = new AtomicInteger();
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
        @Override
        public void execute(Runnable task) {
            running.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            running.decrementAndGet();
        }
    };
    private int callbackId = 0;

    public AppHost() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public AppHost(Intent launchIntent) {
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        appView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // The start page has loaded: Cordova's 20-second page-load timer, on its first thread pool, finds it so.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, START_PAGE, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, START_PAGE);
        // Plugins' work from here runs on a pool whose tasks settle() waits for.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "cordovaInterface"), "threadPool", pool);
        secret = Integer.parseInt(prompt("gap_init:0"));
    }

    /** Sends one call and returns the messages Cordova sent back to the page meanwhile. */
    public List<String> exec(String service, String action, String args) {
        return exec(service, action, args, null);
    }

    /**
     * As exec, then gives the user's answer to what the call opened: a file picker (the path of
     * the file picked, or cancel), a permission prompt (grant or deny), a dialog (yes, no or
     * dismiss).
     */
    public List<String> exec(String service, String action, String args, String answer) {
        List<String> messages = new ArrayList<>();
        try {
            unpack(bridge.exec(secret, service, action, service + (++callbackId), args), messages);
            messages.addAll(settle());
            if (answer != null) messages.addAll(answer(answer));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return messages;
    }

    /** The payload of the last message of a call. */
    public String last(String service, String action, String args) {
        List<String> messages = exec(service, action, args);
        return payload(messages.get(messages.size() - 1));
    }

    public static String payload(String message) {
        return message.split(" ", 3)[2];
    }

    /** Lets the main looper and Cordova's thread pool finish, then takes what waits for the page. */
    public List<String> settle() throws Exception {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (running.get() > 0) {
                Thread.sleep(5);
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        List<String> messages = new ArrayList<>();
        String packed;
        while ((packed = bridge.retrieveJsMessages(secret, false)) != null && unpack(packed, messages)) {
        }
        return messages;
    }

    /** Gives the user's answer (see exec) and returns the messages Cordova sent back meanwhile. */
    public List<String> answer(String answer) throws Exception {
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (started != null && REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            String[] names = started.intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
            boolean grant = answer.equals("grant");
            if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            shadowActivity.receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, names).putExtra(REQUEST_PERMISSIONS_RESULTS, results));
        } else if (started != null) {
            boolean cancel = answer.equals("cancel");
            Intent picked = cancel ? null : new Intent().setData(Uri.fromFile(new File(answer)));
            shadowActivity.receiveResult(started.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        } else if (dialog != null && dialog.isShowing()) {
            if (answer.equals("dismiss") || !(dialog instanceof AlertDialog)) {
                dialog.dismiss();
            } else {
                ((AlertDialog) dialog).getButton(answer.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        } else {
            throw new IllegalStateException("Nothing waits for the answer " + answer);
        }
        return settle();
    }

    /** Splits cordova's packed form ("length message" each, '*' when more wait); true when more wait. */
    private static boolean unpack(String packed, List<String> messages) {
        int at = 0;
        while (packed != null && at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(packed.substring(at, space));
            messages.add(packed.substring(space + 1, end));
            at = end;
        }
        return packed != null && packed.endsWith("*");
    }

    private String prompt(String defaultValue) {
        try {
            Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
            Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[] {receiverType}, (proxy, method, args) -> null);
            @SuppressWarnings({"unchecked", "rawtypes"})
            JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class, new ClassParameter(receiverType, receiver));
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, START_PAGE, "", defaultValue, result);
            return result.getStringResult();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

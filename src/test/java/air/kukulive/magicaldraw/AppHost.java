package air.kukulive.magicaldraw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Starts MainActivity as the launcher does and plays the WebView's part, for the tests and LaunchApp. */
class AppHost {
    static final String LOADING = "file:///android_asset/loading.html";

    /** Starts the activity with a fresh process's state and runs the main looper past its start-up delay. */
    static ActivityController<MainActivity> start(Intent intent) {
        MainActivity.historyList.clear();
        MainActivity.loadSuccess = false;
        MainActivity.webViewInited = false;
        MainActivity.nextPath = "";
        MainActivity.nextParams = "";
        MainActivity.currentUrl = "";
        MainActivity.networkErrorShown = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(600);
        return controller;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ShadowWebView web() {
        return shadowOf(MainActivity.webView);
    }

    /** The WebView's part once a page has loaded: it enters the WebView's history, then the client hears of it. */
    static void pageFinished(String url) {
        web().pushEntryToHistory(url);
        web().getWebViewClient().onPageFinished(MainActivity.webView, url);
        idle(100);
    }
}

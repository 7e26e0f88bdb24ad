package air.kukulive.magicaldraw;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Launches MainActivity as the launcher does (or with the
 * deep link in -Dlaunch.data), prints the URL the WebView is asked to load, plays the WebView's part
 * for loading.html and prints the page the app then opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        String data = System.getProperty("launch.data", "");
        Intent intent = data.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        AppHost.start(intent);
        System.out.println("WebView loads: " + AppHost.web().getLastLoadedUrl());
        AppHost.pageFinished(AppHost.LOADING);
        System.out.println("then opens:    " + AppHost.web().getLastLoadedUrl());
    }
}

/*
 * Checks which page MainActivity opens once the loading page finishes: each test stores a value in
 * the default preferences, starts the app through AppHost, plays the loading page's finish and
 * matches the next URL.
 */
package air.kukulive.magicaldraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startShowsLoadingPageThenTopPageWithUserId() {
        AppHost.prefs().edit().putString("userid", "u7").commit();
        AppHost.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(AppHost.LOADING, AppHost.web().getLastLoadedUrl());
        // The WebView must refuse mixed content on its pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, MainActivity.webView.getSettings().getMixedContentMode());

        AppHost.pageFinished(AppHost.LOADING);
        String url = AppHost.web().getLastLoadedUrl();
        // The t parameter is matched only as digits; version is 3900 and UID repeats the stored
        // userid u7.
        assertTrue(url, url.matches("https://app\\.example/app\\.index\\.php\\?t=\\d+&version=3900&UID=u7"));
    }

    @Test
    public void storedRoomHashOpensThatRoomFirst() {
        // A stored lasthash takes the place of the top page, so pchat.php opens with hash=h1
        // instead of index.php with a UID.
        AppHost.prefs().edit().putString("lasthash", "h1").commit();
        AppHost.start(new Intent(Intent.ACTION_MAIN));
        AppHost.pageFinished(AppHost.LOADING);
        String url = AppHost.web().getLastLoadedUrl();
        assertTrue(url, url.matches("https://app\\.example/app\\.pchat\\.php\\?t=\\d+&version=3900&hash=h1"));
    }
}

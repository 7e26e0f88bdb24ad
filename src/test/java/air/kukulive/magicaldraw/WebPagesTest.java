/*
 * Checks how MainActivity's WebViewClient and WebChromeClient handle pages: which links stay in
 * the WebView and which leave, what finished pages do to the action bar, banner and historyList,
 * the back key, network-error dialogs, load progress, JavaScript dialogs, the image file chooser
 * and the options menu. Each test starts from a launched app whose loading page has finished, and
 * calls the clients directly with the shadow WebView in place of a real one.
 */
package air.kukulive.magicaldraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private MainActivity activity;
    private ShadowActivity shadow;
    private WebView webView;
    private WebViewClient client;

    /**
     * Runs before each test; finishing the loading page first means the activity has already
     * loaded its own first page, so URL checks compare against that.
     */
    @Before
    public void startApp() {
        activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        shadow = shadowOf(activity);
        AppHost.pageFinished(AppHost.LOADING);
        webView = MainActivity.webView;
        client = AppHost.web().getWebViewClient();
    }

    @Test
    public void linksStayInAppOrLeaveByKind() {
        // A page on the app's host returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/app.mypage.php"));

        // Other hosts go to a Custom Tab, even when an app URL appears in their query.
        for (String link : new String[] {"https://other.example/", "https://other.example/?u=https://app.example/", "https://other.example/dummy/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent tab = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals(link, tab.getDataString());
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }

        // exopen=1 or extopen=1 sends an app URL to an intent without a Custom Tab session.
        for (String link : new String[] {"https://app.example/app.a.php?exopen=1", "https://app.example/app.a.php?extopen=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent browser = shadow.getNextStartedActivity();
            assertEquals(link, browser.getDataString());
            assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }

        // Loading a URL also records values: hash into lasthash, MDRAW_NEW_UID into userid, and
        // the logout action empties twitterhash.
        AppHost.prefs().edit().putString("twitterhash", "tw").commit();
        client.shouldOverrideUrlLoading(webView, "https://app.example/room/r.php?hash=H9&x=1");
        client.shouldOverrideUrlLoading(webView, "https://app.example/app.index.php?MDRAW_NEW_UID=U5&y=2");
        client.shouldOverrideUrlLoading(webView, "https://app.example/app.pchat.php?action=logoutTwitterUser");
        assertEquals("H9", AppHost.prefs().getString("lasthash", ""));
        assertEquals("U5", AppHost.prefs().getString("userid", ""));
        assertEquals("", AppHost.prefs().getString("twitterhash", "x"));

        String before = AppHost.web().getLastLoadedUrl();
        // A FlexCall: query runs the bridge action and returns true, so no page is loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example/app.index.php?FlexCall:action=loadSuccess"));
        assertTrue(MainActivity.loadSuccess);
        assertEquals(before, AppHost.web().getLastLoadedUrl());
    }

    @Test
    public void roomPagesHideBarAndAdOthersShowAndAreRecorded() {
        View ad = activity.findViewById(R.id.adView);
        // A room page hides the action bar and banner; the next ordinary app page shows them
        // again.
        AppHost.pageFinished("https://app.example/room/r.php?hash=H");
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, ad.getVisibility());

        AppHost.pageFinished("https://app.example/app.mypage.php?a=1");
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, ad.getVisibility());

        AppHost.pageFinished("https://app.example/app.mypage.php?a=2");
        AppHost.pageFinished("https://app.example/app.index.php?action=x");
        AppHost.pageFinished("https://app.example/app.index.php?b=1");
        // The expected tail shows that neither a=2 nor the action= page was added, so b=1 directly
        // follows a=1.
        assertEquals(Arrays.asList("https://app.example/app.index.php?b=1"),
                MainActivity.historyList.subList(MainActivity.historyList.size() - 1, MainActivity.historyList.size()));
        assertEquals("https://app.example/app.mypage.php?a=1", MainActivity.historyList.get(MainActivity.historyList.size() - 2));
    }

    @Test
    public void backKeyConfirmsInRoomElseGoesToPreviousOrTop() {
        // Cleared so the list holds only the two pages below.
        MainActivity.historyList.clear();
        AppHost.pageFinished("https://app.example/app.index.php?p=1");
        AppHost.pageFinished("https://app.example/app.mypage.php?p=2");
        // Back loads the previous entry and drops the current one, leaving one.
        back();
        assertEquals("https://app.example/app.index.php?p=1", AppHost.web().getLastLoadedUrl());
        assertEquals(1, MainActivity.historyList.size());

        // With one entry left, back loads the top page with a fresh t parameter.
        back();
        assertTrue(AppHost.web().getLastLoadedUrl().startsWith("https://app.example/app.index.php?t="));

        AppHost.pageFinished("https://app.example/room/r.php?hash=H");
        // In a room, back asks the page through confirmBackPage(); instead of navigating.
        back();
        assertEquals("confirmBackPage();", AppHost.web().getLastEvaluatedJavascript());
    }

    @Test
    public void stalledOrFailedLoadShowsNetworkErrorOnce() {
        // Clears dialogs from earlier work so getLatestAlertDialog sees only this test's.
        ShadowAlertDialog.reset();
        client.onPageStarted(webView, "https://app.example/app.index.php?t=1", null);
        // Before loadSuccess, a load that never finishes shows no dialog at 59 s but one by 62 s.
        AppHost.idle(59_000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppHost.idle(3_000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog.reset();
        // While that dialog is showing, a load error opens no second one.
        client.onReceivedError(webView, -2, "offline", "https://app.example/x");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The positive button opens the service's status page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        assertEquals("http://status.example/?site=MagicalDraw", shadow.getNextStartedActivity().getDataString());

        // With loadSuccess set, the stall dialog appears by 42 s; its negative button reloads
        // currentUrl with an added &tt= parameter.
        MainActivity.loadSuccess = true;
        client.onPageStarted(webView, "https://app.example/app.index.php?t=2", null);
        AppHost.idle(42_000);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String last = MainActivity.currentUrl;
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(10);
        assertTrue(AppHost.web().getLastLoadedUrl().startsWith(last + "&tt="));

        ShadowAlertDialog.reset();
        // Once a button has been pressed, a load error can show the dialog again.
        client.onReceivedError(webView, -2, "offline", "https://app.example/x");
        AppHost.idle(100);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void progressSetsBarWidth() {
        // Progress 50 of 100 sets the bar to half the display width.
        AppHost.web().getWebChromeClient().onProgressChanged(webView, 50);
        int screen = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(screen / 2, activity.findViewById(R.id.progress).getLayoutParams().width);
    }

    @Test
    public void jsAlertAndConfirmAnswerThePage() {
        WebChromeClient chrome = AppHost.web().getWebChromeClient();
        List<Boolean> confirmed = new ArrayList<>();
        // Alerts are titled Notice and confirms Confirm; the positive button confirms the
        // JsResult, so both results read true.
        chrome.onJsAlert(webView, "u", "hello", new JsResult(r -> confirmed.add(r.getResult())));
        clickOn("Notice", DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(webView, "u", "sure?", new JsResult(r -> confirmed.add(r.getResult())));
        clickOn("Confirm", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(true, true), confirmed);

        // The negative button on a confirm cancels the result instead.
        JsResult cancelled = new JsResult(r -> confirmed.add(r.getResult()));
        chrome.onJsConfirm(webView, "u", "sure?", cancelled);
        clickOn("Confirm", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
    }

    /**
     * Checks the newest dialog's title before clicking, so the wrong dialog fails the test.
     */
    private static void clickOn(String title, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        AppHost.idle(10);
    }

    @Test
    public void fileChooserHandsPickedImagesToThePage() {
        Object[] received = new Object[1];
        WebChromeClient chrome = AppHost.web().getWebChromeClient();
        chrome.onShowFileChooser(webView, value -> received[0] = value, null);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri one = Uri.parse("content://images/1");
        // A single pick arrives as the result's data URI.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] {one}, (Uri[]) received[0]);

        chrome.onShowFileChooser(webView, value -> received[0] = value, null);
        // Several picks arrive as ClipData, each item becoming one URI in order.
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://images/2"));
        clip.addItem(new ClipData.Item(Uri.parse("content://images/3")));
        several.setClipData(clip);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {Uri.parse("content://images/2"), Uri.parse("content://images/3")}, (Uri[]) received[0]);

        chrome.onShowFileChooser(webView, value -> received[0] = value, null);
        // A cancelled pick hands null to the callback.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void menuReloadsOrOpensSettings() {
        // The reload item calls reload once; the config item opens Preferences.
        int reloads = AppHost.web().getReloadInvocations();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_reload));
        assertEquals(reloads + 1, AppHost.web().getReloadInvocations());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_config));
        assertEquals(Preferences.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    private void back() {
        // Sends only the key-down event; the idle lets the resulting load or script run.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.idle(100);
    }
}

/*
 * Drives MainActivity's JavaScript bridge, deep links, push messages and notification taps under
 * Robolectric and checks what each one produces: clipboard text, toasts, started intents, loaded
 * URLs, evaluated JavaScript and posted notifications. Most tests go through startApp, which
 * launches the activity, takes the object registered on the WebView as "Android" and finishes the
 * loading page, so later loads are the app's own choice. Each bridge call is followed by a short
 * looper idle so work queued on the main looper has run before the assertions. Push tests build
 * MyFirebaseMessagingService directly with a messaging-event intent.
 */
package air.kukulive.magicaldraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeActionsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity shadow;
    /**
     * The object the activity registers on the WebView under the name Android; the tests call
     * FlexCall, showToast, ActionWinOpen and goback on it as the page would.
     */
    private MainActivity.AndroidBridge bridge;

    /**
     * Order matters: the bridge is read right after start, and the loading page is finished last,
     * so getLastLoadedUrl afterwards gives the page the app chose.
     */
    private void startApp(Intent intent) {
        controller = AppHost.start(intent);
        activity = controller.get();
        shadow = shadowOf(activity);
        bridge = (MainActivity.AndroidBridge) AppHost.web().getJavascriptInterface("Android");
        AppHost.pageFinished(AppHost.LOADING);
    }

    /**
     * FlexCall takes semicolon-separated key=value pairs such as action=clipboardCopy;text=abc;
     * the 10 ms idle lets any queued work run before the checks.
     */
    private void flexCall(String params) {
        bridge.FlexCall(params);
        AppHost.idle(10);
    }

    @Test
    public void flexCallActions() {
        startApp(new Intent(Intent.ACTION_MAIN));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        flexCall("action=clipboardCopy;text=abc");
        assertEquals("abc", clipboard.getText().toString());
        // The toast quotes the copied text and then appends the localized native_copied_clipboard
        // string.
        assertEquals("'abc' " + activity.getString(R.string.native_copied_clipboard), ShadowToast.getTextOfLatestToast());
        // clipboardCopyEncode URL-decodes its text first, so a%20b lands on the clipboard as a b.
        flexCall("action=clipboardCopyEncode;text=a%20b");
        assertEquals("a b", clipboard.getText().toString());

        flexCall("action=loadSuccess");
        assertTrue(MainActivity.loadSuccess);

        // shareText decodes its text and wraps a text/plain intent in a chooser; the inner intent
        // is read back from EXTRA_INTENT.
        flexCall("action=shareText;text=hi%20there");
        Intent chooser = shadow.getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("hi there", share.getStringExtra(Intent.EXTRA_TEXT));
        // An empty text must start nothing: if it started a chooser, the next started activity
        // read below would be that chooser and the Custom Tab check would fail.
        flexCall("action=shareText;text=");

        // The login action opens a Custom Tab (EXTRA_SESSION present) on pchat.php carrying the
        // hash, app_mode=1 and a numeric t.
        flexCall("action=requestTwitterLogin;hash=H1");
        Intent tab = shadow.getNextStartedActivity();
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(tab.getDataString(), tab.getDataString().matches(
                "https://app\\.example/pchat\\.php\\?action=loginTwitterUser&hash=H1&app_mode=1&t=\\d+"));

        // openURL decodes its url; without inapp the intent carries no Custom Tab session, and
        // inapp=1 turns it into a Custom Tab.
        flexCall("action=openURL;url=https%3A%2F%2Fx.example%2Fa");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals("https://x.example/a", browser.getDataString());
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        flexCall("action=openURL;url=https%3A%2F%2Fx.example%2Fb;inapp=1");
        assertTrue(shadow.getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // With no push_token stored, requestPushToken tells the page to wait by evaluating
        // waitPremissionAppPushToken();.
        flexCall("action=requestPushToken");
        assertEquals("waitPremissionAppPushToken();", AppHost.web().getLastEvaluatedJavascript());

        // The last three calls must change nothing: an errorDialog action, params without an
        // action and an empty string leave the started activities, loaded URL and evaluated script
        // as they were.
        String loaded = AppHost.web().getLastLoadedUrl();
        flexCall("action=errorDialog");
        flexCall("text=no-action");
        flexCall("");
        assertNull(shadow.getNextStartedActivity());
        assertEquals(loaded, AppHost.web().getLastLoadedUrl());
        assertEquals("waitPremissionAppPushToken();", AppHost.web().getLastEvaluatedJavascript());
    }

    @Test
    public void requestPushTokenSendsStoredToken() {
        // The stored token is quoted into the script call, so T1 yields
        // getPremissionAppPushToken('T1');.
        AppHost.prefs().edit().putString("push_token", "T1").commit();
        startApp(new Intent(Intent.ACTION_MAIN));
        flexCall("action=requestPushToken");
        assertEquals("getPremissionAppPushToken('T1');", AppHost.web().getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeToastsOpensAndGoesBack() {
        startApp(new Intent(Intent.ACTION_MAIN));
        bridge.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // ActionWinOpen starts a VIEW for an ordinary URL but starts nothing for a URL carrying
        // the _dummy_flexcall_data_ marker.
        bridge.ActionWinOpen("https://x.example/page");
        assertEquals("https://x.example/page", shadow.getNextStartedActivity().getDataString());
        bridge.ActionWinOpen("https://app.example/_dummy_flexcall_data_action=x");
        assertNull(shadow.getNextStartedActivity());

        // Two finished pages give the activity a history; goback returns to the earlier one, and
        // the 100 ms idle lets that load happen before the check.
        AppHost.pageFinished("https://app.example/app.index.php?p=1");
        AppHost.pageFinished("https://app.example/app.mypage.php?p=2");
        bridge.goback();
        AppHost.idle(100);
        assertEquals("https://app.example/app.index.php?p=1", AppHost.web().getLastLoadedUrl());
    }

    @Test
    public void deepLinkOpensRoomAtLaunchAndRunsFlexCallLater() {
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("magicaldraw://hash=H&twitterhash=T&addparam=%26x%3D1")));
        assertEquals("H", AppHost.prefs().getString("lasthash", ""));
        assertEquals("T", AppHost.prefs().getString("twitterhash", ""));
        String url = AppHost.web().getLastLoadedUrl();
        assertTrue(url, url.matches("https://app\\.example/app\\.pchat\\.php\\?t=\\d+&version=3900&twitterhash=T&hash=H&x=1"));
        // About 500 ms after launch the activity reloads the WebView once more, which the reload
        // counter shows.
        int reloads = AppHost.web().getReloadInvocations();
        AppHost.idle(500);
        assertEquals(reloads + 1, AppHost.web().getReloadInvocations());

        // A FlexCall: prefix in a deep link sent to the running activity runs the bridge action,
        // here copying zz to the clipboard.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("magicaldraw://FlexCall:action=clipboardCopy;text=zz")));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("zz", clipboard.getText().toString());
    }

    @Test
    public void pushMessagePostsNotificationByHash() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Notifications use the hash as their int id, so two messages for hash 42 leave one
        // notification showing the later text, on the Alert channel with the fixed title.
        deliver("first", "room", "42");
        deliver("second", "room", "42");
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(42);
        assertEquals("Alert", notification.getChannelId());
        assertEquals("MagicalDraw", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping reopens MainActivity with Push, tag and hash extras, the shape
        // tappedNotificationOpensItsPage starts from.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Push", tap.getStringExtra("Push"));
        assertEquals("room", tap.getStringExtra("tag"));
        assertEquals("42", tap.getStringExtra("hash"));

        // A different hash, 7, adds a second notification while the first one's intent still
        // carries 42, so each notification keeps its own extras.
        deliver("third", "news", "7");
        assertEquals("42", shadowOf(notifications.getNotification(42).contentIntent).getSavedIntent().getStringExtra("hash"));
        assertEquals("7", shadowOf(notifications.getNotification(7).contentIntent).getSavedIntent().getStringExtra("hash"));

        // A missing or non-numeric hash posts nothing, so the count stays at two.
        deliver("none", "room", null);
        deliver("bad", "room", "x1");
        assertEquals(2, notifications.size());
    }

    /**
     * Builds the service with a messaging-event intent carrying msg, tag and hash extras and runs
     * one start command on it.
     */
    private static void deliver(String msg, String tag, String hash) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("msg", msg).putExtra("tag", tag).putExtra("hash", hash);
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
    }

    /**
     * A tap intent shaped like the one a push notification carries, with the given tag and hash
     * 42.
     */
    private static Intent tapped(String tag) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("Push", "Push").putExtra("tag", tag).putExtra("hash", "42");
    }

    @Test
    public void tappedNotificationOpensItsPage() {
        // A plain tag opens the receive page smphone.app.recv.php with a t parameter.
        startApp(tapped("news"));
        assertTrue(AppHost.web().getLastLoadedUrl().startsWith("https://app.example/smphone.app.recv.php?t="));

        // A url@@@ tag loads its URL in the WebView when the URL is on the app's host.
        controller.newIntent(tapped("url@@@https://app.example/app.mypage.php?x=1"));
        AppHost.idle(10);
        assertEquals("https://app.example/app.mypage.php?x=1", AppHost.web().getLastLoadedUrl());

        // A URL on another host is not loaded; the receive page opens instead.
        controller.newIntent(tapped("url@@@https://other.example/"));
        AppHost.idle(10);
        assertTrue(AppHost.web().getLastLoadedUrl().startsWith("https://app.example/smphone.app.recv.php?t="));

        // openbrowser@@@ hands its URL to an outside VIEW intent instead of the WebView.
        controller.newIntent(tapped("openbrowser@@@https://x.example/"));
        assertEquals("https://x.example/", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void pushTokenIsStoredAndSentOncePermissionIsGranted() throws Exception {
        // onNewToken stores the token under push_token and sets flag_next_tokensend to 1 before
        // any activity has started.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("T9");
        assertEquals("T9", AppHost.prefs().getString("push_token", ""));
        assertEquals("1", AppHost.prefs().getString("flag_next_tokensend", ""));

        startApp(new Intent(Intent.ACTION_MAIN));
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        // This action asks for POST_NOTIFICATIONS; the test answers the request itself with
        // request code 10.
        flexCall("action=requestPushTokenAfterEnable;hash=H");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // A denial sends nothing to the page, so no script has been evaluated.
        activity.onRequestPermissionsResult(10, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        AppHost.idle(10);
        assertNull(AppHost.web().getLastEvaluatedJavascript());

        // On a grant the activity fetches the token from FirebaseMessaging, stores it and passes
        // it to the page with 'enable'; the test fetches the same token to compare.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(10, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.idle(10);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, AppHost.prefs().getString("push_token", ""));
        assertEquals("getPremissionAppPushToken('" + token + "', 'enable');", AppHost.web().getLastEvaluatedJavascript());
        Thread.sleep(4200); // the stored token is sent again 4 s later
        AppHost.idle(10);
    }
}

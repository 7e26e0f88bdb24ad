/*
 * Exercises the Preferences screen, how MainActivity acts on the choice stored there, the banner
 * ad's lifecycle and layout, and the Alert notification channel. A navigation choice in settings
 * writes its key to pref_next and finishes the screen; on resume MainActivity reads pref_next,
 * loads the matching page and empties the key. Banner tests swap in a recording AdView or rotate
 * the screen to see what the activity asks of the banner.
 */
package air.kukulive.magicaldraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAdsTest {
    /**
     * Keys whose click stores the key itself in pref_next and closes the settings screen, unlike
     * the link keys that open a web page.
     */
    private static final String[] NAVIGATION = {"pref_toppage", "pref_newroom", "pref_mypage", "pref_openroom",
            "pref_history", "pref_owner", "pref_fav", "pref_cancel"};

    /**
     * Runs Preferences through setup, then idles so queued work has run before the fragment is
     * read.
     */
    private static Preferences openSettings() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        AppHost.idle(10);
        return settings;
    }

    private static PreferenceFragment fragment(Preferences settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the preference's click listener directly, as a tap would, without going through the
     * list view.
     */
    private static void choose(Preferences settings, String key) {
        Preference preference = fragment(settings).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsStoreNavigationOrOpenPages() {
        Preferences settings = openSettings();
        PreferenceFragment fragment = fragment(settings);
        // The twelve entries are the eight navigation keys plus the four link keys tested below.
        assertEquals(12, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("Version: 3.9.0 (3900)", fragment.findPreference("pref_versioninfo").getSummary());

        for (String key : NAVIGATION) {
            // A fresh screen for each key, since every navigation choice finishes the activity.
            settings = openSettings();
            choose(settings, key);
            assertEquals(key, AppHost.prefs().getString("pref_next", ""));
            assertTrue(settings.isFinishing());
        }

        settings = openSettings();
        // Link keys open a Custom Tab on an https page and leave the screen open, so one instance
        // serves all four.
        for (String key : new String[] {"pref_manual", "pref_systemstatus", "pref_rule", "pref_versioninfo"}) {
            choose(settings, key);
            Intent tab = shadowOf(settings).getNextStartedActivity();
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
            assertTrue(tab.getDataString(), tab.getDataString().startsWith("https://"));
        }
        assertFalse(settings.isFinishing());
    }

    @Test
    public void returnFromSettingsOpensTheChosenPage() {
        ActivityController<MainActivity> controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        AppHost.pageFinished(AppHost.LOADING);
        // Each row is key, page and the suffix that must follow version=3900: a query flag, a
        // fragment or nothing; pref_cancel is checked separately because it loads nothing.
        String[][] expected = {
                {"pref_toppage", "app.index.php", ""}, {"pref_newroom", "app.index.php", "&newroom=1"},
                {"pref_mypage", "app.mypage.php", ""}, {"pref_openroom", "app.index.php", "#public"},
                {"pref_history", "app.index.php", "#history"}, {"pref_fav", "app.mypage.php", "#fav"},
                {"pref_owner", "app.mypage.php", "#owner"}};
        for (String[] row : expected) {
            AppHost.prefs().edit().putString("pref_next", row[0]).commit();
            // Pause then resume makes the activity read pref_next; after loading, the key must be
            // reset to an empty string.
            controller.pause().resume();
            AppHost.idle(10);
            String url = AppHost.web().getLastLoadedUrl();
            assertTrue(row[0] + ": " + url, url.matches("https://app\\.example/" + row[1].replace(".", "\\.")
                    + "\\?t=\\d+&version=3900" + row[2]));
            assertEquals("", AppHost.prefs().getString("pref_next", "x"));
        }
        String loaded = AppHost.web().getLastLoadedUrl();
        // pref_cancel leaves the last loaded URL unchanged.
        AppHost.prefs().edit().putString("pref_next", "pref_cancel").commit();
        controller.pause().resume();
        AppHost.idle(10);
        assertEquals(loaded, AppHost.web().getLastLoadedUrl());
    }

    /** Stands in the banner's place to show what the activity asks of it. */
    private static class RecordingAdView extends AdView {
        /**
         * The lifecycle calls the activity makes on the banner, in order.
         */
        final List<String> calls = new ArrayList<>();

        RecordingAdView(Context context) {
            super(context);
        }

        /**
         * loadAd still reaches the real AdView, while pause, resume and destroy only record.
         */
        @Override public void loadAd(AdRequest request) { calls.add("load"); super.loadAd(request); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void resume() { calls.add("resume"); }
        @Override public void destroy() { calls.add("destroy"); }
    }

    @Test
    public void bannerLoadsOnFirstResumeThenPausesResumesAndIsDestroyed() {
        // Only create has run, so a banner put in with the adView id and GONE replaces the
        // layout's one before start, resume and destroy reach it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        MainActivity activity = controller.get();
        LinearLayout content = activity.findViewById(R.id.content_main);
        content.removeView(activity.findViewById(R.id.adView));
        RecordingAdView banner = new RecordingAdView(activity);
        banner.setId(R.id.adView);
        banner.setVisibility(View.GONE);
        content.addView(banner);
        controller.start().resume().visible();
        // The first resume shows the banner and loads one ad.
        assertEquals(View.VISIBLE, banner.getVisibility());
        controller.pause().resume();
        controller.pause().stop().destroy();
        AppHost.idle(300);
        // One load on first resume, pause and resume from the second cycle, then pause and destroy
        // at teardown; the second resume loads no new ad.
        assertEquals(Arrays.asList("load", "pause", "resume", "pause", "destroy"), banner.calls);
    }

    @Test
    public void screenChangePutsNewBannerUnlessScreenIsSmall() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        View old = activity.findViewById(R.id.adView);
        // Rotating to landscape sets landscape, leaves smallScreen false and puts a new visible
        // banner view into content_main.
        rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(activity.landscape);
        assertFalse(activity.smallScreen);
        View banner = activity.findViewById(R.id.adView);
        assertNotSame(old, banner);
        assertSame(activity.findViewById(R.id.content_main), banner.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());

        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // A real height three times the reported height makes the activity treat the portrait
        // screen as small and hide the banner.
        display.setRealHeight(activity.getWindowManager().getDefaultDisplay().getHeight() * 3);
        rotate(controller, Configuration.ORIENTATION_PORTRAIT);
        assertFalse(activity.landscape);
        assertTrue(activity.smallScreen);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Copies the current configuration, changes only the orientation and delivers it through the
     * controller so the activity's configuration handling runs.
     */
    private static void rotate(ActivityController<MainActivity> controller, int orientation) throws InterruptedException {
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
        Thread.sleep(200); // the banner is replaced from another thread through the UI handler
        AppHost.idle(10);
    }

    @Test
    public void launchMakesAlertChannelAndResumeClearsFirstNotifications() {
        // Starting the activity creates the Alert channel with high importance, lights and
        // vibration.
        ActivityController<MainActivity> controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("Alert");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights());
        assertTrue(channel.shouldVibrate());

        // Ids 0 to 2 are posted; the resume is expected to cancel ids 0 and 1 only, leaving 2.
        for (int id = 0; id < 3; id++) {
            manager.notify(id, new Notification.Builder(controller.get(), "Alert").build());
        }
        controller.pause().resume();
        assertNull(shadowOf(manager).getNotification(0));
        assertNull(shadowOf(manager).getNotification(1));
        assertNotNull(shadowOf(manager).getNotification(2));
    }
}

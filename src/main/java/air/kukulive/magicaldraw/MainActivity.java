/*
 * Hosts the drawing web app in one WebView and links it to native features: preferences, back
 * navigation, ads, push tokens, file picking, the clipboard and sharing. onCreate reads the saved
 * user id, hashes and push token, shows a progress dialog and posts initWebView about 500 ms
 * later. initWebView first loads a bundled loading page, and when that page finishes,
 * onPageFinished calls setWebViewUrl with nextPath and nextParams to open the real start page.
 * Commands written as "FlexCall:" strings arrive three ways: from intercepted URLs, from page
 * JavaScript through AndroidBridge, and from magicaldraw scheme intents, and all of them end in
 * handleFlexCall. Static fields such as webView, currentUrl, the hashes and the flags are shared
 * by static helpers and instance callbacks, so the code expects one live activity at a time. A
 * task that runs once a second counts timeoutCounter down and shows a network error dialog when a
 * page load stalls.
 */
package air.kukulive.magicaldraw;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import startup.AppInitializer;

public class MainActivity extends AppCompatActivity
{
    public static Boolean debugMode = Boolean.FALSE;    // Trueにするとデバッグ出力とデバッグダイアログを有効にします。
    /**
     * Set by the "loadSuccess" FlexCall action and never cleared; onPageStarted reads it to pick a
     * 40-tick rather than a 60-tick load timeout.
     */
    static boolean loadSuccess = false;                 // ページのロード成功通知を受けたか
    /**
     * Set when the loading page finishes or when the page reports loadSuccess; handleIntent reads
     * it to choose between loading the push page now and deferring it through nextPath.
     */
    static boolean webViewInited = false;               // WebView初期化済みフラグ
    /**
     * Read once, when the bundled loading page finishes, and passed to setWebViewUrl; an empty
     * nextPath makes setWebViewUrl fall back to app.index.php, so by default the app starts on the
     * index page.
     */
    static String nextPath = "";                        // 初期ロード後に開くURLの
    static String nextParams = "";                      // Pathとパラメーター
    static String twitterHash = "";                     // TwitterHash
    /**
     * Persisted under "lasthash"; updated from room URLs in shouldOverrideUrlLoading and from
     * scheme intents, and read at startup to reopen that chat.
     */
    static String lastHash = "";                        // 最後に入ったpchatのHash
    static String userId = "";                          // UserID
    private static boolean playServicesOk = false;      // Google Play Servicesの利用可否
    static String unusedText = "";                      // 未利用
    /**
     * Makes showNetworkErrorDialog show at most one dialog at a time; loadUrl and both dialog
     * buttons clear it.
     */
    static boolean networkErrorShown = false;           // ネットワークエラーダイアログ表示中フラグ

    /**
     * Raw list of URL strings used as a native back stack: recordHistory appends to it, goBack
     * removes the last entry, and the last element stands for the page on screen.
     */
    public static ArrayList historyList = new ArrayList();                          // 履歴
    static String pushToken = "";                                                   // PushTokenを格納する
    static WebView webView;                                                         // WebView
    static boolean unusedFlag = false;                                              // 未利用
    /**
     * Only loadUrl updates this, and it skips javascript: calls, so reloadWebView always reloads a
     * real page address.
     */
    static String currentUrl = "";                                                  // 最後にロードしたURL
    static SharedPreferences prefs;                                                 // SharedPreferences
    /**
     * Assigned at the start of onCreate, so getInstance returns the most recently created
     * activity, or null before any onCreate has run.
     */
    private static MainActivity mainInstance = null;                                // シングルトンオブジェクト
    static Menu optionsMenu = null;                                                 // タイトルバーメニュー

    ProgressDialog progressDialog;                                                  // プログレスダイアログ
    ActionBar actionBar;                                                            // アクションバー
    /**
     * The handler and task are created in initWebView and re-post themselves every 1000 ms;
     * onDestroy removes the task so the loop stops with the activity.
     */
    Handler timeoutHandler;                                                         // タイムアウト
    Runnable timeoutTask;                                                           // タイムアウトのタスク

    /**
     * Set by onPageFinished from whether the URL contains "/room/"; goBack reads it to hand the
     * back press to the page instead of navigating.
     */
    boolean inRoom = false;                                                         // ルーム内
    private AdView adView = null;                                                   // Google Ad
    private ValueCallback fileCallback;                                             // ファイル選択コールバック（単一）
    /**
     * Stored by onShowFileChooser and cleared by handleFileResult after it delivers a result, so
     * it is non-null only while a picker launched with request code 1 is open.
     */
    private ValueCallback fileCallbackArray;                                        // ファイル選択コールバック（配列）
    /**
     * Built while the activity is being constructed, so it is bound to the main looper; posts
     * through it run the UI work.
     */
    Handler uiHandler = new Handler();                                              // 実行用のハンドラ
    String currentPageUrl = "";                                                     // 現在表示中のURL

    String unusedUrl = "";                                                          // 未利用
    String debugInfo = "";                                                          // invoke時のデバッグテキスト
    /**
     * -1 means no load is being watched, and a positive value is the number of one-second ticks
     * left. For example, onPageStarted sets 40, and if nothing resets it, the 40th tick brings it
     * to 0 and the error dialog is scheduled.
     */
    int timeoutCounter = -1;                                                        // ロードとかのタイムアウトの関連
    /**
     * Kept so that onRequestPermissionsResult can run setupPush again with the same tag once
     * notification permission is granted.
     */
    String pendingPushHash = "";                                                    // プッシュ設定要求時のhash
    String unusedPath = "";                                                         // 未利用
    Integer pendingCount = 0;                                                       // 未利用

    /**
     * These flags are recomputed in onConfigurationChanged; smallScreen and adHidden decide
     * whether a rebuilt ad banner becomes visible.
     */
    Boolean landscape = Boolean.FALSE;                                              // 横向き
    Boolean adHidden = Boolean.FALSE;                                               // 広告非表示
    Boolean smallScreen = Boolean.FALSE;                                            // 縦幅が小さい画面
    Boolean narrowScreen = Boolean.FALSE;                                           // 縦幅または横幅が狭い画面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else so that callbacks posted later, such as the debug dialog,
        // can reach this activity through getInstance.
        mainInstance = this;
        trace("onCreate()");

        try {
            createNotificationChannel();
        } catch(Exception e) {
            trace("onCreate: createChannelIfNeeded: error:" + e);
        }

        // ビュー
        setContentView(R.layout.activity_web);
        View myLayout = findViewById(R.id.content_main);
        FrameLayout myContent = findViewById(R.id.webViewContainer);
        if (myLayout != null) {
            ActionBar supportActionBar = this.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setElevation(0.0f);
            }
            // Insets are split between two views: the bottom system bar becomes padding on the
            // outer layout, and the top bar plus the left and right cutout become padding on the
            // WebView container. Returning CONSUMED stops child views from applying the same
            // insets again.
            ViewCompat.setOnApplyWindowInsetsListener(myLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                v.setPadding(0, 0, 0, systemBars.bottom);
                if (myContent != null) {
                    myContent.setPadding(displayCutout.left, systemBars.top, displayCutout.right, 0);
                }
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // アラートダイアログ　設定
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Initialize");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        AppInitializer.initialize(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each missing key reads as an empty string, and later code treats empty as "not set": for
        // example, setWebViewUrl leaves out the UID and twitterhash parameters.
        userId = this.prefs.getString("userid", "");trace("userid: " + this.userId);
        twitterHash = this.prefs.getString("twitterhash", "");trace("twitterhash: " + this.twitterHash);
        lastHash = this.prefs.getString("lasthash", "");trace("lasthash: " + this.lastHash);
        pushToken = this.prefs.getString("push_token", "");trace("push_token: " + this.pushToken);
        // With a saved room hash, startup goes straight to app.pchat.php for that room instead of
        // the index page.
        if(!lastHash.isEmpty()) {
            nextPath = "app.pchat.php";
            nextParams = "&hash=" + lastHash;
        }

        // checkPlayServices returns true unconditionally, so playServicesOk becomes true here;
        // that turns on ad loading in onResume and leaves out the kindle_googleplay=off parameter.
        if (this.checkPlayServices(true)) {
            trace("Google Play Servicesが正常に利用できます。");
            playServicesOk = true;
        } else {
            trace("Google Play Servicesが見つかりません");
        }

        final long start = System.currentTimeMillis();
        // The outer runnable only posts again to the same main-thread handler, so initWebView runs
        // at least 500 ms later, after onCreate and the first onResume have returned; until then
        // webView is null, which the onPause and onResume guards allow for.
        final Runnable r = new Runnable() {
            public void run() {
                uiHandler.post(new Runnable() {
                    public void run() {
                        try {
                            initWebView();
                        } catch (Exception error) {
                            trace("initWebView@Call Error:" + error);
                        }
                    }
                });
            }
        };
        uiHandler.postDelayed(r, 500);

        // The time measured here covers only scheduling the runnable, not initWebView itself,
        // which has not run yet.
        final long end = System.currentTimeMillis();
        trace("initWebView Block Time: " + (end - start) + "ms");

        // デバッグモードのアラートダイアログ
        if (debugMode) {
            // Debug builds show a cancelable notice 100 ms after startup; cancelling it only
            // schedules an empty runnable 3 seconds later.
            try {
                final Runnable r2 = new Runnable() {
                    public void run() {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                AlertDialog dialog = new AlertDialog.Builder(MainActivity.getInstance())
                                        .setTitle("DEBUG_MODE!!")
                                        .setMessage("DEBUG_MODE!!")
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                // キャンセルの時は3秒待機する
                                                final Runnable r3 = new Runnable() {
                                                    public void run() {
                                                        uiHandler.post(new Runnable() {
                                                            public void run() {
                                                            }
                                                        });
                                                    }
                                                };
                                                uiHandler.postDelayed(r3, 3000);
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                };
                uiHandler.postDelayed(r2, 100);
            } catch (Exception error) {
                trace("DEBUG_MODE: error: " + error);
            }
        }
    }

    // Google Play Servicesの確認（常に利用可能として扱う）
    private boolean checkPlayServices(Boolean showAlert) {
        // The showAlert argument is ignored and no check is made.
        trace("checkPlayServices()");
        return true;
    }

    /* シングルトンオブジェクト取得用 */
    public static MainActivity getInstance() {
        return MainActivity.mainInstance;
    }

    /* history用配列にURLを追加する＜戻るボタン周り＞ */
    public static void recordHistory(String url) {
        // Only URLs that start with the app host followed by "app." are recorded; action URLs and
        // room URLs are left out, so going back never replays an action or reopens a room.
        if(url.indexOf("https://app.example/app.") == 0) {
            if(url.indexOf("action=") != -1) {
                return;
            }
            if(url.indexOf("/room/") != -1) {
                return;
            }

            // Skips a push when the new URL starts with the path part of the last entry. For
            // example, if the last entry is ".../app.index.php?t=1" and the new URL is
            // ".../app.index.php?t=2", the path ".../app.index.php" matches and nothing is added.
            // A last entry without "?" splits into one piece, so no comparison is made.
            try {
                if(MainActivity.historyList.size() >= 1) {
                    String lastUrl = "" + MainActivity.historyList.get(MainActivity.historyList.size() - 1);
                    String[] params = lastUrl.split("\\?");

                    trace("historyWebViewPush(debug): " + params.length);
                    if (params.length >= 2) {
                        trace("historyWebViewPush(debug): " + params[0]);
                        if (url.indexOf("" + params[0]) == 0) {
                            // 同一パスの場合はスキップ
                            return;
                        }
                    }
                }
            } catch(Exception e) {
                trace("historyWebViewPush: error1: " + e);
            }

            try {
                MainActivity.historyList.add(url);
                trace("historyWebViewPush(" + MainActivity.historyList.size() + "): " + url);
            } catch(Exception e) {
                trace("historyWebViewPush error2:" + e);
            }
        }
    }

    /* トレース */
    public static void trace(String message) {
        // デバッグ以外はスルー
        if (!debugMode) {
            return;
        }
        Log.d("MaigcalDraw", "trace(): " + message);
    }

    /* WebViewの初期化 */
    private void initWebView() {
        trace("initWebView()");
        // From here on the static webView is valid; loadUrl and setWebViewUrl dereference or check
        // it, so calls made before this point either fail or do nothing.
        webView = this.findViewById(R.id.myWebView);

        // No-cache
        webView.clearCache(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // 自動再生
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setJavaScriptEnabled(true);

        // セットアップを進める
        webSettings.setDomStorageEnabled(true);
        // MDRAW-APP-NATIVE-MODE
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Appends a native-version marker plus the device manufacturer and model, so the server
        // can tell requests from this app apart from ordinary browsers.
        String userAgent = webSettings.getUserAgentString();
        userAgent += " AndroidMagicalDrawAppNativeVer=2000;";
        userAgent += " MANUFACTURER=" + Build.MANUFACTURER + ";";
        userAgent += " MODEL=" + Build.MODEL + ";";
        webSettings.setUserAgentString(userAgent);

        // JSデバッグ
        WebView.setWebContentsDebuggingEnabled(true);

        // httpのサブリソース取得は許可しない
        try {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } catch(Exception e) {
            trace("error: webview: WebSettings.MIXED_CONTENT_NEVER_ALLOW");
        }

        // スクロールバーはコンテンツ内に重ねて表示
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // WebViewクライアント
        webView.setWebViewClient(new MyWebViewClient());

        // デバイス操作
        webView.setWebChromeClient(new MyWebChromeClient());

        // AndroidのJavaScriptIF
        webView.addJavascriptInterface(new AndroidBridge(), "Android");

        // ローディング
        MainActivity.loadUrl("file:///android_asset/loading.html");

        // 起動時のIntentを処理
        try {
            // The launch intent is handled only now that the WebView exists, so scheme links can
            // load at once; a push intent still sees webViewInited false and only sets nextPath.
            onNewIntent(getIntent());
        } catch (Exception e) {
            trace("error: first-get-intent");
        }

        // タイトルバー全般設定
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.drawbar_icon);

        // テーマカラーは固定
        String theme_color = "ffe73f";
        trace("updateThermeColor(): #" + theme_color);
        // The same fixed colour is applied to the main, split and stacked action bar backgrounds
        // so they all match.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + theme_color)));
        actionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + theme_color)));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + theme_color)));

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        trace("onCreate()@finish");

        // ロードが終わったらダイアログを閉じる
        progressDialog.dismiss();

        // ロードのタイムアウトを監視するタスク
        timeoutHandler = new Handler();
        timeoutTask = new Runnable() {
            // Runs on the main thread once a second for the activity's lifetime. When the counter
            // reaches 0, it is set to -1 so that a stalled load raises the error only once, and
            // the dialog is posted 100 ms later.
            public void run() {
                if (timeoutCounter > 0) {
                    trace("checkWebViewTimeout: " + timeoutCounter);
                }
                if (timeoutCounter > 0) {
                    timeoutCounter--;
                    if (timeoutCounter == 0) {
                        trace("WebViewTimeout!");
                        timeoutCounter = -1;
                        // タイムアウト時は100ミリ秒後にエラー処理

                        try {
                            final Runnable r = new Runnable() {
                                public void run() {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            // エラー処理
                                            showNetworkErrorDialog();
                                        }
                                    });
                                }
                            };
                            uiHandler.postDelayed(r, 100);
                        } catch (Exception e) {
                            trace("networkErrorCall Error:" + e);
                        }

                    }
                }
                timeoutHandler.postDelayed(timeoutTask, 1000);
            }
        };
        timeoutHandler.postDelayed(timeoutTask, 1000);
    }

    // WebViewクライアント
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Sets the countdown to -1 so the timeout task does not raise a second error for the
            // same failure; the dialog has its own duplicate guard.
            trace("webview onReceivedError: " + failingUrl + " (" + errorCode + ": " + description + ")");

            timeoutCounter = -1;
            showNetworkErrorDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 外部ブラウザで開くか、webviewで次のURLをロードするかを決定

            try {
                // Returning true keeps the WebView from loading the URL, and returning false lets
                // it load. The URL goes outside the app when it carries notinternal=1, extopen=1
                // or exopen=1, when it contains none of the app path markers, or when its host is
                // not the app host. For example, a link to another site whose path contains
                // "/app." still goes outside, because isAppUrl fails.
                trace("shouldOverrideUrlLoading:[" + Uri.parse(url).getHost() + "] " + Uri.parse(url).toString());
                String dest = Uri.parse(url).toString();

                // 外部ドメイン、内部ドメインでも呼び出されたページがapp.xx系ではない場合は外部でロードする。

                if (
                        (dest.indexOf("notinternal=1") != -1)
                        || (dest.indexOf("extopen=1") != -1)
                        || (dest.indexOf("exopen=1") != -1)
                        ||
                        (
                                (dest.indexOf("/app.") == -1)
                                        &&
                                        (dest.indexOf("/roomserver.") == -1)
                                        &&
                                        (dest.indexOf("/room/") == -1)
                                        &&
                                        (dest.indexOf("/dummy/") == -1)
                                        &&
                                        (dest.indexOf("app_mode=1") == -1)
                        )	// urlにapp.xxx.xなどが含まれていない
                        ||
                        !isAppUrl(dest)	// 内部ドメインではない
                ) {

                    trace("shouldOverrideUrlLoading@outgoing");
                    // exopen and extopen hand the URL to whatever app handles ACTION_VIEW; other
                    // outgoing links open in a Custom Tab with the page title shown.
                    if((Uri.parse(url).toString().indexOf("exopen=1") != -1) || (Uri.parse(url).toString().indexOf("extopen=1") != -1)) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);
                    } else {
                        // 外部サイトをローディング
                        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
                        customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
                    }
                    return true;
                } else {
                    trace("shouldOverrideUrlLoading@inline");
                }

                // A logout URL clears the stored twitterHash so that setWebViewUrl stops sending
                // it.
                if(dest.indexOf("logoutTwitterUser") != -1) {
                    trace("shouldOverrideUrlLoading logoutTwitterUser!");
                    twitterHash = "";
                    SharedPreferences.Editor checkEditor = MainActivity.this.prefs.edit();
                    checkEditor.putString("twitterhash", twitterHash);
                    checkEditor.commit();
                }

                if(dest.indexOf("/room/") != -1) {
                    // Takes the text after the first "hash=" up to the next "&". For example,
                    // "/room/?hash=abc&x=1" gives "abc". If there is no "hash=", indexing [1]
                    // throws, the catch runs, and nothing is saved.
                    try {
                        String[] paramsL1 = dest.split("hash=");
                        if ((paramsL1[1] != null) && !paramsL1[1].equals("")) {
                            String[] paramsL2 = paramsL1[1].split("&");
                            if ((paramsL2[0] != null) && !paramsL2[0].equals("")) {
                                lastHash = paramsL2[0];
                                trace("shouldOverrideUrlLoading lasthash: " + lastHash);
                            }
                        }
                        SharedPreferences.Editor hashEditor = MainActivity.this.prefs.edit();
                        hashEditor.putString("lasthash", lastHash);
                        hashEditor.commit();
                    } catch (Exception error) {
                        trace("shouldOverrideUrlLoading gethash: error:" + error);
                    }
                }

                // 新しい user-id を格納する
                if(dest.indexOf("MDRAW_NEW_UID=") != -1) {
                    // Same extraction as the room hash, applied to MDRAW_NEW_UID; the value
                    // becomes userId, which setWebViewUrl sends as UID on later loads.
                    try {
                        String[] paramsL1 = dest.split("MDRAW_NEW_UID=");
                        if ((paramsL1[1] != null) && !paramsL1[1].equals("")) {
                            String[] paramsL2 = paramsL1[1].split("&");
                            if ((paramsL2[0] != null) && !paramsL2[0].equals("")) {
                                userId = paramsL2[0];
                                trace("shouldOverrideUrlLoading MDRAW_NEW_UID: " + userId);
                            }
                        }
                        SharedPreferences.Editor hashEditor = MainActivity.this.prefs.edit();
                        hashEditor.putString("userid", userId);
                        hashEditor.commit();
                    } catch(Exception error) {
                        trace("shouldOverrideUrlLoading userid: error:" + error);
                    }
                }

                // URL経由のFlexCall
                if(dest.indexOf("?FlexCall:") != -1) {
                    // Everything after "FlexCall:" is passed as the ";"-separated command. The URL
                    // itself is never loaded, even when the command is empty or parsing throws.
                    try {
                        String[] paramsL1 = dest.split("FlexCall:");
                        // 残りがnullでない場合
                        if((paramsL1[1] != null) && !paramsL1[1].equals("")) {
                            handleFlexCall(paramsL1[1]);
                        }
                    } catch(Exception error) {
                        trace("shouldOverrideUrlLoading FlexCall: error:" + error);
                    }
                    // FlexCallはWebViewでロードしない
                    return true;
                }

                // An inline URL is recorded as the current page, and returning false lets the
                // WebView load it.
                currentPageUrl = ""+ Uri.parse(url).toString();
                return false;
            } catch(Exception error) {
                trace("shouldOverrideUrlLoading error:" + error);
            }
            // Reached only when an exception is thrown above, so a URL that cannot be parsed is
            // blocked instead of loaded.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            trace("onPageStarted!");
            // Starts a countdown measured in ticks of the one-second task: 60 before the page has
            // ever reported loadSuccess and 40 after it has.
            currentPageUrl = "" + Uri.parse(url).toString();
            if(loadSuccess) {
                timeoutCounter = 40;
            } else {
                timeoutCounter = 60;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // ロードFinish
            trace("onPageFinished " + url);
            try {
                // タイムアウトを停止
                timeoutCounter = -1;
                // Room pages hide the action bar and the ad banner; any other page shows both
                // again and releases any fixed screen orientation back to the sensor.
                if (Uri.parse(url).toString().indexOf("/room/") != -1) {
                    trace("onPageFinished(): inside-room");
                    inRoom = true;
                    actionBar.hide();

                    // 広告を非表示に設定する
                    hideAdMob();
                } else {
                    trace("onPageFinished(): outside-room");
                    inRoom = false;
                    actionBar.show();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    showAdMob();
                }
                // historyWebViewPush
			    if (Uri.parse(url).toString().indexOf("http") != -1) {
                    currentPageUrl = "" + Uri.parse(url).toString();
				    recordHistory(currentPageUrl);
                } else {
				   // ローディング画面の完了後に最初のページをロードする
				   if(Uri.parse(url).toString().indexOf("android_asset/loading.html") != -1) {
					    webViewInited = true;
					    setWebViewUrl("" + nextPath, "" + nextParams);
				   }
                }
            } catch(Exception error) {
                trace("Error: onPageFinished():" + error);
            }
        }
    }

    // 履歴に沿って前のページへ戻る
    void goBack() {
        // Runs on the UI thread because goBack is also reached from the JavaScript bridge, whose
        // calls arrive on a background thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Inside a room, the page's confirmBackPage script decides whether to leave.
                if(inRoom) {
                    // 部屋内退出確認ダイアログ
                    loadUrl("javascript:confirmBackPage();");
                } else if(webView.canGoBack()) {
                    trace("goback(): canGoBack=true, historyList.size()=" + historyList.size());
                    // historyListには abc0(home),abc1,abc2,abc3(current)
                    try {
                        // Pops the current entry and loads the one before it. For example, [home,
                        // a, b] becomes [home, a] and a is loaded; when a finishes, recordHistory
                        // sees that its path matches the last entry and skips it, so a is not
                        // pushed twice.
                        if(historyList.size() >= 2) {
                            String previousUrl = "" + historyList.get(historyList.size() - 2);
                            historyList.remove(historyList.size() - 1);
                            trace("goback(): " + previousUrl);
                            loadUrl("" + previousUrl);
                        } else {
                            // 履歴がない場合はトップページへ
                            historyList.clear();
                            // With fewer than two entries there is nothing to go back to, so the
                            // list is reset and the index page opens.
                            setWebViewUrl("app.index.php", "");
                        }
                    } catch(Exception error) {
                        trace("onKeyDown(): error: " + error);
                    }
                } else {
                    // トップページへ戻る
                    trace("goback(): canGoBack=false");
                    // When the WebView has no back history, the back key always leads to the index
                    // page, so the activity is never closed from here.
                    setWebViewUrl("app.index.php", "");
                }
            }
        });
    }

    private static boolean isAppUrl(String url) {
        // True only for http or https with a host exactly equal to the app host; other schemes, a
        // missing scheme or a subdomain all give false.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equals(scheme) || "http".equals(scheme)) && "app.example".equals(uri.getHost());
    }

    public static void loadUrl(final String url) {
        // javascript: calls are left out of currentUrl so that reloadWebView always reloads a
        // page.
        if(!url.startsWith("javascript:")) {
            currentUrl = url;
        }

        // Each new load re-arms the network error dialog.
        networkErrorShown = false;
        // Posting through the view lets loadUrl be called from any thread, including the bridge
        // thread and setupPush's Timer thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                trace("loadUrlProxy: " + url);
                if(url.startsWith("javascript:")) {
                    // javascript: call
                    String[] javascriptCode = url.split("javascript:");
                    webView.evaluateJavascript(javascriptCode[1], new ValueCallback() {
                        public void acceptValue(String data) {
                            // None
                        }

                        @Override
                        public void onReceiveValue(Object value) {
                            acceptValue((String) value);
                        }
                    });
                } else {
                    // URL
                    webView.loadUrl(url);

                    // フォーカスを捕まえる
                    try {
                        // Moves focus into the WebView after a page load so it receives key input.
                        webView.requestFocus(View.FOCUS_DOWN);
                    } catch (Exception error) {
                        trace("myWebView.requestFocus(): error: " + error);
                    }
                }
            }
        });
    }

    public class AndroidBridge {
        @JavascriptInterface
        public void showToast(final String message) {
            final Context context = MainActivity.this;
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void updateConfig(final String name, final String value) {
            // Only logs the pair; no setting is changed.
            trace("updateConfig: " + name + " : " + value);
            return;
        }

        @JavascriptInterface
        public void ActionWinOpen(final String url) {
            trace("ActionWinOpen: " + url);
            // A URL without the marker opens in an external app through ACTION_VIEW; a URL with
            // the marker starts nothing.
            if(url.indexOf("_dummy_flexcall_data_") == -1) {
                // 通常のURLはブラウザで開く
                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                } catch (Exception error) {
                    trace("ActionWinOpen(2) Error: " + error);
                }
            } else {
                try {
                    String[] retval = url.split("_dummy_flexcall_data_");
                    if (retval != null) {
                        if (!retval[1].equals("")) {
                            // 何もしない
                        }
                    }
                } catch (Exception error) {
                    trace("ActionWinOpen(1) Error: " + error);
                }
            }
        }

        // Flexパス送付＜＜実際の処理＞＞
        @JavascriptInterface
        public void FlexCall(final String params) {
            // Runs on the bridge thread; handleFlexCall's script replies go through runOnUiThread
            // and loadUrl's post, so they still run on the UI thread.
            handleFlexCall(params);
        }

        // バックキー
        @JavascriptInterface
        public void goback() {
            goBack();
        }
    }

    // WebChromeClient（ダイアログ・進捗・ファイル選択）
    final class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress(Update Progress Bar)
            double displayWidth = ((WindowManager) MainActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            double progressWidth = (progress / 100.0) * displayWidth;
            // Update the progress bar. (android.widget.LinearLayout : progressbar)
            View progressBar = MainActivity.this.findViewById(R.id.progress);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams((int)progressWidth, 2);
            progressBar.setLayoutParams(params);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            // Returning true tells the WebView that the app will settle the prompt. The dialog is
            // not cancelable, so only OK (confirm) or Cancel (cancel) can resolve the JsResult.
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Confirm")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            try {
                // Shown as a native dialog that cannot be cancelled; OK confirms the result so the
                // page script can continue.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Notice")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } catch(Exception error) {
                trace("onJsAlert(): error: " + error);
            }
            return true;
        }

        // ファイルアップロード関連
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            // Keeps the callback until onActivityResult reports back; returning true promises that
            // the callback will be called.
            fileCallbackArray = filePathCallback;
            MainActivity.this.openFileChooser(); // ファイル選択のためのIntent起動メソッド
            return true;
        }
    }

    // URLパラメーター(&区切り)の解析
    public Map parseUrlParams(String params) {
        // Splits on "&" and then on "=", keeping only the first two pieces. For example,
        // "hash=abc&flag" gives {hash: "abc", flag: ""}, and "a=b=c" gives {a: "b"}. Pairs with an
        // empty key are skipped, a repeated key keeps its last value, and empty input gives an
        // empty map.
        Map map = new HashMap();

        // URLパラメーターの取得
        if(params.equals("") == false) {
            try {
                String[] array = params.split("\\&");
                for(int i = 0; i < array.length; i++) {
                    String[] valueset = array[i].split("=");
                    if((valueset[0] != null) && !valueset[0].equals("")) {
                        map.put("" + valueset[0].toString(), valueset.length >= 2 ? "" + valueset[1].toString() : "");
                    }
                }
            } catch(Exception error) {
                trace("parseURLParam(): Error: " + error);
            }
        }
        return map;
    }

    // FlexCallパラメーター(;区切り)の解析
    public Map parseFlexParams(String params) {
        // Same parsing with ";" as the separator. For example, "action=clipboardCopy;text=hi"
        // gives {action: "clipboardCopy", text: "hi"}, and a missing "=" stores "". A parse error
        // leaves the keys collected so far.
        Map map = new HashMap();

        // レイヤー1:空でないことを確認
        if(params.equals("") == false) {
            // レイヤー2:
            try {
                String[] array = params.split(";");
                // prop
                for(int i = 0; i < array.length; i++) {
                    // レイヤー3
                    String[] valueset = array[i].split("=");

                    // レイヤー4
                    if((valueset[0] != null) && !valueset[0].equals("")) {
                        if (valueset.length >= 2) {
                            map.put("" + valueset[0].toString(), "" + valueset[1].toString());
                        } else {
                            map.put("" + valueset[0].toString(), "");
                        }
                    }
                }
            } catch(Exception error) {
                trace("parseValue(): Error: " + error);
            }
        }
        return map;
    }


    // 次のURLをロードする\トップページに戻す
    public static void setWebViewUrl(String path, String params) {
        // The version parameter is sent on every load, together with twitterhash and UID when they
        // are set.
        String versionParams = "";
        versionParams += "&version=3900";

        // PlayServices無効
        if (!playServicesOk) {
            versionParams += "&kindle_googleplay=off";
        }

        try {
            if (!twitterHash.isEmpty()) {
                versionParams += "&twitterhash=" + twitterHash;
            }
            if (!userId.isEmpty()) {
                // ユーザーIDを送る
                versionParams += "&UID=" + userId;
            }
        }catch(Exception e) {
            trace("setWebViewURL Error:" + e);
        }

        if(webView != null) {
            // Builds base URL + path + "?t=" + current milliseconds + version parameters + params.
            // For example, path "app.mypage.php", params "#fav" and userId "u1" give
            // ".../app.mypage.php?t=<ms>&version=3900&UID=u1#fav". Because params come last, they
            // must start with "&" or "#".
            String url = "https://app.example/";
            // レイヤー1
            if (path.isEmpty()) {
                path = "app.index.php";
            }
            url += "" + path;
            // The changing timestamp gives each request a different query string, which keeps
            // cached pages from being reused.
            url += "?t=" + (new Date().getTime());
            url += versionParams;
            url += params;

            // 描画
            trace("setWebViewURL: loadUrl=" + url);
            loadUrl(url);
        } else {
            // Before initWebView has set webView nothing is loaded; at that stage callers rely on
            // nextPath.
            trace("setWebViewURL: myWebView=null");
        }
    }

    // メニュー
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in a static field so that other code can reach it later.
        MainActivity.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    // メニュー選択時（リロード・設定画面）
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        trace("Menu-push: " + item.getTitle());
        if (item.getItemId() == R.id.action_menu_reload)
        {
            trace("Menu-push: action_menu_reload");
            // Reloads through the WebView itself, unlike reloadWebView, which adds a fresh
            // timestamp to currentUrl.
            webView.reload();
            return true;
        }
        else if (item.getItemId() == R.id.action_menu_config)
        {
            trace("Menu-push: action_menu_config");
            // ダイアログ
            try {
                // Opens the Preferences screen; onResume later reads any "pref_next" value and
                // passes it to handlePrefAction.
                Intent intent = new Intent(this, Preferences.class);
                startActivity(intent);
            } catch(Exception e1) {
                trace("new Intent(this, Preferences.class) error: " + e1);
            }
        }
        // The config item also falls through to the superclass result here, because its branch
        // does not return.
        return super.onOptionsItemSelected(item);
    }

    // 設定画面で選ばれた遷移先を開く
    void handlePrefAction(String action) {
        // pref_toppage
        if(action.equals("pref_toppage")) {
            setWebViewUrl("app.index.php", "");
        }
        // pref_newroom
        if(action.equals("pref_newroom")) {
            setWebViewUrl("app.index.php", "&newroom=1");
        }
        // pref_mypage
        if(action.equals("pref_mypage")) {
            setWebViewUrl("app.mypage.php", "");
        }
        // pref_openroom
        if(action.equals("pref_openroom")) {
            setWebViewUrl("app.index.php", "#public");
        }
        // pref_history
        if(action.equals("pref_history")) {
            setWebViewUrl("app.index.php", "#history");
        }
        // pref_fav
        if(action.equals("pref_fav")) {
            setWebViewUrl("app.mypage.php", "#fav");
        }
        // pref_owner
        if(action.equals("pref_owner")) {
            setWebViewUrl("app.mypage.php", "#owner");
        }
        // pref_exit
        if(action.equals("pref_exit")) {
            System.exit(0);
        }
        // pref_cancel
        if(action.equals("pref_cancel")) {
            // 何もしない
        }
    }

    // AdMobのロード
    public void setupAdMob() {
        // 広告ロード
        final long start = System.currentTimeMillis();
        try {
            trace("onCreate@AdMob loadAd: Start");
            // <広告ロード開始>
            adView = this.findViewById(R.id.adView);
            trace("onCreate@AdMob loadAd: E1");
            AdRequest adRequest = new AdRequest.Builder().build();
            trace("onCreate@AdMob loadAd: E2");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

            // 広告をロード
            adView.loadAd(adRequest);
            // </広告ロード終了>
            trace("onCreate@AdMob loadAd: Finish");
        } catch(Exception e) {
            // 広告機能OFF
            trace("setupAdMob Error:" + e);
        }

        // 処理時間表示
        final long end = System.currentTimeMillis();
        trace("setupAdMob() Block Time: " + (end - start) + "ms");
    }

    // プッシュ通知の設定（通知権限の確認とトークン取得）
    public void setupPush(String tag) {
        // リクエスト用情報を保持する
        pendingPushHash = tag;

        final long start = System.currentTimeMillis();
        addDebugInfo("setupPush(): start!");

        try {
            // On API 33 and above, without the notification permission, this only asks for it with
            // request code 10; onRequestPermissionsResult calls setupPush again if it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                trace("setupPush(): checkSelfPermission: not granted");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 10);
            } else {
                trace("setupPush(): checkSelfPermission: granted");

                try {
                    // When the token fetch succeeds, the token is saved along with a
                    // flag_next_tokensend marker and then sent to the page; a failed fetch is only
                    // logged.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if(!task.isSuccessful()) {
                                trace("setupPush(): gcm: getInstanceId failed: " + task.getException());
                                return;
                            }
                            try {
                                String token = task.getResult();
                                prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor checkEditor = prefs.edit();
                                checkEditor.putString("push_token", token);
                                checkEditor.putString("flag_next_tokensend", "1");
                                checkEditor.commit();
                                sendPushToken(token);
                                trace("setupPush(): token: " + token);
                            } catch(Exception e) {
                                trace("setupPush(): FirebaseInstanceId.getInstance().getInstanceId(): error: " + e);
                            }
                        }
                    });

                    // 4秒後に保存済みのトークンがあれば送信する
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                String push_token = prefs.getString("push_token", "");
                                if (!push_token.isEmpty()) {
                                    sendPushToken(push_token);
                                }
                            } catch(Exception e) {
                                trace("setupPush(): gcm-global-error: " + e);
                            }
                            timer.cancel();
                        }
                    }, 4000);
                } catch (Exception error) {
                    trace("setupPush(): gcm-global-error: " + error);
                }
            }
        } catch(Exception error) {
            trace("setupPush(): checkSelfPermission: error: " + error);
        }
    }

    // 広告の解放
    @Override
    protected void onDestroy() {
        trace("onDestroy!");
        // Removing the task stops the one-second timeout loop, which would otherwise keep posting
        // work for a destroyed activity.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        try {
            if(adView != null) {
                // <広告解放開始>
                adView.postDelayed(new Runnable() {
                    public void run() {
                        adView.destroy();
                    }
                }, 200);
            }
        } catch (Exception error) {
            trace("onDestroy@AdMob Error:" + error);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        trace("onPause!");

        try {
            // Looked up again by id because onConfigurationChanged may have replaced the banner
            // with a new view that uses the same id.
            adView = findViewById(R.id.adView);
            if (adView != null) {
                adView.pause();
            }
        } catch(Exception e) {
            trace("onPause@AdMob Error:" + e);
        }

        // Save the current time.
        pauseTime = new Date().getTime();

        super.onPause();
        try {
            if (webView != null) {
                // pauseTimers pauses JavaScript timers for every WebView in the process; onResume
                // resumes them.
                webView.onPause();
                webView.pauseTimers();
            }

        } catch(Exception e) {
            trace("onPause@WebView Error:" + e);
        }
    }

    /**
     * False until the first onResume: that call loads ads, and every later resume only resumes the
     * existing banner.
     */
    boolean resumed = false;
    long pauseTime = 0;
    @Override
    protected void onResume() {
        trace("onResume!");
        super.onResume();
        try {
            if (webView != null) {
                webView.resumeTimers();
                webView.onResume();
            }
        } catch(Exception e) {
            trace("onResume@WebView Error:" + e);
        }

        try {
            // Clears the notifications with ids 0 and 1 whenever the activity comes back to the
            // foreground.
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(0);
            manager.cancel(1);
        } catch (Exception error) {
            trace("onResume@NotificationCancel Error:" + error);
        }

        try {
            if (!resumed) {
                resumed = true;
                if (playServicesOk) {
                    // AdMobロード
                    setupAdMob();
                }
            } else {
                // 2回目以降は広告を再開する
                adView = this.findViewById(R.id.adView);
                if (adView != null) {
                    adView.resume();
                }
            }
        } catch(Exception error) {
            trace("onResume@AdMob Error:" + error);
        }

        try {
            // 保存されたデータを元に処理
            final String mdraw_next = prefs.getString("pref_next", "");
            if (!mdraw_next.isEmpty()) {
                pauseTime = 0;
                final SharedPreferences.Editor hashEditor = prefs.edit();
                hashEditor.putString("pref_next", "");
                hashEditor.commit();
                // 遷移する
                handlePrefAction(mdraw_next);
            }
        } catch(Exception error) {
            trace("onResume@return_pref_activity_check Error:" + error);
        }

        try {
            // Only logs how long the app was in the background, in whole seconds.
            if (pauseTime > 0) {
                long deactiveTime = new Date().getTime() - pauseTime;
                trace("スリープ時間: " + Math.floor(deactiveTime / 1000));
            }
        } catch(Exception error) {
            trace("onResume@deactivetime Error:" + error);
        }
    }

    // バックキーで履歴を戻る
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is always consumed, so it never closes the activity; goBack chooses between
        // the page's room prompt, the history list and the index page.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 権限リクエスト結果受け取り
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 10 matches the request in setupPush; if permission is denied, no token is fetched.
        if (requestCode == 10 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupPush(pendingPushHash);
            } else {
                trace("setupPush(): パーミッション却下");
            }
        }
    }

    public void addDebugInfo(String text) {
        trace("addDebugInfo(): " + text);
        // Each line is appended to debugInfo, which collects messages from the intent and error
        // paths.
        debugInfo += text + "\n";
    }

    // Push通知・スキーム起動の処理
    public void handleIntent(Intent intent) {
        // A single intent can take both paths below: the push extras are checked first, and then
        // the URI scheme.
        if(intent != null) {
            addDebugInfo("invoke: " + intent);

            // PUSH受信
            try {
                // The presence of the "Push" extra marks an intent that came from a notification.
                String gcmMessage = intent.getStringExtra("Push");
                trace("gcmMessage: " + gcmMessage);
                if (gcmMessage != null) {
                    try {
                        CharSequence gcmTag = intent.getCharSequenceExtra("tag");
                        trace("GCM onMessage: tag = " + gcmTag);
                        // Tags have the form "url@@@<address>" or "openbrowser@@@<address>" and
                        // must split into exactly two parts. A url tag loads its address in the
                        // WebView only if isAppUrl accepts it; an openbrowser tag opens it
                        // outside. Any other case, including a null tag, whose exception is
                        // caught, falls through to the push receive page.
                        if (gcmTag.toString().indexOf("url") == 0) {
                            // url
                            String[] gcmTagArray = gcmTag.toString().split("@@@");
                            if (gcmTagArray.length == 2 && isAppUrl(gcmTagArray[1])) {
                                loadUrl("" + gcmTagArray[1]);
                                return;
                            }
                        } else if (gcmTag.toString().indexOf("openbrowser") == 0) {
                            // http or https
                            String[] gcmTagArray = gcmTag.toString().split("@@@");
                            if (gcmTagArray.length == 2) {
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gcmTagArray[1]));
                                startActivity(webIntent);
                                return;
                            }
                        }
                    } catch (Exception error) {
                        trace("GCM onMessage() Error: 1: " + error);
                    }

                    // webviewインスタンス初期化済みか？ 利用可否判断
                    try {
                        // If the WebView is ready, the receive page loads now; otherwise it
                        // becomes nextPath, and nextParams is left unchanged.
                        if (webViewInited) {
                            // WebView初期化済み
                            trace("checkInvoke-gcmMessage: WebView_inited = true");
                            setWebViewUrl("smphone.app.recv.php", "");
                        } else {
                            // WebView未初期化
                            trace("checkInvoke-gcmMessage: WebView_inited = false");
                            nextPath = "smphone.app.recv.php";
                        }
                    } catch (Exception error2) {
                        trace("error! checkInvoke-gcmMessage(inside)");
                    }
                }
            } catch(Exception error3) {
                trace("error! checkInvoke-gcmMessage");
            }

            // スキーム起動
            try {
                String scheme = intent.getScheme();
                addDebugInfo("invoke scheme: " + scheme);
                if (scheme != null) {
                    // schemeがnullではない場合
                    if (scheme.equals("magicaldraw")) {
                        String url = intent.getDataString();
                        trace("invoke data:" + url);
                        // After the scheme prefix is removed, the rest is either a FlexCall
                        // command or "&"-separated parameters.
                        url = url.replace("magicaldraw://", "");

                        if (url.indexOf("FlexCall:") != -1) {
                            // FlexCall呼び出し
                            String[] paramsL1 = url.split("FlexCall:");
                            // 残りがnullでない場合
                            if (paramsL1.length >= 2) {
                                handleFlexCall(paramsL1[1]);
                            }
                        } else {
                            // 通常のURL字句解析
                            Map mapLP = parseUrlParams(url);
                            String paramsLP = "";
                            // hash selects the chat and is also saved as lastHash; twitterhash is
                            // only saved, and setWebViewUrl picks it up from the static field.
                            if (mapLP.containsKey("hash")) {
                                paramsLP = "&hash=" + (String) mapLP.get("hash");
                                lastHash = (String) mapLP.get("hash");
                                SharedPreferences.Editor checkEditor = MainActivity.this.prefs.edit();
                                checkEditor.putString("lasthash", lastHash);
                                checkEditor.commit();
                            }

                            // TwitterHashが付与されている
                            if (mapLP.containsKey("twitterhash")) {
                                twitterHash = (String) mapLP.get("twitterhash");
                                SharedPreferences.Editor checkEditor = MainActivity.this.prefs.edit();
                                checkEditor.putString("twitterhash", twitterHash);
                                checkEditor.commit();
                            }

                            // 追加パラメーターはデコードして付与
                            if (mapLP.containsKey("addparam")) {
                                // addparam is URL-decoded and appended as is. For example,
                                // "%26mode%3D1" adds "&mode=1".
                                paramsLP += "" + Uri.decode("" + ((String) mapLP.get("addparam")));
                            }

                            // Loads the chat now and also stores it as the next target, so if the
                            // loading page has not finished yet, its completion opens the same
                            // chat.
                            setWebViewUrl("app.pchat.php", paramsLP);

                            nextPath = "app.pchat.php";
                            nextParams = paramsLP;

                            // 500ミリ秒後にリロード
                            adView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null) {
                                        webView.reload();
                                    }
                                }
                            }, 500);
                        }
                    }
                }
            } catch (Exception error) {
                addDebugInfo("error! checkInvoke(): " + error);
            }
        }
    }

    // 受け取ったIntentを処理する
    @Override
    protected void onNewIntent(Intent intent) {
        trace("onNewIntent!");
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent instead of the one that started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    // 画面サイズ・向きの変更
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        trace("onConfigurationChanged!");
        super.onConfigurationChanged(newConfig);

        // アプリのサイズ設定
        Point appSize = new Point();
        // getSize gives the area of the app window, and getRealSize gives the whole display, so
        // their ratio shows split-screen or a resized window.
        getWindowManager().getDefaultDisplay().getSize(appSize);
        trace("onConfigurationChanged: appSize=" + appSize.x + "x" + appSize.y);

        // スクリーンサイズ設定
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point deviceSize = new Point();
        display.getRealSize(deviceSize);
        trace("onConfigurationChanged: deviceSize=" + deviceSize.x + "x" + deviceSize.y);

        // スモールスクリーンとかの判定
        if(appSize.y <= (deviceSize.y * 0.50)) {
            smallScreen = true;
        } else if(appSize.y <= (deviceSize.y * 0.80)) {
            smallScreen = false;
            narrowScreen = true;
        } else {
            smallScreen = false;
            narrowScreen = false;
        }

        if(appSize.x <= (deviceSize.x * 0.80)) {
            narrowScreen = true;
        }

        // Orientations other than portrait or landscape leave landscape unchanged.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // <縦設定>
            landscape = false;
        } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // <横設定>
            landscape = true;
        }

        // ADMOBリロード
        if(playServicesOk) {
            // The banner is rebuilt only while ads are not hidden, which means outside room pages.
            if(!adHidden) {
                try {
                    adView = this.findViewById(R.id.adView);
                    if (adView != null) {
                        final long start = System.currentTimeMillis();
                        // The new thread only posts to the main-thread handler, so the rebuild
                        // runs later on the UI thread, and the Block Time logged below covers only
                        // starting the thread.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            // ScreenOrientationの対応ポイント
                                            LinearLayout l = findViewById(R.id.content_main);
                                            // The old banner is swapped for a new one at the same
                                            // position: it takes the old layout params and id, so
                                            // later findViewById calls find it, and it stays GONE
                                            // until an ad loads.
                                            ViewGroup.LayoutParams params = adView.getLayoutParams();
                                            l.removeView(adView);
                                            adView.destroy();

                                            adView = new AdView(getApplicationContext());
                                            adView.setAdSize(AdSize.SMART_BANNER);
                                            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                                            adView.setId(R.id.adView);

                                            adView.setVisibility(View.GONE);
                                            l.addView(adView, params);

                                            // Listen to any event.
                                            adView.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdLoaded() {
                                                    trace("Admob@onAdLoaded()");
                                                    adView.setVisibility(View.GONE);

                                                    // A loaded ad is shown only when the window is not
                                                    // small and ads are not hidden.
                                                    if (!smallScreen && !adHidden) {
                                                        adView.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                            AdRequest adRequest = new AdRequest.Builder().build();
                                            adView.loadAd(adRequest);
                                            trace("onConfigurationChanged@AdMob loadAd");
                                        } catch (Exception error) {
                                            trace("onConfigurationChanged@AdMob Error:" + error);
                                        }
                                    }
                                });
                            }
                        });
                        thread.start();

                        final long end = System.currentTimeMillis();
                        trace("onConfigurationChanged@AdMob Block Time: " + (end - start) + "ms");
                    }
                } catch (Exception error) {
                    trace("setupAdmob() global-error:" + error);
                }
            }
        }
    }

    // クリップボードにコピーするメソッド
    public void copyToClipboard(String str) {
        try {
            // Uses the android.text ClipboardManager setText API; the "" + str concatenation turns
            // a null argument into the text "null".
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText("" + str);
        }catch(Exception error) {
            trace("copyClipboard error:" + error);
        }
    }

    // Flexパス受信時
    public void handleFlexCall(final String params_line) {
        trace("FlexCall: " + params_line);
        // Any FlexCall cancels the load countdown, because it shows the page is responding.
        timeoutCounter = -1;
        Map props = parseFlexParams(params_line);
        try {
            // Dispatches on the "action" key. With no action, props.get returns null, equals
            // throws, and the catch ends the call without doing anything. For example,
            // "action=clipboardCopyEncode;text=a%20b" copies "a b" and shows a toast.
            if(((String) props.get("action")).equals("clipboardCopy")) {
                copyToClipboard((String) props.get("text"));
                Toast.makeText(MainActivity.this, "'" + (String) props.get("text") + "' " + getResources().getString(R.string.native_copied_clipboard), Toast.LENGTH_LONG).show();
                trace("copy: " + (String) props.get("text"));
                return;
            } else if(((String) props.get("action")).equals("clipboardCopyEncode")) {
                String buff = Uri.decode("" + ((String) props.get("text")));
                copyToClipboard(buff);
                Toast.makeText(MainActivity.this, "'" + buff + "' " + getResources().getString(R.string.native_copied_clipboard), Toast.LENGTH_LONG).show();
                trace("copy: " + buff);
                return;
            } else if(((String) props.get("action")).equals("loadSuccess")) {
                // Marks that the page has loaded at least once, so later loads get the shorter
                // 40-tick timeout, and marks the WebView as ready for push intents.
                if(loadSuccess == false) {
                    loadSuccess = true;
                }
                webViewInited = true;
                return;
            } else if(((String) props.get("action")).equals("shareText")) {
                String buff = Uri.decode(""+((String) props.get("text")));
                // The text is URL-decoded before sharing, and nothing is shared when the decoded
                // text is empty.
                if(buff.isEmpty() == false) {
                    ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(this);
                    shareIntentBuilder.setChooserTitle("アプリを選択してください。");
                    shareIntentBuilder.setText(buff);
                    shareIntentBuilder.setType("text/plain");
                    shareIntentBuilder.startChooser();
                }
            } else if(((String) props.get("action")).equals("errorDialog")) {
                // 現在処理なし
                return;
            } else if(((String) props.get("action")).equals("requestTwitterLogin")) {
                // The login page opens in a Custom Tab, not the WebView, with the given hash,
                // app_mode=1 and a millisecond timestamp.
                final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
                Date cdate = new Date();
                // webviewではなく、ブラウザでのロードを開始する
                customTabsIntent.launchUrl(MainActivity.this, Uri.parse("https://app.example/pchat.php?action=loginTwitterUser&hash=" + ((String) props.get("hash")) + "&app_mode=1&t=" + cdate.getTime()));
                return;
            } else if(((String) props.get("action")).equals("requestPushToken")) {
                // Replies through page JavaScript: without a stored token the page is told to
                // wait; otherwise the token is passed inside single quotes.
                if(pushToken.equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // JavaScriptの実行
                            loadUrl("javascript:waitPremissionAppPushToken();");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // JavaScriptの実行
                            loadUrl("javascript:getPremissionAppPushToken('" + pushToken + "');");
                        }
                    });
                }
                return;
            } else if(((String) props.get("action")).equals("requestPushTokenAfterEnable")) {
                // Starts the permission-and-token flow with the page's hash as the tag; a missing
                // hash becomes the string "null".
                setupPush("" + ((String) props.get("hash")));
                return;
            } else if(((String) props.get("action")).equals("openURL")) {
                // The URL is decoded first, and only inapp=1 keeps it inside the app, in a Custom
                // Tab; anything else goes to an external ACTION_VIEW handler.
                String url = Uri.decode(""+((String) props.get("url")));

                trace("openURL: " + url);

                // inappパラメーター
                boolean inapp = false;
                if (props.containsKey("inapp")) {
                    if(((String) props.get("inapp")).equals("1")) {
                        inapp = true;
                    }
                }

                if(!inapp) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                } else {
                    final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
                    customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
                }
                return;
            }
        } catch(Exception error) {
            // 組み込みアクションでエラーが発生
            trace("webview-flexpass error:" + error);
        }
    }

    // TOKENを受け取る
    public void sendPushToken(String tokenId) {
        // Stored in the static pushToken so that later requestPushToken calls answer with it
        // directly.
        pushToken = tokenId;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {   // JavaScriptの実行
                // The second argument, 'enable', separates this push from the plain reply to
                // requestPushToken.
                loadUrl("javascript:getPremissionAppPushToken('" + pushToken + "', 'enable');");
            }
        });
    }

    // 受け取ったファイル選択の結果をWebViewへ渡す
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
            // Code 1 is the request code openFileChooser uses; results without a waiting callback
            // are dropped.
            if (requestCode == 1) {
                if (fileCallback == null && fileCallbackArray == null) return;
                // 選択されたファイルを取得
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

                if(fileCallbackArray != null) {
                    handleFileResult(requestCode, resultCode, intent);
                } else if(fileCallback != null) {
                    // 選択されたファイルをWebViewに渡す
                    fileCallback.onReceiveValue(result);
                    fileCallback = null;
                }
            }
    }

    // 複数選択に対応したファイル選択結果の処理
    private void handleFileResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1 || fileCallbackArray == null) {
            return;
        }

        // The callback is called and then cleared on every path past the guard, with null on
        // cancel, so the page's file request is always settled.
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            // Multiple selections arrive as ClipData, one URI for each item.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null) {
                // 単一のURIがある場合はそれだけを渡す
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        fileCallbackArray.onReceiveValue(results);
        fileCallbackArray = null;
    }

    // ファイル選択イベント
    private void openFileChooser() {
        // 画像選択のIntent (ACTION_GET_CONTENT)
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Restricted to openable image content; the chooser result comes back to onActivityResult
        // with request code 1.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 1);
    }

    public void hideAdMob() {
        try {
            // adHidden is set even when there is no banner yet, so a banner rebuilt in
            // onConfigurationChanged stays hidden too.
            adHidden = true;
            trace("hideAdMob()");
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception error) {
            // 処理なし
        }
    }

    public void showAdMob() {
        try {
            // Clearing adHidden lets a banner rebuilt on a configuration change be shown once its
            // ad loads.
            adHidden = false;
            trace("viewAdMob()");
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        } catch (Exception error) {
            // 処理なし
        }
    }

    private void createNotificationChannel() {
        try {
            // Android8.0 未満では機能しません。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // 通知チャンネルを作成
                final NotificationChannel channel = new NotificationChannel("Alert", "Alert", NotificationManager.IMPORTANCE_HIGH);

                // ライトを有効化
                channel.enableLights(true);
                // LightColor を設定
                channel.setLightColor(Color.RED);
                // バイブレーションの設定
                channel.enableVibration(true);

                // チャンネルを設定
                manager.createNotificationChannel(channel);
            }
        } catch (Exception error) {
            trace("onCreate: createChannelIfNeeded: error:" + error);
        }
    }

    private void showNetworkErrorDialog() {
        // Once shown, the flag stays set until a button is pressed or loadUrl runs, so repeated
        // errors and timeouts do not stack dialogs.
        if (networkErrorShown) {
            return;
        }
        networkErrorShown = true;
        try {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("" + getResources().getString(R.string.native_networkerror_alert_title))
                    .setMessage("" + getResources().getString(R.string.native_networkerror_alert_text))
                    .setPositiveButton("" + getResources().getString(R.string.native_networkerror_alert_1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            networkErrorShown = false;

                            // ブラウザ開く
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://status.example/?site=MagicalDraw"));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("" + getResources().getString(R.string.native_networkerror_alert_2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            networkErrorShown = false;
                            // The negative button retries the last page through reloadWebView.
                            reloadWebView();
                        }
                    })
                    .show();
        } catch(Exception error) {
            addDebugInfo("networkError(): Error: " + error);
        }
    }

    public static void reloadWebView() {
        // 最後にロードしたURLを再読み込みする
        if (webView != null && currentUrl != "") {
            // Appends a fresh "&tt=" timestamp to the last loaded page. For example,
            // ".../app.index.php?t=1&version=3900" becomes "...&tt=<ms>". It calls webView
            // directly, so currentUrl and networkErrorShown stay unchanged, and it must be called
            // on the UI thread.
            String reloadUrl = currentUrl + "&tt=" + (new Date().getTime());
            trace("reload webview: " + reloadUrl);
            webView.loadUrl(reloadUrl);
        }
    }
}

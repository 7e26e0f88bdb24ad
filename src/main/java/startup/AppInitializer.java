/*
 * Initializes the mobile ads SDK with the given context, for calling before activities use ads.
 */
package startup;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/* アプリ起動時のSDK初期化（Activityが各SDKを使う前に呼ぶ） */
public class AppInitializer {
    public static void initialize(Context context) {
        // 広告SDK
        MobileAds.initialize(context);
    }
}

/*
 * Turns incoming Firebase Cloud Messaging data messages into notifications that open MainActivity
 * when tapped, and saves each newly issued push token to the default shared preferences.
 * onMessageReceived reads the "msg", "tag" and "hash" data fields through getDataValue, which
 * turns a missing field into an empty string, and then passes them to showNotification. The hash
 * is parsed as an int and used both as the PendingIntent request code and as the notification id.
 * Debug output goes through logDebug, which prints only while MainActivity.debugMode is set.
 */
package air.kukulive.magicaldraw;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	/**
	 * Static, so all instances share it; it is reassigned from the default preferences at the
	 * start of each message and token callback.
	 */
	static SharedPreferences prefs;
	
	String lastMessageTag = "";
	String lastMessageHash = "";
	Integer lastNotificationId = 0;
	
	/**
	 * Returns the value for the key, or "" when the key is absent or reading fails. It never returns
	 * null, so the toString() calls in onMessageReceived cannot meet a null.
	 */
	private CharSequence getDataValue(RemoteMessage rm, String key) {
		CharSequence result = "";
		try {
			CharSequence val = rm.getData().get(key);
			if (val != null) {
				logDebug("GCM getIntentChar(): " + key + " = " + val);
				result = val;
			}
			else {
				logDebug("GCM getIntentChar(): " + key + " = null");
				result = "";
			}
		}
		catch(Exception e) {
			logDebug("GCM getIntentChar() Error: " + e);
			logDebug("GCM getIntentChar(): " + key + " = null");
		}
		return result;
	}
	private void logDebug(String s) {
		if (!MainActivity.debugMode) return;
		Log.d("MagicalDraw", s);
	}
	
    @Override
    public void onMessageReceived(RemoteMessage rm) {
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
		try {
			logDebug("GCM onMessageReceived(): getData(): " + rm.getData());
		} catch (Exception e) {
			logDebug("GCM onMessageReceived(): getData(): Error: " + e);
		}
		CharSequence message = getDataValue(rm, "msg");
    	CharSequence tag = getDataValue(rm, "tag");
    	CharSequence hash = getDataValue(rm, "hash");

		// An empty or non-numeric hash makes Integer.parseInt in showNotification throw
		// NumberFormatException, which is caught and logged here, and then no notification is
		// posted.
		try {
			showNotification(message.toString(), tag.toString(), hash.toString());
		} catch(Exception e) {
			logDebug("GCM onMessage() Error: 2: " + e);
		}
		return;
    }
    
    // 登録時に使う Token取得時発行
    @Override
    public void onNewToken(String token) {
      logDebug("onNewToken(): " + token);
      
    	SharedPreferences.Editor e;
      prefs = PreferenceManager.getDefaultSharedPreferences(this);
		e = prefs.edit();
		e.putString("push_token", token);
    	e.putString("flag_next_tokensend", "1");
		// commit() writes synchronously, so the token and flag are stored before the callback
		// returns.
		e.commit();
    }

    void showNotification(String message, String tag, String hash) {

		// The extras carry the tag and hash to MainActivity, and SINGLE_TOP hands them to an
		// instance already at the top instead of stacking a new one.
		Intent notifyIntent = new Intent(this, MainActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notifyIntent.putExtra("Push", "Push");
		notifyIntent.putExtra("tag", ""+tag);
		notifyIntent.putExtra("hash", ""+hash);
		
		// The hash is the request code, so each notification keeps its own tag and hash; a message
		// with the same hash updates that one. FLAG_IMMUTABLE is required when targeting API 31 and later.
		int pendingintent_flags = (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(hash), notifyIntent, pendingintent_flags);

    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Alert");
    	builder.setContentTitle( "" + getResources().getString(R.string.app_name ));
    	builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    	builder.setContentText(message);
    	builder.setContentInfo("info");
    	builder.setWhen(System.currentTimeMillis());
    	builder.setContentIntent(pendingIntent);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setNumber(1);
    	builder.setSmallIcon(R.drawable.transparent_background_logo);
    	builder.setCategory("email");
    	
		// The accent color and large icon are optional. If decoding the launcher bitmap throws,
		// the notification is still built without them.
		try{
			builder.setColor(0xffffd01f);
			builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.launcher));
		}catch(Exception e){
			logDebug("GCM generateNotification():android5 Error!");
		}
		builder.setAutoCancel(true);
    	
        Notification notification = builder.build();
    	
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // This plain assignment replaces the flags that build() set with auto-cancel alone, and
        // the next line adds the default sound to the builder's defaults.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;
        // Posting under the parsed hash means two messages that both carry hash "42" leave one
        // notification showing, with the second message's text.
        notificationManager.notify(Integer.parseInt(hash), notification);
    }
}

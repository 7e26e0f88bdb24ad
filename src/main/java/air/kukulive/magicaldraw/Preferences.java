/*
 * Settings screen that shows a PreferenceFragment built from R.xml.preferences, where most entries
 * act as navigation choices rather than stored settings. Tapping any of eight entries writes that
 * entry's key into the "pref_next" string preference and closes the activity, which leaves the
 * choice there for other code to read. Four other entries open web pages in a Custom Tab and keep
 * the screen open. The fragment keeps the default SharedPreferences in the static sharedPrefs,
 * which setPrefNextAndFinish depends on, so the fragment's onCreate has to run before any click.
 */
package air.kukulive.magicaldraw;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class Preferences extends Activity{
    /**
     * Holds the menu passed to onCreateOptionsMenu. Because it is static, the reference stays
     * after the activity instance that set it is gone.
     */
    static Menu optionsMenu;
	public Preferences(){}
	  
	/**
	 * Set in SettingsFragment.onCreate and read by setPrefNextAndFinish.
	 */
	static SharedPreferences sharedPrefs;
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit() only schedules the fragment, which is added later on the main thread, so its
        // views may not be in the content frame yet when the lookup below runs.
        getFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content,new SettingsFragment())
        .commit();
		// The inset listener goes on the frame's first child if one already exists, and on
		// android.R.id.content itself otherwise.
		View contentView = findViewById(android.R.id.content);
		if (contentView instanceof FrameLayout) {
			FrameLayout frameLayout = (FrameLayout) contentView;
			if (frameLayout.getChildCount() > 0) {
				contentView = frameLayout.getChildAt(0);
			}
		}
		// Padding by the system-bar insets keeps the content out from under the status and
		// navigation bars. Returning CONSUMED stops the insets from reaching child views, so they
		// are not padded twice.
		ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
    }
    
    public static class SettingsFragment extends PreferenceFragment{
		/**
		 * Saves the value with a synchronous commit before finishing, so the key is stored by the
		 * time the activity closes. If sharedPrefs is still null, the exception is logged and the
		 * activity stays open.
		 */
		private void setPrefNextAndFinish(Activity activity, String value){
			try{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("pref_next", "" + value);
				editor.commit();
				activity.finish();
			}catch(Exception e){
				Log.d("MailNow", "finishSetPrefNext error:" + e);
			}
		}
		/**
		 * Opens the page in a Custom Tab that shows the page title. getActivity() has to return
		 * the attached activity here.
		 */
		void openUrl(String url) {
			new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(
					getActivity(),
					Uri.parse(url));
		}
		@Override
		public void onCreate(final Bundle savedInstanceState){
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.preferences);
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

			// If the package info can't be read, the version summary keeps whatever the XML
			// defines and the error is only logged.
			try{
				PackageInfo packageInfo = this.getActivity().getPackageManager().getPackageInfo(
					this.getActivity().getPackageName(), 0);
				findPreference("pref_versioninfo").setSummary("Version: " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
			}catch(Exception e){
				Log.d("MailNow", "PrefsFragment:getAppVersion error:" + e);
			}
			
			try{
				getPreferenceScreen();
			}catch(Exception e){
				Log.d("MailNow", "PrefsFragment: error:" + e);
			}
			
	        // Each key used from here on must exist in R.xml.preferences, because findPreference
	        // returns null for a missing one and the listener call then throws, failing onCreate.
	        // Each navigation listener passes its own key, so after "pref_mypage" is tapped,
	        // pref_next holds "pref_mypage". Returning true marks the click as handled.
	        findPreference("pref_toppage").setOnPreferenceClickListener(
		    		new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				setPrefNextAndFinish(getActivity(), preference.getKey());
		    				return true;
		   		    	}
		    		}
		    	);
	        findPreference("pref_newroom").setOnPreferenceClickListener(
		    		new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				setPrefNextAndFinish(getActivity(), preference.getKey());
		    				return true;
		   		    	}
		    		}
		    	);	    	
	        findPreference("pref_mypage").setOnPreferenceClickListener(
		    		new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				setPrefNextAndFinish(getActivity(), preference.getKey());
		    				return true;
		   		    	}
		    		}
		    	);
	        findPreference("pref_openroom").setOnPreferenceClickListener(
		    		new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				setPrefNextAndFinish(getActivity(), preference.getKey());
		    				return true;
		   		    	}
		    		}
		    	);
	        findPreference("pref_history").setOnPreferenceClickListener(
		    		new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				setPrefNextAndFinish(getActivity(), preference.getKey());
		    				return true;
		   		    	}
		    		}
		    	);
	        findPreference("pref_owner").setOnPreferenceClickListener(
		    		new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				setPrefNextAndFinish(getActivity(), preference.getKey());
		    				return true;
		   		    	}
		    		}
		    	);
	        findPreference("pref_fav").setOnPreferenceClickListener(
			    	new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				setPrefNextAndFinish(getActivity(), preference.getKey());
		    				return true;
		   		    	}
		    		}
		    	);
	        // pref_cancel takes the same path, so it stores its own key, "pref_cancel", rather
	        // than clearing pref_next.
	        findPreference("pref_cancel").setOnPreferenceClickListener(
			    	new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				setPrefNextAndFinish(getActivity(), preference.getKey());
		    				return true;
		   		    	}
		    		}
		    	);	

	        // The entries from here on open fixed web pages, leave pref_next unchanged and keep
	        // the activity open.
	        findPreference("pref_manual").setOnPreferenceClickListener(
			    	new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				openUrl("https://paint.app.example/manual.php");
		    				return true;
		   		    	}
		    		}
		    	);	    	
	        findPreference("pref_systemstatus").setOnPreferenceClickListener(
			    	new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				openUrl("https://status.vendor.example/?site=MagicalDraw");
		    				return true;
		   		    	}
		    		}
		    	);
	        findPreference("pref_rule").setOnPreferenceClickListener(
			    	new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				openUrl("https://vendor.example/rule.php");
		    				return true;
		   		    	}
		    		}
		    	);
	        // pref_versioninfo also received the version summary above; tapping it opens a page
	        // rather than navigating.
	        findPreference("pref_versioninfo").setOnPreferenceClickListener(
			    	new Preference.OnPreferenceClickListener(){
		    			@Override
		    			public boolean onPreferenceClick(Preference preference){
		    				openUrl("https://vendor.example/");
		    				return true;
		   		    	}
		    		}
		    	);
        }
    }
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // The reference is stored before inflation fills the menu.
	    optionsMenu = menu;
	    getMenuInflater().inflate(R.menu.preference_menu, menu);
	    return true;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
		// No item is handled here, so every selection falls through to the default Activity
		// handling.
		switch(item.getItemId()){
		default:
		    return super.onOptionsItemSelected(item);
		}
    }

}

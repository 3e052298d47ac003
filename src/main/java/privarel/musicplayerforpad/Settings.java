/*
 * Shows the app's preference screen and keeps dependent options enabled or disabled to match the
 * options they rely on. onCreate reads the default shared preferences and adds a banner ad when
 * "ProActivated" is false. It also caches the checkboxes, attaches click listeners and registers
 * for preference changes; onDestroy undoes that registration. Choosing background type "3" opens
 * an image picker, and onActivityResult either stores the picked path, resolved by getPathFromUri,
 * or reverts the type to "1" on cancel. The action entries (reset, export, import, delete cache,
 * about) open confirmation dialogs or an info box, and reset reaches the running player through
 * the static MusicPlayer fields.
 */
package privarel.musicplayerforpad;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class Settings extends PreferenceActivity implements   Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private Context mContext=null;
    private SharedPreferences Prefs;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult, so only the
     * image picker's result changes the background preferences.
     */
    private static final int SELECT_PICTURE = 1;
    private ListPreference backgroundPref;
    /**
     * Cached in onCreate so the click and change handlers can toggle the options that depend on
     * these checkboxes without looking them up again.
     */
    private CheckBoxPreference backgroundobscuredPref,backgroundblurredPref,coversshowPref,coversblackborderPref,coversrotatedPref,popupPref,notifyPref,showartistPref,showunknownartistPref;
    /**
     * Stays null when "ProActivated" is true, which is why every lifecycle method checks it before
     * use.
     */
    private AdView adView = null;
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme has to be set before super.onCreate for it to take effect; layouts below
    	// xlarge get the black theme.
    	if (Utility.getScreenLayout(this)<Configuration.SCREENLAYOUT_SIZE_XLARGE) {
    		setTheme(android.R.style.Theme_Black);
    	}
    	super.onCreate(savedInstanceState);
        mContext = this;
        Prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
     	// Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN together hide the status
     	// bar for this screen.
     	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	setContentView(R.layout.settings);
    	addPreferencesFromResource(R.xml.preferences);
        // The banner is built and loaded only for users without "ProActivated".
        if (!Prefs.getBoolean("ProActivated", false)) {
	        LinearLayout layout = (LinearLayout) findViewById(R.id.settings_layout);
	        adView = new AdView(this);
	        adView.setAdUnitId(MusicPlayer.AdMobID);
	        // xlarge screens get the wider FULL_BANNER size and all smaller layouts get BANNER.
	        if (Utility.getScreenLayout(mContext)==Configuration.SCREENLAYOUT_SIZE_XLARGE){
	            adView.setAdSize(AdSize.FULL_BANNER);
	        } else {
	            adView.setAdSize(AdSize.BANNER);
	        }
	        adView.setPadding(0, 5, 0, 5);
	        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        layout.addView(adView);
	        AdRequest adR=new AdRequest.Builder().addKeyword("music").addKeyword("player").addKeyword("android").addKeyword("tablet").addKeyword("playlist").addKeyword("song").addKeyword("sound").build();
	        if (adView!=null && adR!=null) {
	        	adView.loadAd(adR);
	        }
        }    
        showartistPref = (CheckBoxPreference) findPreference("showartist");
        showartistPref.setOnPreferenceClickListener(this);
        showunknownartistPref = (CheckBoxPreference) findPreference("showunknownartist");
        // "showunknownartist" only makes sense with "showartist" on; when that is off, it is also
        // unchecked so its stored value stays false.
        if (showartistPref.isChecked()) {
        	showunknownartistPref.setEnabled(true);
        } else {
        	showunknownartistPref.setEnabled(false);
        	showunknownartistPref.setChecked(false);
        }
        backgroundPref=(ListPreference) findPreference("backgroundtype");
        // The default is "1". For "3" the summary is the stored image path; for any other value
        // the numeric string indexes background_type_id, so "2" shows element 2. The stored value
        // must therefore parse as an int within that array's range.
        String background_type=Prefs.getString("backgroundtype", "1");
        if (background_type.equals("3")) {
	        backgroundPref.setSummary(Prefs.getString("backgroundfilepath", ""));
        } else {
	        backgroundPref.setSummary(getResources().getStringArray(R.array.background_type_id)[Integer.parseInt(background_type)]);
        }
        backgroundobscuredPref = (CheckBoxPreference) findPreference("backgroundobscured");
        backgroundblurredPref = (CheckBoxPreference) findPreference("backgroundblurred");
        // Obscuring and blurring apply only to background types "2" and "3"; the same rule is
        // repeated in onSharedPreferenceChanged and onActivityResult.
        backgroundobscuredPref.setEnabled(background_type.equals("2")|| background_type.equals("3"));
        backgroundblurredPref.setEnabled(background_type.equals("2")|| background_type.equals("3"));
        coversshowPref = (CheckBoxPreference) findPreference("coversshow");
        coversshowPref.setOnPreferenceClickListener(this);
        coversblackborderPref =(CheckBoxPreference) findPreference("coversblackborder");
        coversrotatedPref =(CheckBoxPreference) findPreference("coversrotated");
        coversblackborderPref.setEnabled(coversshowPref.isChecked());
        coversrotatedPref.setEnabled(coversshowPref.isChecked());
        notifyPref = (CheckBoxPreference) findPreference("shownotificationsong");
        notifyPref.setOnPreferenceClickListener(this);
        popupPref = (CheckBoxPreference) findPreference("showpopupsong");
        popupPref.setOnPreferenceClickListener(this);
        // The popup needs notifications on and API level 11 or higher; below 11 it is forced off
        // even when notifications are checked.
        if (notifyPref.isChecked() && (android.os.Build.VERSION.SDK_INT>=11)) {
        	popupPref.setEnabled(true);
        } else {
        	popupPref.setEnabled(false);
        	popupPref.setChecked(false);
        }
        Preference exportPref = findPreference("exportprefs");
        exportPref.setOnPreferenceClickListener(this);
        Preference importPref = findPreference("importprefs");
        importPref.setOnPreferenceClickListener(this);
        Preference delcachePref = findPreference("deletecache");
        delcachePref.setOnPreferenceClickListener(this);
        Preference resetPref = findPreference("reset");
        resetPref.setOnPreferenceClickListener(this);
        Preference aboutPref = findPreference("about");
        aboutPref.setOnPreferenceClickListener(this);
        // From here on, edits to this screen's preferences reach onSharedPreferenceChanged;
        // onDestroy removes the listener.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
	@Override
    public void onPause() {
        // The ad view is paused and resumed together with the activity.
        if (adView!=null){
        	adView.pause();
        }       
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView!=null){
        	adView.resume();
        }       
    }

    @Override
    public void onDestroy() {
        if (adView!=null){
        	adView.removeAllViews();
        	adView.destroy();
        }
        // Unregistering here keeps the preferences from calling back into a destroyed activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the background type is handled here; checkbox dependencies are handled in
		// onPreferenceClick.
		if (key.equalsIgnoreCase("backgroundtype")) {
		    String background_type=Prefs.getString("backgroundtype", "1");
		    // For type "3" the picker runs asynchronously, and the enabling below happens at once.
		    // If the user cancels, onActivityResult switches both checkboxes off again.
		    if (background_type.equals("3")) {
		    	Intent intent=new Intent();
		        intent.setType("image/*");
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.prefs_background_select)), SELECT_PICTURE);		        
		    } else {
		    	// Any other type drops a previously picked image path so it is not reused later.
		    	SharedPreferences.Editor editor = Prefs.edit();
		        editor.putString("backgroundfilepath", "");
		        editor.commit();
		        backgroundPref.setSummary(getResources().getStringArray(R.array.background_type_id)[Integer.parseInt(background_type)]);
		    }
		    backgroundobscuredPref.setEnabled(background_type.equals("2")|| background_type.equals("3"));
		    backgroundblurredPref.setEnabled(background_type.equals("2")|| background_type.equals("3"));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	        if (requestCode == SELECT_PICTURE) {
	            // getPathFromUri returns the MediaStore file path when one exists, otherwise the
	            // URI's own path.
	            Uri selectedImageUri = data.getData();
	            String BackgroundFilePath=getPathFromUri(selectedImageUri);
	           	backgroundPref.setSummary(BackgroundFilePath);
	           	SharedPreferences.Editor editor = Prefs.edit();
		        editor.putString("backgroundfilepath", BackgroundFilePath);
		        editor.commit();
	        }
	    } else if (resultCode == RESULT_CANCELED) {
	    	// A cancelled pick falls back to type "1". The commit changes the stored value, and
	    	// setValue keeps the list's shown selection in step with it.
	    	if (requestCode == SELECT_PICTURE) {
	    		SharedPreferences.Editor editor = Prefs.edit();
		        editor.putString("backgroundtype","1");
	    		editor.putString("backgroundfilepath","");
		        editor.commit();
		        backgroundPref.setValue("1");
		        // Index 1 of background_type_id matches the value "1" written above.
		        backgroundPref.setSummary(getResources().getStringArray(R.array.background_type_id)[1]);
		        backgroundobscuredPref.setEnabled(false);
		        backgroundblurredPref.setEnabled(false);
	    	}
	    }
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A CheckBoxPreference toggles itself before its click listener runs, so each isChecked
		// call below reads the new state.
		if (preference.getKey().equalsIgnoreCase("coversshow")) {
        	coversblackborderPref.setEnabled(coversshowPref.isChecked());
        	coversrotatedPref.setEnabled(coversshowPref.isChecked());
		} else if (preference.getKey().equalsIgnoreCase("shownotificationsong")) {
			if (notifyPref.isChecked() && (android.os.Build.VERSION.SDK_INT>=11)) {
	        	popupPref.setEnabled(true);
	        } else {
	        	popupPref.setEnabled(false);
	        	popupPref.setChecked(false);
	        }
			// Turning notifications off also removes the notification that is already showing,
			// found by MusicPlayerService.Notify_ID.
			if (!notifyPref.isChecked()) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
	    		mNotificationManager.cancel(MusicPlayerService.Notify_ID);
			}
		} else if (preference.getKey().equalsIgnoreCase("showartist")) {
			if (showartistPref.isChecked()) {
	        	showunknownartistPref.setEnabled(true);
	        } else {
	        	showunknownartistPref.setEnabled(false);
	        	showunknownartistPref.setChecked(false);
	        }
		} else if (preference.getKey().equalsIgnoreCase("reset")) {
            AlertDialog.Builder adbReset = new AlertDialog.Builder(mContext);
            adbReset.setTitle(R.string.prefs_resetdefault);
            adbReset.setIcon(android.R.drawable.ic_menu_revert);
            adbReset.setMessage(R.string.prefs_resetdefault_message);
            adbReset.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            // clear removes every stored key, so all settings fall back to their defaults
		            // on the next read. The equalizer is reset only while MusicPlayer is bound to
		            // its service.
		            SharedPreferences.Editor editor = Prefs.edit();
		            editor.clear();
		            editor.commit();
		            if (MusicPlayer.mpBound) {
		            	MusicPlayer.mpService.ResetEqualizer();
		            }
		            dialog.dismiss();
		            // The screen closes after the reset.
		            finish();
		        }});
            adbReset.setNegativeButton(R.string.no, null);
            adbReset.show();
		} else if (preference.getKey().equalsIgnoreCase("exportprefs")) {
		    AlertDialog.Builder adbExport = new AlertDialog.Builder(mContext);
		    adbExport.setTitle(R.string.prefs_exportprefs);
		    adbExport.setIcon(android.R.drawable.ic_menu_save);
		    adbExport.setMessage(R.string.prefs_exportprefs_message);
		    adbExport.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Export and import use the same fixed file under external storage, so a file
		        	// written here is the one the import entry reads back.
		        	String SDCard = Environment.getExternalStorageDirectory().toString();
		        	Utility.ExportPrefs(mContext, SDCard+"/MusicPlayerForPad/Settings.cfg", Prefs, getString(R.string.prefs_exportprefs_ok), getString(R.string.prefs_exportprefs_error));
		            dialog.dismiss();
		        }});
		    adbExport.setNegativeButton(R.string.no, null);
		    adbExport.show();
		} else if (preference.getKey().equalsIgnoreCase("importprefs")) {
		    AlertDialog.Builder adbImport = new AlertDialog.Builder(mContext);
		    adbImport.setTitle(R.string.prefs_importprefs);
		    adbImport.setIcon(android.R.drawable.ic_menu_upload);
		    adbImport.setMessage(R.string.prefs_importprefs_message);
		    adbImport.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	String SDCard = Environment.getExternalStorageDirectory().toString();
		        	Utility.ImportPrefs(mContext, SDCard+"/MusicPlayerForPad/Settings.cfg", Prefs, getString(R.string.prefs_importprefs_ok), getString(R.string.prefs_importprefs_error));
		            dialog.dismiss();
		            // The screen closes once the import has run.
		            finish();
		        }});
		    adbImport.setNegativeButton(R.string.no, null);
		    adbImport.show();
		} else if (preference.getKey().equalsIgnoreCase("deletecache")) {
            AlertDialog.Builder adbDelCache = new AlertDialog.Builder(mContext);
            adbDelCache.setTitle(R.string.prefs_deletecache);
            adbDelCache.setIcon(android.R.drawable.ic_menu_delete);
            adbDelCache.setMessage(R.string.prefs_deletecache_message);
            adbDelCache.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            String SDCard = Environment.getExternalStorageDirectory().toString();
		            // Only the direct entries of the cache folder are deleted, and the result of
		            // each delete is not checked.
		            final File pathCache=new File(SDCard+"/MusicPlayerForPad/.cache/");
		            if (pathCache.exists() && pathCache.isDirectory()) {
		            	String[] children = pathCache.list();
		                for (String child : children) {
		                	new File(pathCache, child).delete();
		                }
		            }
		            SharedPreferences.Editor editor = Prefs.edit();
		            // The "DeleteCache" flag is recorded after the files are removed.
		            editor.putBoolean("DeleteCache", true);
		            editor.commit();
		            dialog.dismiss();
		        }});
            adbDelCache.setNegativeButton(R.string.no, null);
            adbDelCache.show();
 		} else if (preference.getKey().equalsIgnoreCase("about")) {
			String Message="";
			// The about text depends on "ProActivated"; ShowBox also gets a second page built from
			// the raw news resource.
			Message=Utility.AboutText(mContext, true, Prefs.getBoolean("ProActivated", false),true);
			Utility.ShowBox(mContext, getString(R.string.menu_info), getResources().getDrawable(R.drawable.menu_info_normal), Message, true, getString(R.string.ok), getString(R.string.menu_info), true, getString(R.string.news), getResources().getDrawable(R.drawable.menu_question_normal), Utility.ReadTxt(mContext,R.raw.news), true, getString(R.string.news), true);	
		}
		// Every key returns false.
		return false;
	}
	
	/**
	 * Resolves a picked image URI to a file path. It first asks the content resolver for the
	 * MediaStore DATA column and falls back to uri.getPath() when the query yields nothing. For
	 * example, a URI whose provider has no DATA column returns its path part. The result is null
	 * only when uri is null.
	 */
	public String getPathFromUri(Uri uri){
		String selectedImagePath=null;
	    if (uri != null) {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        @SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(uri, projection, null, null, null);
	        if(cursor != null){
	            // A document or cloud provider may give no DATA column, or no row at all.
	            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            if ((column_index >= 0) && (cursor.moveToFirst()))
	                selectedImagePath = cursor.getString(column_index);
	        }
	        if (selectedImagePath == null) {
	            selectedImagePath = uri.getPath();
	        }
	    }
	    return selectedImagePath;
	}
}

/*
 * Drives the player screen of a tablet music player. It binds to MusicPlayerService, hands the
 * service the widgets it refreshes, and forwards button, gesture, key and menu actions to it. A
 * Runnable posted every 100 ms on TimerHandler keeps the views in sync and fades the buttons over
 * the cover. It also finishes background playlist loads and shows the result of the unlock check.
 * Child screens are set up through static fields before they start, and their results are read
 * back in onActivityResult. The static secondActivity flag tells onPause to keep the service bound
 * while one of the app's own screens is in front. User choices are saved at once through the
 * shared SharedPreferences editor.
 */
package privarel.musicplayerforpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Single activity holding all player UI state. Most fields are view references and toggle flags
 * that are restored from preferences in onCreate and written back whenever the user changes them.
 */
public class MusicPlayer extends Activity{
	/**
	 * Ad unit id given to the AdView that onCreate builds only while the "ProActivated" preference
	 * is false.
	 */
	public static final String AdMobID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Shared preference handles. Almost every handler passes them through Utility.checkPrefs and
	 * checkPrefsEditor before use, so they can be refreshed after onDestroy sets them to null.
	 */
	SharedPreferences Prefs = null; SharedPreferences.Editor editor = null;
	/**
	 * DonationDone mirrors "ProActivated". MessageActivation is filled by the activation thread
	 * and read by UpdateMusicPlayer: an empty string means nothing is pending, "ok" unlocks, "no"
	 * refuses, and any other text is shown as an error prefix.
	 */
	private Boolean DonationDone = false; private String MessageActivation = "";
	
	private LinearLayout MusicPlayerLayout = null;
	private AdView adView = null;
	private Context mContext = null;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * how the ExploreDialog or SearchCovers static results are used.
	 */
	private final int ADDFILE_REQUEST_CODE = 1;
	private final int ADDFOLDER_REQUEST_CODE = 2;
	private final int ADDPLAYLIST_REQUEST_CODE = 3;
	private final int LOADPLAYLIST_REQUEST_CODE = 4;
	private final int SAVEPLAYLIST_REQUEST_CODE = 5;
	private final int CHANGECOVER_REQUEST_CODE = 6;
	/**
	 * gestureDetector receives every touch the activity gets through onTouchEvent and routes it to
	 * MyGestureDetector.
	 */
	private GestureDetector gestureDetector; View.OnTouchListener  gestureListener;
	/**
	 * Swipe thresholds set once in onCreate from Utility.CalculateDimScale; onFling converts them
	 * again with dp2px before comparing.
	 */
	private static int SWIPE_MIN_DISTANCE; private static int SWIPE_THRESHOLD_VELOCITY;
	
	/**
	 * MoveSongPlaylist holds the playlist index marked by context item 9, or -1 when none is
	 * marked; items 10 and 11 use it and reset it to -1.
	 */
	private Boolean HideTitleBar = false; private Boolean HidePlaylist = false; private int MoveSongPlaylist = -1;
	private Boolean Shuffle = false; private Drawable drwShuffleOn = null; private Drawable drwShuffleOff = null;
	private Boolean Repeat = false; private Drawable drwRepeatOn = null; private Drawable drwRepeatOff = null;
	/**
	 * PrecVol is the volume bar level restored when mute is switched off. onCreate seeds it with
	 * the maximum bar value, so unmuting before any mute restores full volume.
	 */
	private Boolean HideControls = false; private Boolean TimeNegative = false; private Boolean VolumeMute = false; private int PrecVol;
	private Boolean ShowOscilloscope = false;
	
	/**
	 * Each OriginalWidth/Height pair is 0 until onConfigurationChanged first reads the button's
	 * layout size. Later zooms always scale from that first size, so sizes do not compound: 64 px
	 * at zoom 1.5 gives 96 on every call, not 96 then 144.
	 */
	private int btnShuffleOriginalWidth; private int btnShuffleOriginalHeight; private ImageButton btnShuffle;
	private int btnRepeatOriginalWidth; private int btnRepeatOriginalHeight; private ImageButton btnRepeat; 
	private int btnPlaylistAddOriginalWidth; private int btnPlaylistAddOriginalHeight; private ImageButton btnPlaylistAdd;
	private int btnPlaylistRemoveOriginalWidth; private int btnPlaylistRemoveOriginalHeight; private ImageButton btnPlaylistRemove;
	private int btnPlaylistManageOriginalWidth; private int btnPlaylistManageOriginalHeight; private ImageButton btnPlaylistManage;
	private int btnPlaylistSortOriginalWidth; private int btnPlaylistSortOriginalHeight; private ImageButton btnPlaylistSort;
	private int btnPlaylistQuickFindOriginalWidth; private int btnPlaylistQuickFindOriginalHeight; private ImageButton btnPlaylistQuickFind;
	private int btnSwitchTitleBarOriginalWidth; private int btnSwitchTitleBarOriginalHeight; private ImageButton btnSwitchTitleBar;
	private int btnSwitchControlsOriginalWidth; private int btnSwitchControlsOriginalHeight; private ImageButton btnSwitchControls;
	private int btnSwitchPlaylistOriginalWidth; private int btnSwitchPlaylistOriginalHeight; private ImageButton btnSwitchPlaylist;
	private int btnPlayOriginalWidth; private int btnPlayOriginalHeight; private ImageButton btnPlay;
	private int btnStopOriginalWidth; private int btnStopOriginalHeight; private ImageButton btnStop;
	private int btnPrevOriginalWidth; private int btnPrevOriginalHeight; private ImageButton btnPrev;
	private int btnNextOriginalWidth; private int btnNextOriginalHeight; private ImageButton btnNext;
	private int btnVolumeOriginalWidth; private int btnVolumeOriginalHeight; private ImageButton btnVolume;
	/**
	 * Original text size in pixels, captured once, so the playlist text zoom is applied to the
	 * base size each time.
	 */
	private float PlaylistInfoOriginalSize; private TextView PlaylistInfo;
	private float PlaylistTextQuickFindOriginalSize; private int PlaylistTextQuickFindOriginalHeight; private TextView PlaylistTextQuickFind; private ImageButton PlaylistTextQuickFindRemove;
	
	/**
	 * Countdown in timer ticks of 100 ms. It is reset to 20 by ShowButtonsOverCover, so the
	 * overlay buttons stay fully shown for about 2 seconds after the last interaction before the
	 * fade starts.
	 */
	private int MinTimeShowButtons = 20; private int TimerShowButtons = MinTimeShowButtons;
	
	private ImageButton mnuUnlock = null; private TextView mnuUnlockText; private ImageButton mnuOscilloscope = null; private ImageButton mnuEqualizer = null; private ImageButton mnuNews = null; private ImageButton mnuInfo = null; private ImageButton mnuSettings = null;
	private LinearLayout MusicPlayerTitleBarLayout; private TextView SongTitle; private TextView SongArtist;
	private LinearLayout PlaylistLayout; private ListView Playlist; private MusicAdapter MusicPlayerAdapter; private QuickAction PlaylistMenuAdd; private QuickAction PlaylistMenuRemove; private QuickAction PlaylistMenuManagePlaylist; private QuickAction PlaylistMenuSort;
	private LinearLayout CoverLayout; private ImageView Cover; private ProgressBar CoverLoading;
	private LinearLayout PlayerControllerLayout; private SeekBar sbTimeBar; private TextView txtTime; private TextView txtTotalTime; private SeekBar sbVolume;
	
	/**
	 * Both are created lazily by openOscilloscope; onDestroy releases the Visualizer.
	 */
	private Visualizer mVisualizer = null; private Oscilloscope mOscilloscope = null;
	
	/**
	 * Created with the activity on the UI thread, so everything it posts, including
	 * UpdateMusicPlayer, runs on the UI thread and may touch views.
	 */
	private Handler TimerHandler = new Handler();
	/**
	 * Used by the long playlist loads. The worker thread sets thrProgressEnd to true, and the next
	 * UpdateMusicPlayer tick dismisses progress, drops thrProgress and clears the keep-screen-on
	 * flag.
	 */
	private ProgressDialog progress = null; private Thread thrProgress = null; private Boolean thrProgressEnd = false;
	/**
	 * mpService and mpBound are static, so the bound service stays reachable from anonymous
	 * listeners. Child screens set secondActivity to true before starting so onPause keeps the
	 * binding. Started is true from onCreate until onDestroy.
	 */
	private Intent intentMPService = null; public static MusicPlayerService mpService; public static boolean mpBound = false; public static boolean secondActivity = false; public static boolean Started = false;
	/**
	 * Binding callback. When the service connects, the playlist adapter is built over the
	 * service's SongsList and the service receives the views it updates itself.
	 */
	private ServiceConnection mpConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,IBinder service)  {
			MusicPlayerService.LocalBinder binder = (MusicPlayerService.LocalBinder) service;
			mpService = binder.getService();
			mpBound = true;
			
			// The adapter wraps the service's own list object, so changes the service makes show
			// up after notifyDataSetChanged without copying.
			MusicPlayerAdapter = new MusicAdapter(mContext,mpService.SongsList);
			Playlist.setAdapter(MusicPlayerAdapter);
			
			mpService.setViewsActivity(sbTimeBar,txtTime,txtTotalTime,PlaylistInfo,Playlist,Cover,CoverLoading,SongTitle,SongArtist,MusicPlayerAdapter,MusicPlayerLayout);
			// Restores the quick-find box from the service's last search. The clear button appears
			// only when that text is not empty.
			if (PlaylistTextQuickFind != null) { 
				PlaylistTextQuickFind.setText(mpService.getLastSearched());
				if (PlaylistTextQuickFindRemove != null) PlaylistTextQuickFindRemove.setVisibility((PlaylistTextQuickFind.getText().toString().equals(""))?View.GONE:View.VISIBLE);
			}
			// The oscilloscope needs the service's MediaPlayer session id, so it is opened only
			// once binding is complete; otherwise the cover is made visible again.
			if (ShowOscilloscope) {openOscilloscope();} else {closeOscilloscope(true);}
			
			if (mpBound) {
				mpService.UpdateBackground();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mpBound = false;
		}
	};
	
	/**
	 * Periodic UI loop that reschedules itself every 100 ms at its end. It must be removed with
	 * TimerHandler.removeCallbacks to stop, which onPause does and which the seek bar does while
	 * the user drags.
	 */
	private Runnable UpdateMusicPlayer = new Runnable() {
		public void run() {
    		Prefs = Utility.checkPrefs(mContext,Prefs);
    		editor = Utility.checkPrefsEditor(Prefs,editor);
    		int Orientation = Utility.getOrientation(mContext);
    		
			// A background folder or device scan has finished. onResume reattaches the playlist
			// adapter that was set to null during the load. The removeCallbacks call then cancels
			// the extra post that onResume just queued, so only this run's reschedule below keeps
			// a single loop alive.
			if ((thrProgress != null) && (thrProgressEnd)) {
				thrProgress = null;
				if (progress != null) {progress.dismiss(); progress = null;}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				onResume(); TimerHandler.removeCallbacks(this);
			}
			// Pulls position, time and song info into the views and swaps the play/pause icon to
			// match the service state on each tick.
			if (mpBound) {mpService.UpdateViewsActivity(false); setPlayPauseButton();}
			
			// Once unlocked, the ad view and unlock button are removed once. The references are
			// set to null so later ticks skip the block.
			if (DonationDone) {
	    		if ((adView != null) && (adView.getVisibility() == View.VISIBLE)) {adView.setVisibility(View.GONE); adView.destroy(); adView = null;}
	    		if ((mnuUnlock != null) && (mnuUnlock.getVisibility() == View.VISIBLE)) {mnuUnlock.setVisibility(View.GONE); mnuUnlock = null;}
			}
			// Shows the unlock dialog for a reply left by the activation thread. "ok" unlocks.
			// "no" keeps the free mode. Other text, such as a network error message, is shown in
			// front of the refusal text. The result is saved as "ProActivated", and the message is
			// cleared so the dialog appears only once.
			if ((DonationDone == false) && (MessageActivation.equalsIgnoreCase("") == false)) {
				AlertDialog.Builder adbMessage = new AlertDialog.Builder(mContext);
                adbMessage.setTitle(R.string.menu_unlock);
                adbMessage.setIcon(R.drawable.menu_unlock_normal);
                if (MessageActivation.equalsIgnoreCase("ok")) {adbMessage.setMessage(R.string.menu_message_free_activate_ok); DonationDone = true;}
                else if (MessageActivation.equalsIgnoreCase("no")) {adbMessage.setMessage(R.string.menu_message_free_activate_no); DonationDone = false;}
                else {adbMessage.setMessage(MessageActivation + getString(R.string.menu_message_free_activate_no)); DonationDone = false;}
                
            	editor.putBoolean("ProActivated",DonationDone); editor.commit();
				MessageActivation = "";
                adbMessage.setPositiveButton(R.string.ok,null);
                adbMessage.show();
            }
			
			// Controls alpha
			if (Prefs.getBoolean("hidecontrolsovercover",true)) {
				// Once the countdown reaches 0, each tick lowers the alpha by 0.10, so buttons at
				// 1.0 go below 0 after about 11 ticks, roughly a second. Below API 11 there is no
				// getAlpha, so alpha stays at -1 and the buttons are hidden at once.
				if (TimerShowButtons <= 0) {
					float alpha = -1;
					if (Build.VERSION.SDK_INT >= 11) {alpha = btnShuffle.getAlpha() - 0.10f;}
					// Portrait with the playlist shown: hide at once instead of fading
					if ((Orientation == Configuration.ORIENTATION_PORTRAIT) && (!HidePlaylist)) {
						alpha = -1;
					}
					// A negative alpha means fully faded: hide the buttons and store 0 so a later
					// ShowButtonsOverCover starts from a known state.
					if (alpha < 0) {
						btnSwitchTitleBar.setVisibility(View.INVISIBLE);
						btnShuffle.setVisibility(View.INVISIBLE);
						btnRepeat.setVisibility(View.INVISIBLE);
						btnSwitchControls.setVisibility(View.INVISIBLE);
						if (Build.VERSION.SDK_INT >= 11) {
							btnSwitchTitleBar.setAlpha(0f);
							btnShuffle.setAlpha(0f);
							btnRepeat.setAlpha(0f);
							btnSwitchControls.setAlpha(0f);
						}
					}
					else {
						btnSwitchTitleBar.setVisibility(View.VISIBLE);
						btnShuffle.setVisibility(View.VISIBLE);
						btnRepeat.setVisibility(View.VISIBLE);
						btnSwitchControls.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT >= 11) {
							btnSwitchTitleBar.setAlpha(alpha);
							btnShuffle.setAlpha(alpha);
							btnRepeat.setAlpha(alpha);
							btnSwitchControls.setAlpha(alpha);
						}
					}
					// The playlist toggle fades from its own alpha. Because of this, it still
					// fades gradually in portrait with the playlist shown, even though the other
					// four buttons were hidden at once.
					if (Build.VERSION.SDK_INT >= 11) {alpha = btnSwitchPlaylist.getAlpha() - 0.10f;}
					if (alpha < 0) {
						btnSwitchPlaylist.setVisibility(View.INVISIBLE);
						if (Build.VERSION.SDK_INT >= 11) {btnSwitchPlaylist.setAlpha(0f);}
					}
					else {
						btnSwitchPlaylist.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT >= 11) {btnSwitchPlaylist.setAlpha(alpha);}
					}
				}
				else TimerShowButtons--;
			}
			else {
				// With fading turned off in preferences, the buttons are brought back to full
				// opacity. The four cover buttons are restored only where ShowButtonsOverCover
				// would show them, not in portrait while the playlist is shown.
				if ((btnSwitchTitleBar.getVisibility() != View.VISIBLE) && ((Orientation != Configuration.ORIENTATION_PORTRAIT) || ((Orientation == Configuration.ORIENTATION_PORTRAIT) && (HidePlaylist)))) {
					btnSwitchTitleBar.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= 11) {btnSwitchTitleBar.setAlpha(1f);}
				}
				if ((btnShuffle.getVisibility() != View.VISIBLE) && ((Orientation != Configuration.ORIENTATION_PORTRAIT) || ((Orientation == Configuration.ORIENTATION_PORTRAIT) && (HidePlaylist)))) {
					btnShuffle.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= 11) {btnShuffle.setAlpha(1f);}
				}
				if ((btnRepeat.getVisibility() != View.VISIBLE) && ((Orientation != Configuration.ORIENTATION_PORTRAIT) || ((Orientation == Configuration.ORIENTATION_PORTRAIT) && (HidePlaylist)))) {
					btnRepeat.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= 11) {btnRepeat.setAlpha(1f);}
				}
				if ((btnSwitchControls.getVisibility() != View.VISIBLE) && ((Orientation != Configuration.ORIENTATION_PORTRAIT) || ((Orientation == Configuration.ORIENTATION_PORTRAIT) && (HidePlaylist)))) {
					btnSwitchControls.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= 11) {btnSwitchControls.setAlpha(1f);}
				}
				if (btnSwitchPlaylist.getVisibility() != View.VISIBLE) {
					btnSwitchPlaylist.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= 11) {btnSwitchPlaylist.setAlpha(1f);}
				}
			}
			// Keeps the loop running; without this post the views would stop updating after a
			// single run.
			TimerHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Called by the system and also directly by UpdateMusicPlayer after a background load. It
	 * rebinds or refreshes the service, re-applies window flags and layout from preferences that
	 * Settings may have changed, and starts the timer loop.
	 */
	protected void onResume() {
		super.onResume();
		// Google Ads
		if (adView != null) {adView.resume();}
		// Disk storage access
		if (mContext == null) {mContext = this;}
		// mContext is set before the preferences are fetched because Utility.checkPrefs uses it.
		Prefs = Utility.checkPrefs(mContext,Prefs);
		editor = Utility.checkPrefsEditor(Prefs,editor);
		// Service Connect
		if (intentMPService == null) {intentMPService = new Intent(this,MusicPlayerService.class);}
		// The service is started as well as bound, so it keeps running after unbind. onPause stops
		// it only when nothing is playing. Failures are only printed and the activity stays
		// unbound.
		if (!mpBound) {try {startService(intentMPService); bindService(intentMPService,mpConnection,Context.BIND_AUTO_CREATE);} catch (Exception e) {e.printStackTrace();}}
		else {
			// Already bound, which happens when returning from Settings, the equalizer or an
			// explorer. The existing adapter is kept and only the view references and search text
			// are given to the service again.
			if ((!secondActivity) && (MusicPlayerAdapter == null)) MusicPlayerAdapter = new MusicAdapter(mContext,mpService.SongsList);
			if ((!secondActivity) && (Playlist != null)) Playlist.setAdapter(MusicPlayerAdapter);
			mpService.setViewsActivity(sbTimeBar,txtTime,txtTotalTime,PlaylistInfo,Playlist,Cover,CoverLoading,SongTitle,SongArtist,MusicPlayerAdapter,MusicPlayerLayout);
			if (PlaylistTextQuickFind != null) { 
				PlaylistTextQuickFind.setText(mpService.getLastSearched());
				if (PlaylistTextQuickFindRemove != null) PlaylistTextQuickFindRemove.setVisibility((PlaylistTextQuickFind.getText().toString().equals(""))?View.GONE:View.VISIBLE);
			}
			if (ShowOscilloscope) {openOscilloscope();} else {closeOscilloscope(true);}
			if (mpBound) {mpService.UpdateBackground();}
		}
		// Cleared after every resume so that the next pause unbinds, unless a handler sets it
		// again before opening another screen.
		secondActivity = false;
		
		// Dims the system bars only when they are currently fully visible. API 11 is required for
		// setSystemUiVisibility.
		if ((MusicPlayerLayout != null) && (Build.VERSION.SDK_INT >= 11) && (MusicPlayerLayout.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE)) MusicPlayerLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		// The "fullscreen" preference defaults to true. Each branch adds one flag and clears the
		// opposite one so the two never conflict.
		if (Prefs.getBoolean("fullscreen",true)) {getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);}
		else {getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
		
		SetScreenOrientation();
		// Passing null re-runs the layout and zoom code without calling the superclass, since no
		// real configuration change has happened.
		onConfigurationChanged(null);
		
		// Starts the 100 ms loop almost at once; the loop schedules its own later runs.
		TimerHandler.postDelayed(UpdateMusicPlayer, 1);
	}
	/**
	 * When leaving for anything other than one of the app's own screens, the service first
	 * refreshes its widgets and drops the activity's views, then is unbound. It is stopped
	 * entirely if nothing is playing. The timer is always stopped, and the Visualizer is disabled
	 * without forcing the cover back on.
	 */
	protected void onPause() {
		if (adView != null) {adView.pause();}
		super.onPause();
		if (mpBound) {
			mpService.UpdateWidgets();
			// Read before unbinding, because mpService must not be used once mpBound is false.
			Boolean Playing = mpService.isPlaying();
			if (!secondActivity) {
				mpService.resetViewsActivity(); if (mpConnection != null) unbindService(mpConnection); mpBound = false;
				if (!Playing) try { if (intentMPService != null) stopService(intentMPService); } catch (Exception e) {e.printStackTrace();}
			}
		}
		if (TimerHandler != null) {TimerHandler.removeCallbacks(UpdateMusicPlayer);}
		closeOscilloscope(false);
	}
	
	/**
	 * Builds the screen once. The window feature is requested before setContentView, and
	 * preferences are loaded before initializeUI so the restored flags decide the initial
	 * visibility. An incoming VIEW intent is recorded at the end.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = this;
		Prefs = Utility.checkPrefs(mContext,Prefs);
		editor = Utility.checkPrefsEditor(Prefs,editor);
		// requestWindowFeature must come before setContentView. On API 11 and later the title is
		// left to the theme.
		if (Build.VERSION.SDK_INT < 11) requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.musicplayer);
        MusicPlayerLayout = (LinearLayout) findViewById(R.id.musicplayer_layout);
        
        // The stored "Version" differs from the running version on the first run (empty default)
        // or after an update. The news and about box is shown, and the new version is saved so it
        // appears only once per version.
        if (!Prefs.getString("Version", "").equals(Utility.getVersionName(mContext))) {
			String Message = Utility.AboutText(mContext,true,DonationDone,Prefs.getBoolean("showinfodebug", false));
        	Utility.ShowBox(mContext,getString(R.string.news),getResources().getDrawable(R.drawable.menu_question_normal),Utility.ReadTxt(mContext,R.raw.news),true,getString(R.string.ok),getString(R.string.news),true,getString(R.string.menu_info),getResources().getDrawable(R.drawable.menu_info_normal),Message,true,getString(R.string.menu_info),true);

        	editor.putString("Version", Utility.getVersionName(mContext));
			editor.commit();
        }
        
		HideTitleBar = Prefs.getBoolean("HideTitleBar", false); HidePlaylist = Prefs.getBoolean("HidePlaylist", false);
		Repeat = Prefs.getBoolean("Repeat", false); Shuffle = Prefs.getBoolean("Shuffle", false);
		HideControls = Prefs.getBoolean("HideControls", false); TimeNegative = Prefs.getBoolean("TimeNegative", false);
		// Mute state is restored here. PrecVol starts at the maximum bar level, so an unmute
		// without an earlier mute restores full volume.
		VolumeMute = Prefs.getBoolean("VolumeMute",false); PrecVol = Utility.getMaxVolumeBar(mContext,AudioManager.STREAM_MUSIC);
		
		ShowOscilloscope = Prefs.getBoolean("ShowOscilloscope",false);
		drwShuffleOn = getResources().getDrawable(R.drawable.musicplayer_shuffle_on);
		drwShuffleOff = getResources().getDrawable(R.drawable.musicplayer_shuffle_off);
		drwRepeatOn = getResources().getDrawable(R.drawable.musicplayer_repeat_on);
		drwRepeatOff = getResources().getDrawable(R.drawable.musicplayer_repeat_off);
		
		// Ads are built only for the free mode. The banner size grows with the screen class:
		// leaderboard on xlarge, full banner on large, standard banner otherwise.
		DonationDone = Prefs.getBoolean("ProActivated", false);
        if (DonationDone == false) {
	        adView = new AdView(this); adView.setAdUnitId(AdMobID);
	        if (Utility.getScreenLayout(mContext) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {adView.setAdSize(AdSize.LEADERBOARD);}
	        else if (Utility.getScreenLayout(mContext) == Configuration.SCREENLAYOUT_SIZE_LARGE) {adView.setAdSize(AdSize.FULL_BANNER);}
	        else {adView.setAdSize(AdSize.BANNER);}
	        adView.setPadding(0, 5, 0, 5);
			adView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
	        MusicPlayerLayout.addView(adView);
	        AdRequest adR = new AdRequest.Builder().addKeyword("music").addKeyword("player").addKeyword("android").addKeyword("tablet").addKeyword("playlist").addKeyword("song").addKeyword("sound").build();
	        // The ad request carries a fixed set of music keywords and is loaded straight away
	        // into the view appended at the bottom of the main layout.
	        if ((adView != null) && (adR != null)) {adView.loadAd(adR);}
        }
        
        gestureDetector = new GestureDetector(mContext,new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		// The base values 120 and 150 are divided by the scale Utility.CalculateDimScale returns
		// for this screen. onFling passes the results through dp2px.
		SWIPE_MIN_DISTANCE = (int)(120.0f / Utility.CalculateDimScale(mContext,1280));
        SWIPE_THRESHOLD_VELOCITY = (int)(150.0f / Utility.CalculateDimScale(mContext,1280));
        initializeUI();
		onConfigurationChanged(null);
        
		// A file opened with a VIEW intent is stored to be added
		if ((getIntent() != null) && (getIntent().getAction() != null) && (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) && (getIntent().getData() != null)) {
			// Only the path is stored under "AddFile", and an empty path is ignored. This method
			// does not touch the playlist.
			String filePath = getIntent().getData().getPath();
			if (!filePath.equalsIgnoreCase("")) {editor.putString("AddFile",filePath); editor.commit();}
		}
		
		Started = true;
	}
	
	/**
	 * Looks up every view and attaches its listeners. It needs setContentView to have run and the
	 * Hide/Shuffle/Repeat/Mute flags to be loaded, because the initial icons and visibilities are
	 * chosen from them.
	 */
	private void initializeUI() {
		Prefs = Utility.checkPrefs(mContext,Prefs);
		editor = Utility.checkPrefsEditor(Prefs,editor);
		// Menu
    	mnuUnlock = (ImageButton)findViewById(R.id.musicplayer_actionbar_unlock);
    	mnuUnlock.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {showBoxUnlockFree();}
    	});
    	// The unlock caption is always hidden and its reference dropped. The unlock button itself
    	// is removed when already unlocked.
    	mnuUnlockText = (TextView)findViewById(R.id.musicplayer_actionbar_unlock_text); mnuUnlockText.setVisibility(View.GONE); mnuUnlockText = null;
    	if (DonationDone) {mnuUnlock.setVisibility(View.GONE); mnuUnlock = null;}
    	mnuOscilloscope = (ImageButton)findViewById(R.id.musicplayer_actionbar_oscilloscope);
    	mnuOscilloscope.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			editor = Utility.checkPrefsEditor(Prefs,editor);
    			// The Visualizer API needs API 9. The toggle is saved at once so onResume and
    			// onServiceConnected reopen the same mode.
    			if (Build.VERSION.SDK_INT >= 9) {// Oscilloscope
    				ShowOscilloscope = !ShowOscilloscope;
    	    		editor.putBoolean("ShowOscilloscope",ShowOscilloscope); editor.commit();
    				if (ShowOscilloscope) {openOscilloscope();}else {closeOscilloscope(true);}
    			}
    			else {
            		Toast.makeText(mContext,getResources().getString(R.string.menu_oscilloscope) + ":\n" + getResources().getString(R.string.menu_message_sdk9),Toast.LENGTH_LONG).show();
            	}
			}
    	});
    	mnuEqualizer = (ImageButton)findViewById(R.id.musicplayer_actionbar_equalizer);
    	mnuEqualizer.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
        		if (Build.VERSION.SDK_INT >= 9) { // Equalizer FX
            		// Set before starting the child activity so the coming onPause keeps the
            		// service bound and playing.
            		secondActivity = true;
        	    	startActivity(new Intent(mContext,EqualizerFX.class));
            	}
            	else {
            		Toast.makeText(mContext,getResources().getString(R.string.menu_equalizer) + ":\n" + getResources().getString(R.string.menu_message_sdk9),Toast.LENGTH_LONG).show();
            	}
			}
    	});
    	mnuNews = (ImageButton)findViewById(R.id.musicplayer_actionbar_news);
    	mnuNews.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			String Message = Utility.AboutText(mContext,true,DonationDone,Prefs.getBoolean("showinfodebug", false));
            	Utility.ShowBox(mContext,getString(R.string.news),getResources().getDrawable(R.drawable.menu_question_normal),Utility.ReadTxt(mContext,R.raw.news),true,getString(R.string.ok),getString(R.string.news),true,getString(R.string.menu_info),getResources().getDrawable(R.drawable.menu_info_normal),Message,true,getString(R.string.menu_info),true);
			}
    	});
    	mnuInfo = (ImageButton)findViewById(R.id.musicplayer_actionbar_info);
    	mnuInfo.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			String Message = Utility.AboutText(mContext,true,DonationDone,Prefs.getBoolean("showinfodebug", false));
            	Utility.ShowBox(mContext,getString(R.string.menu_info),getResources().getDrawable(R.drawable.menu_info_normal),Message,true,getString(R.string.ok),getString(R.string.menu_info),true,getString(R.string.news),getResources().getDrawable(R.drawable.menu_question_normal),Utility.ReadTxt(mContext,R.raw.news),true,getString(R.string.news),true);
			}
    	});
    	mnuSettings = (ImageButton)findViewById(R.id.musicplayer_actionbar_settings);
    	mnuSettings.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			secondActivity = true;
            	startActivity(new Intent(mContext,Settings.class));
			}
    	});
    	// Playlist
    	PlaylistLayout = (LinearLayout)findViewById(R.id.musicplayer_playlist_layout);
    	PlaylistInfo = (TextView)findViewById(R.id.musicplayer_playlist_info);
    	Playlist = (ListView)findViewById(R.id.musicplayer_playlist);
		registerForContextMenu(Playlist);
		// Tapping a row pushes the current song onto the previous list, selects the new one and
		// clears the paused state. If the cover is on screen and animations and covers are
		// enabled, it shrinks and fades out. AnimTime-50 ms later the views are refreshed, the new
		// cover grows in from double size, and playback starts. Otherwise it plays at once.
		Playlist.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View v,final int position,long id) {
				Prefs = Utility.checkPrefs(mContext,Prefs);
				if (mpBound) {
					mpService.addCurrentSongToPrevList(); mpService.setCurrentSong(position); mpService.resetCurrentSongPaused();
					
					if ((CoverLayout.getVisibility() == View.VISIBLE) && (Cover != null) && (!Prefs.getBoolean("ShowOscilloscope",false))) {
						if ((Prefs.getBoolean("showanimations", true)) && (Prefs.getBoolean("coversshow", true))) {
							ScaleAnimation animOut = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							animOut.setDuration(MusicPlayerService.AnimTime);
							AlphaAnimation animAlpOut = new AlphaAnimation(1, 0);
							// The alpha fades finish 100 ms before the scale, so the cover is
							// already invisible or opaque when the scale ends.
							animAlpOut.setDuration(MusicPlayerService.AnimTime - 100);
							final AnimationSet asOut = new AnimationSet(true);
							asOut.addAnimation(animOut);
							asOut.addAnimation(animAlpOut);
							
							ScaleAnimation animIn = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							animIn.setDuration(MusicPlayerService.AnimTime);
							AlphaAnimation animAlpIn = new AlphaAnimation(0, 1);
							animAlpIn.setDuration(MusicPlayerService.AnimTime - 100);
							final AnimationSet asIn = new AnimationSet(true);
							asIn.addAnimation(animIn);
							asIn.addAnimation(animAlpIn);
							
							Cover.startAnimation(asOut);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									mpService.UpdateViewsActivity(true);
									if (Cover != null) {Cover.startAnimation(asIn);}
									mpService.PlaySong(true);
								}
							}, MusicPlayerService.AnimTime - 50);
						}
						else {mpService.PlaySong(false);}
					}
					else {mpService.PlaySong(false);}
					// Redraws the list so the highlight moves to the chosen row.
					if (MusicPlayerAdapter != null) {MusicPlayerAdapter.notifyDataSetChanged();}
				}
			}
		});
		
		CreateAddMenu();
		CreateRemoveMenu();
		CreateManagePlaylistMenu();
		CreateSortMenu();
		
		PlaylistTextQuickFind = (TextView)findViewById(R.id.musicplayer_playlist_find_text);
		if (PlaylistTextQuickFind != null) {
			// The clear button, text watcher and search button are wired only when the layout has
			// a clear button.
			PlaylistTextQuickFindRemove = (ImageButton)findViewById(R.id.musicplayer_playlist_find_text_remove);
			if (PlaylistTextQuickFindRemove != null) {
				PlaylistTextQuickFindRemove.setVisibility((PlaylistTextQuickFind.getText().toString().equals(""))?View.GONE:View.VISIBLE);
				PlaylistTextQuickFindRemove.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Clearing the text also fires onTextChanged, which runs the search again
						// with an empty filter and hides the button.
						PlaylistTextQuickFind.setText("");
						if (mpBound) mpService.quickSearch(PlaylistTextQuickFind.getText().toString());
						PlaylistTextQuickFindRemove.setVisibility(View.GONE);
					}
				});
				PlaylistTextQuickFind.addTextChangedListener(new TextWatcher() {
			        public void afterTextChanged(Editable s) {
			        }
			        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			        }
			        // Every keystroke re-filters the service's list live while bound; the clear
			        // button follows whether the text is empty.
			        public void onTextChanged(CharSequence s, int start, int before, int count) {
			        	if (mpBound) {
							mpService.quickSearch(PlaylistTextQuickFind.getText().toString());
						}
			        	PlaylistTextQuickFindRemove.setVisibility((PlaylistTextQuickFind.getText().toString().equals(""))?View.GONE:View.VISIBLE);
			        }
			    });
				
				btnPlaylistQuickFind = (ImageButton)findViewById(R.id.musicplayer_playlist_find);
				if (btnPlaylistQuickFind != null) {
					btnPlaylistQuickFind.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							if (mpBound) mpService.quickSearch(PlaylistTextQuickFind.getText().toString());
							PlaylistTextQuickFindRemove.setVisibility((PlaylistTextQuickFind.getText().toString().equals(""))?View.GONE:View.VISIBLE);
						}
					});
				}
			}
			// Shows the service's last search when already bound. In onCreate the binding usually
			// comes later, and onServiceConnected fills it then.
			if ((PlaylistTextQuickFind != null) && (mpBound)) {PlaylistTextQuickFind.setText(mpService.getLastSearched());}
		}
		
		// Title
		MusicPlayerTitleBarLayout = (LinearLayout)findViewById(R.id.musicplayer_actionbar);
		btnSwitchTitleBar = (ImageButton)findViewById(R.id.musicplayer_title_show_hide);
		if (HideTitleBar) {MusicPlayerTitleBarLayout.setVisibility(View.GONE);} else {MusicPlayerTitleBarLayout.setVisibility(View.VISIBLE);}
		btnSwitchTitleBar.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			editor = Utility.checkPrefsEditor(Prefs,editor);
    			ShowButtonsOverCover();
    			// The assignment inside the condition flips HideTitleBar and tests the new value.
    			// When hiding, GONE is set only at the end of the slide so the animation stays
    			// visible. When showing, VISIBLE is set at its start. The new state is saved.
    			if (HideTitleBar = !HideTitleBar) {
    				if (!Prefs.getBoolean("showanimations", true)) MusicPlayerTitleBarLayout.setVisibility(View.GONE);
					else {
						Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.slide_out_top);
						anim.reset(); anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								MusicPlayerTitleBarLayout.setVisibility(View.GONE);
							}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationStart(Animation animation) {}
						});
						MusicPlayerTitleBarLayout.startAnimation(anim);
					}
    			}
    			else {
    				if (!Prefs.getBoolean("showanimations", true)) MusicPlayerTitleBarLayout.setVisibility(View.VISIBLE);
					else {
						Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.slide_in_top);
						anim.reset(); anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
							}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationStart(Animation animation) {
								MusicPlayerTitleBarLayout.setVisibility(View.VISIBLE);
							}
						});
						MusicPlayerTitleBarLayout.startAnimation(anim);
					}
    			}
				editor.putBoolean("HideTitleBar",HideTitleBar); editor.commit();
    		}
    	});
		SongTitle = (TextView)findViewById(R.id.musicplayer_songtitle); SongArtist = (TextView)findViewById(R.id.musicplayer_songartist);
		SongTitle.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			ShowButtonsOverCover();
    		}
        });
		SongArtist.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			ShowButtonsOverCover();
    		}
        });
    	registerForContextMenu(SongTitle);
    	registerForContextMenu(SongArtist);
		// The inverted state is saved first, but HidePlaylist itself flips only when the view
		// change is applied: at the end of the slide-out, or at the start of the slide-in. While
		// the animation runs, the field still holds the old value. In portrait, showing the
		// playlist hides the cover and song text because the playlist takes the screen width.
		btnSwitchPlaylist = (ImageButton)findViewById(R.id.musicplayer_playlist_show_hide);
		btnSwitchPlaylist.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			editor = Utility.checkPrefsEditor(Prefs,editor);
				editor.putBoolean("HidePlaylist",(HidePlaylist)?false:true); editor.commit();
    			if (!HidePlaylist) {
					if (Prefs.getBoolean("showanimations", true)) {
						Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.slide_out_right);
						anim.reset(); anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								PlaylistLayout.setVisibility(View.GONE); Playlist.setVisibility(View.GONE); SetViewsVisibility(true,View.VISIBLE); HidePlaylist = (HidePlaylist)?false:true; ShowHidePlaylist();
							}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationStart(Animation animation) {}
						});
						PlaylistLayout.startAnimation(anim);
					}
					else {PlaylistLayout.setVisibility(View.GONE); Playlist.setVisibility(View.GONE); SetViewsVisibility(true,View.VISIBLE); HidePlaylist = (HidePlaylist)?false:true; ShowHidePlaylist();}
				}
    			else {
					if (Prefs.getBoolean("showanimations", true)) {
						Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.slide_in_right);
						anim.reset(); anim.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
							}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationStart(Animation animation) {
								PlaylistLayout.setVisibility(View.VISIBLE); Playlist.setVisibility(View.VISIBLE); if (Utility.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {SetViewsVisibility(true,View.GONE);} else {SetViewsVisibility(true,View.VISIBLE);} HidePlaylist = (HidePlaylist)?false:true; ShowHidePlaylist();
							}
						});
						PlaylistLayout.startAnimation(anim);
					}
					else {PlaylistLayout.setVisibility(View.VISIBLE); Playlist.setVisibility(View.VISIBLE); if (Utility.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {SetViewsVisibility(true,View.GONE);} else {SetViewsVisibility(true,View.VISIBLE);} HidePlaylist = (HidePlaylist)?false:true; ShowHidePlaylist();}
    			}
    		}
    	});
		// Cover/Oscilloscope
		CoverLayout = (LinearLayout)findViewById(R.id.musicplayer_cover_layout);
		Cover = (ImageView)findViewById(R.id.musicplayer_cover);
		CoverLoading = (ProgressBar)findViewById(R.id.musicplayer_cover_loading);
		// Buttons
		btnShuffle = (ImageButton)findViewById(R.id.musicplayer_shuffle); if (Shuffle) {btnShuffle.setImageDrawable(drwShuffleOn);} else {btnShuffle.setImageDrawable(drwShuffleOff);}
    	btnShuffle.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			editor = Utility.checkPrefsEditor(Prefs,editor);
    			ShowButtonsOverCover();
    			Shuffle = (Shuffle)?false:true; if (Shuffle) {btnShuffle.setImageDrawable(drwShuffleOn);} else {btnShuffle.setImageDrawable(drwShuffleOff);}
    			editor.putBoolean("Shuffle",Shuffle); editor.commit();
    		}
    	});
    	btnRepeat = (ImageButton)findViewById(R.id.musicplayer_repeat); if (Repeat) {btnRepeat.setImageDrawable(drwRepeatOn);} else {btnRepeat.setImageDrawable(drwRepeatOff);}
    	btnRepeat.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			editor = Utility.checkPrefsEditor(Prefs,editor);
    			ShowButtonsOverCover();
    			Repeat = (Repeat)?false:true; if (Repeat) {btnRepeat.setImageDrawable(drwRepeatOn);} else {btnRepeat.setImageDrawable(drwRepeatOff);}
    			editor.putBoolean("Repeat",Repeat); editor.commit();
    		}
    	});
    	
		PlayerControllerLayout = (LinearLayout)findViewById(R.id.musicplayer_controls);
		btnSwitchControls = (ImageButton)findViewById(R.id.musicplayer_controls_show_hide);
		// Same flip-in-condition pattern as the title bar. When shown, ShowHidePlayerControls
		// re-applies the per-button hide preferences, because they may have changed while the bar
		// was hidden.
		btnSwitchControls.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			editor = Utility.checkPrefsEditor(Prefs,editor);
    			ShowButtonsOverCover();
    			if (HideControls = !HideControls) {
    				if (!Prefs.getBoolean("showanimations", true)) PlayerControllerLayout.setVisibility(View.GONE);
    				else {
    					Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.slide_out_bottom);
    					anim.reset(); anim.setAnimationListener(new Animation.AnimationListener() {
    						public void onAnimationEnd(Animation animation) {
    							PlayerControllerLayout.setVisibility(View.GONE);
    						}
    						public void onAnimationRepeat(Animation animation) {}
    						public void onAnimationStart(Animation animation) {}
    					});
    					PlayerControllerLayout.startAnimation(anim);
    				}
    			}
    			else {
    				if (!Prefs.getBoolean("showanimations", true)) {PlayerControllerLayout.setVisibility(View.VISIBLE); ShowHidePlayerControls();}
    				else {
    					Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.slide_in_bottom);
    					anim.reset(); anim.setAnimationListener(new Animation.AnimationListener() {
    						public void onAnimationEnd(Animation animation) {
    						}
    						public void onAnimationRepeat(Animation animation) {}
    						public void onAnimationStart(Animation animation) {
    							PlayerControllerLayout.setVisibility(View.VISIBLE); ShowHidePlayerControls();
    						}
    					});
    					PlayerControllerLayout.startAnimation(anim);
    				}
    			}
				editor.putBoolean("HideControls",HideControls); editor.commit();
    		}
    	});
    	btnPlay = (ImageButton)findViewById(R.id.musicplayer_play);
		btnPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// One button toggles between PauseSong and PlaySong based on the service's current
				// state; setPlayPauseButton keeps the icon in step.
				if (mpBound) {if (mpService.isPlaying()) mpService.PauseSong(); else mpService.PlaySong(true);}
			}
		});
		btnStop = (ImageButton)findViewById(R.id.musicplayer_stop);
		btnStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mpBound) mpService.StopSong();
			}
		});
		btnPrev = (ImageButton)findViewById(R.id.musicplayer_prev);
		btnPrev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mpBound) mpService.PrevSong();
			}
		});
		btnNext = (ImageButton)findViewById(R.id.musicplayer_next);
		btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mpBound) mpService.NextSong();
			}
		});
		sbTimeBar = (SeekBar)findViewById(R.id.musicplayer_timebar);
		// Starts disabled; the listener below only acts on user drags.
		sbTimeBar.setEnabled(false);
		sbTimeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
				// Only user drags update the text here, because the service writes the time during
				// playback. In negative mode the remaining time is shown: max 200000 ms at
				// progress 50000 gives "-" plus the text for 150000 ms.
				if (fromUser) {
					if (TimeNegative) {txtTime.setText("-" + Utility.MillisToTime(seekBar.getMax() - progress));}
					else {txtTime.setText(Utility.MillisToTime(progress));}
				}
			}
			// The timer loop is paused during a drag so the periodic service update does not pull
			// the thumb back. On release, the service seeks to the chosen position and the loop
			// resumes.
			public void onStartTrackingTouch(SeekBar seekBar) {
				TimerHandler.removeCallbacks(UpdateMusicPlayer);
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mpBound) mpService.setCurrentTimeSong(seekBar.getProgress());
				TimerHandler.postDelayed(UpdateMusicPlayer,1);
			}
		});
		// A tap switches between elapsed and remaining time and saves "TimeNegative". The next
		// timer tick redraws the text in the new mode.
		txtTime = (TextView)findViewById(R.id.musicplayer_timetext); txtTime.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Prefs = Utility.checkPrefs(mContext,Prefs);
    			editor = Utility.checkPrefsEditor(Prefs,editor);
				TimeNegative = (TimeNegative)?false:true;
				editor.putBoolean("TimeNegative",TimeNegative); editor.commit();
    		}
    	}); 
		txtTotalTime = (TextView)findViewById(R.id.musicplayer_totaltimetext);
		btnVolume = (ImageButton)findViewById(R.id.musicplayer_volume);
		btnVolume.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
				// Unmutes only when muted and the bar is still at 0. Otherwise it mutes again,
				// saving the current level: at level 7, mute stores 7 and sets 0, and a second tap
				// restores 7. If the bar was moved off 0 while muted, a tap mutes again.
				if ((VolumeMute) && (sbVolume.getProgress() == 0)) {VolumeMute = false; sbVolume.setProgress(PrecVol); btnVolume.setImageResource(R.drawable.musicplayer_volume_on);}
				else {VolumeMute = true; PrecVol = sbVolume.getProgress(); sbVolume.setProgress(0); btnVolume.setImageResource(R.drawable.musicplayer_volume_off);}
    		}
    	});
		sbVolume = (SeekBar)findViewById(R.id.musicplayer_volume_bar);
		Utility.initVolumeBar(mContext,sbVolume,AudioManager.STREAM_MUSIC,btnVolume,R.drawable.musicplayer_volume_on,Prefs);
		// A restored mute overrides whatever level initVolumeBar set; PrecVol still holds the
		// maximum from onCreate.
		if (VolumeMute) {sbVolume.setProgress(0); btnVolume.setImageResource(R.drawable.musicplayer_volume_off);}

		// Applies the restored HidePlaylist and the matching controls visibility to the freshly
		// inflated views.
		ShowHidePlaylist();
    }
	public void onBackPressed() {
		super.onBackPressed();
	}
	protected void onDestroy() {
		// The Visualizer holds a native audio effect, so it is released here rather than only
		// disabled as in onPause.
		if (adView != null) {adView.removeAllViews(); adView.destroy();}
		if (mVisualizer != null) {mVisualizer.release(); mVisualizer = null;}
		Prefs = null; editor = null; Started = false;
		super.onDestroy();
	}
	
	/**
	 * The menu is shared by the playlist rows and the title and artist labels. A row supplies its
	 * position through menuInfo. The labels, opened by long press or the menu key, have no
	 * menuInfo and fall back to the playing song. Item ids 1 to 14 match the cases in
	 * onContextItemSelected.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu,v,menuInfo);
		if ((v.getId() == Playlist.getId()) || (v.getId() == SongTitle.getId()) || (v.getId() == SongArtist.getId())) {
			if (mpBound) {
				int pos = mpService.getCurrentSong();
				// Only a row long-press gives AdapterContextMenuInfo; labels pass null, so pos
				// stays at the current song, which may be -1 when nothing is loaded.
				if (menuInfo != null) {AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo; pos = info.position;}
				if (pos >= 0) {
					MusicFile Song = mpService.SongsList.get(pos);
					if (Song != null) {// Load song info & cover
						// Tags and cover are loaded before the menu is built, so the header name
						// and the Song.Cover check below match the song.
						mpService.LoadSongTags(pos,false,"");
						
						menu.setHeaderTitle(Song.getDisplayName(Prefs,pos));
						menu.add(0,1,1,R.string.music_player_song_menu_play);
						// Add to or remove from queue
						if (mpService.existInQueue(Song.FilePath)) {menu.add(0,2,2,R.string.music_player_song_menu_remove_queue);}
						else {menu.add(0,2,2,R.string.music_player_song_menu_add_queue);}
						// Change cover
						if (Song.Cover != null) {menu.add(0,3,3,R.string.music_player_song_menu_change_cover); menu.add(0,4,4,R.string.music_player_song_menu_reset_cover);}
						else {menu.add(0,3,3,R.string.music_player_song_menu_search_cover);}
						menu.add(0,5,5,R.string.music_player_song_menu_youtube);
						menu.add(0,6,6,R.string.music_player_song_menu_lyrics);
						menu.add(0,7,7,R.string.music_player_song_menu_properties);
						menu.add(0,8,8,R.string.music_player_song_menu_share);
						menu.add(0,9,9,R.string.music_player_song_menu_move);
						// Move before and after are offered only after a song was marked with item
						// 9, and not on that same song.
						if ((MoveSongPlaylist >= 0) && (pos != MoveSongPlaylist)) {
							menu.add(0,10,10,R.string.music_player_song_menu_move_before);
							menu.add(0,11,11,R.string.music_player_song_menu_move_after);
						}
						menu.add(0,12,12,R.string.music_player_song_menu_remove);
						menu.add(0,13,13,R.string.music_player_song_menu_remove_folder);
						menu.add(0,14,14,R.string.music_player_song_menu_delete);
					}
					else Toast.makeText(mContext,getString(R.string.music_player_playlist_menu_song_error),Toast.LENGTH_SHORT).show();
				}
			}
			else Toast.makeText(mContext,getString(R.string.music_player_playlist_menu_error),Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Resolves the song position the same way as onCreateContextMenu. It is copied into a final so
	 * the delete confirmation listener can use it later.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (item != null) {
			if ((item.getItemId() >= 0) && (mpBound)) {
				int posTemp = mpService.getCurrentSong();
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); if (info != null) {posTemp = info.position;}
				final int pos = posTemp;
				if (pos >= 0) {
					MusicFile Song = mpService.SongsList.get(pos);
					if (Song != null) {
						String TextSearch = Song.getSongTextSearch(Prefs);
						switch(item.getItemId()) {
							case 1:
								// Reuses the row click handler so "play" gets the same history,
								// animation and playback path as a tap.
								Playlist.performItemClick(null,pos,0);
								break;
							case 2:
								if (mpService.existInQueue(Song.FilePath)) mpService.removeSongFromQueue(Song.FilePath);
								else mpService.addSongToQueue(Song.FilePath);
								break;
							case 3:
								// SearchCovers reads its setup from static fields, so they are all
								// set before launch. The chosen image URL comes back through
								// CHANGECOVER_REQUEST_CODE.
								secondActivity = true; SearchCovers.Title = getString(R.string.search_covers_title) + " " + TextSearch; SearchCovers.TextSearch = TextSearch; SearchCovers.SongPos = pos; SearchCovers.Fullscreen = false;
								startActivityForResult(new Intent(mContext,SearchCovers.class),CHANGECOVER_REQUEST_CODE);
								break;
							case 4:
								// Removes the cached cover file and frees the song's memory, then
								// asks the service to redraw the cover and background without it.
								if (Song.CacheCoverFile.exists()) {Song.CacheCoverFile.delete();Song.ReleaseMemory();}
								mpService.UpdateViewsActivity(true); mpService.UpdateBackground();
								break;
							case 5:
								// YouTube video
								Utility.searchVideoYouTube(mContext,TextSearch,getString(R.string.music_player_playlist_menu_youtube_error));
								break;
							case 6:
								// SongLyrics.com
								Intent LyricIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.songlyrics.com/index.php?section=search&searchW=" + Uri.encode(TextSearch)));
								startActivity(LyricIntent);
								break;
							case 7:
								Song.ShowDetails(mContext);
								break;
							case 8:
								Utility.ShareText(mContext,getString(R.string.music_player_song_menu_share_subject,Song.getDisplayName(Prefs,-1)),getString(R.string.music_player_song_menu_share_text,Song.getDisplayName(Prefs,-1),"http://market.android.com/details?id=privarel.musicplayerforpad"),getString(R.string.music_player_song_menu_share_title));
								break;
							case 9:
								MoveSongPlaylist = pos;
								break;
							case 10:
								// Insert before the target passes the target index; insert after
								// passes target+1. Marking song 2 and choosing "after" on song 5
								// calls changePosSong(2,6). The mark is cleared either way.
								mpService.changePosSong(MoveSongPlaylist,pos); MoveSongPlaylist = -1;
								break;
							case 11:
								mpService.changePosSong(MoveSongPlaylist,pos + 1); MoveSongPlaylist = -1;
								break;
							case 12:
								mpService.removeSong(pos,true,true);
								break;
							case 13:
								mpService.removeSongSameFolder(pos);
								break;
							case 14:
								// Delete Song
								AlertDialog.Builder adbDelSong = new AlertDialog.Builder(mContext);
								adbDelSong.setTitle(getString(R.string.music_player_song_menu_delete) + ": " + Song.getDisplayName(Prefs,-1));
								adbDelSong.setIcon(android.R.drawable.ic_menu_delete);
								adbDelSong.setMessage(R.string.music_player_song_menu_delete_message);
								adbDelSong.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										mpService.deleteSong(pos);
										dialog.dismiss();
									}
								});
								adbDelSong.setNegativeButton(R.string.no,null); 
								adbDelSong.show();
								break;
						}
					}
					else Toast.makeText(mContext,getString(R.string.music_player_playlist_menu_song_error),Toast.LENGTH_SHORT).show();
		        }
			}
		}
		// The superclass result is returned even when a case handled the item.
		return super.onContextItemSelected(item);
	}
	/**
	 * Handles results from ExploreDialog and SearchCovers, whose data comes from their static
	 * fields, not from the Intent. Only RESULT_OK is acted on. Most branches also save LastPath,
	 * and AddSubfolders where it applies, so the next explorer opens where the user left off.
	 */
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data); editor = Utility.checkPrefsEditor(Prefs,editor);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case ADDFILE_REQUEST_CODE:
					if (mpBound) mpService.addSongsFromFiles(ExploreDialog.SelectedFiles);
		        	editor.putString("LastPath",ExploreDialog.Path); editor.commit();
					break;
				case ADDFOLDER_REQUEST_CODE:
					// The folder scan runs on a worker thread behind a dialog that cannot be
					// cancelled. onSearchRequested returns false so the search key cannot open
					// search over it. The list adapter is detached and the screen kept on until
					// UpdateMusicPlayer sees thrProgressEnd and cleans up.
					progress = new ProgressDialog(mContext){
						public boolean onSearchRequested() {return false;}
					};
					progress.setMessage(getResources().getString(R.string.music_player_playlist_add_folder_loading));
					progress.setCancelable(false); progress.show();
					thrProgressEnd = false;
					Playlist.setAdapter(null);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					Runnable runnable2 = new Runnable() {
						public void run() {
							if (mpBound) mpService.addSongsFromFolder(ExploreDialog.Path,ExploreDialog.AddSubfolders,true,true,Prefs.getBoolean("discardnomedia", true));
							thrProgressEnd = true;
						}
					};
					thrProgress = new Thread(runnable2);
					thrProgress.start();
					
	            	editor.putString("LastPath",ExploreDialog.Path); editor.putBoolean("AddSubfolders",ExploreDialog.AddSubfolders); editor.commit();
					break;
				case ADDPLAYLIST_REQUEST_CODE:
					if (mpBound) mpService.addSongsFromPlaylist(ExploreDialog.SelectedFiles);
		        	editor.putString("LastPath",ExploreDialog.Path); editor.putBoolean("AddSubfolders",ExploreDialog.AddSubfolders); editor.commit();
					break;
				case LOADPLAYLIST_REQUEST_CODE:
					// The load explorer is single-select, so only the first selected file is used.
					if (mpBound) mpService.loadPlaylistFile(ExploreDialog.SelectedFiles.get(0),true);
		        	editor.putString("LastPath",ExploreDialog.Path); editor.putBoolean("AddSubfolders",ExploreDialog.AddSubfolders); editor.commit();
					break;
				case SAVEPLAYLIST_REQUEST_CODE:
					if (mpBound) mpService.savePlaylist(ExploreDialog.FileNameSave);
		        	editor.putString("LastPath",ExploreDialog.Path); editor.commit();
					break;
				case CHANGECOVER_REQUEST_CODE:
					// An empty URL means no image was chosen, so the cover is left as it is.
					if ((!SearchCovers.URLImageSelected.equalsIgnoreCase("")) && (mpBound)) mpService.LoadSongTags(SearchCovers.SongPos, true,SearchCovers.URLImageSelected);
					break;
			}
		}
	}

	/**
	 * While the volume bar and controls are shown, the volume keys step the bar by 1 and return
	 * true so the system does not handle them too. At 180° rotation the direction is swapped. All
	 * other keys except MENU go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((sbVolume != null) && (sbVolume.getVisibility() == View.VISIBLE) && (PlayerControllerLayout != null) && (PlayerControllerLayout.getVisibility() == View.VISIBLE) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			int Rotation = Utility.getRotation(mContext);
    		if (Rotation == Surface.ROTATION_180) sbVolume.setProgress(sbVolume.getProgress()-1);
    		else sbVolume.setProgress(sbVolume.getProgress()+1);
			return true;
	    }
		else if ((sbVolume != null) && (sbVolume.getVisibility() == View.VISIBLE) && (PlayerControllerLayout != null) && (PlayerControllerLayout.getVisibility() == View.VISIBLE) && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			int Rotation = Utility.getRotation(mContext);
    		if (Rotation == Surface.ROTATION_180) sbVolume.setProgress(sbVolume.getProgress()+1);
    		else sbVolume.setProgress(sbVolume.getProgress()-1);
			return true;
	    }
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The "menuactiontype" string is decoded to choose the MENU key action. Values outside
			// 1 to 6 do nothing, but the key is still consumed.
			switch (Integer.decode(Prefs.getString("menuactiontype", "1"))) {
				case 1:
					openContextMenu(SongTitle);
					break;
				case 2:
					mnuSettings.performClick();
					break;
				case 3: // Double press = next song, otherwise it's play/pause
					long Now = new Date().getTime();
					// A second press within 500 ms skips to the next song. Presses at t and t+300
					// ms give play/pause and then next. The first press has already toggled
					// playback. The timestamp lives on the service class, so it persists across
					// activity instances.
					if (Now - MusicPlayerService.LastPlayPausePressed <= 500){
						btnNext.performClick();
					}
					else {
						btnPlay.performClick();
					}
					MusicPlayerService.LastPlayPausePressed = Now;
					break;
				case 4:
					btnSwitchPlaylist.performClick();
					break;
				case 5:
					// If exactly one of title bar and controls is hidden, clicking the other one
					// leaves both hidden. If both match, both are toggled together.
					if (HideControls != HideTitleBar) {
						if (HideControls == false) {btnSwitchControls.performClick();}
						else {btnSwitchTitleBar.performClick();}
					}
					else {btnSwitchControls.performClick(); btnSwitchTitleBar.performClick();}
					break;
				case 6:
					mnuOscilloscope.performClick();
					break;
			}
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	  /**
	   * Add playlist or songs to playlist
	   */
	private void CreateAddMenu() {
		// The QuickAction is built once per activity instance. The button listener below is
		// attached on every call because the button comes from the current layout.
		if (PlaylistMenuAdd == null) {
	    	PlaylistMenuAdd = new QuickAction(this);
	    	// Add memory
	        ActionItem PlaylistAddScan = new ActionItem(1,getResources().getString(R.string.music_player_playlist_add_device),getResources().getDrawable(R.drawable.add_memory));
	        PlaylistMenuAdd.addActionItem(PlaylistAddScan);
	        // Add files
	        ActionItem PlaylistAddFile = new ActionItem(2,getResources().getString(R.string.music_player_playlist_add_files),getResources().getDrawable(R.drawable.add_files));
	        PlaylistMenuAdd.addActionItem(PlaylistAddFile);
	        // Add folder
	        ActionItem PlaylistAddFolder = new ActionItem(3,getResources().getString(R.string.music_player_playlist_add_folder),getResources().getDrawable(R.drawable.add_folder));
	        PlaylistMenuAdd.addActionItem(PlaylistAddFolder);
	        // Add playlist
	        ActionItem PlaylistAddPlaylist = new ActionItem(4,getResources().getString(R.string.music_player_playlist_add_playlist),getResources().getDrawable(R.drawable.add_playlist));
	        PlaylistMenuAdd.addActionItem(PlaylistAddPlaylist);
	        
	        PlaylistMenuAdd.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	            public void onItemClick(QuickAction source, int pos, int actionId) {
	           	   	Prefs = Utility.checkPrefs(mContext,Prefs);
	                switch (actionId) {
	                case 1:
	                	// Scan memory
		             	progress = new ProgressDialog(mContext){
		    				public boolean onSearchRequested() {return false;}
		    			};
		    			progress.setMessage(getResources().getString(R.string.music_player_playlist_add_device_loading));
		    			progress.setCancelable(false); progress.show();
		    			thrProgressEnd = false;
		    			Playlist.setAdapter(null);
		    			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    			Runnable runnable1 = new Runnable() {
		    				public void run() {
		    			    	Prefs = Utility.checkPrefs(mContext,Prefs);
		                    	if (mpBound) {
		                    		File fileMnt = new File("/mnt/");
		                    		if (fileMnt.exists()) {mpService.addSongsFromFolder("/mnt/",true,true,false,Prefs.getBoolean("discardnomedia", true));}
		                    		else {
		                    			File fileSdCard = new File(MusicPlayerService.SDCard);
		                    			if (fileSdCard.exists()) {mpService.addSongsFromFolder(MusicPlayerService.SDCard,true,true,false,Prefs.getBoolean("discardnomedia", true));}
		                    		}
		                    	}
		    					thrProgressEnd = true;
		    				}
		    			};
		    			thrProgress = new Thread(runnable1);
		    			thrProgress.start();
	                	break;
	                case 2:
	                	//Add files
			        	ExploreDialog.Path = Prefs.getString("LastPath",(mpBound)?MusicPlayerService.SDCard:"/");
	                	ExploreDialog.Title = getResources().getString(R.string.music_player_playlist_add_files_title);
	                	ExploreDialog.ShowFiles = true; ExploreDialog.ShowAddSubfolders = false; ExploreDialog.ExecuteFile = false; ExploreDialog.Multiselect = true;
	                	// From API 12 the filter also accepts FLAC, AAC and WMA files; older
	                	// versions get the shorter list.
	                	if (Build.VERSION.SDK_INT >= 12) ExploreDialog.FilterExts = ".mp3|.mid|.ogg|.mp4|.m4a|.3gp|.wav|.flac|.aac|.wma";
	                	else ExploreDialog.FilterExts = ".mp3|.mid|.ogg|.mp4|.m4a|.3gp|.wav";
	                	ExploreDialog.SaveDialog = false; ExploreDialog.SaveExtension = ""; ExploreDialog.Fullscreen = true;
		        		secondActivity = true; startActivityForResult(new Intent(mContext,ExploreDialog.class),ADDFILE_REQUEST_CODE);
		        		break;
	                case 3:
	                	//Add folder
			        	ExploreDialog.Path = Prefs.getString("LastPath",(mpBound)?MusicPlayerService.SDCard:"/");
	                	ExploreDialog.Title = getResources().getString(R.string.music_player_playlist_add_folder_title);
			        	// Folder mode shows the subfolder option, seeded from the saved
			        	// "AddSubfolders", and reads back ExploreDialog.AddSubfolders in
			        	// onActivityResult.
			        	ExploreDialog.ShowFiles = true; ExploreDialog.ShowAddSubfolders = true; ExploreDialog.AddSubfolders = Prefs.getBoolean("AddSubfolders", false); ExploreDialog.ExecuteFile = false; ExploreDialog.Multiselect = false;
			        	ExploreDialog.FilterExts = ""; ExploreDialog.SaveDialog = false; ExploreDialog.SaveExtension = ""; ExploreDialog.Fullscreen = true;
		        		secondActivity = true; startActivityForResult(new Intent(mContext,ExploreDialog.class),ADDFOLDER_REQUEST_CODE);
	                	break;
	                case 4:
	                	//Add playlist
			        	ExploreDialog.Path = Prefs.getString("LastPath",(mpBound)?MusicPlayerService.SDCard:"/");
	                	ExploreDialog.Title = getResources().getString(R.string.music_player_playlist_add_playlist_title);
			        	ExploreDialog.ShowFiles = true; ExploreDialog.ShowAddSubfolders = false; ExploreDialog.ExecuteFile = false; ExploreDialog.Multiselect = false;
			        	ExploreDialog.FilterExts = ".mpp|.plc|.pls|.m3u"; ExploreDialog.SaveDialog = false; ExploreDialog.SaveExtension = ""; ExploreDialog.Fullscreen = true;
		        		secondActivity = true; startActivityForResult(new Intent(mContext,ExploreDialog.class),ADDPLAYLIST_REQUEST_CODE);
	                	break;
	                }
	           }
	        });
		}
        btnPlaylistAdd = (ImageButton)findViewById(R.id.musicplayer_playlist_add);
        if (btnPlaylistAdd != null) {
        	btnPlaylistAdd.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				// Each button press re-applies the animation style and anchors the menu to the
    				// pressed view.
    				PlaylistMenuAdd.setAnimStyle(QuickAction.ANIM_REFLECT);
    				PlaylistMenuAdd.show(v);
    			}
    		});
        }
	}
	/**
	 * Same build-once pattern as CreateAddMenu. Every action is skipped while unbound, and the
	 * first one removes the current song rather than a list selection.
	 */
	private void CreateRemoveMenu() {
		if (PlaylistMenuRemove == null) {
	    	/**
	    	 * Remove songs from playlist
	    	 */
	    	PlaylistMenuRemove = new QuickAction(this);
			// Remove current selected
	        ActionItem PlaylistRemoveSel = new ActionItem(1,getResources().getString(R.string.music_player_playlist_remove_selected),getResources().getDrawable(R.drawable.remove_file));
	        PlaylistMenuRemove.addActionItem(PlaylistRemoveSel);
	        // Remove all
	        ActionItem PlaylistRemoveAll = new ActionItem(2,getResources().getString(R.string.music_player_playlist_remove_all),getResources().getDrawable(R.drawable.remove_all));
	        PlaylistMenuRemove.addActionItem(PlaylistRemoveAll);
	        // Remove missed - corrupt
	        ActionItem PlaylistRemoveMissed = new ActionItem(3,getResources().getString(R.string.music_player_playlist_remove_missed_corrupt),getResources().getDrawable(R.drawable.remove_missed));
	        PlaylistMenuRemove.addActionItem(PlaylistRemoveMissed);
	        // Remove double
	        ActionItem PlaylistRemoveDouble = new ActionItem(4,getResources().getString(R.string.music_player_playlist_remove_doubles),getResources().getDrawable(R.drawable.remove_doubles));
	        PlaylistMenuRemove.addActionItem(PlaylistRemoveDouble);
	        
	        PlaylistMenuRemove.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	            public void onItemClick(QuickAction source, int pos, int actionId) {
	                switch (actionId) {
	                case 1:
	            		if (mpBound) mpService.removeSong(mpService.getCurrentSong(),true,true);
	                	break;
	                case 2:
	                	if (mpBound) mpService.removeAllSongs();
	                	break;
	                case 3:
	                	if (mpBound) mpService.removeMissedCorruptSongs();
	                	break;
	                case 4:
	                	if (mpBound) mpService.removeDoubleSongs();
	                	break;
	                }
	           }
	        });
		}
        btnPlaylistRemove = (ImageButton)findViewById(R.id.musicplayer_playlist_remove);
        if (btnPlaylistRemove != null) {
        	btnPlaylistRemove.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				PlaylistMenuRemove.setAnimStyle(QuickAction.ANIM_REFLECT);
    				PlaylistMenuRemove.show(v);
    			}
    		});
        }
	}
	/**
	 * Load and save open ExploreDialog with playlist file filters. Show current scrolls the list
	 * to the playing song. Remove queue clears the service's queue.
	 */
	private void CreateManagePlaylistMenu() {
		if (PlaylistMenuManagePlaylist == null) {
	    	PlaylistMenuManagePlaylist = new QuickAction(this);
	        
	    	// Load playlist
	        ActionItem PlaylistLoadPlaylist = new ActionItem(1,getResources().getString(R.string.music_player_playlist_manage_load),getResources().getDrawable(R.drawable.playlist_load));
	        PlaylistMenuManagePlaylist.addActionItem(PlaylistLoadPlaylist);
	        // Save playlist
	        ActionItem PlaylistSavePlaylist = new ActionItem(2,getResources().getString(R.string.music_player_playlist_manage_save),getResources().getDrawable(R.drawable.playlist_save));
	        PlaylistMenuManagePlaylist.addActionItem(PlaylistSavePlaylist);
	        // Show current
	        ActionItem PlaylistShowCurrent = new ActionItem(3,getResources().getString(R.string.music_player_playlist_manage_show_current),getResources().getDrawable(R.drawable.playlist_show_current));
	        PlaylistMenuManagePlaylist.addActionItem(PlaylistShowCurrent);
	        ActionItem PlaylistRemoveQueue = new ActionItem(4,getResources().getString(R.string.music_player_playlist_manage_remove_queue),getResources().getDrawable(R.drawable.playlist_remove_queue));
	        PlaylistMenuManagePlaylist.addActionItem(PlaylistRemoveQueue);
	        
	        PlaylistMenuManagePlaylist.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	            public void onItemClick(QuickAction source, int pos, int actionId) {
	            	Prefs = Utility.checkPrefs(mContext,Prefs);
	                switch (actionId) {
	                case 1:
	                	// Load playlist
	                	ExploreDialog.Path = Prefs.getString("LastPath",(mpBound)?MusicPlayerService.SDCard:"/");
	                	ExploreDialog.Title = getResources().getString(R.string.music_player_playlist_manage_load_title);
	                	ExploreDialog.ShowFiles = true; ExploreDialog.ShowAddSubfolders = false; ExploreDialog.ExecuteFile = false; ExploreDialog.Multiselect = false;
	                	ExploreDialog.FilterExts = ".mpp|.plc|.pls|.m3u"; ExploreDialog.SaveDialog = false; ExploreDialog.SaveExtension = ""; ExploreDialog.Fullscreen = true;
	        			secondActivity = true; startActivityForResult(new Intent(mContext,ExploreDialog.class),LOADPLAYLIST_REQUEST_CODE);
	                	break;
	                case 2:
	                	// Save playlist
	                	ExploreDialog.Path = Prefs.getString("LastPath",(mpBound)?MusicPlayerService.SDCard:"/");
	                	ExploreDialog.Title = getResources().getString(R.string.music_player_playlist_manage_save_title);
	                	ExploreDialog.ShowFiles = true; ExploreDialog.ShowAddSubfolders = false; ExploreDialog.ExecuteFile = false; ExploreDialog.Multiselect = false;
	                	// Save mode forces the .mpp extension; the chosen name returns through
	                	// ExploreDialog.FileNameSave.
	                	ExploreDialog.FilterExts = ".mpp"; ExploreDialog.SaveDialog = true; ExploreDialog.SaveExtension = ".mpp"; ExploreDialog.Fullscreen = true;
	        			secondActivity = true; startActivityForResult(new Intent(mContext,ExploreDialog.class),SAVEPLAYLIST_REQUEST_CODE);
	                	break;
	                case 3:
	                	// Show current
	                	if ((mpBound) && (mpService.getCurrentSong() > -1) && (Playlist != null)) {
	                		// Scrolls only when the current song is not strictly inside the
	                		// visible range. With rows 10 to 20 visible, songs 10 and 20 trigger a
	                		// scroll and 11 to 19 do not. The row is placed a quarter of the
	                		// shorter screen side from the top, posted so it runs after the
	                		// current layout pass.
	                		if ((Playlist.getFirstVisiblePosition() + 1 > mpService.getCurrentSong()) || (Playlist.getLastVisiblePosition() - 1 < mpService.getCurrentSong())) {
                				Playlist.postDelayed(new Runnable() {
									public void run() {
										if ((Playlist != null) && (mpBound) && (mpService.getCurrentSong() > -1)) Playlist.setSelectionFromTop(mpService.getCurrentSong(),Math.min(Utility.getWidth(getApplicationContext()), Utility.getHeight(getApplicationContext())) / 4);
									}
								},1);
                			}
	                	}
	                	break;
	                case 4:
	                	// Remove queue
	                	if (mpBound) mpService.removeQueueList();
	                	break;
	                }
	           }
	        });
		}
        btnPlaylistManage = (ImageButton)findViewById(R.id.musicplayer_playlist_manage);
        if (btnPlaylistManage != null) {
        	btnPlaylistManage.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				PlaylistMenuManagePlaylist.setAnimStyle(QuickAction.ANIM_REFLECT);
    				PlaylistMenuManagePlaylist.show(v);
    			}
    		});
        }
	}
	/**
	 * Same build-once pattern. The four actions call the service's sort methods only while bound.
	 */
	private void CreateSortMenu() {
		if (PlaylistMenuSort == null) {
	    	PlaylistMenuSort = new QuickAction(this);
	        
	    	// Sort by folder
	        ActionItem PlaylistSortByFolder = new ActionItem(1,getResources().getString(R.string.music_player_playlist_sort_folder),getResources().getDrawable(R.drawable.sort_folder));
	        PlaylistMenuSort.addActionItem(PlaylistSortByFolder);
	        // Sort by file name
	        ActionItem PlaylistSortByFileName = new ActionItem(2,getResources().getString(R.string.music_player_playlist_sort_filename),getResources().getDrawable(R.drawable.sort_filename));
	        PlaylistMenuSort.addActionItem(PlaylistSortByFileName);
	        // Sort by date
	        ActionItem PlaylistSortByDate = new ActionItem(3,getResources().getString(R.string.music_player_playlist_sort_date),getResources().getDrawable(R.drawable.sort_date));
	        PlaylistMenuSort.addActionItem(PlaylistSortByDate);
	        // Sort reverse
	        ActionItem PlaylistSortReverse = new ActionItem(4,getResources().getString(R.string.music_player_playlist_sort_reverse),getResources().getDrawable(R.drawable.sort_reverse));
	        PlaylistMenuSort.addActionItem(PlaylistSortReverse);
	        
	        PlaylistMenuSort.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	            public void onItemClick(QuickAction source, int pos, int actionId) {
	                switch (actionId) {
	                case 1:
	                	if (mpBound) mpService.sortSongsByFolder();
	                	break;
	                case 2:
	                	if (mpBound) mpService.sortSongsByFileName();
	                	break;
	                case 3:
	                	if (mpBound) mpService.sortSongsByDate();
	                	break;
	                case 4:
	                	if (mpBound) mpService.sortReverse();
	                	break;
	                }
	           }
	        });
		}
        btnPlaylistSort = (ImageButton)findViewById(R.id.musicplayer_playlist_sort);
        if (btnPlaylistSort != null) {
        	btnPlaylistSort.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				PlaylistMenuSort.setAnimStyle(QuickAction.ANIM_REFLECT);
    				PlaylistMenuSort.show(v);
    			}
    		});
        }	
	}
	
	/**
	 * Change Layout
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Reached from the system with a real configuration and from onCreate and onResume with
		// null, which skips the superclass call. It rescales every control and the playlist text
		// from captured base sizes, sets menu margins and the playlist width by screen class and
		// orientation, then redraws the background.
		if (newConfig != null) {super.onConfigurationChanged(newConfig);}
    	Prefs = Utility.checkPrefs(mContext,Prefs);
    	
    	ShowButtonsOverCover();
    	// Scale controls
    	int intZoomControls = Prefs.getInt("scalecontrols",1);
    	float ZoomControls = intZoomControls;
		// Preference value 1 keeps 1.0. Values 2 to 10 map to 1.0 plus 0.25 per step above 1, so 5
		// gives 2.00 and 10 gives 3.25. Any other value is used directly as the factor.
		switch (intZoomControls) {
			case 2: ZoomControls = 1.25f; break; case 3: ZoomControls = 1.50f; break; case 4: ZoomControls = 1.75f; break;
			case 5: ZoomControls = 2.00f; break; case 6: ZoomControls = 2.25f; break; case 7: ZoomControls = 2.50f; break;
			case 8: ZoomControls = 2.75f; break; case 9: ZoomControls = 3.00f; break; case 10: ZoomControls = 3.25f; break;
		}
		
		if (btnStopOriginalWidth == 0) {btnStopOriginalWidth = btnStop.getLayoutParams().width;}
		if (btnStopOriginalHeight == 0) {btnStopOriginalHeight = btnStop.getLayoutParams().height;}
		// The bottom controls get fresh LinearLayout params built from the captured base size
		// times the zoom.
		btnStop.setLayoutParams(new LinearLayout.LayoutParams((int)(btnStopOriginalWidth * ZoomControls),(int)(btnStopOriginalHeight * ZoomControls)));
		if (btnPrevOriginalWidth == 0) {btnPrevOriginalWidth = btnPrev.getLayoutParams().width;}
		if (btnPrevOriginalHeight == 0) {btnPrevOriginalHeight = btnPrev.getLayoutParams().height;}
		btnPrev.setLayoutParams(new LinearLayout.LayoutParams((int)(btnPrevOriginalWidth * ZoomControls),(int)(btnPrevOriginalHeight * ZoomControls)));
		if (btnPlayOriginalWidth == 0) {btnPlayOriginalWidth = btnPlay.getLayoutParams().width;}
		if (btnPlayOriginalHeight == 0) {btnPlayOriginalHeight = btnPlay.getLayoutParams().height;}
		btnPlay.setLayoutParams(new LinearLayout.LayoutParams((int)(btnPlayOriginalWidth * ZoomControls),(int)(btnPlayOriginalHeight * ZoomControls)));
		if (btnNextOriginalWidth == 0) {btnNextOriginalWidth = btnNext.getLayoutParams().width;}
		if (btnNextOriginalHeight == 0) {btnNextOriginalHeight = btnNext.getLayoutParams().height;}
		btnNext.setLayoutParams(new LinearLayout.LayoutParams((int)(btnNextOriginalWidth * ZoomControls),(int)(btnNextOriginalHeight * ZoomControls)));
		if (btnVolumeOriginalWidth == 0) {btnVolumeOriginalWidth = btnVolume.getLayoutParams().width;}
		if (btnVolumeOriginalHeight == 0) {btnVolumeOriginalHeight = btnVolume.getLayoutParams().height;}
		btnVolume.setLayoutParams(new LinearLayout.LayoutParams((int)(btnVolumeOriginalWidth * ZoomControls),(int)(btnVolumeOriginalHeight * ZoomControls)));
		if (btnSwitchTitleBarOriginalWidth == 0) {btnSwitchTitleBarOriginalWidth = btnSwitchTitleBar.getLayoutParams().width;}
		if (btnSwitchTitleBarOriginalHeight == 0) {btnSwitchTitleBarOriginalHeight = btnSwitchTitleBar.getLayoutParams().height;}
		// The cover buttons sit in a RelativeLayout, so their existing params are changed in
		// place. That keeps their alignment rules, which new params would drop.
		RelativeLayout.LayoutParams btnSwitchTitleBarLayoutParams = (RelativeLayout.LayoutParams)btnSwitchTitleBar.getLayoutParams();
		btnSwitchTitleBarLayoutParams.width = (int)(btnSwitchTitleBarOriginalWidth * ZoomControls); btnSwitchTitleBarLayoutParams.height = (int)(btnSwitchTitleBarOriginalHeight * ZoomControls);
		btnSwitchTitleBar.setLayoutParams(btnSwitchTitleBarLayoutParams);
		if (btnShuffleOriginalWidth == 0) {btnShuffleOriginalWidth = btnShuffle.getLayoutParams().width;}
		if (btnShuffleOriginalHeight == 0) {btnShuffleOriginalHeight = btnShuffle.getLayoutParams().height;}
		RelativeLayout.LayoutParams btnShuffleLayoutParams = (RelativeLayout.LayoutParams)btnShuffle.getLayoutParams();
		btnShuffleLayoutParams.width = (int)(btnShuffleOriginalWidth * ZoomControls); btnShuffleLayoutParams.height = (int)(btnShuffleOriginalHeight * ZoomControls);
		btnShuffle.setLayoutParams(btnShuffleLayoutParams);
		if (btnSwitchControlsOriginalWidth == 0) {btnSwitchControlsOriginalWidth = btnSwitchControls.getLayoutParams().width;}
		if (btnSwitchControlsOriginalHeight == 0) {btnSwitchControlsOriginalHeight = btnSwitchControls.getLayoutParams().height;}
		RelativeLayout.LayoutParams btnSwitchControlsLayoutParams = (RelativeLayout.LayoutParams)btnSwitchControls.getLayoutParams();
		btnSwitchControlsLayoutParams.width = (int)(btnSwitchControlsOriginalWidth * ZoomControls); btnSwitchControlsLayoutParams.height = (int)(btnSwitchControlsOriginalHeight * ZoomControls);
		btnSwitchControls.setLayoutParams(btnSwitchControlsLayoutParams);
		if (btnRepeatOriginalWidth == 0) {btnRepeatOriginalWidth = btnRepeat.getLayoutParams().width;}
		if (btnRepeatOriginalHeight == 0) {btnRepeatOriginalHeight = btnRepeat.getLayoutParams().height;}
		RelativeLayout.LayoutParams btnRepeatLayoutParams = (RelativeLayout.LayoutParams)btnRepeat.getLayoutParams();
		btnRepeatLayoutParams.width = (int)(btnRepeatOriginalWidth * ZoomControls); btnRepeatLayoutParams.height = (int)(btnRepeatOriginalHeight * ZoomControls);
		btnRepeat.setLayoutParams(btnRepeatLayoutParams);
		if (btnSwitchPlaylistOriginalWidth == 0) {btnSwitchPlaylistOriginalWidth = btnSwitchPlaylist.getLayoutParams().width;}
		if (btnSwitchPlaylistOriginalHeight == 0) {btnSwitchPlaylistOriginalHeight = btnSwitchPlaylist.getLayoutParams().height;}
		RelativeLayout.LayoutParams btnSwitchPlaylistLayoutParams = (RelativeLayout.LayoutParams)btnSwitchPlaylist.getLayoutParams();
		btnSwitchPlaylistLayoutParams.width = (int)(btnSwitchPlaylistOriginalWidth * ZoomControls); btnSwitchPlaylistLayoutParams.height = (int)(btnSwitchPlaylistOriginalHeight * ZoomControls);
		btnSwitchPlaylist.setLayoutParams(btnSwitchPlaylistLayoutParams);

		if (btnPlaylistAddOriginalWidth == 0) {btnPlaylistAddOriginalWidth = btnPlaylistAdd.getLayoutParams().width;}
		if (btnPlaylistAddOriginalHeight == 0) {btnPlaylistAddOriginalHeight = btnPlaylistAdd.getLayoutParams().height;}
		LinearLayout.LayoutParams btnPlaylistAddLayoutParams = (LinearLayout.LayoutParams)btnPlaylistAdd.getLayoutParams();
		btnPlaylistAddLayoutParams.width = (int)(btnPlaylistAddOriginalWidth * ZoomControls); btnPlaylistAddLayoutParams.height = (int)(btnPlaylistAddOriginalHeight * ZoomControls);
		btnPlaylistAdd.setLayoutParams(btnPlaylistAddLayoutParams);
		if (btnPlaylistRemoveOriginalWidth == 0) {btnPlaylistRemoveOriginalWidth = btnPlaylistRemove.getLayoutParams().width;}
		if (btnPlaylistRemoveOriginalHeight == 0) {btnPlaylistRemoveOriginalHeight = btnPlaylistRemove.getLayoutParams().height;}
		LinearLayout.LayoutParams btnPlaylistRemoveLayoutParams = (LinearLayout.LayoutParams)btnPlaylistRemove.getLayoutParams();
		btnPlaylistRemoveLayoutParams.width = (int)(btnPlaylistRemoveOriginalWidth * ZoomControls); btnPlaylistRemoveLayoutParams.height = (int)(btnPlaylistRemoveOriginalHeight * ZoomControls);
		btnPlaylistRemove.setLayoutParams(btnPlaylistRemoveLayoutParams);
		if (btnPlaylistManageOriginalWidth == 0) {btnPlaylistManageOriginalWidth = btnPlaylistManage.getLayoutParams().width;}
		if (btnPlaylistManageOriginalHeight == 0) {btnPlaylistManageOriginalHeight = btnPlaylistManage.getLayoutParams().height;}
		LinearLayout.LayoutParams btnPlaylistManageLayoutParams = (LinearLayout.LayoutParams)btnPlaylistManage.getLayoutParams();
		btnPlaylistManageLayoutParams.width = (int)(btnPlaylistManageOriginalWidth * ZoomControls); btnPlaylistManageLayoutParams.height = (int)(btnPlaylistManageOriginalHeight * ZoomControls);
		btnPlaylistManage.setLayoutParams(btnPlaylistManageLayoutParams);
		if (btnPlaylistSortOriginalWidth == 0) {btnPlaylistSortOriginalWidth = btnPlaylistSort.getLayoutParams().width;}
		if (btnPlaylistSortOriginalHeight == 0) {btnPlaylistSortOriginalHeight = btnPlaylistSort.getLayoutParams().height;}
		LinearLayout.LayoutParams btnPlaylistSortLayoutParams = (LinearLayout.LayoutParams)btnPlaylistSort.getLayoutParams();
		btnPlaylistSortLayoutParams.width = (int)(btnPlaylistSortOriginalWidth * ZoomControls); btnPlaylistSortLayoutParams.height = (int)(btnPlaylistSortOriginalHeight * ZoomControls);
		btnPlaylistSort.setLayoutParams(btnPlaylistSortLayoutParams);
		
		if (btnPlaylistQuickFindOriginalWidth == 0) {btnPlaylistQuickFindOriginalWidth = btnPlaylistQuickFind.getLayoutParams().width;}
		if (btnPlaylistQuickFindOriginalHeight == 0) {btnPlaylistQuickFindOriginalHeight = btnPlaylistQuickFind.getLayoutParams().height;}
		LinearLayout.LayoutParams btnPlaylistQuickFindLayoutParams = (LinearLayout.LayoutParams)btnPlaylistQuickFind.getLayoutParams();
		btnPlaylistQuickFindLayoutParams.width = (int)(btnPlaylistQuickFindOriginalWidth * ZoomControls); btnPlaylistQuickFindLayoutParams.height = (int)(btnPlaylistQuickFindOriginalHeight * ZoomControls);
		btnPlaylistQuickFind.setLayoutParams(btnPlaylistQuickFindLayoutParams);
		
		// Scale text
		int intZoomText = Prefs.getInt("scaleplaylisttext",1);
		float ZoomText = intZoomText;
		switch (intZoomText) {
			case 2: ZoomText = 1.25f; break; case 3: ZoomText = 1.50f; break; case 4: ZoomText = 1.75f; break;
			case 5: ZoomText = 2.00f; break; case 6: ZoomText = 2.25f; break; case 7: ZoomText = 2.50f; break;
			case 8: ZoomText = 2.75f; break; case 9: ZoomText = 3.00f; break; case 10: ZoomText = 3.25f; break;
		}
		// Text is set in pixels from the captured getTextSize value, so zooming never compounds.
		// The quick-find box height scales with the same factor.
		if (PlaylistInfo != null) {if (PlaylistInfoOriginalSize == 0) {PlaylistInfoOriginalSize = PlaylistInfo.getTextSize();} PlaylistInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,PlaylistInfoOriginalSize * ZoomText);}
		if (PlaylistTextQuickFind != null) {if (PlaylistTextQuickFindOriginalSize == 0) {PlaylistTextQuickFindOriginalSize = PlaylistTextQuickFind.getTextSize();} PlaylistTextQuickFind.setTextSize(TypedValue.COMPLEX_UNIT_PX,PlaylistTextQuickFindOriginalSize * ZoomText);
			if (PlaylistTextQuickFindOriginalHeight == 0) {PlaylistTextQuickFindOriginalHeight = PlaylistTextQuickFind.getLayoutParams().height;}
			LinearLayout.LayoutParams PlaylistTextQuickFindLayoutParams = (LinearLayout.LayoutParams)PlaylistTextQuickFind.getLayoutParams();
			PlaylistTextQuickFindLayoutParams.height = (int)(PlaylistTextQuickFindOriginalHeight * ZoomText);
			PlaylistTextQuickFind.setLayoutParams(PlaylistTextQuickFindLayoutParams);
		}

		// Xlarge screens get wider menu spacing and a default landscape playlist of 500 dp; other
		// screens use tighter spacing and 230 dp. In portrait on any screen, the playlist fills
		// the width minus the playlist toggle button.
		if (Utility.getScreenLayout(mContext) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if (Utility.getOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
				if ((mnuUnlock != null) && (mnuUnlock.getVisibility() == View.VISIBLE)) {ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mnuUnlock.getLayoutParams(); mlp.setMargins(0,0,Utility.dp2px(mContext,30),0);}
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mnuOscilloscope.getLayoutParams(); mlp.setMargins(0,0,Utility.dp2px(mContext,30),0);
				ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)mnuEqualizer.getLayoutParams(); mlp1.setMargins(0,0,Utility.dp2px(mContext,30),0);
				ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)mnuNews.getLayoutParams(); mlp2.setMargins(0,0,Utility.dp2px(mContext,30),0);
				ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams)mnuInfo.getLayoutParams(); mlp3.setMargins(0,0,Utility.dp2px(mContext,30),0);
				ViewGroup.MarginLayoutParams mlp4 = (ViewGroup.MarginLayoutParams)mnuSettings.getLayoutParams(); mlp4.setMargins(0,0,Utility.dp2px(mContext,10),0);
				SetViewsVisibility(true, View.VISIBLE);
				PlaylistLayout.setLayoutParams(new LinearLayout.LayoutParams(Utility.dp2px(mContext,Prefs.getInt("dimplaylistlandscape",500)),ViewGroup.LayoutParams.FILL_PARENT));
			}
			else {
				if ((mnuUnlock != null) && (mnuUnlock.getVisibility() == View.VISIBLE)) {ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mnuUnlock.getLayoutParams(); mlp.setMargins(0,0,Utility.dp2px(mContext,10),0);}
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mnuOscilloscope.getLayoutParams(); mlp.setMargins(0,0,Utility.dp2px(mContext,10),0);
				ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)mnuEqualizer.getLayoutParams(); mlp1.setMargins(0,0,Utility.dp2px(mContext,10),0);
				ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)mnuNews.getLayoutParams(); mlp2.setMargins(0,0,Utility.dp2px(mContext,10),0);
				ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams)mnuInfo.getLayoutParams(); mlp3.setMargins(0,0,Utility.dp2px(mContext,10),0);
				ViewGroup.MarginLayoutParams mlp4 = (ViewGroup.MarginLayoutParams)mnuSettings.getLayoutParams(); mlp4.setMargins(0,0,Utility.dp2px(mContext,3),0);
				// In portrait the song views follow the playlist: hidden while it is visible and
				// shown when it is gone.
				SetViewsVisibility(false,View.GONE);
				PlaylistLayout.setLayoutParams(new LinearLayout.LayoutParams(Utility.getWidth(mContext) - btnSwitchPlaylist.getLayoutParams().width,ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
		else {
			if (Utility.getOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
				if ((mnuUnlock != null) && (mnuUnlock.getVisibility() == View.VISIBLE)) {ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mnuUnlock.getLayoutParams(); mlp.setMargins(0,0,Utility.dp2px(mContext,5),0);}
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mnuOscilloscope.getLayoutParams(); mlp.setMargins(0,0,Utility.dp2px(mContext,5),0);
				ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)mnuEqualizer.getLayoutParams(); mlp1.setMargins(0,0,Utility.dp2px(mContext,5),0);
				ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)mnuNews.getLayoutParams(); mlp2.setMargins(0,0,Utility.dp2px(mContext,5),0);
				ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams)mnuInfo.getLayoutParams(); mlp3.setMargins(0,0,Utility.dp2px(mContext,5),0);
				ViewGroup.MarginLayoutParams mlp4 = (ViewGroup.MarginLayoutParams)mnuSettings.getLayoutParams(); mlp4.setMargins(0,0,0,0);
				SetViewsVisibility(true, View.VISIBLE);
				PlaylistLayout.setLayoutParams(new LinearLayout.LayoutParams(Utility.dp2px(mContext,Prefs.getInt("dimplaylistlandscape",230)),ViewGroup.LayoutParams.FILL_PARENT));
			}
			else {
				if ((mnuUnlock != null) && (mnuUnlock.getVisibility() == View.VISIBLE)) {ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mnuUnlock.getLayoutParams(); mlp.setMargins(0,0,0,0);}
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mnuOscilloscope.getLayoutParams(); mlp.setMargins(0,0,0,0);
				ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)mnuEqualizer.getLayoutParams(); mlp1.setMargins(0,0,0,0);
				ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)mnuNews.getLayoutParams(); mlp2.setMargins(0,0,0,0);
				ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams)mnuInfo.getLayoutParams(); mlp3.setMargins(0,0,0,0);
				ViewGroup.MarginLayoutParams mlp4 = (ViewGroup.MarginLayoutParams)mnuSettings.getLayoutParams(); mlp4.setMargins(0,0,0,0);
				SetViewsVisibility(false,View.GONE);
				PlaylistLayout.setLayoutParams(new LinearLayout.LayoutParams(Utility.getWidth(mContext) - btnSwitchPlaylist.getLayoutParams().width,ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
		if (mpBound) mpService.UpdateBackground();
	}
	
    /**
     * Reads "screenorientationtype" from the default preferences: 0 free, 1 portrait, 2 landscape.
     * The sensor variants, which allow both ways up, need API 9. Other values change nothing.
     */
    private void SetScreenOrientation() {
    	switch (Integer.decode(PreferenceManager.getDefaultSharedPreferences(mContext).getString("screenorientationtype", "0"))) {
    		case 0:
    			Utility.setScreenOrientation(this,ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;
    		case 1:
    			if (Build.VERSION.SDK_INT >= 9) Utility.setScreenOrientation(this,ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    			else Utility.setScreenOrientation(this,ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
    		case 2:
    			if (Build.VERSION.SDK_INT >= 9) Utility.setScreenOrientation(this,ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    			else Utility.setScreenOrientation(this,ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
    	}
    }
	private void SetViewsVisibility(boolean Force,int Visible) {
		Prefs = Utility.checkPrefs(mContext,Prefs);
		// With Force false, the requested value is ignored and chosen from the playlist: GONE if
		// the playlist is visible, VISIBLE otherwise.
		if (!Force) {Visible = View.VISIBLE; if (PlaylistLayout.getVisibility() == Visible) {Visible = View.GONE;}}
		if (!Prefs.getBoolean("showtitle",true)) SongTitle.setVisibility(View.GONE); else SongTitle.setVisibility(Visible);
		// The artist label also stays hidden when file names are used instead of tags, or when it
		// would show the unknown-artist text and that option is off.
		if ((!Prefs.getBoolean("showartist",true)) || (Prefs.getBoolean("usefilenames",false)) || ((!Prefs.getBoolean("showunknownartist",true)) && (SongArtist.getText().toString().equalsIgnoreCase(getResources().getString(R.string.music_player_artist_unknown))))) SongArtist.setVisibility(View.GONE); else SongArtist.setVisibility(Visible);
		CoverLayout.setVisibility(Visible); CoverLoading.setVisibility(View.GONE);
		
		// In portrait the controls bar gives way to a visible playlist. Otherwise it is shown
		// unless the user hid it, and never forced hidden here.
		if (Utility.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {if (!HidePlaylist) {PlayerControllerLayout.setVisibility(View.GONE);} else {if (!HideControls) {PlayerControllerLayout.setVisibility(View.VISIBLE); ShowHidePlayerControls();}}}
		else {if (!HideControls) {PlayerControllerLayout.setVisibility(View.VISIBLE); ShowHidePlayerControls();}}
	}
	/**
	 * Show/Hide Playlist
	 */
	private void ShowHidePlaylist() {
		// Applies HidePlaylist to the playlist views. The controls bar is hidden in portrait while
		// the playlist shows and otherwise follows HideControls.
		ShowButtonsOverCover();
		if (HidePlaylist) {
			PlaylistLayout.setVisibility(View.GONE); Playlist.setVisibility(View.GONE);
			if (HideControls) {PlayerControllerLayout.setVisibility(View.GONE);} else {PlayerControllerLayout.setVisibility(View.VISIBLE); ShowHidePlayerControls();}
		}
		else {
			PlaylistLayout.setVisibility(View.VISIBLE); Playlist.setVisibility(View.VISIBLE);
			if (Utility.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {PlayerControllerLayout.setVisibility(View.GONE);}
			else {if (HideControls) {PlayerControllerLayout.setVisibility(View.GONE);} else {PlayerControllerLayout.setVisibility(View.VISIBLE); ShowHidePlayerControls();}}
		}
	}
	/**
	 * Each control's visibility follows its own "hideplayer..." preference, defaulting to shown;
	 * null checks allow a call before every view is found.
	 */
	private void ShowHidePlayerControls() {
		Prefs = Utility.checkPrefs(mContext,Prefs);
		if (btnStop != null) {if (Prefs.getBoolean("hideplayerstop",false)) btnStop.setVisibility(View.GONE); else btnStop.setVisibility(View.VISIBLE);}
		if (btnPrev != null) {if (Prefs.getBoolean("hideplayerprev",false)) btnPrev.setVisibility(View.GONE); else btnPrev.setVisibility(View.VISIBLE);}
		if (btnPlay != null) {if (Prefs.getBoolean("hideplayerplay",false)) btnPlay.setVisibility(View.GONE); else btnPlay.setVisibility(View.VISIBLE);}
		if (btnNext != null) {if (Prefs.getBoolean("hideplayernext",false)) btnNext.setVisibility(View.GONE); else btnNext.setVisibility(View.VISIBLE);}
		
		if (btnVolume != null) {if (Prefs.getBoolean("hideplayervolume",false)) btnVolume.setVisibility(View.GONE); else btnVolume.setVisibility(View.VISIBLE);}
		if (sbVolume != null) {if (Prefs.getBoolean("hideplayervolumebar",false)) sbVolume.setVisibility(View.GONE); else sbVolume.setVisibility(View.VISIBLE);}
	}
	
	/**
	 * Called on any interaction. It restarts the 20-tick countdown that UpdateMusicPlayer uses
	 * before fading. It makes the four cover buttons opaque, except in portrait with the playlist
	 * shown where they are hidden. The playlist toggle is always shown.
	 */
	private void ShowButtonsOverCover() {
		TimerShowButtons = MinTimeShowButtons;
		
		int Orientation = Utility.getOrientation(mContext);
		if ((Orientation != Configuration.ORIENTATION_PORTRAIT) || ((Orientation == Configuration.ORIENTATION_PORTRAIT) && (HidePlaylist))) {
			btnSwitchTitleBar.setVisibility(View.VISIBLE);
			btnShuffle.setVisibility(View.VISIBLE);
			btnRepeat.setVisibility(View.VISIBLE);
			btnSwitchControls.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= 11) {
				btnSwitchTitleBar.setAlpha(1f);
				btnShuffle.setAlpha(1f);
				btnRepeat.setAlpha(1f);
				btnSwitchControls.setAlpha(1f);
			}
		}
		else {
			btnSwitchTitleBar.setVisibility(View.INVISIBLE);
			btnShuffle.setVisibility(View.INVISIBLE);
			btnRepeat.setVisibility(View.INVISIBLE);
			btnSwitchControls.setVisibility(View.INVISIBLE);
			if (Build.VERSION.SDK_INT >= 11) {
				btnSwitchTitleBar.setAlpha(0f);
				btnShuffle.setAlpha(0f);
				btnRepeat.setAlpha(0f);
				btnSwitchControls.setAlpha(0f);
			}
		}
		
		btnSwitchPlaylist.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= 11) btnSwitchPlaylist.setAlpha(1f);
	}
	
	/**
	 * Touches that no child view consumed reach the gesture detector, so taps and swipes work on
	 * the cover area.
	 */
	public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
	/**
	 * Maps gestures on free screen space to player actions: any touch shows the buttons, a single
	 * tap toggles the bars, a double tap plays or pauses, a long press opens the song menu, and
	 * swipes skip or change volume.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown (MotionEvent e) {
        	ShowButtonsOverCover();
		    return super.onDown(e);
        }
        
		/**
		 * In portrait the tap acts only while the playlist is hidden. If the bars are all shown or
		 * all hidden, all are toggled; in a mixed state, only the hidden ones are shown. In
		 * landscape the playlist is included: title hidden with controls and playlist shown makes
		 * only the title appear.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (Utility.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {
				if (HidePlaylist) {
					Boolean allHidden = ((HideTitleBar) && (HideControls));
					Boolean allVisible = ((!HideTitleBar) && (!HideControls));
					if ((allHidden == true) || (allVisible == true)) {
						btnSwitchTitleBar.performClick(); btnSwitchControls.performClick();
					}
					else {
						if (HideTitleBar) {btnSwitchTitleBar.performClick();}
						if (HideControls) {btnSwitchControls.performClick();}
					}
				}
			}
			else {
				Boolean allHidden = ((HideTitleBar) && (HideControls) && (HidePlaylist));
				Boolean allVisible = ((!HideTitleBar) && (!HideControls) && (!HidePlaylist));
				if ((allHidden == true) || (allVisible == true)) {
					btnSwitchTitleBar.performClick(); btnSwitchControls.performClick(); btnSwitchPlaylist.performClick();
				}
				else {
					if (HideTitleBar) {btnSwitchTitleBar.performClick();}
					if (HideControls) {btnSwitchControls.performClick();}
					if (HidePlaylist) {btnSwitchPlaylist.performClick();}
				}
			}
			
		    return super.onSingleTapConfirmed(e);
	    }

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			btnPlay.performClick();
			
			return super.onDoubleTap(e);
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			// A 20 ms vibration confirms the press. The menu opens for SongTitle, which has no
			// menuInfo, so it targets the playing song.
			Utility.vibrate(mContext,20);
			openContextMenu(SongTitle);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (e1.getX() - e2.getX() > Utility.dp2px(mContext,SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > Utility.dp2px(mContext,SWIPE_THRESHOLD_VELOCITY)) {
					// Next song
					if (mpBound) mpService.NextSong();
				} else if (e2.getX() - e1.getX() > Utility.dp2px(mContext,SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > Utility.dp2px(mContext,SWIPE_THRESHOLD_VELOCITY)) {
					// Prev song
					if (mpBound) mpService.PrevSong();
				} else if (e1.getY() - e2.getY() > Utility.dp2px(mContext,SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > Utility.dp2px(mContext,SWIPE_THRESHOLD_VELOCITY)) {
					// Inc. volume
					sbVolume.setProgress(sbVolume.getProgress() + 2);
				} else if (e2.getY() - e1.getY() > Utility.dp2px(mContext,SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > Utility.dp2px(mContext,SWIPE_THRESHOLD_VELOCITY)) {
					// Desc. volume
					sbVolume.setProgress(sbVolume.getProgress() - 2);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
    }
	
	/**
	 * Called each timer tick; it does nothing while unbound, so the icon keeps its last state.
	 */
	private void setPlayPauseButton() {
		if (mpBound && (btnPlay != null)) {
			if (mpService.isPlaying()) {
				btnPlay.setImageResource(R.drawable.musicplayer_pause);
			} else {
				btnPlay.setImageResource(R.drawable.musicplayer_play);
			}
		}
	}
	
	/**
	 * The oscilloscope view is added to the cover layout once and only shown again later. The
	 * Visualizer is attached to the service's MediaPlayer session, or 0 when unbound. It captures
	 * at the largest supported size and about half the maximum rate, and delivers only waveform
	 * data. Any failure is silently ignored, and then the cover is left visible.
	 */
	private void openOscilloscope() {
        if (mOscilloscope == null) {
        	mOscilloscope = new Oscilloscope(mContext);
        	mOscilloscope.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT));
        	if (CoverLayout == null) CoverLayout = (LinearLayout)findViewById(R.id.musicplayer_cover_layout);
        	CoverLayout.addView(mOscilloscope);
        }
        else {
        	mOscilloscope.setVisibility(View.VISIBLE);
        }
        if (mVisualizer == null) {
	        try {
			    mVisualizer = new Visualizer(mpBound?mpService.getMediaPlayerSessionId():0);
	        	mVisualizer.setEnabled(false);
		        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		
		        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
		            @Override
		            public void onWaveFormDataCapture(Visualizer visualizer,byte[] bytes,int samplingRate) {
		                mOscilloscope.updateVisualizer(bytes);
		            }
		
		            @Override
		            public void onFftDataCapture(Visualizer visualizer,byte[] bytes,int samplingRate) {
		            }
		        };
		        // The two flags request waveform callbacks and no FFT callbacks, matching the
		        // empty onFftDataCapture.
		        mVisualizer.setDataCaptureListener(captureListener,Visualizer.getMaxCaptureRate() / 2,true,false);
	        }
	        catch (Exception e) {
	        }
        }
        if (mVisualizer != null) {
        	mVisualizer.setEnabled(true);
        	// The cover is hidden only once a Visualizer exists, so a failed creation does not
        	// leave the area blank.
        	if (Cover != null) Cover.setVisibility(View.GONE);
        }
    }
	/**
	 * Always stops capture. The cover comes back only when asked and when covers are enabled. The
	 * oscilloscope view is hidden only if the mode is off, so onPause's call leaves it in place
	 * for the next resume.
	 */
	private void closeOscilloscope(Boolean ShowCover) {
		if (mVisualizer != null) mVisualizer.setEnabled(false);
		Prefs = Utility.checkPrefs(mContext,Prefs);
		if ((Cover != null) && (ShowCover) && (Prefs.getBoolean("coversshow", true))) Cover.setVisibility(View.VISIBLE);
		if (!ShowOscilloscope) {if (mOscilloscope != null) mOscilloscope.setVisibility(View.GONE);}
	}
	
	  /**
	   * Unlock dialog: donate or activate
	   */
	private void showBoxUnlockFree() {
    	// Unlock dialog. It shows HTML from a raw resource in a WebView and offers donate,
    	// activate or cancel.
    	AlertDialog.Builder AD = new AlertDialog.Builder(new ContextThemeWrapper(mContext,android.R.style.Theme_Dialog));
		AD.setTitle(getString(R.string.menu_unlock));
		AD.setIcon(R.drawable.menu_unlock_normal);
		
		WebView TextWeb = new WebView(mContext);
		TextWeb.loadDataWithBaseURL(null,Utility.ReadTxt(mContext,R.raw.free),"text/html","utf-8",null);
		TextWeb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		TextWeb.setBackgroundColor(Color.BLACK);
		android.view.ViewGroup.LayoutParams TextNewsLayoutParams = new android.view.ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		TextWeb.setLayoutParams(TextNewsLayoutParams);

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(TextWeb);
		
		AD.setView(layout);
		AD.setPositiveButton(R.string.menu_message_free_donate,new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog,int which) {
		    	// Opens the donation page with the client id appended, then shows a toast while
		    	// the browser loads.
		    	startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.app_donate) + Utility.GetClientId(mContext))));
		    	Toast.makeText(mContext,getString(R.string.menu_message_free_donate_loading),Toast.LENGTH_LONG).show();
        		dialog.dismiss();
	        }
        });
		AD.setNeutralButton(R.string.menu_message_free_activate,new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog,int which) {
        		// Activate
        		Runnable r = new Runnable() {
					public void run() {
						MessageActivation = ""; URL url;
						try {
							url = new URL(getString(R.string.app_activate) + Utility.GetClientId(mContext));
							BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
							String str;
							while ((str = in.readLine()) != null) {
								MessageActivation = str;
							}
							in.close();
						} catch (MalformedURLException e) {
							MessageActivation = getString(R.string.menu_message_free_activate_error);
						} catch (IOException e) {
							MessageActivation = getString(R.string.menu_message_free_activate_error);
						}
					}
				};
				Thread temp = new Thread(r);
				temp.start();
	        }
        });
		AD.setNegativeButton(R.string.cancel,null);
		AD.show();
	}
}

/*
 * Home-screen widget provider that turns button broadcasts into playback commands stored in the
 * default shared preferences. onUpdate starts WidgetUpdateService and onDeleted stops it.
 * onReceive lets the base class dispatch standard widget broadcasts, then starts
 * MusicPlayerService and writes a command under "MpState" or flips the "Shuffle" or "Repeat" flag.
 * The intents started here carry no extras, so the command travels only through those preference
 * keys.
 */
package privarel.musicplayerforpad;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Widget4x2 extends AppWidgetProvider {

	private static final String LOG_TAG = "MusicPlayerForPad_Widget4x2";
	public static final String URI_SCHEME = "musicplayerforpad_widget_4x2";
	/**
	 * These action strings have the same values in every widget size class, so a broadcast with
	 * one of them means the same command whichever provider handles it.
	 */
	public static final String PLAYPAUSE_ACTION = "privarel.musicplayerforpad.PLAYPAUSE_ACTION";
	public static final String PREV_ACTION = "privarel.musicplayerforpad.PREV_ACTION";
	public static final String NEXT_ACTION = "privarel.musicplayerforpad.NEXT_ACTION";
	public static final String SHUFFLE_ACTION = "privarel.musicplayerforpad.SHUFFLE_ACTION";
	public static final String REPEAT_ACTION = "privarel.musicplayerforpad.REPEAT_ACTION";
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Stops WidgetUpdateService however many ids appWidgetIds holds.
		context.stopService(new Intent(context, WidgetUpdateService.class));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Each update round starts WidgetUpdateService, which raises "WidgetsUpdate" and starts
		// MusicPlayerService.
		context.startService(new Intent(context, WidgetUpdateService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base call routes standard widget broadcasts to onUpdate, onDeleted and the other
		// callbacks. Those intents continue below, match no branch and only start the player
		// service.
		super.onReceive(context, intent);
		
		SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor editor = Prefs.edit();
		String action = intent.getAction();
		
		if(Prefs != null && Prefs.getBoolean("showinfodebug", false) == true) Log.i(LOG_TAG, "OnReceive Action: " + action);
		
        try {
        	// The player is started on every broadcast, before the command is written. A start
        	// failure is logged and the preference write still happens.
        	context.startService(new Intent(context, MusicPlayerService.class));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Start Service error:" + e.getMessage());
            e.printStackTrace();
        }
        
		if (action.equals(PLAYPAUSE_ACTION)) {
			// An unset state reads as "Stop". Only "Play", in any letter case, becomes "GoPause";
			// every other value becomes "GoPlay".
			if ((Prefs.getString("MpState", "Stop")).equalsIgnoreCase("Play") ) {
				editor.putString("MpState", "GoPause");
				editor.commit();
			} else
			{
				editor.putString("MpState", "GoPlay");
				editor.commit();
			}
		} else if (action.equals(PREV_ACTION)) {
			editor.putString("MpState", "GoPrev");
			editor.commit();
		} else if (action.equals(NEXT_ACTION)) {
			editor.putString("MpState", "GoNext");
			editor.commit();
		} else if (action.equals(SHUFFLE_ACTION)) {
			editor.putBoolean("WidgetsUpdate", true);
			// Inverts the flag, reading a missing key as false: unset or false becomes true, and
			// true becomes false. "WidgetsUpdate" goes out in the same commit.
			editor.putBoolean("Shuffle", (Prefs.getBoolean("Shuffle", false)==true)?false:true);
			editor.commit();
		} else if (action.equals(REPEAT_ACTION)) {
			editor.putBoolean("WidgetsUpdate", true);
			// Same toggle as for shuffle, applied to "Repeat".
			editor.putBoolean("Repeat", (Prefs.getBoolean("Repeat", false)==true)?false:true);
			editor.commit();
		}
	}
	
	
	
}

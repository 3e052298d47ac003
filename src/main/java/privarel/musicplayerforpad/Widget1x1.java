/*
 * Home-screen widget provider that passes button presses to the player through shared preferences
 * instead of calling it directly. Updates start WidgetUpdateService and deletions stop it. Each
 * broadcast first starts MusicPlayerService and then writes a command word into "MpState" for the
 * service to act on. The play/pause action sends "GoPause" while the state is "Play" and "GoPlay"
 * otherwise; previous and next send "GoPrev" and "GoNext".
 */
package privarel.musicplayerforpad;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Widget1x1 extends AppWidgetProvider {
    /**
     * These action strings have the same values as the constants in Widget2x1, so both providers
     * recognise the same broadcasts.
     */
    public static final String PLAYPAUSE_ACTION="privarel.musicplayerforpad.PLAYPAUSE_ACTION";
    public static final String PREV_ACTION="privarel.musicplayerforpad.PREV_ACTION";
    public static final String NEXT_ACTION="privarel.musicplayerforpad.NEXT_ACTION";
    public static final String URI_SCHEME = "musicplayerforpad_widget_1x1";
    private static final String LOG_TAG = "MusicPlayerForPad_Widget1x1";
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removing any instance of this widget stops the shared update service.
        context.stopService(new Intent(context, WidgetUpdateService.class));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        context.startService(new Intent(context, WidgetUpdateService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks before the command handling below.
        super.onReceive(context,intent);
        SharedPreferences Prefs=PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = Prefs.edit(); 
        String action = intent.getAction();
        if (Prefs!=null && Prefs.getBoolean("showinfodebug", false)) {
        	Log.i(LOG_TAG, "OnReceive Action: " + action ); 
        }
        try {
        	// The service is started before the command is written; a failure is only logged, and
        	// the command is still stored.
        	context.startService(new Intent(context,MusicPlayerService.class));
        } catch (Exception exc) {
        	Log.e(LOG_TAG, "Start Service error:" + exc.getMessage());
        	exc.printStackTrace();
        }
        if (action.equals(PLAYPAUSE_ACTION)) {
        	// With nothing stored the default is "Stop", which is not "Play", so the first press
        	// writes "GoPlay". The comparison ignores case.
        	String MpState=Prefs.getString("MpState","Stop");
        	if (MpState.equalsIgnoreCase("Play")) {
				editor.putString("MpState","GoPause");
				editor.commit();
        	} else {
				editor.putString("MpState","GoPlay");
				editor.commit();        		
        	}
        } else if (action.equals(PREV_ACTION)) {
    		editor.putString("MpState","GoPrev");
            editor.commit();
        } else if (action.equals(NEXT_ACTION)) {
    		editor.putString("MpState","GoNext");
            editor.commit();
        }
    }
}

/*
 * Home-screen widget provider that also receives the play/pause, previous, next and close actions
 * from the player's controls. Widget updates start WidgetUpdateService and deleting a widget stops
 * it. Every received broadcast first starts MusicPlayerService, then a control action writes the
 * matching command to "MpState" together with the "WidgetsUpdate" and "NotificationControl" flags,
 * all in one commit.
 */
package privarel.musicplayerforpad;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Widget Managed Controls
 */

public class NotificationControls extends AppWidgetProvider {
    /**
     * Actions matched exactly in onReceive; the intents sent here must carry these same strings.
     */
    public static final String PLAYPAUSE_ACTION = "privarel.musicplayerforpad.PLAYPAUSE_ACTION";
    public static final String PREV_ACTION = "privarel.musicplayerforpad.PREV_ACTION";
    public static final String NEXT_ACTION = "privarel.musicplayerforpad.NEXT_ACTION";
    public static final String CLOSE_ACTION = "privarel.musicplayerforpad.CLOSE_ACTION";
    private static final String LOG_TAG = "MusicPlayerForPad_NotificationControls";

    public static final String URI_SCHEME = "musicplayerforpad_notificationscontrols";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Stops the update service whenever any widget instance is removed.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        context.stopService(new Intent(context, WidgetUpdateService.class));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Each update request starts WidgetUpdateService again.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        context.startService(new Intent(context, WidgetUpdateService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call routes widget broadcasts to onUpdate, onDeleted and the other
        // callbacks, so they keep firing alongside the handling below.
        super.onReceive(context, intent);

        SharedPreferences Prefs;
        SharedPreferences.Editor editor;

        Prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = Prefs.edit();

        String action = intent.getAction();

        if (Prefs != null && Prefs.getBoolean("showinfodebug", false)) {
            Log.i(LOG_TAG, "OnReceive:Action: " + action);
        }

        Intent intentMPS;
        // The player service is started for every broadcast, widget updates included, and before
        // any command below is written.
        try {
            intentMPS = new Intent(context, MusicPlayerService.class);
            context.startService(intentMPS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Start Service error:" + e.getMessage());
        }

        // Play/pause toggles on the stored state: "Play" becomes "GoPause", and any other value,
        // including the default "Stop", becomes "GoPlay".
        if (action.equals(PLAYPAUSE_ACTION)) {
            if (Prefs.getString("MpState", "Stop").equalsIgnoreCase("Play")) {
                // Each command is written with the two flags set to true, committed together.
                editor.putBoolean("WidgetsUpdate", true);
                editor.putBoolean("NotificationControl", true);
                editor.putString("MpState", "GoPause");
                editor.commit();
            } else {
                editor.putBoolean("WidgetsUpdate", true);
                editor.putBoolean("NotificationControl", true);
                editor.putString("MpState", "GoPlay");
                editor.commit();
            }
        } else if (action.equals(PREV_ACTION)) {
            editor.putBoolean("WidgetsUpdate", true);
            editor.putBoolean("NotificationControl", true);
            editor.putString("MpState", "GoPrev");
            editor.commit();
        } else if (action.equals(NEXT_ACTION)) {
            editor.putBoolean("WidgetsUpdate", true);
            editor.putBoolean("NotificationControl", true);
            editor.putString("MpState", "GoNext");
            editor.commit();
        } else if (action.equals(CLOSE_ACTION)) {
            editor.putBoolean("WidgetsUpdate", true);
            editor.putBoolean("NotificationControl", true);
            editor.putString("MpState", "GoClose");
            editor.commit();
        }
    }
}

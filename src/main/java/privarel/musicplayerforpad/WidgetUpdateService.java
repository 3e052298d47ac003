/*
 * Short-lived service that raises the "WidgetsUpdate" preference flag and then starts
 * MusicPlayerService, the same flag the widget providers set on shuffle or repeat changes. onStart
 * does this once and stops the service. A configuration change that arrives while the service is
 * running repeats the same step.
 */
package privarel.musicplayerforpad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class WidgetUpdateService extends Service {
    private static final String LOG_TAG = "MusicPlayerForPad_WidgetUpdateService";

    @Override
    public void onStart(final Intent intent, final int startId) {
		UpdateRemoteView(this);
	    // After this one update the service stops itself and does no further work for this start
	    // request.
	    stopSelf();
    }

    // Update Remote View, send Ping to Service
    public void UpdateRemoteView (Context context) {
    	SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(Prefs != null && Prefs.getBoolean("showinfodebug", false) == true) Log.i(LOG_TAG, "UpdateRemoteView()");
		// set Update Widgets
    	android.content.SharedPreferences.Editor editor = Prefs.edit();
		editor.putBoolean("WidgetsUpdate", true);
		// The commit is synchronous, so the flag is already stored when the player start request
		// below is issued.
		editor.commit();
	        try {
	        	context.startService(new Intent(context, MusicPlayerService.class));
	        } catch (Exception e) {
	            Log.e(LOG_TAG, "Start Service error:" + e.getMessage());
	            e.printStackTrace();
	        }
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UpdateRemoteView(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reached only through
        // startService.
        return null;
    }

}

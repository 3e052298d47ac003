/*
 * Turns system broadcasts (boot finished, phone state, headphones unplugged, media buttons) into
 * player commands. Each handled case writes a command word under the "MpState" preference, commits
 * it, and then starts MusicPlayerService, so the command is stored before the service is asked to
 * run. Two static fields on MusicPlayerService are shared across broadcasts:
 * beforeCallMusicPlaying records that a call caused the pause, and LastPlayPausePressed holds the
 * time of the last play/pause press so a quick second press can skip a track.
 */
package privarel.musicplayerforpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Date;

/**
 * Detects boot, phone state, ACTION_AUDIO_BECOMING_NOISY and media buttons
 */
public class MusicIntentReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "MusicPlayerForPad_MusicIntentReceiver";

    /**
     * A null action matches no branch and does nothing. The boot, phone and noisy checks are
     * separate ifs, but the media-button branch only runs when the action is not the noisy one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences Prefs;
        SharedPreferences.Editor editor;

        Prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor serves every branch; each branch commits its own change.
        editor = Prefs.edit();

        String Action = intent.getAction();

        if (Action != null && Action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (Prefs.getBoolean("showinfodebug", false)) {
                Log.i(LOG_TAG, "BOOT COMPLETED");
            }
            // Auto start is opt-in (default false); the "GoPlay" command is committed with
            // commit(), which writes synchronously, so it is in place before the service starts.
            if (Prefs.getBoolean("autostart", false)) {
                editor.putString("MpState", "GoPlay");
                editor.commit();
                StartMPService(context);
            }
        }

        if (Action != null && Action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {     // reacts on system incoming calls
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (Prefs.getBoolean("showinfodebug", false)) {
                Log.i(LOG_TAG, "PHONE_STATE: " + state);
            }
            // Pause only when playing, the option is on (default true) and the phone is ringing or
            // in a call. Example: a call rings while MpState is "Play", so "GoPause" is written
            // and the flag below is set.
            if (Prefs.getString("MpState", "Stop").equalsIgnoreCase("Play") && Prefs.getBoolean("pauseoncallordisconnectheadphones", true) &&
                    (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))) {
                if (Prefs.getBoolean("showinfodebug", false)) {
                    Log.i(LOG_TAG, "PAUSE ON CALL");
                }
                // This flag is what lets the idle branch below resume only a pause that a call
                // caused.
                MusicPlayerService.beforeCallMusicPlaying = true;
                editor.putString("MpState", "GoPause");
                editor.commit();
                StartMPService(context);
            } else {
                // Resume needs MpState "Pause", the option on, the flag set and the call back to
                // IDLE. A pause the user made leaves the flag false, so hanging up does not
                // restart music.
                if (Prefs.getString("MpState", "Stop").equalsIgnoreCase("Pause") && Prefs.getBoolean("pauseoncallordisconnectheadphones", true)) {
                    if (MusicPlayerService.beforeCallMusicPlaying && state.equals(TelephonyManager.EXTRA_STATE_IDLE) == true) {
                        if (Prefs.getBoolean("showinfodebug", false)) {
                            Log.i(LOG_TAG, "RESTART MUSIC AFTER CLOSE CALL");
                        }
                        // Cleared so later IDLE broadcasts do not restart playback again.
                        MusicPlayerService.beforeCallMusicPlaying = false;
                        editor.putString("MpState", "GoPlay");
                        editor.commit();
                        StartMPService(context);
                    }
                }
            }
        }

        if (Action != null && Action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {   // reacts on unplug headphones
            // Unplugging only pauses and never sets the call flag, so the end of a call will not
            // resume this pause.
            if (Prefs.getString("MpState", "Stop").equalsIgnoreCase("Play") && Prefs.getBoolean("pauseoncallordisconnectheadphones", true)) {
                if (Prefs.getBoolean("showinfodebug", false)) {
                    Log.i(LOG_TAG, "Pause disconnected headphones");
                }
                editor.putString("MpState", "GoPause");
                editor.commit();
                StartMPService(context);
            }
        } else {
            if (Action != null && Action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event;
                if (Prefs.getBoolean("showinfodebug", false)) {
                    Log.i(LOG_TAG, "ACTION MEDIA BUTTON");
                }
                event = intent.getExtras().get(Intent.EXTRA_KEY_EVENT) != null ? (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT) : null;
                // Only the key-down half of a press is handled, so press and release count as one
                // action.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (Prefs.getBoolean("showinfodebug", false)) {
                        Log.i(LOG_TAG, "MEDIA BUTTON PRESSED: " + event.toString());
                    }
                    // With one-button headsets every key goes to the play/pause/double-press
                    // logic, whatever its key code.
                    if (Prefs.getBoolean("onebuttonheadphones", false)) {
                        PlayPauseNext(context, Prefs, editor, false);
                    } else {

                        // Key codes not listed here are ignored.
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                editor.putString("MpState", "GoNext");
                                editor.commit();
                                StartMPService(context);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                editor.putString("MpState", "GoPrev");
                                editor.commit();
                                StartMPService(context);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                editor.putString("MpState", "GoStop");
                                editor.commit();
                                StartMPService(context);
                                break;
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                PlayPauseNext(context, Prefs, editor, false);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                // PLAY forces play: it never turns a playing state into a pause.
                                PlayPauseNext(context, Prefs, editor, true);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Start Service [MusicPlayerService]
     *
     * @param context context
     */
    private void StartMPService(Context context) {
        Intent intentMPS;

        // A start failure is only logged; the command already committed to MpState stays in
        // preferences.
        try {
            intentMPS = new Intent(context, MusicPlayerService.class);
            context.startService(intentMPS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Start Service error:" + e.getMessage());
        }
    }

    /**
     * Routine for play pause next sent MpState
     *
     * @param context    Context
     * @param Prefs      Preferences
     * @param editor     Preferences Edit
     * @param ForcePlay  never pause when already playing
     */
    private void PlayPauseNext(Context context, SharedPreferences Prefs, SharedPreferences.Editor editor, Boolean ForcePlay) {
        // Wall-clock time in milliseconds, compared with the previous press time stored on the
        // service.
        long Now = new Date().getTime();

        // Two presses within 500 ms skip to the next track. Example: last press at 1000, this one
        // at 1400, so 400 <= 500 gives "GoNext".
        if (Now - MusicPlayerService.LastPlayPausePressed <= 500) {
            editor.putString("MpState", "GoNext");
        } else {
            // Outside the double-press window the state toggles: "Play" becomes "GoPause" unless
            // play is forced, and any state other than "Play" becomes "GoPlay".
            if (!ForcePlay && Prefs.getString("MpState", "Stop").equalsIgnoreCase("Play")) {
                editor.putString("MpState", "GoPause");
            } else {
                // With ForcePlay while already "Play", nothing is written, yet the commit and
                // service start below still happen.
                if (!Prefs.getString("MpState", "Stop").equalsIgnoreCase("Play")) {
                    editor.putString("MpState", "GoPlay");
                }
            }
        }
        editor.commit();
        StartMPService(context);
        // Updated on every press, so a run of quick presses yields a "GoNext" for each press after
        // the first.
        MusicPlayerService.LastPlayPausePressed = Now;
    }
}

/*
 * Exercises the player service from outside its screen: home-screen widgets, the foreground
 * notification, system broadcasts (boot, phone state, noisy audio, media buttons) and the track
 * data sent to remotes. Each test first calls serviceWithSongs, which writes a two-song default
 * playlist and creates the service. It then acts through views or broadcasts and checks
 * getCurrentSong, isPlaying and the MpState preference. Most actions are followed by an idle call
 * before asserting, so the work the click or broadcast queued has run.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemTest extends AppTestBase {
	/**
	 * Absolute paths of the two test files: index 0 is "one.mp3" and index 1 is "two.mp3".
	 */
	private String[] songs;

	/** A service the host created on a playlist of two songs, with no player on screen. */
	private void serviceWithSongs() throws Exception {
		songs = new String[] {audioFile(musicFolder(), "one.mp3", 60000).getAbsolutePath(), audioFile(musicFolder(), "two.mp3", 60000).getAbsolutePath()};
		// Each playlist line is "path|60000", matching the 60000 given to audioFile; the file is
		// written before createService, so it already exists when the service is created.
		write(new java.io.File(MusicPlayerService.DefaultPlaylist), songs[0] + "|60000\n" + songs[1] + "|60000\n");
		createService();
	}

	/**
	 * The explicit component delivers the intent only to the given receiver; the 300 ms idle lets
	 * its effect reach the service before the caller asserts.
	 */
	private void broadcast(Intent intent, Class<?> receiver) {
		app.sendBroadcast(intent.setComponent(new ComponentName(app, receiver)));
		idle(300);
	}

	/**
	 * Returns "" when MpState is unset; the tests compare it with "Play" and "Pause".
	 */
	private String state() {
		return service.Prefs.getString("MpState", "");
	}

	/**
	 * WIDGETS, LAYOUTS and NAMES are parallel by index; index 4 is the 2x2 widget and index 6 the
	 * 4x4, both used below.
	 */
	private static final Class<?>[] WIDGETS = {Widget1x1.class, Widget2x1.class, Widget3x1.class, Widget4x1.class, Widget2x2.class, Widget4x2.class, Widget4x4.class};
	private static final int[] LAYOUTS = {R.layout.widget_1x1, R.layout.widget_2x1, R.layout.widget_3x1, R.layout.widget_4x1, R.layout.widget_2x2, R.layout.widget_4x2, R.layout.widget_4x4};
	private static final String[] NAMES = {"1x1", "2x1", "3x1", "4x1", "2x2", "4x2", "4x4"};

	/**
	 * Resolves ids by name, for example "widget_4x4_playpause"; when a layout has no such part the
	 * lookup finds no view, and callers fall back on that null.
	 */
	private View find(View widget, String size, String part) {
		return widget.findViewById(app.getResources().getIdentifier("widget_" + size + "_" + part, "id", app.getPackageName()));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void widgetsShowTheSongAndTheirButtonsDriveTheService() throws Exception {
		serviceWithSongs();
		// Index 1 selects "two", so every title should contain "two" and any song counter should
		// read "2 / 2".
		service.setCurrentSong(1);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int[] ids = new int[WIDGETS.length];
		for (int i = 0; i < WIDGETS.length; i++) ids[i] = widgets.createWidget((Class) WIDGETS[i], LAYOUTS[i]);
		// Skips recorded service starts until the one aimed at WidgetUpdateService.
		Intent update = shadowOf(app).getNextStartedService();
		while (update != null && !update.getComponent().getClassName().equals(WidgetUpdateService.class.getName())) update = shadowOf(app).getNextStartedService();
		assertNotNull(update);
		// Robolectric only records startService, so the update service is built from the recorded
		// intent and its command is run by hand.
		Robolectric.buildService(WidgetUpdateService.class, update).create().startCommand(0, 1);
		idle(300);

		for (int i = 0; i < WIDGETS.length; i++) {
			View widget = widgets.getViewFor(ids[i]);
			View title = find(widget, NAMES[i], "songtitle");
			// Some layouts show title and artist in one "songtitleartist" view instead.
			if (title == null) title = find(widget, NAMES[i], "songtitleartist");
			assertTrue(NAMES[i], ((TextView) title).getText().toString().contains("two"));
			View number = find(widget, NAMES[i], "songnumber");
			if (number != null) assertEquals("2 / 2", ((TextView) number).getText().toString());
		}

		View big = widgets.getViewFor(ids[6]);
		find(big, "4x4", "playpause").performClick();
		idle(300);
		assertTrue(service.isPlaying());
		// With two songs, next from index 1 wraps to 0, and prev then goes back to 1.
		find(big, "4x4", "next").performClick();
		idle(300);
		assertEquals(0, service.getCurrentSong());
		find(big, "4x4", "prev").performClick();
		idle(300);
		assertEquals(1, service.getCurrentSong());
		find(big, "4x4", "shuffle").performClick();
		find(big, "4x4", "repeat").performClick();
		idle(300);
		assertTrue(service.Prefs.getBoolean("Shuffle", false));
		assertTrue(service.Prefs.getBoolean("Repeat", false));
		service.UpdateWidgets();

		// Drains earlier recorded activity starts so the next one read comes from the click below.
		while (shadowOf(app).getNextStartedActivity() != null) {}
		find(widgets.getViewFor(ids[4]), "2x2", "LL").performClick();
		assertEquals(MusicPlayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationShowsWhilePlayingAndItsButtonsAct() throws Exception {
		serviceWithSongs();
		service.setCurrentSong(0);
		service.PlaySong(false);
		idle(100);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// Inflates the notification's RemoteViews into real views so its buttons can be clicked.
		View row = notification.contentView.apply(app, null);
		assertEquals("one", ((TextView) row.findViewById(R.id.notification_row_title)).getText().toString());

		// The pause button toggles: the first click pauses and the second resumes.
		row.findViewById(R.id.notification_row_pause).performClick();
		idle(300);
		assertEquals("Pause", state());
		row.findViewById(R.id.notification_row_pause).performClick();
		idle(300);
		assertTrue(service.isPlaying());
		row.findViewById(R.id.notification_row_next).performClick();
		idle(300);
		assertEquals(1, service.getCurrentSong());
		row.findViewById(R.id.notification_row_prev).performClick();
		idle(300);
		assertEquals(0, service.getCurrentSong());
		row.findViewById(R.id.notification_row_close).performClick();
		idle(300);
		assertFalse(service.isPlaying());
		// Accepts either leaving the foreground or the service stopping itself.
		assertTrue(shadowOf(service).isForegroundStopped() || shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void bootCallsHeadphonesAndMediaButtonsDriveThePlayer() throws Exception {
		serviceWithSongs();
		// Autostart is switched on before the boot broadcast, which is then expected to start the
		// service and begin playing.
		service.Prefs.edit().putBoolean("autostart", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), MusicIntentReceiver.class);
		assertEquals(MusicPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(service.isPlaying());

		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
		broadcast(ringing, MusicIntentReceiver.class);
		assertEquals("Pause", state());
		broadcast(idle, MusicIntentReceiver.class);
		assertEquals("Play", state());

		// A pause from noisy audio must survive a later call: ringing then idle leaves the state
		// at "Pause".
		broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY), MusicIntentReceiver.class);
		assertEquals("Pause", state());
		broadcast(ringing, MusicIntentReceiver.class);
		broadcast(idle, MusicIntentReceiver.class);
		assertEquals("a pause not caused by a call stays", "Pause", state());

		broadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), MusicIntentReceiver.class);
		assertEquals("Play", state());
		broadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT), MusicIntentReceiver.class);
		assertEquals(1, service.getCurrentSong());

		service.Prefs.edit().putBoolean("onebuttonheadphones", true).commit();
		MusicPlayerService.LastPlayPausePressed = -1;
		// The two hook presses are sent with no idle between them; the result expected is a skip
		// from song 1 to 0, with playback continuing.
		app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_HEADSETHOOK).setComponent(new ComponentName(app, MusicIntentReceiver.class)));
		app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_HEADSETHOOK).setComponent(new ComponentName(app, MusicIntentReceiver.class)));
		idle(300);
		assertEquals("a double press goes next", 0, service.getCurrentSong());
		assertTrue(service.isPlaying());
	}

	private static Intent mediaButton(int key) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	@Test
	public void remotesGetThePlayingTrack() throws Exception {
		serviceWithSongs();
		service.setCurrentSong(1);
		service.PlaySong(false);
		idle(300);
		// Keeps the last metachanged broadcast, since playback may send more than one.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent meta = null;
		for (Intent intent : sent) if ("com.android.music.metachanged".equals(intent.getAction())) meta = intent;
		assertNotNull(meta);
		assertEquals("two", meta.getStringExtra("track"));
		assertTrue(meta.getBooleanExtra("playing", false));
		// Expects id 2 while song index 1 is playing.
		assertEquals(2L, meta.getLongExtra("id", 0));

		// Reads private fields by reflection; the metadata Bundle is keyed by the title constant
		// turned into a string.
		RemoteControlClient remote = ReflectionHelpers.getField(service, "myRemoteControlClient");
		Bundle metadata = ReflectionHelpers.getField(remote, "mMetadata");
		assertEquals("two", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
	}
}

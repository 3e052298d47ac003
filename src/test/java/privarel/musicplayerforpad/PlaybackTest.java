/*
 * Drives playback through the player's buttons and seek bars, with songs of 10 s each and the main
 * looper's clock advanced by hand. Each case checks the service's current song, its playing state
 * and the preferences it saves: the queue, wrapping, shuffle with a scripted Random, going back
 * through history, what happens when a song ends, seeking, remaining-time display and muting.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;


public class PlaybackTest extends AppTestBase {
	@Test
	public void buttonsPlayPauseStopAndStepThroughQueueShuffleAndWrap() throws Exception {
		playerWithSongs(3);
		tapRow(1);
		assertEquals(1, service.getCurrentSong());
		assertTrue(service.isPlaying());
		assertEquals("Play", service.Prefs.getString("MpState", ""));

		// Advancing the looper by 2 s moves the song's play time forward, so the pause must happen
		// at 2000 ms or later.
		idle(2000);
		click(R.id.musicplayer_play);
		assertFalse(service.isPlaying());
		int pausedAt = service.getCurrentSongPaused();
		assertTrue(pausedAt >= 2000);
		click(R.id.musicplayer_play);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentTimeSong() >= pausedAt);

		// A queued song plays before the list order, so next goes to row 0. The next one after it
		// continues from that row, 0 to 1 and then 2, and one more next wraps back to 0 past the
		// last of three songs.
		service.addSongToQueue(paths[0]);
		click(R.id.musicplayer_next);
		assertEquals(0, service.getCurrentSong());
		click(R.id.musicplayer_next);
		assertEquals(1, service.getCurrentSong());
		click(R.id.musicplayer_next);
		click(R.id.musicplayer_next);
		assertEquals("wraps to the first song", 0, service.getCurrentSong());

		click(R.id.musicplayer_stop);
		assertFalse(service.isPlaying());
		assertEquals("Stop", service.Prefs.getString("MpState", ""));
	}

	@Test
	public void shuffleSkipsTheCurrentAndRecentSongs() throws Exception {
		playerWithSongs(4);
		tapRow(0);
		click(R.id.musicplayer_shuffle);
		assertTrue(service.Prefs.getBoolean("Shuffle", false));
		final java.util.Iterator<Integer> draws = java.util.List.of(0, 3, 3, 0, 2).iterator();
		// The service's private Random is replaced by reflection with one that returns the listed
		// values in order, whatever bound it is given.
		java.lang.reflect.Field rnd = MusicPlayerService.class.getDeclaredField("rnd");
		rnd.setAccessible(true);
		rnd.set(service, new java.util.Random() {
			@Override
			public int nextInt(int bound) {return draws.next();}
		});
		// With four songs and song 0 playing, the draw of 0 is the current song and is skipped,
		// and 3 is taken. On the next step, 3 and then 0 are recent and skipped, so 2 is taken.
		click(R.id.musicplayer_next);
		assertEquals(3, service.getCurrentSong());
		click(R.id.musicplayer_next);
		assertEquals(2, service.getCurrentSong());
	}

	@Test
	public void previousFollowsHistoryOrRestartsPastMinSongTimeWait() throws Exception {
		playerWithSongs(3);
		// Tapping 2 and then 0 leaves 2 in the history for prev to return to.
		tapRow(2);
		tapRow(0);
		click(R.id.musicplayer_prev);
		assertEquals("back through the history", 2, service.getCurrentSong());
		click(R.id.musicplayer_prev);
		assertEquals("no history: one row up", 1, service.getCurrentSong());

		// After 6 s, past the minimum song time, prev restarts the current song instead of moving,
		// so the time drops back below 1 s.
		idle(6000);
		assertTrue(service.getCurrentTimeSong() > 5000);
		click(R.id.musicplayer_prev);
		assertEquals("past minsongtimewait the song restarts", 1, service.getCurrentSong());
		assertTrue(service.getCurrentTimeSong() < 1000);
	}

	@Test
	public void completionGoesNextRepeatsOrStopsAsSet() throws Exception {
		playerWithSongs(2);
		tapRow(0);
		// 10.5 s passes the end of a 10 s song, so completion has already moved on to the next
		// song.
		idle(10500);
		assertEquals(1, service.getCurrentSong());
		assertTrue(service.isPlaying());

		// With repeat on, song 1 starts again instead of wrapping to song 0.
		click(R.id.musicplayer_repeat);
		idle(10500);
		assertEquals(1, service.getCurrentSong());
		assertTrue(service.isPlaying());

		// stopsongatend overrides repeat: the song ends and the state saved is "Stop".
		service.Prefs.edit().putBoolean("stopsongatend", true).commit();
		idle(10500);
		assertFalse(service.isPlaying());
		assertEquals("Stop", service.Prefs.getString("MpState", ""));
	}

	@Test
	public void seekBarRemainingTimeVolumeAndMute() throws Exception {
		playerWithSongs(1);
		tapRow(0);
		SeekBar time = player.findViewById(R.id.musicplayer_timebar);
		// The time bar's maximum is the song length in milliseconds.
		assertEquals(10000, time.getMax());
		time.setProgress(7000);
		// The end-of-drag callback is what seeks, so it is called by hand after setProgress.
		shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
		idle(10);
		assertTrue(service.getCurrentTimeSong() >= 7000);

		TextView elapsed = player.findViewById(R.id.musicplayer_timetext);
		click(R.id.musicplayer_timetext);
		assertTrue(service.Prefs.getBoolean("TimeNegative", false));
		// The time text is refreshed on the looper, so some time must pass before it shows the
		// leading minus of the remaining time.
		idle(200);
		assertTrue(elapsed.getText().toString(), elapsed.getText().toString().startsWith("-"));

		AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		SeekBar volume = player.findViewById(R.id.musicplayer_volume_bar);
		// Volume bar steps map one to one onto the music stream volume. Mute sets both to 0, and a
		// second click brings back the earlier 4.
		volume.setProgress(4);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(R.id.musicplayer_volume);
		assertEquals(0, volume.getProgress());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(R.id.musicplayer_volume);
		assertEquals(4, volume.getProgress());
	}
}

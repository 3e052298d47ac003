/*
 * Drives the player activity on an extra-large landscape screen and checks what the user sees: the
 * show/hide buttons for title bar, controls and playlist with the preference flags they store, the
 * fading of buttons over the cover, tap and swipe gestures, and the settings for menu key,
 * orientation and fullscreen. Each test builds a player with a few songs through the shared base,
 * acts on it by clicks, touch events or key events, and reads the outcome back from views, the
 * service's Prefs or the service's playback state.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "xlarge-land")
public class ScreenTest extends AppTestBase {
	/**
	 * True only for VISIBLE, so both INVISIBLE and GONE count as hidden here.
	 */
	private boolean shown(int id) {
		return player.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void barsAndPlaylistHideComeBackAndAreRemembered() throws Exception {
		playerWithSongs(2);
		click(R.id.musicplayer_title_show_hide);
		// Hiding is animated while animations are on, so the clock is moved on before each
		// visibility check.
		idle(1000);
		assertFalse(shown(R.id.musicplayer_actionbar));
		click(R.id.musicplayer_controls_show_hide);
		idle(1000);
		assertFalse(shown(R.id.musicplayer_controls));
		click(R.id.musicplayer_playlist_show_hide);
		idle(1000);
		assertFalse(shown(R.id.musicplayer_playlist_layout));
		assertTrue(service.Prefs.getBoolean("HideTitleBar", false));
		assertTrue(service.Prefs.getBoolean("HideControls", false));
		assertTrue(service.Prefs.getBoolean("HidePlaylist", false));

		// Restarting the activity shows that the hidden state comes back from the stored flags
		// rather than from the old activity.
		player.finish();
		player = startPlayer(new Intent(app, MusicPlayer.class)).get();
		assertFalse(shown(R.id.musicplayer_actionbar));
		assertFalse(shown(R.id.musicplayer_playlist_layout));
		click(R.id.musicplayer_title_show_hide);
		click(R.id.musicplayer_playlist_show_hide);
		idle(1000);
		assertTrue(shown(R.id.musicplayer_actionbar));
		assertTrue(shown(R.id.musicplayer_playlist_layout));
		assertFalse(service.Prefs.getBoolean("HidePlaylist", true));
	}

	@Test
	public void playlistStateIsStoredRightWithoutAnimations() throws Exception {
		playerWithSongs(1);
		// With animations off, the view and the flag must both change at once, which is why no
		// idle call sits between click and check.
		service.Prefs.edit().putBoolean("showanimations", false).commit();
		click(R.id.musicplayer_playlist_show_hide);
		assertFalse(shown(R.id.musicplayer_playlist_layout));
		assertTrue(service.Prefs.getBoolean("HidePlaylist", false));
		click(R.id.musicplayer_playlist_show_hide);
		assertTrue(shown(R.id.musicplayer_playlist_layout));
		assertFalse(service.Prefs.getBoolean("HidePlaylist", true));
	}

	@Test
	public void buttonsOverTheCoverFadeOut() throws Exception {
		playerWithSongs(1);
		ImageButton shuffle = player.findViewById(R.id.musicplayer_shuffle);
		assertTrue(shown(R.id.musicplayer_shuffle));
		assertEquals("the picture is drawn opaque", 255, shuffle.getImageAlpha());
		// After four seconds the buttons over the cover become INVISIBLE, so they keep their
		// space; a touch brings them back with both image alpha and view alpha fully opaque.
		idle(4000);
		assertEquals(View.INVISIBLE, shuffle.getVisibility());
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertTrue(shown(R.id.musicplayer_shuffle));
		assertEquals(255, shuffle.getImageAlpha());
		assertEquals(1f, shuffle.getAlpha(), 0f);
	}

	/**
	 * Shared by touch(): an ACTION_DOWN records a new down time, and later events of the same
	 * gesture reuse it with after added as the event time, so a move at after=20 is stamped
	 * downTime+20.
	 */
	private static long downTime;

	private static MotionEvent touch(int action, float x, float y, long after) {
		if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
		return MotionEvent.obtain(downTime, downTime + after, action, x, y, 0);
	}

	@Test
	public void gesturesPlaySkipAndChangeVolume() throws Exception {
		playerWithSongs(3);
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100, 0));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100, 50));
		// Two taps 100 ms apart at the same point form a double tap, which starts playback at the
		// first song.
		idle(100);
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100, 0));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100, 50));
		idle(50);
		assertTrue("double tap plays", service.isPlaying());
		assertEquals(0, service.getCurrentSong());

		idle(500);
		// The swipe runs from x=900 to x=100 in 40 ms at a fixed y, 800 pixels leftward, which
		// must move playback to the next song.
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 900, 300, 0));
		player.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 300, 20));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300, 40));
		idle(1000);
		assertEquals("a swipe to the left goes next", 1, service.getCurrentSong());
	}

	@Test
	public void menuKeyOrientationAndFullscreenFollowSettings() throws Exception {
		service = createService();
		// These values are stored before the player starts so it reads them when created:
		// menuactiontype "2" makes the menu key open Settings and screenorientationtype "2" gives
		// sensor landscape, as the asserts below check.
		service.Prefs.edit().putString("menuactiontype", "2").putString("screenorientationtype", "2").putBoolean("fullscreen", true).commit();
		playerWithSongs(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(Settings.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}
}

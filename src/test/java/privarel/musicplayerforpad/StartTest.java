/*
 * Checks the app's launch path under Robolectric. It builds the splash screen, touches it, and
 * polls until a started activity is recorded. That activity is then passed to startPlayer, and the
 * test checks the player's flags, the default playlist file, the empty-playlist label and the news
 * dialog.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {
	@Test
	public void splashOpensPlayerWhichShowsEmptyPlaylistAndNews() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10, 10), with the down time and event time both set to now and
		// no meta state.
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent next = null;
		// Polls up to 100 times with a 20 ms sleep, about 2 s in all, and stops at the first
		// recorded activity; if none appears, next stays null and the assertion below fails.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(20);
			next = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("the touch should open the player before 3 s", next);
		assertEquals(MusicPlayer.class.getName(), next.getComponent().getClassName());
		// The splash must finish itself rather than stay on the back stack.
		assertTrue(splash.isFinishing());

		ActivityController<MusicPlayer> player = startPlayer(next);
		assertTrue(MusicPlayer.Started);
		assertTrue(MusicPlayer.mpBound);
		// The default playlist file must exist once the player is running.
		assertTrue(new java.io.File(MusicPlayerService.DefaultPlaylist).exists());
		TextView info = player.get().findViewById(R.id.musicplayer_playlist_info);
		assertEquals(app.getString(R.string.music_player_playlist_empty), info.getText().toString());
		// The newest dialog shown must be the one titled with the news string.
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(news);
		assertEquals(app.getString(R.string.news), shadowOf(news).getTitle().toString());
	}
}

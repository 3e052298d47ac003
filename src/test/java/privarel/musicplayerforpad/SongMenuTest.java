/*
 * Checks the playlist's song context menu by sending item ids straight to onContextItemSelected
 * with a chosen row position, then reading the service's song list, queue and current song, the
 * started intents or the latest dialog. The items act in sequence on one shared list of four
 * songs, so each later step depends on the moves and removals made before it.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class SongMenuTest extends AppTestBase {
	/**
	 * The menu info uses the position both as position and as id, with a null target view.
	 */
	private void choose(int itemId, final int position) {
		MenuItem item = new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
		player.onContextItemSelected(item);
		idle(50);
	}

	/**
	 * Builds a fresh row view from the adapter so its text reflects the current queue state.
	 */
	private String rowText(int position, int viewId) {
		ListView rows = player.findViewById(R.id.musicplayer_playlist);
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(viewId)).getText().toString();
	}

	@Test
	public void songMenuItemsActOnTheChosenRow() throws Exception {
		playerWithSongs(4);
		choose(1, 2);
		assertEquals(2, service.getCurrentSong());
		assertTrue(service.isPlaying());
		ContextMenuBuilder menu = new ContextMenuBuilder(player);
		player.onCreateContextMenu(menu, player.findViewById(R.id.musicplayer_songtitle), null);
		assertEquals(app.getString(R.string.music_player_song_menu_search_cover), menu.findItem(3).getTitle().toString());
		assertEquals(11, menu.size());

		// Queuing rows 3 and then 0 numbers them [1] and [2]; queuing row 3 again takes it out,
		// and row 0 moves up to [1].
		choose(2, 3);
		choose(2, 0);
		assertEquals("[1]", rowText(3, R.id.SongQueue));
		assertEquals("[2]", rowText(0, R.id.SongQueue));
		choose(2, 3);
		assertFalse(service.existInQueue(paths[3]));
		assertEquals("[1]", rowText(0, R.id.SongQueue));

		choose(5, 0);
		assertTrue(shadowOf(player).getNextStartedActivity().getDataString().endsWith("search_query=s0"));
		MusicFile first = service.SongsList.get(0);
		// A red cover is written to the song's cache file and drawn, so item 4 has a cover to
		// delete; afterwards both the file and Cover are gone.
		first.CacheCoverFile.getParentFile().mkdirs();
		CoverTest.image(first.CacheCoverFile, 0xFFFF0000);
		first.DrawCacheCover();
		choose(4, 0);
		assertFalse(first.CacheCoverFile.exists());
		assertEquals(null, first.Cover);

		choose(6, 0);
		Intent lyrics = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lyrics.getAction());
		assertTrue(lyrics.getDataString().contains("s0"));
		choose(8, 0);
		Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("s0"));

		choose(7, 1);
		AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("s1", shadowOf(properties).getTitle().toString());

		// Item 9 on row 3 and then item 10 on row 0 move s3 to the top while the playing s2 stays
		// current at its new index; items 9 and 11 then put s3 back at index 3.
		choose(9, 3);
		choose(10, 0);
		assertEquals("s3.mp3", service.SongsList.get(0).FileName);
		assertEquals("s2.mp3", service.SongsList.get(service.getCurrentSong()).FileName);
		choose(9, 0);
		choose(11, 3);
		assertEquals("s3.mp3", service.SongsList.get(3).FileName);

		// Item 12 removes one entry, item 14 asks first and after confirmation also deletes the
		// file on disk, and item 13 empties the list.
		choose(12, 1);
		assertEquals(3, service.SongsList.size());

		choose(14, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		String doomed = service.SongsList.get(0).FilePath;
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertFalse(new File(doomed).exists());
		assertEquals(2, service.SongsList.size());

		choose(13, 0);
		assertEquals(0, service.SongsList.size());
	}

	@Test
	public void youTubeSearchKeepsTheWholeText() throws Exception {
		// The ampersand and spaces in the name check that the search_query parameter decodes back
		// to the song's full search text.
		File song = audioFile(musicFolder(), "Nora & The Vales - Amber Road.mp3", 10000);
		write(new File(MusicPlayerService.DefaultPlaylist), song.getAbsolutePath() + "|10000\n");
		player = startPlayer(new Intent(app, MusicPlayer.class)).get();
		choose(5, 0);
		String query = shadowOf(player).getNextStartedActivity().getData().getQueryParameter("search_query");
		assertEquals(service.SongsList.get(0).getSongTextSearch(service.Prefs), query);
		assertTrue(query.endsWith("Amber Road"));
	}
}

/*
 * Covers editing the playlist through the add, remove, manage and sort popups and the
 * ExploreDialog, along with the supported playlist formats and quick search. The cases check the
 * service's SongsList, the default playlist file it writes, the current song and the rows shown.
 * Folder adds and scans run on another thread, so those steps wait until the player has its rows
 * adapter back.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class PlaylistTest extends AppTestBase {
	/**
	 * Opens the player without writing a playlist, so it starts from whatever default playlist the
	 * test has already written, if any.
	 */
	private MusicPlayer openPlayer() {
		player = startPlayer(new Intent(app, MusicPlayer.class)).get();
		return player;
	}

	/**
	 * File names in list order, which lets the ordering checks compare whole lists.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (MusicFile song : service.SongsList) names.add(song.FileName);
		return names;
	}

	private String savedPlaylist() throws IOException {
		return new String(Files.readAllBytes(Paths.get(MusicPlayerService.DefaultPlaylist)));
	}

	/** The folder and scan threads take the rows away; the player hands them back when the thread ends. */
	private void waitForFolderThread() throws InterruptedException {
		// A null adapter means a folder or scan thread still holds the rows; waitFor runs the
		// looper for up to 5 s until it is back.
		final android.widget.ListView rows = player.findViewById(R.id.musicplayer_playlist);
		waitFor(() -> rows.getAdapter() != null);
	}

	@Test
	public void addPopupScansAddsFilesFolderAndPlaylists() throws Exception {
		File music = musicFolder();
		File a = audioFile(music, "a.mp3", 1000);
		audioFile(music, "b.ogg", 1000);
		write(new File(music, "notes.txt"), "x");
		openPlayer();

		// Add popup items: 0 scans, 1 picks files, 2 picks a folder, 3 picks a playlist. The file
		// picker is given the audio extension filter shown.
		clickPopupItem(player, R.id.musicplayer_playlist_add, 1);
		assertEquals(".mp3|.mid|.ogg|.mp4|.m4a|.3gp|.wav|.flac|.aac|.wma", ExploreDialog.FilterExts);
		explore(player, "Music", "a.mp3", "b.ogg");
		assertEquals(List.of("a.mp3", "b.ogg"), names());
		// Each saved line starts with the song's absolute path followed by "|".
		assertTrue(savedPlaylist().contains(a.getAbsolutePath() + "|"));
		TextView info = player.findViewById(R.id.musicplayer_playlist_info);
		assertTrue(info.getText().toString().startsWith("Playlist: 2 - "));

		File other = new File(music, "Other");
		audioFile(other, "c.wav", 1000);
		// Adding a folder runs on a thread, so the check waits for it to end.
		clickPopupItem(player, R.id.musicplayer_playlist_add, 2);
		explore(player, "Other");
		waitForFolderThread();
		assertEquals(List.of("a.mp3", "b.ogg", "c.wav"), names());

		// The listed d.mp3 does not exist on disk, yet it is still added, named "d" without its
		// extension.
		write(new File(other, "l.m3u"), "#EXTM3U\n" + new File(other, "d.mp3").getAbsolutePath() + "\n");
		clickPopupItem(player, R.id.musicplayer_playlist_add, 3);
		explore(player, "l.m3u");
		assertEquals(4, service.SongsList.size());
		assertEquals("d", service.SongsList.get(3).Name);

		// The scan is expected to find a file in a new folder under /mnt. The finally block
		// removes the file and folder so later runs start without them.
		Path scanRoot = Files.createTempDirectory(Paths.get("/mnt"), "mpfp");
		try {
			audioFile(scanRoot.toFile(), "scanned.mp3", 1000);
			clickPopupItem(player, R.id.musicplayer_playlist_add, 0);
			waitForFolderThread();
			assertTrue(names().contains("scanned.mp3"));
		} finally {
			new File(scanRoot.toFile(), "scanned.mp3").delete();
			Files.delete(scanRoot);
		}
	}

	@Test
	public void folderAddFollowsSubfoldersBoxAndSkipsNomedia() throws Exception {
		File top = new File(musicFolder(), "Top");
		audioFile(top, "top.mp3", 1000);
		audioFile(new File(top, "Sub"), "sub.mp3", 1000);
		audioFile(new File(top, "Hidden"), "hidden.mp3", 1000);
		write(new File(top, "Hidden/.nomedia"), "");
		openPlayer();

		// The second argument turns on subfolders, and the last one skips folders holding
		// .nomedia. Songs already in the list are not added again, so each call adds only the
		// newly reached file.
		service.addSongsFromFolder(top.getAbsolutePath(), false, true, false, true);
		assertEquals(List.of("top.mp3"), names());
		service.addSongsFromFolder(top.getAbsolutePath(), true, true, false, true);
		assertEquals(List.of("top.mp3", "sub.mp3"), names());
		service.addSongsFromFolder(top.getAbsolutePath(), true, true, false, false);
		assertEquals(List.of("top.mp3", "sub.mp3", "hidden.mp3"), names());
	}

	@Test
	public void playlistFormatsAreRead() throws Exception {
		File dir = musicFolder();
		String song = audioFile(dir, "s.mp3", 1000).getAbsolutePath();
		// The same song appears in all four formats. The .mpp line also stores a duration: 3725000
		// ms is 1 h 2 min 5 s.
		write(new File(dir, "l.mpp"), song + "|3725000\n");
		write(new File(dir, "l.plc"), "1|" + song + "|x\n");
		write(new File(dir, "l.pls"), "[playlist]\nFile1=" + song + "\nTitle1=S\n");
		write(new File(dir, "l.m3u"), "#EXTM3U\n" + song + "\n");
		openPlayer();
		for (String ext : new String[] {"mpp", "plc", "pls", "m3u"}) {
			service.loadPlaylistFile(new File(dir, "l." + ext).getAbsolutePath(), true);
			assertEquals(ext, List.of("s.mp3"), names());
		}
		TimeZone zone = TimeZone.getDefault();
		// Loading under a non-UTC default zone checks that the formatted "01:02:05" does not shift
		// with the time zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			service.loadPlaylistFile(new File(dir, "l.mpp").getAbsolutePath(), true);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(Long.valueOf(3725000), service.SongsList.get(0).DurationMillis);
		assertEquals("01:02:05", service.SongsList.get(0).Duration);
	}

	@Test
	public void removePopupRemovesCurrentAllMissingAndDoubles() throws Exception {
		File dir = musicFolder();
		String a = audioFile(dir, "a.mp3", 1000).getAbsolutePath();
		String b = audioFile(dir, "b.mp3", 1000).getAbsolutePath();
		String c = audioFile(dir, "c.mp3", 1000).getAbsolutePath();
		// The list holds a, b, a second copy of a that differs only in case, a missing gone.mp3,
		// and c.
		write(new File(MusicPlayerService.DefaultPlaylist), a + "|null\n" + b + "|null\n" + a.toUpperCase() + "|null\n" + dir + "/gone.mp3|null\n" + c + "|null\n");
		openPlayer();
		assertEquals(5, service.SongsList.size());

		// Remove popup items: 0 current song, 1 all, 2 missing files, 3 doubles. Removing doubles
		// drops the upper-case copy, so a case-only difference counts as the same file and four
		// rows remain.
		clickPopupItem(player, R.id.musicplayer_playlist_remove, 3);
		assertEquals(List.of("a.mp3", "b.mp3", "c.mp3"), List.of(service.SongsList.get(0).FileName, service.SongsList.get(1).FileName, service.SongsList.get(3).FileName));
		assertEquals(4, service.SongsList.size());
		clickPopupItem(player, R.id.musicplayer_playlist_remove, 2);
		assertEquals(List.of("a.mp3", "b.mp3", "c.mp3"), names());
		// Song 1 is b, so removing the current song leaves a and c.
		service.setCurrentSong(1);
		clickPopupItem(player, R.id.musicplayer_playlist_remove, 0);
		assertEquals(List.of("a.mp3", "c.mp3"), names());
		clickPopupItem(player, R.id.musicplayer_playlist_remove, 1);
		assertEquals(0, service.SongsList.size());
		// Removing all songs also empties the saved default playlist file.
		assertEquals("", savedPlaylist());
	}

	/**
	 * Manage popup items: 0 loads, 1 saves, 2 shows the current song, 3 clears the queue.
	 */
	@Test
	public void managePopupLoadsSavesShowsCurrentAndClearsQueue() throws Exception {
		File dir = musicFolder();
		String a = audioFile(dir, "a.mp3", 1000).getAbsolutePath();
		String b = audioFile(dir, "b.mp3", 1000).getAbsolutePath();
		write(new File(dir, "saved.mpp"), a + "|null\n" + b + "|null\n");
		openPlayer();

		clickPopupItem(player, R.id.musicplayer_playlist_manage, 0);
		explore(player, "Music", "saved.mpp");
		assertEquals(List.of("a.mp3", "b.mp3"), names());

		clickPopupItem(player, R.id.musicplayer_playlist_manage, 1);
		// Pressing OK with no file name keeps the dialog open and shows a toast.
		ExploreDialog refused = explore(player);
		assertFalse(refused.isFinishing());
		assertEquals(app.getString(R.string.explore_dialog_no_filename), ShadowToast.getTextOfLatestToast());
		((TextView) refused.findViewById(R.id.explore_dialog_Filename)).setText("mine");
		refused.findViewById(R.id.explore_dialog_ok).performClick();
		assertTrue(refused.isFinishing());
		// The OK press here was made by hand after explore returned, so the player's result is
		// delivered by hand as well.
		org.robolectric.Shadows.shadowOf(player).receiveResult(new Intent(app, ExploreDialog.class), android.app.Activity.RESULT_OK, null);
		// Saving writes mine.mpp in the folder the dialog opened on, with the same lines as the
		// loaded list.
		assertEquals(a + "|null\n" + b + "|null\n", new String(Files.readAllBytes(new File(dir, "mine.mpp").toPath())));

		service.setCurrentSong(1);
		clickPopupItem(player, R.id.musicplayer_playlist_manage, 2);
		idle(10);
		assertEquals(1, ((android.widget.ListView) player.findViewById(R.id.musicplayer_playlist)).getSelectedItemPosition());

		service.addSongToQueue(a);
		assertTrue(service.existInQueue(a));
		clickPopupItem(player, R.id.musicplayer_playlist_manage, 3);
		assertFalse(service.existInQueue(a));
	}

	/**
	 * Sort popup items: 0 sorts by folder then name, 1 by file name, 2 by date, 3 reverses the
	 * list.
	 */
	@Test
	public void sortPopupSortsByFolderFileNameDateAndReverse() throws Exception {
		File x = new File(musicFolder(), "X");
		File y = new File(musicFolder(), "Y");
		File y1 = audioFile(y, "1.mp3", 1000);
		File x2 = audioFile(x, "2.mp3", 1000);
		File x3 = audioFile(x, "3.mp3", 1000);
		// The dates are set so that 1.mp3 is newest and 2.mp3 oldest.
		y1.setLastModified(3000000L);
		x2.setLastModified(1000000L);
		x3.setLastModified(2000000L);
		write(new File(MusicPlayerService.DefaultPlaylist), x3 + "|null\n" + y1 + "|null\n" + x2 + "|null\n");
		openPlayer();

		clickPopupItem(player, R.id.musicplayer_playlist_sort, 0);
		assertEquals(List.of("2.mp3", "3.mp3", "1.mp3"), names());
		clickPopupItem(player, R.id.musicplayer_playlist_sort, 1);
		assertEquals(List.of("1.mp3", "2.mp3", "3.mp3"), names());
		clickPopupItem(player, R.id.musicplayer_playlist_sort, 2);
		List<String> byDate = names();
		clickPopupItem(player, R.id.musicplayer_playlist_sort, 3);
		List<String> reversed = names();
		java.util.Collections.reverse(reversed);
		assertEquals(byDate, reversed);
		// The date sort is accepted oldest first or newest first, as long as reverse turns it
		// exactly around.
		assertTrue(List.of("2.mp3", "3.mp3", "1.mp3").equals(byDate) || List.of("1.mp3", "3.mp3", "2.mp3").equals(byDate));
	}

	@Test
	public void loadingAPlaylistKeepsTheCurrentSongByItsFile() throws Exception {
		playerWithSongs(3);
		tapRow(2);
		write(new File(musicFolder(), "two.m3u"), paths[2] + "\n" + paths[1] + "\n");
		write(new File(musicFolder(), "other.m3u"), paths[0] + "\n");
		clickPopupItem(player, R.id.musicplayer_playlist_manage, 0);
		// s2 was playing at row 2; two.m3u lists it first, so it stays current at row 0.
		explore(player, "Music", "two.m3u");
		assertEquals(0, service.getCurrentSong());
		// Sorting by name moves s2 to row 1, and it keeps playing.
		clickPopupItem(player, R.id.musicplayer_playlist_sort, 1);
		assertEquals(List.of("s1.mp3", "s2.mp3"), names());
		assertEquals(1, service.getCurrentSong());
		assertTrue(service.isPlaying());

		clickPopupItem(player, R.id.musicplayer_playlist_manage, 0);
		explore(player, "Music", "other.m3u");
		// A loaded list without the playing file leaves no current song (-1) and stops playback.
		assertEquals(-1, service.getCurrentSong());
		assertFalse(service.isPlaying());
	}

	@Test
	public void quickSearchFindsFindsAgainAndClears() throws Exception {
		File dir = musicFolder();
		write(new File(MusicPlayerService.DefaultPlaylist), audioFile(dir, "rock1.mp3", 1).getAbsolutePath() + "|null\n"
				+ audioFile(dir, "jazz.mp3", 1).getAbsolutePath() + "|null\n" + audioFile(dir, "Rock2.mp3", 1).getAbsolutePath() + "|null\n");
		openPlayer();
		TextView find = player.findViewById(R.id.musicplayer_playlist_find_text);
		find.setText("rock");
		// Typing already finds the first match, rock1 at 0, before any click.
		assertEquals(0, service.getLastFounded());
		player.findViewById(R.id.musicplayer_playlist_find).performClick();
		// The search ignores case, so Rock2 at row 2 is the next match; the following click wraps
		// back to 0.
		assertEquals(2, service.getLastFounded());
		player.findViewById(R.id.musicplayer_playlist_find).performClick();
		assertEquals(0, service.getLastFounded());
		assertTrue(player.findViewById(R.id.musicplayer_playlist_find_text_remove).isShown());
		player.findViewById(R.id.musicplayer_playlist_find_text_remove).performClick();
		// Clearing the search resets the last match to -1 and empties the text field.
		assertEquals(-1, service.getLastFounded());
		assertEquals("", find.getText().toString());
	}

	@Test
	public void viewIntentAddsNewFileAndPlaysIt() throws Exception {
		File song = audioFile(musicFolder(), "opened.mp3", 5000);
		// A VIEW intent with a file URI adds the file and plays it.
		startPlayer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)));
		idle(300);
		assertEquals(List.of("opened.mp3"), names());
		assertEquals(0, service.getCurrentSong());
		assertTrue(service.isPlaying());
		startPlayer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)));
		idle(300);
		// Opening the same file again does not add a second row.
		assertEquals(1, service.SongsList.size());
	}
}

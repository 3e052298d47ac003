/*
 * Exercises the player's network features against a local site started before each test and
 * stopped after it: searching covers online and picking one, fetching a cover by itself when
 * searchcoversonline is set, the info and news boxes, and the unlock box with its donate link and
 * activation attempts. Native graphics mode lets the tests read real pixel colours from downloaded
 * images. Song tags come from ShadowMediaMetadataRetriever, so search text is built from the
 * artist and title set here. Thumbnail loading is captured by swapping the AsyncTask executor for
 * a list that the test runs when it chooses.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import sitestandin.SiteStandIn;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteTest extends AppTestBase {
	private SiteStandIn site;

	@Before
	public void startSiteStandIn() throws Exception {
		site = startSite();
	}

	@After
	public void stopSiteStandIn() {
		stopSite(site);
	}

	private void tagSong(String path, String artist, String title) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
	}

	private Intent request;
	/**
	 * Holds the runnables handed to the executor after overrideExecutor until fetchThumbnails runs
	 * them.
	 */
	private final List<Runnable> fetches = new ArrayList<>();

	/** Runs the thumbnail downloads that the covers screen has queued. */
	private void fetchThumbnails() {
		// Iterates over a copy so entries added while running cannot disturb the loop; the clear
		// then drops them too.
		for (Runnable fetch : new ArrayList<>(fetches)) fetch.run();
		fetches.clear();
	}

	private SearchCovers openSearchCovers() throws InterruptedException {
		// Kept in a field so the chosen cover can be returned to the player under the same request
		// intent.
		request = shadowOf(player).getNextStartedActivityForResult().intent;
		final SearchCovers screen = Robolectric.buildActivity(SearchCovers.class, request).setup().get();
		final View progress = screen.findViewById(R.id.search_covers_progress);
		// Returns only once the progress view is gone, meaning the first search has finished.
		waitFor(() -> progress.getVisibility() == View.GONE);
		return screen;
	}

	@Test
	public void searchCoversScreenFindsImagesAndTheTappedOneBecomesTheCover() throws Exception {
		playerWithSongs(1);
		tagSong(paths[0], "Queen", "Innuendo");
		tapRow(0);
		// Item 3 of the song menu is the cover search; it sets SearchCovers.TextSearch to artist
		// and title joined by a space.
		player.onContextItemSelected(new RoboMenuItem(3));
		assertEquals("Queen Innuendo", SearchCovers.TextSearch);
		SearchCovers screen = openSearchCovers();
		GridView grid = screen.findViewById(R.id.search_covers_grid);
		assertEquals(1, grid.getAdapter().getCount());
		// The site has one image for this query, and its URL is the grid's first item.
		assertEquals(SiteStandIn.SITE + "images/queen_innuendo.png", grid.getAdapter().getItem(0));

		grid.performItemClick(null, 0, 0);
		assertTrue(screen.isFinishing());
		// The screen's result code is passed back, after which the cover loads in the background,
		// so the test waits for it before checking the reddish pixel and the cache file.
		shadowOf(player).receiveResult(request, shadowOf(screen).getResultCode(), null);
		final MusicFile song = service.SongsList.get(0);
		waitFor(() -> song.Cover != null);
		assertTrue(Color.red(song.Wall.getPixel(1, 1)) > 150 && Color.blue(song.Wall.getPixel(1, 1)) < 100);
		assertTrue(song.CacheCoverFile.exists());

		// A search still waiting for its answer, and a thumbnail still on its way, when the next
		// search starts: the screen shows the newest search's result and thumbnail
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		TextView text = screen.findViewById(R.id.search_covers_text);
		text.setText("queen innuendo");
		screen.findViewById(R.id.search_covers_find).performClick();
		final View progress = screen.findViewById(R.id.search_covers_progress);
		waitFor(() -> progress.getVisibility() == View.GONE);
		grid.getAdapter().getView(0, null, grid);
		// A one-slot loopback socket becomes the HTTP proxy for the second search, so that request
		// stays held in accept until the test answers it. A third search then starts with the real
		// proxy restored, and the loop waits up to 5 seconds for EndSearch before the held request
		// is released with an empty 200 reply. That late reply must not replace the third search's
		// result.
		try (ServerSocket gate = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			gate.setSoTimeout(5000);
			String sitePort = System.getProperty("http.proxyPort");
			System.setProperty("http.proxyPort", String.valueOf(gate.getLocalPort()));
			text.setText("nothing like this");
			screen.findViewById(R.id.search_covers_find).performClick();
			try (Socket held = gate.accept()) {
				System.setProperty("http.proxyPort", sitePort);
				text.setText("miles davis");
				screen.findViewById(R.id.search_covers_find).performClick();
				fetchThumbnails();
				for (int i = 0; i < 100 && !(Boolean) ReflectionHelpers.getField(screen, "EndSearch"); i++) Thread.sleep(50);
				held.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				held.shutdownOutput();
				while (held.getInputStream().read() != -1) ;
			}
		}
		// Gives the released request time to reach the screen before checking that the newest
		// result still stands.
		Thread.sleep(100);
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals(SiteStandIn.SITE + "images/miles_davis_kind_of_blue.png", grid.getAdapter().getItem(0));
		grid.getAdapter().getView(0, null, grid);
		fetchThumbnails();
		idle(10);
		// The thumbnail at position 0 must be the blue image of the newest search, not one left
		// from an earlier query.
		Bitmap thumbnail = ((Bitmap[]) ReflectionHelpers.getField(screen, "Bitmaps"))[0];
		assertTrue(Color.blue(thumbnail.getPixel(1, 1)) > 150 && Color.red(thumbnail.getPixel(1, 1)) < 100);

		((TextView) screen.findViewById(R.id.search_covers_text)).setText("nothing like this");
		screen.findViewById(R.id.search_covers_find).performClick();
		final TextView status = screen.findViewById(R.id.search_covers_status);
		// A query with no match ends with the no-result text in the status view.
		waitFor(() -> status.getText().toString().equals(app.getString(R.string.search_covers_noresult)));
		assertEquals(app.getString(R.string.search_covers_noresult), status.getText().toString());
	}

	@Test
	public void songWithoutCoverGetsOneOnlineWhenSet() throws Exception {
		// Stored before the player starts, so the first song's missing cover is looked up online
		// as soon as the row is tapped.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("searchcoversonline", true).commit();
		playerWithSongs(1);
		tagSong(paths[0], "Miles Davis", "Kind of Blue");
		tapRow(0);
		final MusicFile song = service.SongsList.get(0);
		waitFor(() -> song.Cover != null);
		assertTrue(Color.blue(song.Wall.getPixel(1, 1)) > 150 && Color.red(song.Wall.getPixel(1, 1)) < 100);
	}

	private String boxText(AlertDialog box) {
		// The box's first child is a WebView, and its text is the last data loaded into it with a
		// base URL.
		WebView web = (WebView) ((ViewGroup) shadowOf(box).getView()).getChildAt(0);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void newsAndInfoBoxesOpenFromTheActionBar() throws Exception {
		playerWithSongs(1);
		click(R.id.musicplayer_actionbar_info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.menu_info), shadowOf(info).getTitle().toString());
		assertTrue(boxText(info).contains(app.getString(R.string.about_Version) + " 1.0"));
		// Closing the info box with the positive button opens the news box next.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.news), shadowOf(news).getTitle().toString());
		assertTrue(boxText(news).contains("What's new"));
	}

	/**
	 * The neutral button of the unlock box asks the site for activation; the answer arrives as a
	 * new dialog, so the wait ends when the latest dialog is no longer the unlock box.
	 */
	private AlertDialog activate() throws InterruptedException {
		click(R.id.musicplayer_actionbar_unlock);
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		unlock.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(10);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unlock);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void unlockBoxDonatesAndActivationIsRefusedSoTheAppStaysFree() throws Exception {
		playerWithSongs(1);
		ViewGroup layout = player.findViewById(R.id.musicplayer_layout);
		// While the app is not activated, the last child of the layout is the ad view.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);

		click(R.id.musicplayer_actionbar_unlock);
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(boxText(unlock).contains("free version"));
		unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// The positive button opens the donate address through an ACTION_VIEW intent.
		Intent donate = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertTrue(donate.getDataString().startsWith(app.getString(R.string.app_donate)));

		AlertDialog refused = activate();
		assertEquals(app.getString(R.string.menu_message_free_activate_no), shadowOf(refused).getMessage().toString());
		assertFalse(service.Prefs.getBoolean("ProActivated", true));
		assertTrue(player.findViewById(R.id.musicplayer_actionbar_unlock).isShown());

		// With the site stopped the activation request fails, the error message is shown, and the
		// ad view stays in place.
		site.stop();
		AlertDialog error = activate();
		assertTrue(shadowOf(error).getMessage().toString().startsWith(app.getString(R.string.menu_message_free_activate_error)));
		assertFalse(service.Prefs.getBoolean("ProActivated", true));
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
	}
}

package privarel.musicplayerforpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import sitestandin.SiteStandIn;

/** Runs each test on a fresh external storage, with the app's static state pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected ServiceController<MusicPlayerService> serviceController;
	protected MusicPlayerService service;

	@Before
	public void resetAppState() {
		app = RuntimeEnvironment.getApplication();
		MusicPlayerService.SDCard = Environment.getExternalStorageDirectory().toString();
		MusicPlayerService.DefaultFolderApp = MusicPlayerService.SDCard + "/MusicPlayerForPad/";
		MusicPlayerService.DefaultPlaylist = MusicPlayerService.DefaultFolderApp + "Default.mpp";
		MusicPlayerService.CacheFolder = MusicPlayerService.DefaultFolderApp + ".cache/";
		MusicPlayerService.Prefs = null;
		MusicPlayerService.editor = null;
		MusicPlayerService.beforeCallMusicPlaying = false;
		MusicPlayerService.LastPlayPausePressed = -1;
		MusicPlayer.mpService = null;
		MusicPlayer.mpBound = false;
		MusicPlayer.secondActivity = false;
		MusicPlayer.Started = false;
	}

	/** Creates the service as the host does, and registers it for the player's bindService. */
	protected MusicPlayerService createService() {
		serviceController = Robolectric.buildService(MusicPlayerService.class).create();
		service = serviceController.get();
		// Without this binder, Robolectric cannot connect the player's bindService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), service.onBind(null));
		return service;
	}

	/** Opens the player bound to a created service, as the splash screen does. */
	protected ActivityController<MusicPlayer> startPlayer(Intent intent) {
		// A service created earlier by the test is reused, so the test and the player see the same
		// instance.
		if (service == null) createService();
		ActivityController<MusicPlayer> controller = Robolectric.buildActivity(MusicPlayer.class, intent).setup();
		// Lets the bind callback and the first posted UI work run.
		idle(50);
		return controller;
	}

	/** Opens the popup of a playlist button and clicks its item at the given position. */
	protected static void clickPopupItem(Activity activity, int buttonId, int position) {
		activity.findViewById(buttonId).performClick();
		// The click just opened this popup, so it is the latest one.
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		ViewGroup items = popup.getContentView().findViewById(R.id.tracks);
		// Rows sit in the order they were added, so the position is the add order.
		items.getChildAt(position).performClick();
		idle(10);
	}

	/** Runs the ExploreDialog the player asked for: clicks the named rows, then OK, and hands the result back. */
	protected static ExploreDialog explore(Activity caller, String... rows) {
		// Takes the pending request, so each call consumes one startActivityForResult.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		ActivityController<ExploreDialog> controller = Robolectric.buildActivity(ExploreDialog.class, request).setup();
		ExploreDialog dialog = controller.get();
		ListView list = dialog.findViewById(R.id.explore_dialog_list_view);
		for (String row : rows) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// An item matches when its text ends with '|' and the name. A name that is not
				// found is skipped silently, and only the first match is clicked.
				if (list.getAdapter().getItem(i).toString().endsWith("|" + row)) {
					list.performItemClick(null, i, i);
					break;
				}
			}
		}
		dialog.findViewById(R.id.explore_dialog_ok).performClick();
		// A result is returned only when OK finished the dialog, and it carries only the code with
		// no data. After a refused OK the caller gets nothing.
		if (dialog.isFinishing()) shadowOf(caller).receiveResult(request, shadowOf(dialog).getResultCode(), null);
		idle(10);
		return dialog;
	}

	/** Starts the site stand-in on loopback and points the JVM's HTTP proxy at it. */
	protected static SiteStandIn startSite() throws IOException {
		// The proxy port is read back from the site, so no fixed port is needed here.
		SiteStandIn site = new SiteStandIn(0, new File("stubs/site/images"));
		// These properties route plain HTTP through HttpURLConnection only. HTTPS uses its own
		// properties and is not redirected.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
		return site;
	}

	protected static void stopSite(SiteStandIn site) {
		site.stop();
		// Cleared so later tests connect directly again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Writes a text file, making its folder first. */
	protected static void write(File file, String text) throws IOException {
		// A failed mkdirs is ignored, and FileWriter then throws. An existing file is overwritten.
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {out.write(text);}
	}

	/** Runs the main looper until done holds, for work that ends on another thread; 5 s at most. */
	protected static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms real sleep plus 100 ms looper time. On timeout it returns
		// silently, so the caller must assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(100);
		}
	}

	protected static void idle(long millis) {
		// Advances the paused main looper's clock and runs what falls due. No real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Writes a small file the host knows as audio of the given length. */
	protected static File audioFile(File folder, String name, int durationMs) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Four bytes are enough. The file only has to exist, and the shadows below supply the
			// duration.
			out.write(new byte[] {'I', 'D', '3', 0});
		}
		// Both shadows key on the absolute path, so the app must open the file by that same path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
		return file;
	}

	protected static File musicFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Music");
	}

	protected MusicPlayer player;
	protected String[] paths;

	/** Opens the player on a playlist of songs of 10 s each, named s0.mp3, s1.mp3, ... */
	protected MusicPlayer playerWithSongs(int count) throws Exception {
		paths = new String[count];
		StringBuilder playlist = new StringBuilder();
		for (int i = 0; i < count; i++) {
			paths[i] = audioFile(musicFolder(), "s" + i + ".mp3", 10000).getAbsolutePath();
			// Each line is path|duration in ms.
			playlist.append(paths[i]).append("|10000\n");
		}
		write(new File(MusicPlayerService.DefaultPlaylist), playlist.toString());
		player = startPlayer(new Intent(app, MusicPlayer.class)).get();
		return player;
	}

	protected void tapRow(int position) {
		ListView rows = player.findViewById(R.id.musicplayer_playlist);
		// Called with a null view. The listener gets both position and id set to the row.
		rows.performItemClick(null, position, position);
		idle(50);
	}

	protected void click(int id) {
		player.findViewById(id).performClick();
		idle(50);
	}
}

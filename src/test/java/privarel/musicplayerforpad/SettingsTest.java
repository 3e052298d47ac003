/*
 * Opens the Settings activity from the player's action bar and checks it: every listed preference
 * key exists, dependent preferences follow their parents, the background picker stores a path or
 * falls back, and export, import, cache deletion, reset and the about box work. Shadows for the
 * device equalizer and visualizer and for the pre-R clear() behaviour apply to every test in the
 * class. Settings is built by Robolectric from the intent the player actually fired, so each
 * opening also checks that the action bar button targets Settings.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import sitestandin.SiteStandIn;

@Config(shadows = {DeviceEffects.DeviceEqualizer.class, DeviceEffects.DeviceVisualizer.class, PreRCompatibility.class})
public class SettingsTest extends AppTestBase {
	// Every key here must resolve to a preference on the settings screen; a missing one fails with
	// the key as the message.
	private static final String[] KEYS = {"showtitle", "showartist", "showunknownartist", "usefilenames", "discardnomedia", "coversshow",
			"coversblackborder", "coversrotated", "backgroundtype", "backgroundobscured", "backgroundblurred", "oscilloscopetype", "searchcoversonline",
			"shownotificationsong", "showpopupsong", "showsongtimeplaylist", "minsongtimewait", "showanimations", "pauseoncallordisconnectheadphones",
			"onebuttonheadphones", "stopsongatend", "stopplaylistatend", "sendinfotobtdevice", "autostart", "screenonduringplay", "screenorientationtype",
			"fullscreen", "menuactiontype", "showinfodebug", "hidecontrolsovercover", "hideplayerstop", "hideplayerprev", "hideplayerplay", "hideplayernext",
			"hideplayervolume", "hideplayervolumebar", "dimplaylistlandscape", "scalecontrols", "scaleplaylisttext",
			"exportprefs", "importprefs", "deletecache", "reset", "about"};

	// Set by openSettings(); pref, tap and yes all act on this latest instance, so openSettings
	// must run before them.
	private Settings settings;

	/** A document provider: its documents have a name and no file path, and "/gone" has no row. */
	public static class PickedImages extends ContentProvider {
		@Override public boolean onCreate() {return true;}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().equals("/gone")) return new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {uri.getLastPathSegment()});
			return cursor;
		}
		@Override public String getType(Uri uri) {return "image/png";}
		@Override public Uri insert(Uri uri, ContentValues values) {return null;}
		@Override public int delete(Uri uri, String selection, String[] args) {return 0;}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {return 0;}
	}

	// Under Robolectric the click only records the start intent, so the activity is built by hand
	// from that same intent.
	private Settings openSettings() {
		click(R.id.musicplayer_actionbar_settings);
		Intent request = shadowOf(player).getNextStartedActivity();
		assertEquals(Settings.class.getName(), request.getComponent().getClassName());
		settings = Robolectric.buildActivity(Settings.class, request).setup().get();
		return settings;
	}

	private Preference pref(String key) {
		return settings.findPreference(key);
	}

	@SuppressWarnings("deprecation")
	private void tap(String key) {
		// Runs the preference's own click handling as a tap on the screen would, then the short
		// idle lets posted work run.
		pref(key).performClick(settings.getPreferenceScreen());
		idle(10);
	}

	private void yes() {
		// Accepts the most recently shown dialog, so it must follow the tap that opened it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
	}

	@Test
	public void settingsScreenHoldsEveryPreferenceAndDependentsFollowTheirParents() throws Exception {
		playerWithSongs(1);
		openSettings();
		for (String key : KEYS) assertNotNull(key, pref(key));
		assertTrue(((LinearLayout) settings.findViewById(R.id.settings_layout)).getChildCount() > 1);

		// One tap on each parent checkbox disables its dependents, and showunknownartist is also
		// left unchecked.
		tap("showartist");
		assertFalse(pref("showunknownartist").isEnabled());
		assertFalse(((CheckBoxPreference) pref("showunknownartist")).isChecked());
		tap("coversshow");
		assertFalse(pref("coversblackborder").isEnabled());
		assertFalse(pref("coversrotated").isEnabled());
		tap("shownotificationsong");
		assertFalse(pref("showpopupsong").isEnabled());

		// With the starting background type, obscured is disabled; type "2" enables both obscured
		// and blurred, and the summary becomes the third entry of background_type_id.
		assertFalse(pref("backgroundobscured").isEnabled());
		((ListPreference) pref("backgroundtype")).setValue("2");
		assertTrue(pref("backgroundobscured").isEnabled());
		assertTrue(pref("backgroundblurred").isEnabled());
		assertEquals(settings.getResources().getStringArray(R.array.background_type_id)[2], pref("backgroundtype").getSummary());

		((ListPreference) pref("backgroundtype")).setValue("3");
		// Type "3" launches a chooser for an image, and the returned file URI is stored as
		// backgroundfilepath.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		File image = CoverTest.image(new File(musicFolder(), "back.png"), 0xFF00FF00);
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals(image.getPath(), service.Prefs.getString("backgroundfilepath", ""));
		// A document provider without the file path column, then a picked image that has gone
		Robolectric.setupContentProvider(PickedImages.class, "picked");
		// Neither document URI has a file path column, and "/gone" has no row at all, yet in both
		// cases the URI path itself is stored. Switching to "0" first means each pass sets "3"
		// anew and a fresh picker is started.
		for (String path : new String[] {"/document/back.png", "/gone"}) {
			((ListPreference) pref("backgroundtype")).setValue("0");
			((ListPreference) pref("backgroundtype")).setValue("3");
			picker = shadowOf(settings).getNextStartedActivityForResult().intent;
			shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked" + path)));
			assertEquals(path, service.Prefs.getString("backgroundfilepath", ""));
		}

		((ListPreference) pref("backgroundtype")).setValue("0");
		((ListPreference) pref("backgroundtype")).setValue("3");
		picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		// A cancelled pick stores type "1" and disables obscured again.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals("1", service.Prefs.getString("backgroundtype", ""));
		assertFalse(pref("backgroundobscured").isEnabled());
	}

	@Test
	public void exportImportDeleteCacheResetAndAbout() throws Exception {
		playerWithSongs(1);
		// ProActivated is stored so the export can be shown to leave it out.
		service.Prefs.edit().putBoolean("ProActivated", false).putInt("scalecontrols", 3).putString("oscilloscopetype", "4").commit();
		openSettings();
		tap("exportprefs");
		yes();
		// The export holds one line per preference in the form key;value;Type, such as
		// scalecontrols;3;Integer, and has neither a ProActivated nor a Version entry.
		File cfg = new File(MusicPlayerService.SDCard + "/MusicPlayerForPad/Settings.cfg");
		String exported = new String(Files.readAllBytes(cfg.toPath()));
		assertTrue(exported.contains("scalecontrols;3;Integer"));
		assertTrue(exported.contains("oscilloscopetype;4;String"));
		assertFalse(exported.toLowerCase().contains("proactivated"));
		assertFalse(exported.contains("Version;"));

		service.Prefs.edit().putInt("scalecontrols", 1).remove("oscilloscopetype").commit();
		// The live values are changed and a ProActivated line is appended to the file, so the
		// import must restore 3 and "4" while ignoring the appended flag.
		Files.write(cfg.toPath(), (exported + "ProActivated;true;Boolean\n").getBytes());
		tap("importprefs");
		yes();
		assertEquals(3, service.Prefs.getInt("scalecontrols", 0));
		assertEquals("4", service.Prefs.getString("oscilloscopetype", ""));
		assertFalse(service.Prefs.getBoolean("ProActivated", false));

		openSettings();
		File cached = new File(MusicPlayerService.CacheFolder, "x.png");
		Files.write(cached.toPath(), new byte[] {1});
		tap("deletecache");
		yes();
		assertFalse(cached.exists());
		// Deleting the cache removes the files at once and sets DeleteCache; after 200 ms the flag
		// is false again, showing that the service picked up the request.
		assertTrue(service.Prefs.getBoolean("DeleteCache", false));
		idle(200);
		assertFalse("the service handled the request", service.Prefs.getBoolean("DeleteCache", true));

		// The equalizer is saved and moved to preset 1 so reset has something to undo: afterwards
		// Settings finishes, scalecontrols is back to 1, band 0 matches the first level of preset
		// 0 and the equalizer is off.
		service.SaveEqualizer(-1);
		service.getEqualizer().usePreset((short) 1);
		tap("reset");
		yes();
		assertTrue(settings.isFinishing());
		assertEquals(1, service.Prefs.getInt("scalecontrols", 1));
		assertEquals(DeviceEffects.PRESET_LEVELS[0][0], service.getEqualizer().getBandLevel((short) 0));
		assertFalse(service.getEqualizer().getEnabled());

		// The about box opens while the site from startSite() runs; the finally block stops the
		// site even when an assert fails.
		SiteStandIn site = startSite();
		try {
			openSettings();
			tap("about");
			AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.menu_info), shadowOf(about).getTitle().toString());
		} finally {
			stopSite(site);
		}
	}

	@Test
	public void aChangedSettingChangesThePlayer() throws Exception {
		playerWithSongs(1);
		openSettings();
		// hideplayerstop is stored at once, and a restarted player shows its stop button as GONE.
		tap("hideplayerstop");
		assertTrue(service.Prefs.getBoolean("hideplayerstop", false));
		settings.finish();
		player = startPlayer(new Intent(app, MusicPlayer.class)).get();
		service.Prefs.edit().putBoolean("HidePlaylist", true).commit();
		player = startPlayer(new Intent(app, MusicPlayer.class)).get();
		assertEquals(android.view.View.GONE, player.findViewById(R.id.musicplayer_stop).getVisibility());
	}
}

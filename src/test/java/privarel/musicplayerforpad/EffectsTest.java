/*
 * Exercises the equalizer screen and the oscilloscope against the device shadows. The equalizer
 * part covers picking a preset, dragging a band, switching the effect on, and a new service
 * restoring the saved levels and state from the preferences. The oscilloscope part feeds a fixed
 * waveform through the player's Visualizer at the largest and smallest capture sizes and checks
 * that every drawing style paints something.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Without these shadows the equalizer would have no bands, level range or presets, and the
 * visualizer would have no capture sizes.
 */
@Config(shadows = {DeviceEffects.DeviceEqualizer.class, DeviceEffects.DeviceVisualizer.class})
public class EffectsTest extends AppTestBase {
	@Test
	public void equalizerScreenShowsPresetsBandsAndSwitchAndLevelsAreRestored() throws Exception {
		playerWithSongs(1);
		click(R.id.musicplayer_actionbar_equalizer);
		// The action bar button only starts an activity; that intent is used to build the
		// EqualizerFX screen directly.
		Intent request = shadowOf(player).getNextStartedActivity();
		EqualizerFX screen = Robolectric.buildActivity(EqualizerFX.class, request).setup().get();
		Equalizer eq = service.getEqualizer();
		LinearLayout bands = screen.findViewById(R.id.equalizer_bands);
		// Each band adds two views, a seek bar tagged band_n and a label tagged text_n.
		assertEquals(eq.getNumberOfBands() * 2, bands.getChildCount());
		SeekBar band0 = bands.findViewWithTag("band_0");
		TextView label0 = bands.findViewWithTag("text_0");
		assertTrue(label0.getText().toString().endsWith(" db)"));

		screen.findViewById(R.id.equalizer_presets).performClick();
		AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(presets).clickOnItem(1);
		assertEquals(1, service.Prefs.getInt("EqualizerPreset", 0));
		// Progress is the level measured from the bottom of the range: preset 1 puts band 0 at
		// -600, and -600 - (-1500) = 900.
		assertEquals(1500 - 600, band0.getProgress());
		assertTrue(((Button) screen.findViewById(R.id.equalizer_presets)).getText().toString().endsWith(eq.getPresetName((short) 1)));

		band0.setProgress(band0.getMax());
		// The seek bar callbacks are called by hand because setProgress alone does not produce a
		// user drag or its end.
		shadowOf(band0).getOnSeekBarChangeListener().onProgressChanged(band0, band0.getMax(), true);
		shadowOf(band0).getOnSeekBarChangeListener().onStopTrackingTouch(band0);
		short top = eq.getBandLevelRange()[1];
		assertEquals(top, eq.getBandLevel((short) 0));
		// Changing a band by hand clears the preset to -1 and saves the bands as a string that
		// starts with band 0's level followed by "|".
		assertEquals(-1, service.Prefs.getInt("EqualizerPreset", 0));
		assertTrue(service.Prefs.getString("EqualizerBands", "").startsWith(top + "|"));

		((ToggleButton) screen.findViewById(R.id.equalizer_on_off)).setChecked(true);
		assertTrue(service.Prefs.getBoolean("EqualizerActive", false));

		// A new service created after the old one is destroyed must restore band 0 and the on
		// state from the preferences alone.
		serviceController.destroy();
		MusicPlayerService again = Robolectric.buildService(MusicPlayerService.class).create().get();
		assertEquals(top, again.getEqualizer().getBandLevel((short) 0));
		assertTrue(again.getEqualizer().getEnabled());
	}

	@Test
	public void equalizerScreenWithoutServiceShowsTheError() {
		// Built without the player or a created service, the screen shows the error text in place
		// of the bands and disables the switch.
		EqualizerFX screen = Robolectric.buildActivity(EqualizerFX.class).setup().get();
		LinearLayout bands = screen.findViewById(R.id.equalizer_bands);
		assertEquals(app.getString(R.string.equalizer_error), ((TextView) bands.getChildAt(0)).getText().toString());
		assertFalse(screen.findViewById(R.id.equalizer_on_off).isEnabled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void oscilloscopeToggleShowsTheWaveformInEachStyle() throws Exception {
		playerWithSongs(1);
		click(R.id.musicplayer_actionbar_oscilloscope);
		assertTrue(service.Prefs.getBoolean("ShowOscilloscope", false));
		LinearLayout coverLayout = player.findViewById(R.id.musicplayer_cover_layout);
		Oscilloscope scope = (Oscilloscope) coverLayout.getChildAt(coverLayout.getChildCount() - 1);

		// The player keeps its Visualizer in a private field, which is read by reflection so data
		// can be fed into it.
		Visualizer visualizer = ReflectionHelpers.getField(player, "mVisualizer");
		ShadowVisualizer shadow = shadowOf(visualizer);
		shadow.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] bytes) {
				// Alternating low and high bytes give a waveform with large swings, so every style
				// has something to draw.
				for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 2 == 0 ? 0x10 : 0xF0);
				return Visualizer.SUCCESS;
			}
		});
		// 128 bytes: a device whose visualizer captures no more than that
		for (int size : new int[] {1024, 128}) {
			// The capture size is changed only while the visualizer is disabled, which is what the
			// platform Visualizer requires.
			visualizer.setEnabled(false);
			visualizer.setCaptureSize(size);
			visualizer.setEnabled(true);
			shadow.triggerDataCapture();
			idle(10);
			// The oscilloscope must receive a buffer of exactly the capture size, whether 1024 or
			// 128 bytes.
			byte[] captured = ReflectionHelpers.getField(scope, "mBytes");
			assertEquals(size, captured.length);

			// Styles 0 to 5 are tried in turn; each must leave at least one non-transparent pixel
			// on a clear 200x100 bitmap.
			for (int type = 0; type < 6; type++) {
				service.Prefs.edit().putString("oscilloscopetype", String.valueOf(type)).commit();
				Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
				scope.layout(0, 0, 200, 100);
				scope.draw(new Canvas(frame));
				boolean drawn = false;
				for (int x = 0; x < 200 && !drawn; x++)
					for (int y = 0; y < 100 && !drawn; y++) drawn = Color.alpha(frame.getPixel(x, y)) != 0;
				assertTrue("style " + type + " at " + size, drawn);
			}
		}

		// A second click turns the oscilloscope off, saves that choice and hides the view.
		click(R.id.musicplayer_actionbar_oscilloscope);
		assertFalse(service.Prefs.getBoolean("ShowOscilloscope", true));
		assertNotEquals(android.view.View.VISIBLE, scope.getVisibility());
	}
}

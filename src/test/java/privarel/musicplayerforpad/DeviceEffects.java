/*
 * Shadows the platform Equalizer and Visualizer so the player sees a real device's effect limits.
 * The equalizer shadow decodes each native parameter key, an int id optionally followed by an int
 * index, and answers with native-order buffers. Setting a preset is followed by writing that
 * preset's five band levels back through the parent shadow, so band reads afterwards match the
 * preset. The visualizer shadow supplies fixed capture size and rate limits.
 */
package privarel.musicplayerforpad;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The audio effects of a device, for the host: Robolectric's own equalizer has no level range,
 * centre frequencies or presets, and its visualizer no capture sizes. These answer like a
 * five-band device with two presets that move the bands.
 */
public final class DeviceEffects {
	/**
	 * One row of five band levels per preset, in the equalizer's millibel units. The row index is
	 * the preset number, and the row count is the number of presets reported.
	 */
	static final short[][] PRESET_LEVELS = {{300, 0, 0, 0, 300}, {-600, -300, 0, 300, 600}};

	/**
	 * Native byte order matches how the effect parameter buffers are read back.
	 */
	private static byte[] ints(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
		for (int value : values) buffer.putInt(value);
		return buffer.array();
	}

	private static byte[] shorts(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.nativeOrder());
		for (int value : values) buffer.putShort((short) value);
		return buffer.array();
	}

	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		@Override
		protected java.util.Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			byte[] key = new byte[parameter.remaining()];
			parameter.duplicate().get(key);
			ByteBuffer read = ByteBuffer.wrap(key).order(ByteOrder.nativeOrder());
			int param = read.getInt();
			// Keys of 8 bytes or more carry a band or preset index after the parameter id; shorter
			// keys default to index 0.
			int index = key.length >= 8 ? read.getInt() : 0;
			byte[] value = null;
			switch (param) {
				case Equalizer.PARAM_NUM_BANDS: value = shorts(5); break;
				case Equalizer.PARAM_LEVEL_RANGE: value = shorts(-1500, 1500); break;
				case Equalizer.PARAM_BAND_LEVEL: value = shorts(0); break;
				// Centre frequencies are given in milliHertz, the unit Equalizer reports them in,
				// one value per band index.
				case Equalizer.PARAM_CENTER_FREQ: value = ints(new int[] {60000, 230000, 910000, 3600000, 14000000}[index]); break;
				case Equalizer.PARAM_CURRENT_PRESET: value = shorts(0); break;
				case Equalizer.PARAM_GET_NUM_OF_PRESETS: value = shorts(PRESET_LEVELS.length); break;
				// The preset name is NUL-terminated and encoded in ISO-8859-1.
				case Equalizer.PARAM_GET_PRESET_NAME: value = (new String[] {"Normal", "Rock"}[index] + "\0").getBytes(StandardCharsets.ISO_8859_1); break;
			}
			// Parameters not listed above return an empty Optional.
			return java.util.Optional.ofNullable(value == null ? null : ByteBuffer.wrap(value).asReadOnlyBuffer());
		}

		@Override
		@Implementation
		protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
			// The value is stored first, so the preset number itself is kept; then, for a preset
			// change, each band is written. For example, preset 1 sets band 0 to -600 and band 4
			// to 600.
			int status = super.native_setParameter(psize, param, vsize, value);
			if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt() == Equalizer.PARAM_CURRENT_PRESET) {
				short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort();
				// Each write uses an 8-byte key (parameter id and band) and a 2-byte short value,
				// the same layout that getDefaultParameter reads.
				for (int band = 0; band < 5; band++) super.native_setParameter(8, ints(Equalizer.PARAM_BAND_LEVEL, band), 2, shorts(PRESET_LEVELS[preset][band]));
			}
			return status;
		}
	}

	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		/**
		 * The capture size range is 128 to 1024 bytes, so both ends can be checked.
		 */
		@Implementation
		protected static int[] getCaptureSizeRange() {return new int[] {128, 1024};}

		@Implementation
		protected static int getMaxCaptureRate() {return 20000;}
	}
}

/*
 * Shows an equalizer screen for the music service's audio effect: one seek bar per band, a preset
 * picker, an on/off toggle and a line graph of the current band levels. onCreate obtains the
 * Equalizer from the bound service through setupEqualizerFxAndUI, which builds the band rows and
 * tags them "text_i" and "band_i". SetPreset and DrawEqGraph later find those views by tag, so row
 * building must come before either runs. Each band change, whether from a drag or a preset, goes
 * through the seek bar listener, which sets the band level, updates the label and redraws the
 * graph.
 */
package privarel.musicplayerforpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Activity whose fields are shared by the listeners built in onCreate and setupEqualizerFxAndUI;
 * bands, minEQLevel and maxEQLevel stay 0 when no equalizer or no valid level range is found, so
 * the per-band loops then do nothing.
 */
public class EqualizerFX extends Activity {

	private Equalizer mEqualizer = null;
	private Button btnPresets;
	/**
	 * Band count and the level range below are in the Equalizer's units (millibels), divided by
	 * 100 wherever they are shown as dB.
	 */
	private short bands;
	private short maxEQLevel;
	private short minEQLevel;
	private ImageView imgGraph;
	/**
	 * Graph height before scaling by CalculateDimScale against 1280 and converting with dp2px.
	 */
	private int imgGraphHeight = 120;
	private ArrayAdapter<String> adpPresets;
	private LinearLayout mLinearLayout;
	private Context mContext;

	// AdMob
	private AdView adView = null;

	/**
	 * Builds the whole screen; if no equalizer can be obtained it disables the controls, hides the
	 * graph and shows an error text in the band area instead.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		// The theme has to be set before super.onCreate to take effect. Layouts below xlarge get
		// the black theme.
		if (Utility.getScreenLayout(this) < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setTheme(android.R.style.Theme_Black);
		}
		super.onCreate(icicle);
		mContext = this;

		SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setTitle(getResources().getString(R.string.menu_equalizer));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.equalizer);

		// The ad banner is added only when "ProActivated" is false, which is also the default when
		// the key is absent.
		if (!Prefs.getBoolean("ProActivated", false)) {
			// AdMob
			LinearLayout layout = (LinearLayout) findViewById(R.id.equalizer_layout);
			adView = new AdView(this);

			adView.setAdUnitId(MusicPlayer.AdMobID);

			// Only xlarge layouts get the wider full banner; every smaller layout gets the
			// standard banner.
			if (Utility.getScreenLayout(mContext) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				adView.setAdSize(AdSize.FULL_BANNER);
			} else {
				adView.setAdSize(AdSize.BANNER);
			}

			adView.setPadding(0, 5, 0, 5);

			adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			layout.addView(adView);

			AdRequest adR = new AdRequest.Builder().addKeyword("music").addKeyword("player").addKeyword("android").addKeyword("tablet").addKeyword("playlist")
					.addKeyword("song").addKeyword("sound").build();

			if (adView != null && adR != null) {
				adView.loadAd(adR);
			}
		}

		mLinearLayout = (LinearLayout) findViewById(R.id.equalizer_bands);
		setupEqualizerFxAndUI();
		btnPresets = (Button) findViewById(R.id.equalizer_presets);
		ToggleButton btnOnOff = (ToggleButton) findViewById(R.id.equalizer_on_off);
		imgGraph = (ImageView) findViewById(R.id.equalizer_graph);

		// mEqualizer is null here when the service is not bound or still has no equalizer after
		// startEqualizer.
		if (mEqualizer != null) {
			// Preset names are gathered in preset index order, so an adapter position is also the
			// preset number passed to usePreset.
			String[] items = new String[mEqualizer.getNumberOfPresets()];
			for (short x = 0; x < items.length; x++) {
				items[x] = mEqualizer.getPresetName(x);
			}
			if (items.length > 0) {

				adpPresets = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);

				// A stored preset of -1 means the bands were set by hand; any other value is used
				// directly as an index into the preset names.
				if (Prefs.getInt("EqualizerPreset", 0) == -1) {
					btnPresets.setText(getResources().getString(R.string.equalizer_preset_custom));
				} else {
					btnPresets.setText(getResources().getString(R.string.equalizer_preset) + ": " + items[Prefs.getInt("EqualizerPreset", 0)]);
				}

				btnPresets.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
						adb.setTitle(getResources().getString(R.string.equalizer_presets));
						adb.setAdapter(adpPresets, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The dialog's position is cast to short because Equalizer preset
								// numbers are shorts.
								SetPreset((short) which);
								dialog.dismiss();
							}
						});
						adb.create();
						adb.show();
					}
				});

				btnPresets.setEnabled(true);

			} else {
				btnPresets.setText(R.string.equalizer_presets);
				btnPresets.setEnabled(false);
			}

			btnOnOff.setChecked(mEqualizer.getEnabled());
			btnOnOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The toggle's state reaches the effect only through the service, and only
					// while it is bound.
					if (MusicPlayer.mpBound) {
						MusicPlayer.mpService.EnableEqualizer(isChecked);
					}
				}

			});

			// Called only after imgGraph is assigned, since the graph draws into that view.
			SetEqGraph();

		} else {

			btnPresets.setText("No " + getString(R.string.equalizer_presets));
			btnPresets.setEnabled(false);

			btnOnOff.setChecked(false);
			btnOnOff.setEnabled(false);

			imgGraph.setVisibility(View.GONE);

			TextView ErrTextView = new TextView(this);
			ErrTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ErrTextView.setGravity(Gravity.CENTER);
			ErrTextView.setText(getString(R.string.equalizer_error));
			ErrTextView.setTextColor(Color.WHITE);
			ErrTextView.setTextSize(16);
			mLinearLayout.addView(ErrTextView);

		}

		Button btnCancel = (Button) findViewById(R.id.equalizer_close);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Fetches, or asks the service to start, the shared Equalizer, then adds a frequency label and
	 * a row of min label, seek bar and max label for each band.
	 */
	private void setupEqualizerFxAndUI() {
		if (MusicPlayer.mpBound) {
			if (MusicPlayer.mpService.getEqualizer() == null) {
				MusicPlayer.mpService.startEqualizer();
			}
			mEqualizer = MusicPlayer.mpService.getEqualizer();
		}
		if (mEqualizer == null) {
			return;
		}

		// Without both a minimum and a maximum level no rows are built and bands stays 0.
		if (mEqualizer.getBandLevelRange().length >= 2) {
			// Create the EQ bands layouts
			bands = mEqualizer.getNumberOfBands();

			// Get the level ranges to be used in setting up the band
			// seekbar
			// mins and maxes.
			minEQLevel = mEqualizer.getBandLevelRange()[0];
			maxEQLevel = mEqualizer.getBandLevelRange()[1];

			// Create the Bands
			for (short i = 0; i < bands; i++) {
				final short band = i;

				// Frequency Header
				final TextView freqTextView = new TextView(this);
				freqTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
				// getCenterFreq gives milliHertz and getBandLevel millibels, hence the division by
				// 1000 for Hz and by 100 for dB.
				freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + " Hz (" + (mEqualizer.getBandLevel(band) / 100) + " db)");
				freqTextView.setTextColor(Color.WHITE);
				freqTextView.setTag("text_" + i);
				mLinearLayout.addView(freqTextView);

				// Bar Levels and SeekBar
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER);

				// Minimum Level Text
				TextView minDbTextView = new TextView(this);
				minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				minDbTextView.setText(" " + (minEQLevel / 100) + " dB ");
				minDbTextView.setTextColor(Color.WHITE);

				// Maximum Level Text
				TextView maxDbTextView = new TextView(this);
				maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				maxDbTextView.setText(" " + (maxEQLevel / 100) + " dB ");
				maxDbTextView.setTextColor(Color.WHITE);

				// SeekBar
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1.0f;
				SeekBar bar = new SeekBar(this);
				bar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));
				bar.setProgressDrawable(getResources().getDrawable(R.drawable.sb_player));
				bar.setLayoutParams(layoutParams);
				// The bar covers the level range from zero: with a range of -1500 to 1500 the
				// maximum is 3000.
				bar.setMax(maxEQLevel - minEQLevel);
				// Maps a level to progress by offsetting it by the minimum's size: level 0 with
				// minimum -1500 gives progress 1500, the bar's middle. This runs before the
				// listener is attached, so it does not trigger a graph redraw before imgGraph
				// exists.
				bar.setProgress(Math.abs(minEQLevel) + mEqualizer.getBandLevel(band));
				bar.setThumbOffset((int) (12f / Utility.CalculateDimScale(this, 1280)));
				bar.setTag("band_" + i);
				bar.setPadding((int) (12f / Utility.CalculateDimScale(this, 1280)), 0, (int) (12f / Utility.CalculateDimScale(this, 1280)), 0);
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only a user drag relabels the button as custom; setProgress calls from
						// SetPreset arrive with fromUser false and keep the preset name.
						if (fromUser) {
							btnPresets.setText(getResources().getString(R.string.equalizer_preset_custom));
						}
						// Inverse of the mapping above: progress 1500 with minimum -1500 sets
						// level 0.
						mEqualizer.setBandLevel(band, (short) (minEQLevel + progress));
						freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + " Hz (" + (mEqualizer.getBandLevel(band) / 100) + " db)");
						SetEqGraph();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (MusicPlayer.mpBound) {
							// Saves with -1, the value onCreate reads from "EqualizerPreset" as
							// the custom setting, once the drag ends rather than on every step.
							MusicPlayer.mpService.SaveEqualizer(-1);
						}
					}
				});

				row.addView(minDbTextView);
				row.addView(bar);
				row.addView(maxDbTextView);

				mLinearLayout.addView(row);
			}
		}
	}

	/**
	 * Applies a preset by number, then moves each band's label and bar to the new levels.
	 */
	private void SetPreset(short Preset) {
		btnPresets.setText(getResources().getString(R.string.equalizer_preset) + ": " + adpPresets.getItem(Preset));
		if (mEqualizer == null) {
			// Created on audio session 0 when the service is not bound.
			mEqualizer = new Equalizer(0, MusicPlayer.mpBound ? MusicPlayer.mpService.getMediaPlayerSessionId() : 0);
		}
		mEqualizer.usePreset(Preset);
		for (short i = 0; i < bands; i++) {
			TextView freqTextView = (TextView) mLinearLayout.findViewWithTag("text_" + i);
			freqTextView.setText((mEqualizer.getCenterFreq(i) / 1000) + " Hz (" + (mEqualizer.getBandLevel(i) / 100) + " db)");
			SeekBar bar = (SeekBar) mLinearLayout.findViewWithTag("band_" + i);
			// Changing progress here fires the seek bar listener, which reapplies the same level
			// and redraws the graph.
			bar.setProgress(Math.abs(minEQLevel) + mEqualizer.getBandLevel(i));
		}
		if (MusicPlayer.mpBound) {
			MusicPlayer.mpService.SaveEqualizer(Preset);
		}
	}

	/**
	 * Sizes the graph view to the screen width and scaled height, sets scaled margins, then
	 * replaces its bitmap.
	 */
	private void SetEqGraph() {
		imgGraph.setLayoutParams(new LinearLayout.LayoutParams(Utility.getWidth(mContext), Utility.dp2px(mContext, (int) (imgGraphHeight / Utility.CalculateDimScale(
				this, 1280)))));

		// The cast holds because LinearLayout.LayoutParams is a MarginLayoutParams.
		MarginLayoutParams mlp = (MarginLayoutParams) imgGraph.getLayoutParams();
		int margin = Utility.dp2px(mContext, (int) (10f / Utility.CalculateDimScale(this, 1280)));
		mlp.setMargins(margin, margin, margin, margin);

		imgGraph.setImageBitmap(DrawEqGraph());
	}

	/**
	 * Draws the graph at two thirds of the screen width, reading band positions from the seek bars
	 * rather than the Equalizer.
	 */
	private Bitmap DrawEqGraph() {
		Bitmap ret = Bitmap.createBitmap((int) (Utility.getWidth(mContext) / 1.5), Utility.dp2px(mContext,
				(int) (imgGraphHeight / Utility.CalculateDimScale(this, 1280))), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(ret);
		Paint p = new Paint();

		// Background
		LinearGradient grd = new LinearGradient(0, ret.getHeight(), 0, 0, new int[] { Color.BLACK, Color.rgb(24, 25, 208), Color.BLACK }, null, Shader.TileMode.CLAMP);
		p.setShader(grd);
		c.drawRect(new Rect(0, 0, ret.getWidth(), ret.getHeight()), p);

		// Middle Line
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
		p.setStrokeWidth(2);
		p.setColor(Color.WHITE);
		p.setAlpha(150);
		p.setShader(null);
		// Dashed line across half the bitmap height.
		c.drawLine(0, ret.getHeight() / 2, ret.getWidth(), ret.getHeight() / 2, p);

		// Additional Information
		p.setPathEffect(null);
		p.setStrokeWidth(1);
		p.setAlpha(255);
		// The max label sits near the top, the min label on the bottom edge.
		c.drawText((maxEQLevel / 100) + " dB", 0, 10, p);
		c.drawText((minEQLevel / 100) + " dB", 0, ret.getHeight(), p);

		// Line Graph
		p.setStrokeWidth(4);
		Path myPath = new Path();

		for (int i = 0; i < bands; i++) {
			SeekBar bar = (SeekBar) mLinearLayout.findViewWithTag("band_" + i);
			if (bar != null) {
				// Bands are spread evenly from the left to the right edge: width 640 with 5 bands
				// puts points at 0, 160, 320, 480 and 640.
				int ValX = ret.getWidth() / (bands - 1) * i;
				// Maps progress into the height with a 2-pixel inset top and bottom: height 120
				// puts full progress at y 2, zero at y 118 and half at y 60.
				int ValY = ret.getHeight() - 4 - ((bar.getProgress()) * (ret.getHeight() - 4) / bar.getMax()) + 2;
				// The first band starts the path; each later band draws a segment to its point.
				if (i == 0) {
					myPath.moveTo(ValX, ValY);
				} else {
					myPath.lineTo(ValX, ValY);
				}
			}
		}

		c.drawPath(myPath, p);

		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redraws so the graph matches the new screen width.
		SetEqGraph();
	}

	@Override
	public void onPause() {
		// The ad view is paused, resumed and destroyed along with the activity, and may be null
		// when no banner was added.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}

}

/*
 * Image view that draws audio sample bytes as a waveform or as thirty bars. updateVisualizer
 * stores the newest byte array and requests a redraw; onDraw reads the display type from
 * preferences on each frame, turns the bytes into line segments or rectangles, and appends them to
 * a history list. Every frame in the history is redrawn, older ones fainter, and the oldest is
 * dropped once more than five remain, which gives a fading trail. Lines and bars keep separate
 * histories, so switching type brings back that list's earlier frames.
 */
package privarel.musicplayerforpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Oscilloscope view drawing visualizer data as lines or bars
 */
public class Oscilloscope extends ImageView {
    /**
     * Current
     */
    private byte[] mBytes;

    /**
     * Rect
     */
    private Rect mRect = new Rect();

    /**
     * Collection Cycle Points for FadeIn
     */
    private ArrayList<float[]> CollPoints = new ArrayList<float[]>();

    /**
     * Collection Cycle Rects for FadeIn
     */
    private ArrayList<Rect[]> CollRects = new ArrayList<Rect[]>();

    /**
     * ForePaint
     */
    private Paint mForePaint = new Paint();

    /**
     * Current Set Shader
     */
    private Shader WhiteShader = null;
    /**
     * Coloured bar bitmap, used only by types 4 and 5; line type 3 builds its own local gradient
     * under the same name.
     */
    private Shader ColorsShader = null;

    /**
     * Preferences
     */
    private SharedPreferences Prefs;

    /**
     * Costruttore.
     *
     * @param context Context
     */
    public Oscilloscope(Context context) {
        super(context);
        // Preferences are fetched before init so onDraw can read the display type.
        Prefs = PreferenceManager.getDefaultSharedPreferences(context);
        init();
    }

    /**
     * INIT THE CLASS
     */
    private void init() {
        mBytes = null;
        mForePaint.setStrokeWidth(2f);
        mForePaint.setAntiAlias(false);
        mForePaint.setColor(Color.rgb(255, 255, 255));
        // Both bitmaps are loaded once here and tiled with MIRROR so rectangles of any size are
        // filled.
        WhiteShader =
                new BitmapShader(Utility.LoadBitmapFromResource(getResources(), R.drawable.oscilloscope_bars_white, 400, Bitmap.Config.ARGB_8888, true),
                        Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        ColorsShader =
                new BitmapShader(Utility.LoadBitmapFromResource(getResources(), R.drawable.oscilloscope_bars_colored, 400, Bitmap.Config.ARGB_8888, true),
                        Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
    }

    /**
     * Reload Draw View
     *
     * @param bytes Bytes
     */
    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        // invalidate only schedules onDraw; the stored array is read there.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the first update supplies bytes.
        if (mBytes == null) {
            return;
        }
        // Decoded on every frame, so a changed preference shows on the next frame; a type outside
        // 0 to 5 matches neither branch and draws nothing.
        int OscilloscopeType = Integer.decode(Prefs.getString("oscilloscopetype", "0"));   // 0=Oscilloscope,1=Bars Row,2=Bars Center,3=Oscilloscope Colored,4=Bars Row Colored,5=Bars Center Colored

        if (OscilloscopeType == 0 || OscilloscopeType == 3) {   // Oscilloscope or OSCILLOSCOPE COLORED
            mRect.set(0, 0, getWidth(), getHeight());

            // Four floats per segment (x1, y1, x2, y2); length-1 segments join neighbouring
            // samples.
            float[] mPoints = new float[mBytes.length * 4];
            for (int i = 0; i < mBytes.length - 1; i++) {
                // Integer arithmetic truncates before the float store: width 1000 and 1024 samples
                // put sample 1 at 1000/1023 = 0.
                mPoints[i * 4] = mRect.width() * i / (mBytes.length - 1);
                // The +128 shift maps unsigned 128 to 0 at mid-height. Height 400: sample 255
                // becomes 127, 200 + 127*200/128 = 398; sample 0 becomes -128, giving 0.
                mPoints[i * 4 + 1] = mRect.height() / 2 + ((byte) (mBytes[i] + 128)) * (mRect.height() / 2) / 128;
                mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (mBytes.length - 1);
                mPoints[i * 4 + 3] = mRect.height() / 2 + ((byte) (mBytes[i + 1] + 128)) * (mRect.height() / 2) / 128;
            }
            CollPoints.add(mPoints);

            if (OscilloscopeType == 3) {     // COLORS LINE
                int[] colors = new int[]{Color.CYAN, Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN};
                // A fresh diagonal gradient is made each frame, spanning the view corner to
                // corner.
                Shader ColorsShader = new LinearGradient(0, 0, mRect.width(), mRect.height(), colors, null, Shader.TileMode.CLAMP);
                mForePaint.setShader(ColorsShader);
            } else {
                mForePaint.setShader(null);                 // WHITE COLOR
            }

            // Alpha is 255/size*x in integers: with six frames 255/6 = 42, so x = 0..4 get 0, 42,
            // 84, 126, 168 and the newest gets 255. Width 0 draws hairlines.
            for (int x = 0; x < CollPoints.size(); x++) {
                if (x == CollPoints.size() - 1) {
                    mForePaint.setAlpha(255);
                    mForePaint.setStrokeWidth(2f);
                } else {
                    mForePaint.setAlpha(255 / CollPoints.size() * x);
                    mForePaint.setStrokeWidth(0f);
                }
                canvas.drawLines(CollPoints.get(x), mForePaint);
            }

            // Add, draw, then trim: the list peaks at six before trimming back to five, and the
            // oldest of the six is drawn at alpha 0.
            if (CollPoints.size() > 5) { // Remove the Reminiscence
                CollPoints.remove(0);
            }
        } else {
            if (OscilloscopeType == 1 || OscilloscopeType == 2 || OscilloscopeType == 4 || OscilloscopeType == 5) { // BARS ROW/CENTER COLORED
                mRect.set(0, 0, getWidth(), getHeight());

                // With 30 columns, each bar averages length/30 samples; 1024 bytes gives 34
                // samples per bar. The remainder and the last byte are dropped, and so is what
                // would make a 31st bar, as 128 or 256 bytes do.
                int cols = 30;                              // NUM Columns
                int spaceCol = 2;                           // Space Columns
                // Each column is its share of the width minus a 2 px gap: width 600 gives 20 - 2 =
                // 18.
                float dimCol = ((float) mRect.width() / cols) - spaceCol;     // Dimension Columns

                int[] bars = new int[cols];
                int count = 0;
                int barnum = 0;
                int val = 0;
                for (int x = 0; (x < mBytes.length - 1) && (barnum < cols); x++) {
                    val += (byte) (mBytes[x] + 128);
                    count++;
                    // With fewer than 30 bytes the divisor is 0, count never matches, and every
                    // bar stays 0.
                    if (count == (mBytes.length / cols)) {
                        // Like the line modes, the +128 shift above turns the unsigned 8-bit
                        // samples into signed ones around the centre line before averaging.
                        bars[barnum] = val / (mBytes.length / cols);
                        barnum++;
                        count = 0;
                        val = 0;
                    }
                }

                Rect[] rects = new Rect[cols];
                for (int i = 0; i < cols; i++) {
                    float posXCol = (float) (mRect.width() * i) / cols;
                    if (OscilloscopeType == 1 || OscilloscopeType == 4) {  // BARS ROW
                        // Bars rise from a base two-thirds down, to height/1.5 + 5. Height 300:
                        // base 200, and an average of 0 gives 128*150/256 = 75, so the top is 125;
                        // an average of 127 gives 149, top 51.
                        rects[i] = new Rect((int) posXCol, (int) ((mRect.height() / 1.5f) - ((bars[i] + 128) * (mRect.height() / 2) / 256)),
                                (int) (posXCol + dimCol), (int) ((mRect.height() / 1.5f) + 5f));
                    } else {
                        if (OscilloscopeType == 2 || OscilloscopeType == 5) {    // BARS CENTER
                            // Bars hang from mid-height by the signed average: height 300 and an
                            // average of -64 give 150 - 75 = 75, so the bar spans 75 to 155.
                            rects[i] = new Rect((int) posXCol, mRect.height() / 2 + (bars[i] * (mRect.height() / 2) / 128),
                                    (int) (posXCol + dimCol), (mRect.height() / 2) + 5);
                        }
                    }
                }
                CollRects.add(rects);

                // The bitmap shaders fill the bars with the white or coloured image instead of a
                // flat colour.
                if (OscilloscopeType == 4 || OscilloscopeType == 5) {    // COLORS IMAGES
                    mForePaint.setShader(ColorsShader);
                } else {
                    mForePaint.setShader(WhiteShader);                   // WHITE COLOR
                }

                // Same fading and trimming as the line modes, applied to whole rows of rectangles.
                for (int x = 0; x < CollRects.size(); x++) {
                    if (x == CollRects.size() - 1) {
                        mForePaint.setAlpha(255);
                        mForePaint.setStrokeWidth(2f);
                    } else {
                        mForePaint.setAlpha(255 / CollRects.size() * x);
                        mForePaint.setStrokeWidth(0f);
                    }
                    for (int i = 0; i < cols; i++) {
                        canvas.drawRect(CollRects.get(x)[i], mForePaint);
                    }
                }

                if (CollRects.size() > 5) { // Remove the Reminiscence
                    CollRects.remove(0);
                }
            }
        }
    }
}

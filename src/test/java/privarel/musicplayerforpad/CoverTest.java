/*
 * Checks where the player finds a song's cover and how it sets the screen background. Covers come
 * from a cover image in the folder or from an image with the song's own name; they are cached
 * under the app's cache folder and read back from there once the source is gone. The background
 * follows the "backgroundtype" and "backgroundobscured" preferences, and each step applies them
 * again through UpdateBackground.
 */
package privarel.musicplayerforpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The xlarge-land qualifiers select the tablet landscape layouts. Native graphics make bitmaps
 * hold real pixels, so getPixel can return the colours that were drawn.
 */
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTest extends AppTestBase {
	/**
	 * Writes a 40x40 PNG of a single colour, so a pixel check at (5,5) or at the centre reads that
	 * colour back whatever scaling is applied.
	 */
	static File image(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {bmp.compress(Bitmap.CompressFormat.PNG, 100, out);}
		return file;
	}

	private Drawable background() {
		return player.findViewById(R.id.musicplayer_layout).getBackground();
	}

	@Test
	public void coversComeFromFolderOrSameNameImagesAndAreCached() throws Exception {
		// cover.jpg serves every song in Music; Other/s1.png matches Other/s1.mp3 by name;
		// None/bare.mp3 has neither, so its Cover must stay null.
		image(new File(musicFolder(), "cover.jpg"), Color.RED);
		image(new File(musicFolder(), "Other/s1.png"), Color.GREEN);
		playerWithSongs(1);
		String other = audioFile(new File(musicFolder(), "Other"), "s1.mp3", 10000).getAbsolutePath();
		service.addSongsFromFiles(new java.util.ArrayList<String>(java.util.List.of(other)));
		audioFile(new File(musicFolder(), "None"), "bare.mp3", 10000);
		service.addSongsFromFiles(new java.util.ArrayList<String>(java.util.List.of(musicFolder() + "/None/bare.mp3")));

		tapRow(0);
		// The idle gives the player time to load the cover after the tap before the checks run.
		idle(600);
		MusicFile first = service.SongsList.get(0);
		assertNotNull(first.Cover);
		assertEquals(Color.RED, first.Wall.getPixel(5, 5));
		assertTrue(first.CacheCoverFile.exists());
		assertTrue(first.CacheCoverFile.getPath().startsWith(MusicPlayerService.CacheFolder));
		assertNotNull(((BitmapDrawable) ((ImageView) player.findViewById(R.id.musicplayer_cover)).getDrawable()).getBitmap());

		service.LoadSongTags(1, true, "");
		assertEquals(Color.GREEN, service.SongsList.get(1).Wall.getPixel(5, 5));
		service.LoadSongTags(2, true, "");
		assertNull(service.SongsList.get(2).Cover);

		// With the source image deleted and the bitmaps released, the red that comes back can only
		// come from CacheCoverFile.
		new File(musicFolder(), "cover.jpg").delete();
		first.ReleaseMemory();
		service.LoadSongTags(0, true, "");
		assertEquals("read back from the cache", Color.RED, first.Wall.getPixel(5, 5));
	}

	@Test
	public void backgroundIsBlackGradientCoverOrFile() throws Exception {
		image(new File(musicFolder(), "album.png"), Color.BLUE);
		File wallpaper = image(new File(musicFolder(), "wall.png"), Color.YELLOW);
		playerWithSongs(1);
		tapRow(0);
		idle(600);
		// With no backgroundtype saved, the player uses the blue gradient resource.
		assertEquals(R.drawable.blue_gradient, shadowOf(background()).getCreatedFromResId());

		service.Prefs.edit().putString("backgroundtype", "0").commit();
		service.UpdateBackground();
		assertEquals(Color.BLACK, ((ColorDrawable) background()).getColor());

		// The type 2 check expects album.png's blue and not wall.png's yellow, so the folder cover
		// comes from album.png.
		service.Prefs.edit().putString("backgroundtype", "2").putBoolean("backgroundobscured", false).commit();
		service.UpdateBackground();
		Bitmap cover = ((BitmapDrawable) background()).getBitmap();
		assertEquals(Color.BLUE, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));

		service.Prefs.edit().putString("backgroundtype", "3").putString("backgroundfilepath", wallpaper.getPath()).commit();
		service.UpdateBackground();
		Bitmap file = ((BitmapDrawable) background()).getBitmap();
		assertEquals(Color.YELLOW, file.getPixel(file.getWidth() / 2, file.getHeight() / 2));

		// Yellow has a red channel of 255, so a red value below 250 at the centre shows the
		// obscured option has darkened the bitmap.
		service.Prefs.edit().putBoolean("backgroundobscured", true).commit();
		service.UpdateBackground();
		Bitmap dimmed = ((BitmapDrawable) background()).getBitmap();
		assertTrue(Color.red(dimmed.getPixel(dimmed.getWidth() / 2, dimmed.getHeight() / 2)) < 250);
	}
}

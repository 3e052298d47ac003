/*
 * Models one audio track identified by its file path. The constructors read file facts (folder,
 * name, extension, size, modification date) and build a per-track cover cache path. LoadTags then
 * fills the tag fields through MediaMetadataRetriever and looks for a cover in this order: cache
 * file, embedded picture, standard image names in the folder, then an image with the track's own
 * name. Every found image is copied into CacheCoverFile and decoded from there by the DrawCover
 * overloads into Wall and Cover. The text methods (display name, info line, search text, HTML
 * details box) read only the fields already filled.
 */
package privarel.musicplayerforpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MusicFile {

	public Context mContext;
	private static final String LOG_TAG = "MusicPlayerForPad_MusicFile";
	/**
	 * Candidate folder cover names, tried in this order; the first one that exists and decodes
	 * wins.
	 */
	private List<String> ListNamesCoverFile = Arrays.asList("album.png", "album.jpg", "album.jpeg", "albumart.png", "albumart.jpg", "albumart.jpeg", 
															"cover.png", "cover.jpg", "cover.jpeg", "coverart.png", "coverart.jpg", "coverart.jpeg");
	/**
	 * Both sizes are dp values, converted with Utility.dp2px before use: Wall is decoded at
	 * WallSize and Cover is scaled from it to CoverSize.
	 */
	public static final int       CoverSize   = 400;
	public static final int       WallSize    = 600;

	public String    FilePath;
	/**
	 * Per-track cover copy; a file here that does not decode is deleted by DrawCacheCover, so a
	 * leftover bad image is not retried.
	 */
	public File      CacheCoverFile;
	public String    FolderPath;
	public String    FileName;
	public String    Extension;
	public String    FolderName;
	public String    Name;
	public Date      ModifiedDate;
	/**
	 * File size in bytes, set only when the file exists at construction; UpdateDuration needs it
	 * to compute a bitrate.
	 */
	public Long      Dimension;

	/**
	 * Wall holds the full decoded bitmap and Cover a smaller scaled copy; both are set together
	 * and cleared together.
	 */
	public Bitmap    Wall                  = null;
	public Bitmap    Cover                 = null;
	/**
	 * Set to true only at the end of a LoadTags run that threw nothing; ReleaseMemory and a
	 * failing load set it back to false.
	 */
	public Boolean   TagsLoaded            = false;

	public String    Title;
	public String    Album;
	public String    Artist;
	public String    AlbumArtist;
	public String    Author;
	public String    Composer;
	public String    Writer;
	public String    Compilation;
	public String    Genre;
	public String    CDTrackNumber;
	public String    DiscNumber;
	public String    NumTracks;
	public String    Year;
	public String    Date;
	public String    Duration;
	/**
	 * Source value for Duration and Bitrate; write it through UpdateDuration so the derived
	 * strings stay consistent.
	 */
	public Long      DurationMillis;
	public String    Bitrate;
	public String    MimeType;
	public int       QueuePos = 0;

	/**
	 * No disk metadata is read here, only path and file system facts, so construction is cheap;
	 * tags and cover come later from LoadTags.
	 */
	public MusicFile(Context mContext, String filePath)
	{
		this.mContext  = mContext;

		File fil = new File(filePath);

		FilePath = filePath;

		// The cache file name is the full track path with every "/" turned into "_", so each track
		// gets its own cover file in one flat folder. For example, "/sdcard/Music/a.mp3" becomes
		// CacheFolder + "_sdcard_Music_a.mp3.png". A "%" or "_" of the path is escaped first as in
		// URLs, so that "a_b.mp3" and "a/b.mp3" do not share a file.
		CacheCoverFile = new File(MusicPlayerService.CacheFolder + this.FilePath.replace("%", "%25").replace("_", "%5F").replace("/", "_") + ".png");

		// For a missing file only Name is set, so FolderPath, Extension, Dimension and the others
		// stay null.
		if (fil.exists()) {
			FolderPath    = fil.getParent();
			FileName      = fil.getName();
			FolderName    = fil.getParentFile().getName();
			Name          = Utility.GetFileName(FileName, false);
			Extension     = Utility.GetExtension(FileName, false);
			ModifiedDate  = new Date(fil.lastModified());
			Dimension     = fil.length();
		} else
			// mostro solo il nome
			Name      = Utility.GetFileName(filePath, false);
	}

	/**
	 * The duration given here is ignored when the file did not exist, because UpdateDuration needs
	 * Dimension.
	 */
	public MusicFile(Context mContext, String filePath, Long DurationMillis)
	{
		this(mContext, filePath);

		// update duration
		UpdateDuration(DurationMillis);
	}

	/**
	 * Runs only for an existing file and may read and write files, so it is a blocking call. Any
	 * exception ends the load with TagsLoaded false and releases the retriever.
	 */
	public void LoadTags()
	{
		File    fil = new File(FilePath);
		MediaMetadataRetriever   mmr = null;
		try {
			if (fil.exists()) {
				// Below API level 10 no tags are read and only a cover already cached can be
				// shown.
				if (Build.VERSION.SDK_INT >= 10) {
					mmr = new MediaMetadataRetriever();
					mmr.setDataSource(FilePath);
					Album            = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					AlbumArtist      = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
					Artist           = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					Author           = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
					CDTrackNumber    = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
					Compilation      = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
					Composer         = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
					Date             = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
					DiscNumber       = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
					// If the duration key is absent, parseLong throws and the outer catch ends the
					// whole load, so the later tag trims and cover search are skipped.
					UpdateDuration(Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))); 
					Genre            = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					MimeType         = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
					NumTracks        = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
					Title            = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					Writer           = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
					Year             = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

					if (Album != null)
						Album  = Album.trim();

					if (AlbumArtist != null)
						AlbumArtist  = AlbumArtist.trim();

					if (Artist != null)
						Artist  = Artist.trim();

					if (Author != null)
						Author  = Author.trim();

					if (CDTrackNumber != null)
						CDTrackNumber  = CDTrackNumber.trim();

					if (Compilation != null)
						Compilation  = Compilation.trim();

					if (Composer != null)
						Composer  = Composer.trim();

					if (Date != null)
						Date = Date.trim();

					if (DiscNumber != null)
						DiscNumber  = DiscNumber.trim();

					// Duration and Bitrate were built by UpdateDuration on the line above, not
					// read from the tags.
					if (Duration != null)
						Duration  = Duration.trim();

					if (Bitrate != null)
						Bitrate  = Bitrate.trim();

					if (Genre != null)
						Genre  = Genre.trim();

					if (MimeType != null)
						MimeType  = MimeType.trim();

					if (NumTracks != null)
						NumTracks  = NumTracks.trim();

					if (Title != null)
						Title  = Title.trim();

					if (Writer != null)
						Writer  = Writer.trim();

					if (Year != null)
						Year  = Year.trim();

					// DrawCover se disponibile
					DrawCacheCover();

					// carico la cover dai tags embedded se la cache non e' disponibile
					if (Cover == null) {
						// The embedded bytes are first written to the cache path, then decoded
						// from there, so a good picture stays cached for later loads.
						try {
							Utility.writeFile(mmr.getEmbeddedPicture(), CacheCoverFile.getAbsolutePath());
							DrawCover(CacheCoverFile.getAbsolutePath());
						}
						catch(Exception ex) {
							Log.e(LOG_TAG, "LoadTags() DrawCover(getEmbeddedPicture) error: " + ex.getMessage());
						}
						// se la cover non e' disponibile tra i tag embedded cancello il file in cache se c'e'
						if (Cover == null)
							CacheCoverFile.delete();
					}
					// rilascio il MediaMetadataRetriever
					mmr.release();
				} else {
					// carico cover da cache
					DrawCacheCover();
				}

				// se cover non e' disponibile nei tags embedded ne' nella cache carico la cover eventualmente presente nella directory o con il nome del file
				if (Cover == null) {

					// 1) uso una delle cover standard di Album, Cover, ecc...
					for (String cvr : ListNamesCoverFile) {
						// Each hit is copied over the cache file; if it fails to decode,
						// DrawCacheCover deletes that copy and the loop goes on to the next name.
						File fileCover = new File(FolderPath + "/" + cvr);
						if (fileCover.exists()) {
							Utility.copyfile(fileCover.getAbsolutePath(), CacheCoverFile.getAbsolutePath(), false);
							DrawCacheCover();
							if (Cover != null)
								break;
						}
					}

					// 2) uso una cover con lo stesso nome del file corrente con estensione .png .jpg .jpeg
					if (Cover == null) {
						// Name is the file name without extension, so "song.mp3" looks for
						// "song.png", then "song.jpg", then "song.jpeg"; only the first one that
						// exists is copied.
						File fileCoverPng  = new File(FolderPath + "/" + Name + ".png");
						File fileCoverJpg  = new File(FolderPath + "/" + Name + ".jpg");
						File fileCoverJpeg = new File(FolderPath + "/" + Name + ".jpeg");
						if (fileCoverPng.exists())
							Utility.copyfile(fileCoverPng.getAbsolutePath(), CacheCoverFile.getAbsolutePath(), false);
						else if (fileCoverJpg.exists())
							Utility.copyfile(fileCoverJpg.getAbsolutePath(), CacheCoverFile.getAbsolutePath(), false);
						else if (fileCoverJpeg.exists())
							Utility.copyfile(fileCoverJpeg.getAbsolutePath(), CacheCoverFile.getAbsolutePath(), false);
						// DrawCover da file se disponibile
						if (CacheCoverFile.exists())
							DrawCacheCover();
					}
				}

				// Also reached when no cover was found at all; TagsLoaded marks a finished load,
				// not a found cover.
				TagsLoaded = true;
			}
		}
		catch(Exception ex) {
			// The retriever may still be open here because the normal release comes after the
			// cover steps.
			Log.e(LOG_TAG, "LoadTags() error: " + ex.getMessage());
			TagsLoaded = false;
			if (mmr != null) try { mmr.release(); } catch (Exception e) {}
		}
	}

	/**
	 * Drops both bitmaps and marks the tags as unloaded, so a later LoadTags runs the whole tag
	 * and cover lookup again.
	 */
	public void ReleaseMemory()
	{
		Utility.DisposeBitmap(Wall);
		Utility.DisposeBitmap(Cover);
		Wall         = null;
		Cover        = null;
		TagsLoaded   = false;
	}

	/**
	 * A null duration, or a null Dimension (file missing at construction), leaves all three
	 * duration fields as they were.
	 */
	public void UpdateDuration(Long newDuration)
	{
		if (newDuration != null && Dimension != null) {
			DurationMillis = newDuration;
			Duration       = Utility.MillisToTime(DurationMillis);
			if (DurationMillis == 0)
				Bitrate    = "";
			else {
				// byte * 8 / millisecondi = kbps, arrotondato per difetto a multipli di 8
				long tempBitrate = (Dimension * 8) / DurationMillis;
				// Bytes times 8 divided by milliseconds gives kilobits per second. For example,
				// 3,000,000 bytes over 180,000 ms gives 24,000,000 / 180,000 = 133, and 133 - 133
				// % 8 = 128, so "128 kbps".
				Bitrate  = String.valueOf(tempBitrate - (tempBitrate % 8)) + " kbps";
			}
		}
	}

	/**
	 * Builds the list label: position 0 gives the prefix "1. ", and any negative position gives
	 * none.
	 */
	public String getDisplayName(SharedPreferences Prefs, int position)
	{
		String ret = "";

		if (position > -1)
			ret = String.valueOf(position + 1) + ". ";

		// checkPrefs may return null, in which case the file-name mode stays off.
		SharedPreferences checkedPrefs  = Utility.checkPrefs(mContext, Prefs);
		Boolean UseFileNames       = false;
		if (checkedPrefs != null)
			UseFileNames           = checkedPrefs.getBoolean("usefilenames", false);

		// Artist and title are shown only when both are non-blank and the usefilenames preference
		// is off; otherwise the label falls back to the file name without extension.
		if (UseFileNames || Artist == null || Artist.trim().equalsIgnoreCase("") || Title == null || Title.trim().equalsIgnoreCase(""))
			ret += Name.trim();
		else
			ret += Artist.trim() + " - " + Title.trim();

		return ret;
	}

	/**
	 * Builds a short technical line such as "Rock - MP3 :: 128 kbps, " followed by the formatted
	 * size; each part is left out when its field is null or empty.
	 */
	public String getInfoText(Boolean WithFolder)
	{
		String ret = "";

		// folder name
		if (WithFolder && FolderName != null && !FolderName.equalsIgnoreCase(""))
			ret += FolderName + " - ";

		// extension
		if (Extension != null && !Extension.equalsIgnoreCase(""))
			ret += Extension.toUpperCase() + " :: ";

		// bitrate
		if (Bitrate != null && !Bitrate.equalsIgnoreCase(""))
			ret += Bitrate + ", ";

		// dimension
		if (Dimension != null)
			ret += Utility.GetDimensione(Dimension, true, 2, true, false);

		return ret;
	}

	/**
	 * Builds the search text as "artist title", with either part left out when it is blank.
	 */
	public String getSongTextSearch(SharedPreferences Prefs)
	{
		String ret = "";

		if (Artist != null && !Artist.trim().equalsIgnoreCase(""))
			ret = Artist.trim();

		if (Title != null && !Title.trim().equalsIgnoreCase(""))
			ret += " " + Title.trim();

		// Trimming removes the leading space that is left when only the title is present, e.g. "
		// Song" becomes "Song".
		ret = ret.trim();

		SharedPreferences checkedPrefs  = Utility.checkPrefs(mContext, Prefs);
		Boolean UseFileNames       = false;
		if (checkedPrefs != null)
			UseFileNames           = checkedPrefs.getBoolean("usefilenames", false);

		// An empty result or the usefilenames preference replaces the text with the file name, the
		// same rule getDisplayName uses.
		if (ret.equalsIgnoreCase("") || UseFileNames)
			ret = Name.trim();

		return ret;
	}

	/**
	 * Decodes the cached cover if one is present. A decode that throws is only logged, and the
	 * cache file is then deleted, as it is for any decode that leaves Cover null.
	 */
	public void DrawCacheCover()
	{
		if (CacheCoverFile.exists()) {
			try {
				DrawCover(CacheCoverFile.getAbsolutePath());
			}
			catch(Exception ex) {
				Log.e(LOG_TAG, "DrawCacheCover error: " + ex.getMessage());
			}
			if (Cover == null)
				CacheCoverFile.delete();
		}
	}

	// draw cover e wall, controllando l'esistenza del bmpFile e che sia maggiore di 0 byte
	public void DrawCover(String bmpFile)
	{
		// A null path, a missing file or a zero-byte file all clear both bitmaps; a good file is
		// decoded at WallSize dp in RGB_565 and passed on to DrawCover(Bitmap).
		if (bmpFile != null) {
			File bitmapFile  = new File(bmpFile);
			if (bitmapFile.exists() && bitmapFile.length() > 0)
				DrawCover(Utility.LoadBitmapFromFile(bmpFile, Utility.dp2px(mContext, WallSize), Bitmap.Config.RGB_565, false));
			else {
				Utility.DisposeBitmap(Wall);
				Utility.DisposeBitmap(Cover);
				Wall          = null;
				Cover         = null;
			}
		} else {
			Utility.DisposeBitmap(Wall);
			Utility.DisposeBitmap(Cover);
			Wall          = null;
			Cover         = null;
		}
	}

	/**
	 * Byte-array form of the same step: null or empty input clears both bitmaps, anything else is
	 * decoded at WallSize dp.
	 */
	public void DrawCover(byte[] bmpFile)
	{
		if (bmpFile != null && bmpFile.length > 0)
			DrawCover(Utility.LoadBitmapFromBytes(bmpFile, Utility.dp2px(mContext, WallSize), Bitmap.Config.RGB_565, false));
		else {
			Utility.DisposeBitmap(Wall);
			Utility.DisposeBitmap(Cover);
			Wall          = null;
			Cover         = null;
		}
	}

	/**
	 * Final step of every DrawCover path: a null bitmap, or a scaling error, leaves both Wall and
	 * Cover null, so they are never left half set.
	 */
	public void DrawCover(Bitmap bmp)
	{
		if (bmp != null) {
			try {
				// Wall keeps the decoded bitmap as it came in, and Cover is a new copy scaled down
				// to CoverSize dp.
				Wall  = bmp;
				Cover = Utility.ScaledBitmap(bmp, Utility.dp2px(mContext, CoverSize), Bitmap.Config.RGB_565);
			}
			catch(Exception ex) {
				Log.e(LOG_TAG, "DrawCover() error: " + ex.getMessage());
				Utility.DisposeBitmap(Wall);
				Utility.DisposeBitmap(Cover);
				Wall          = null;
				Cover         = null;
			}
		} else {
			Utility.DisposeBitmap(Wall);
			Utility.DisposeBitmap(Cover);
			Wall          = null;
			Cover         = null;
		}
	}

	/**
	 * Builds an HTML text of file facts and then tags, adding each entry only when its value is
	 * non-blank, and shows it in a box with the file name as its title. Labels come from mContext
	 * while the box is attached to ctx.
	 */
	public void ShowDetails(Context ctx)
	{
		String Details = "<font color=white><b>-- INFO FILE --</b><br><br>";

		if (FilePath != null && !FilePath.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_filepath)     + "</b><br>" + FilePath + "<br><br>";
		if (ModifiedDate != null)
			Details += "<b>" + mContext.getString(R.string.song_modifieddate) + "</b><br>" + ModifiedDate.toString() + "<br><br>";
		if (Dimension != null && Dimension > 0)
			Details += "<b>" + mContext.getString(R.string.song_dimension)    + "</b><br>" + Utility.GetDimensione(Dimension, true, 2, true, true) + "<br><br>";

		Details += "<br><b>-- INFO TAGS --</b><br><br>";

		if (Title != null && !Title.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_title)            + "</b><br>" + Title + "<br><br>";
		if (Album != null && !Album.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_album)            + "</b><br>" + Album + "<br><br>";

		if (Artist != null && !Artist.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_artist)           + "</b><br>" + Artist + "<br><br>";
		if (AlbumArtist != null && !AlbumArtist.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_albumartist)      + "</b><br>" + AlbumArtist + "<br><br>";
		if (Author != null && !Author.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_author)           + "</b><br>" + Author + "<br><br>";
		if (Composer != null && !Composer.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_composer)         + "</b><br>" + Composer + "<br><br>";
		if (Writer != null && !Writer.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_writer)           + "</b><br>" + Writer + "<br><br>";

		if (Compilation != null && !Compilation.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_compilation)      + "</b><br>" + Compilation + "<br><br>";

		if (Genre != null && !Genre.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_genre)            + "</b><br>" + Genre + "<br><br>";

		if (CDTrackNumber != null && !CDTrackNumber.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_cdtracknumber)    + "</b><br>" + CDTrackNumber + "<br><br>";
		if (DiscNumber != null && !DiscNumber.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_discnumber)       + "</b><br>" + DiscNumber + "<br><br>";
		if (NumTracks != null && !NumTracks.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_numtracks)        + "</b><br>" + NumTracks + "<br><br>";

		if (Date != null && !Date.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_date)             + "</b><br>" + Date + "<br><br>";
		if (Year != null && !Year.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_year)             + "</b><br>" + Year + "<br><br>";

		if (Duration != null && !Duration.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_duration)         + "</b><br>" + Duration + "<br><br>";
		if (Bitrate != null && !Bitrate.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_bitrate)          + "</b><br>" + Bitrate + "<br><br>";

		if (MimeType != null && !MimeType.trim().equalsIgnoreCase(""))
			Details += "<b>" + mContext.getString(R.string.song_mimetype)         + "</b><br>" + MimeType + "<br><br>";

		// Closes the font tag opened on the first line of the text, so the whole text is white.
		Details += "</font>";

		// show the box info file
		Utility.ShowBox(ctx, Name, mContext.getResources().getDrawable(R.drawable.icon), Details, true, mContext.getString(R.string.ok), "", 
										 false, "", null, "", false, "", false);
	}
}

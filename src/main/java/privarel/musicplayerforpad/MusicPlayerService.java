/*
 * Runs music playback in the background. It owns one MediaPlayer, the in-memory playlist, a
 * history of played songs for going back and a queue of songs to play next, and saves them to a
 * .mpp file and to SharedPreferences. Bound callers use LocalBinder to call public methods
 * directly. Widgets, notification buttons and other components instead write command strings such
 * as "GoNext" into the shared "MpState" preference, and the UpdateMusicPlayer runnable polls for
 * them every 100 ms and dispatches them to PrevSong, NextSong, PlaySong, PauseSong or StopSong.
 * Every playlist or playback change goes through setCurrentSong and updatePlaylistInfo into
 * UpdateViewsActivity, which refreshes the activity views passed in by setViewsActivity and then
 * the home-screen widgets. Cover downloads run on their own thread and report back only through
 * the CoverDownloading, CoverUpdate and CoverLoadingEnd flags, which the polling loop reads on the
 * handler's thread.
 */
package privarel.musicplayerforpad;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class MusicPlayerService extends Service {

    //region Object
    private static final String LOG_TAG = "MusicPlayerForPad_Service";
    /**
     * One player is reused for every song. PlaySong resets it before each setDataSource, and
     * onDestroy releases it and sets it to null.
     */
    private MediaPlayer mPlayer;
    /**
     * Returned from onBind so that bound components can reach this instance through
     * LocalBinder.getService.
     */
    private IBinder mBinder = new LocalBinder();
    /**
     * Index of the current song in SongsList, or -1 for none. setCurrentSong copies it into the
     * "CurrentSong" preference so it survives a restart. NextSong, PrevSong and PlaySong assign it
     * directly first and save it later through setCurrentSong.
     */
    private int mCurrentSong = -1;
    /**
     * Index of the song whose artwork was last drawn as the background. UpdateViewsActivity
     * redraws the background only while this differs from mCurrentSong. resetCurrentCover and the
     * fallback branch of UpdateBackground set it to -1 so the next refresh redraws.
     */
    private int mCurrentCover = -1;
    /**
     * Set true in onPrepared once a song has started and false in StopSong. onCompletion advances
     * only while it is true, and PauseSong resumes with start() only when it is true, because
     * otherwise the player holds no prepared song.
     */
    private boolean SongEnabled = false;
    /**
     * Static and shared by every method. Nearly every method fetches it again through
     * Utility.checkPrefs first, because onDestroy sets Prefs and editor to null.
     */
    static SharedPreferences Prefs = null;
    /**
     * Shared editor. Each write below is followed by commit, so other components polling the same
     * preferences see the change at once.
     */
    static SharedPreferences.Editor editor = null;
    /**
     * These paths are computed once, when the class loads, from the external storage directory.
     */
    public static String SDCard = Environment.getExternalStorageDirectory().toString();
    /**
     * App folder for the default playlist and for the cache. onCreate creates it before anything
     * is read from or written to it.
     */
    public static String DefaultFolderApp = SDCard + "/MusicPlayerForPad/";
    /**
     * Working playlist. Every change to SongsList is written back here by savePlaylist, and
     * onCreate reloads it.
     */
    public static String DefaultPlaylist = DefaultFolderApp + "Default.mpp";
    public static String CacheFolder = DefaultFolderApp + ".cache/";
    /**
     * Song positions in this list are the song indexes used everywhere. Any method that reorders
     * or shrinks it must find the current song again by file path, as the sort and remove methods
     * do.
     */
    public ArrayList<MusicFile> SongsList = null;
    /**
     * File paths of songs left by NextSong, newest last. PrevSong takes from the end. It is stored
     * in the "PrevList" preference, capped at the last 20 entries.
     */
    private ArrayList<String> PrevList = null;
    /**
     * File paths to play before normal order resumes. NextSong always takes index 0 first. It is
     * stored in the "QueueList" preference.
     */
    private ArrayList<String> QueueList = null;
    /**
     * Set by the cover download thread when it finished with results, and read and cleared by the
     * polling loop, which applies the new cover on the handler's thread.
     */
    private boolean CoverUpdate = false;
    /**
     * Volatile because the download thread clears it while the handler's thread reads it. While it
     * is true, LoadSongTags starts no second download.
     */
    private volatile boolean CoverDownloading = false;
    /**
     * Set by the download thread when a spinner view exists, so that the polling loop hides the
     * spinner on the handler's thread.
     */
    private boolean CoverLoadingEnd = false;
    /**
     * In-memory default artwork for the activity views. CreateDefaultCover builds it, and the
     * polling loop rebuilds it if it is null.
     */
    private Bitmap DefaultCover = null;
    /**
     * PNG copy of the default cover. Widgets and the notification take covers only as file URIs,
     * so they need this file rather than the bitmap.
     */
    private File DefaultCoverFile = new File(CacheFolder + "DefaultCover.png");
    private SeekBar sbTimeBar = null;
    private TextView txtTime = null;
    /**
     * Countdown of UpdateViewsActivity calls between colour toggles of the blinking time label
     * while paused.
     */
    private int txtTimeLastUpdate = 0;
    private TextView txtTotalTime = null;
    private ListView Playlist = null;
    private TextView PlaylistInfo = null;
    /**
     * Summary line built by updatePlaylistInfo (count, total time, total size) and shown in
     * PlaylistInfo on full refreshes.
     */
    private String PlaylistInfoText = null;
    /**
     * Sum of the known song durations in milliseconds. Songs with a null duration add nothing.
     */
    private long PlaylistTotTime = 0;
    private long PlaylistTotDimension = 0;
    private ImageView Cover = null;
    private ProgressBar CoverLoading = null;
    private TextView SongTitle = null;
    private TextView SongArtist = null;
    private MusicAdapter MusicPlayerAdapter = null;
    private LinearLayout MusicPlayerLayout = null;
    /**
     * Search text of the previous quickSearch call. Repeating the same text continues after
     * LastFounded instead of starting over.
     */
    private String LastSearch = "";
    /**
     * Index of the last quickSearch match, or -1 to scan from the top.
     */
    private int LastFounded = -1;
    public static long LastPlayPausePressed = -1;
    public static boolean beforeCallMusicPlaying = false;
    /**
     * Held only while a song plays: acquired in onPrepared or on resume in PauseSong, and released
     * on pause, stop and destroy. The null check before each acquire prevents a second lock.
     */
    private PowerManager.WakeLock wl = null;
    private Equalizer mEqualizer = null;
    /**
     * Bound to the thread that builds the service. UpdateMusicPlayer reposts itself through it
     * every 100 ms.
     */
    private Handler TimerHandler = new Handler();
    /**
     * Replaced in onCreate by a handler that shows toasts. The cover download thread sends it
     * messages because a Toast needs a thread with a Looper.
     */
    private Handler ToastHandler = new Handler();
    private AudioManager myAudioManager = null;
    /**
     * Component that receives media button events. It is registered from SDK 8 on.
     */
    private ComponentName myEventReceiver = null;
    /**
     * Created from SDK 14 on and passed to Utility.updateBTDeviceInfo, which publishes the song
     * metadata through it. It stays null on older systems.
     */
    private RemoteControlClient myRemoteControlClient = null;
    /**
     * Random source for shuffle in NextSong.
     */
    private Random rnd = new Random();
    /**
     * Counter for pushing metadata. The polling loop sends song info only while it is below 10.
     * Resetting it to 0 after each play state change gives about one second (10 ticks of 100 ms)
     * of repeated updates.
     */
    private int BTUpdate = 0;
    /**
     * Notification id passed to startForeground, so repeated calls replace one notification
     * instead of adding new ones.
     */
    public static int Notify_ID = 1;
    /**
     * Length in milliseconds of the cover slide animation. The fade uses 100 ms less, and the song
     * switch is posted 50 ms before the slide ends.
     */
    public static int AnimTime = 500;
    /**
     * Horizontal slide distance for TranslateAnimation, which takes absolute pixels.
     */
    public static int AnimDist = 100;
    //endregion

    //region Override

    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not start playback. The caller gets LocalBinder and calls the service's
        // methods on the returned instance.
        return mBinder;
    }

    /**
     * Order matters here. The player must exist before startEqualizer attaches to its audio
     * session. The saved index is read before the playlist loads, and it is checked against the
     * loaded size only afterwards. The polling loop starts last, once every list and handler it
     * reads is in place.
     */
    @Override
    public void onCreate() {
        // Prefs is static and may still be null from an earlier instance's onDestroy.
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "Avvio Servizio");

        // Default Cover
        CreateDefaultCover();

        // Default Folder App
        File fld = new File(DefaultFolderApp);
        // The app and cache folders must exist before savePlaylist writes Default.mpp or covers
        // are cached.
        if (!fld.exists())
            fld.mkdirs();
        // Default Cache Folder
        File fldCache = new File(CacheFolder);
        if (!fldCache.exists())
            fldCache.mkdirs();

        // Imposta MediaPlayer
        mPlayer = new MediaPlayer();
        // Runs after prepareAsync from PlaySong. Playback actually starts here, not in PlaySong.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if ((SongsList != null) && (SongsList.size() > 0) && (mCurrentSong > -1)) {
                    MusicFile Song = SongsList.get(mCurrentSong);
                    // The duration is unknown, for example an entry read as "null" from a playlist
                    // file. The player's value is stored and the playlist saved, so the next load
                    // already has it.
                    if ((Song.DurationMillis == null) || (Song.DurationMillis == 0)) {
                        Song.UpdateDuration((long) mp.getDuration());
                        savePlaylist(DefaultPlaylist);
                    }
                    // A saved pause position from "CurrentSongPaused" is restored with a seek
                    // before start. It is then cleared, so the next prepare starts at 0 unless a
                    // new pause is saved.
                    if (getCurrentSongPaused() > 0)
                        setCurrentTimeSong(getCurrentSongPaused());
                    resetCurrentSongPaused();
                    mp.start();
                    SongEnabled = true;
                    // "Play" is also what isPlaying reads when the player itself reports not
                    // playing.
                    editor.putString("MpState", "Play");
                    editor.commit();
                    if (wl == null) {
                        PowerManager pm = (PowerManager) MusicPlayerService.this.getSystemService(Context.POWER_SERVICE);
                        // With "screenonduringplay" the lock keeps the screen on at dim level.
                        // Otherwise only the CPU is kept awake.
                        if (Prefs.getBoolean("screenonduringplay", false))
                            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, LOG_TAG);
                        else
                            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
                        wl.acquire();
                    }
                    updatePlaylistInfo(true);
                    ShowNotification(Song, false);
                    // The polling loop sends the new song's metadata for the next 10 ticks.
                    BTUpdate = 0;
                } else
                    setCurrentSong(-1);
            }
        });

        // Decides what follows a finished song. "stopsongatend" stops after every song.
        // "stopplaylistatend" stops only after the last index and only with shuffle off: with 5
        // songs and current index 4, StopSong runs. Otherwise "Repeat" replays the same index and
        // everything else goes to NextSong.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                // Completion after StopSong (SongEnabled false) is ignored, so a stopped player is
                // not restarted.
                if (SongEnabled) {
                    if ((Prefs.getBoolean("stopsongatend", false)) || ((Prefs.getBoolean("stopplaylistatend", false)) && (!Prefs.getBoolean("Shuffle", false)) && (mCurrentSong == SongsList.size() - 1)))
                        StopSong();
                    else {
                        if (Prefs.getBoolean("Repeat", false))
                            PlaySong(true);
                        else
                            NextSong();
                    }
                }
            }

        });

        // Must follow the creation of mPlayer, because the Equalizer is bound to that player's
        // audio session id.
        startEqualizer();

        // Read before loading. loadPlaylistFile with an empty list has OldSongs 0, so it leaves
        // this index untouched.
        mCurrentSong = Prefs.getInt("CurrentSong", -1);
        loadPlaylistFile(DefaultPlaylist, true);
        loadPrevList();
        loadQueueList();
        // The saved index may point past a shorter playlist file: with a saved index of 12 and 10
        // songs loaded, it becomes -1.
        if ((mCurrentSong >= SongsList.size()) && (mCurrentSong != -1))
            setCurrentSong(-1);

        // Building the remotes
        if (Build.VERSION.SDK_INT >= 8) {
            // Media buttons (headset, car, lock screen) are routed to MusicIntentReceiver.
            myEventReceiver = new ComponentName(getPackageName(), MusicIntentReceiver.class.getName());
            myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            myAudioManager.registerMediaButtonEventReceiver(myEventReceiver);
            if (Build.VERSION.SDK_INT >= 14) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(myEventReceiver);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
                myAudioManager.registerRemoteControlClient(myRemoteControlClient);
                // Declares which transport buttons remote displays may show: previous, play,
                // play/pause, pause, stop and next.
                int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
                myRemoteControlClient.setTransportControlFlags(flags);
            }
        }

        // Istanzio Toast per la gestione dei diversi messaggi
        ToastHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final String text = (String) msg.obj;
                final int Duration = msg.arg1;
                Toast.makeText(getApplicationContext(), text, Duration).show();
            }
        };

        // Avvio il timer
        TimerHandler.postDelayed(UpdateMusicPlayer, 1);
    }

    /**
     * Builds the default cover bitmap, scaled to CoverSize dp like a song's cover. It is also
     * written as a PNG into the cache folder, because widgets and the notification load covers by
     * file URI and cannot use an in-memory bitmap. A failed write is ignored, and the polling loop
     * retries while the file is missing.
     */
    private void CreateDefaultCover() {
        // Default Cover
        DefaultCover = Utility.ScaledBitmapFromDrawable(this.getResources().getDrawable(R.drawable.def_song_icon), Utility.dp2px(getApplicationContext(), MusicFile.CoverSize), Bitmap.Config.ARGB_8888);
        // A failed decode leaves DefaultCover null. The polling loop then calls this method again
        // on its next tick.
        if (DefaultCover != null) {
            try {
                FileOutputStream fos = new FileOutputStream(DefaultCoverFile);
                // PNG is lossless, so Bitmap.compress ignores the quality value 75 here.
                DefaultCover.compress(Bitmap.CompressFormat.PNG, 75, fos);
                fos.close();
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Tears down what onCreate set up: player, remote metadata, equalizer, wake lock, polling
     * loop, lists, bitmaps and view references. The static Prefs and editor are cleared last,
     * because the calls above still use them.
     */
    @Override
    public void onDestroy() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "onDestroy");

        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                mPlayer.stop();
            // reset before release returns the player to its idle state whether or not it was
            // prepared.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        // Runs after mPlayer is null, so isPlaying inside it answers from the "MpState"
        // preference.
        resetSongToBTDevice();

        if (mEqualizer != null) {
            mEqualizer.setEnabled(false);
            mEqualizer.release();
            mEqualizer = null;
        }

        if (wl != null) {
            wl.release();
            wl = null;
        }

        if (TimerHandler != null) {
            // Removing the pending callback ends the polling loop, because each run only reposts
            // itself.
            TimerHandler.removeCallbacks(UpdateMusicPlayer);
            TimerHandler = null;
        }

        if (ToastHandler != null)
            ToastHandler = null;

        mCurrentSong = -1;
        SongEnabled = false;

        if (SongsList != null) {
            SongsList.clear();
            SongsList = null;
        }

        if (PrevList != null) {
            PrevList.clear();
            PrevList = null;
        }

        Utility.DisposeBitmap(DefaultCover);
        DefaultCover = null;

        // The service must not keep references to views of an activity that may no longer exist.
        resetViewsActivity();

        Prefs = null;
        editor = null;

        mBinder = null;

    }
    //endregion

    //region Activity Views
    public void setViewsActivity(SeekBar sbTimeBar, final TextView txtTime, final TextView txtTotalTime, TextView PlaylistInfo, ListView Playlist, ImageView Cover, ProgressBar CoverLoading, TextView SongTitle, TextView SongArtist, MusicAdapter MusicPlayerAdapter, LinearLayout MusicPlayerLayout) {
        // The activity hands over its views. The service updates them directly until
        // resetViewsActivity. MusicPlayerLayout doubles as the "player open" marker read by
        // isPlayerOpen. The updatePlaylistInfo(true) call then fills every view at once.
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "setViewsActivity");
        this.sbTimeBar = sbTimeBar;
        this.txtTime = txtTime;
        this.txtTotalTime = txtTotalTime;
        this.PlaylistInfo = PlaylistInfo;
        this.Playlist = Playlist;
        this.Cover = Cover;
        this.CoverLoading = CoverLoading;
        this.SongTitle = SongTitle;
        this.SongArtist = SongArtist;
        this.MusicPlayerAdapter = MusicPlayerAdapter;
        this.MusicPlayerLayout = MusicPlayerLayout;
        updatePlaylistInfo(true);
    }

    /**
     * Must be called when the activity's views go away. After it, every view update is skipped,
     * and CloseNotification stops the service instead of only leaving the foreground.
     */
    public void resetViewsActivity() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "resetViewsActivity");
        this.sbTimeBar = null;
        this.txtTime = null;
        this.txtTotalTime = null;
        this.PlaylistInfo = null;
        this.Playlist = null;
        this.Cover = null;
        this.CoverLoading = null;
        this.SongTitle = null;
        this.SongArtist = null;
        this.MusicPlayerAdapter = null;
        this.MusicPlayerLayout = null;
    }

    /**
     * True only between setViewsActivity and resetViewsActivity. NextSong, PrevSong,
     * UpdateViewsActivity and CloseNotification use it.
     */
    public boolean isPlayerOpen() {
        boolean ret = (MusicPlayerLayout != null);
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "isPlayerOpen: " + ret);
        return ret;
    }
    //endregion

    //region Playlist Management

    public int FindSong(String filePath) {
        // Linear scan comparing paths without case. It returns the first match, so with duplicates
        // the earliest index wins, and -1 when nothing matches or the list is null.
        int ret = -1;
        if (SongsList != null) {
            for (int x = 0; x < SongsList.size(); x++) {
                MusicFile Song = SongsList.get(x);
                if (Song.FilePath.equalsIgnoreCase(filePath)) {
                    ret = x;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Same case-insensitive path match as FindSong, with only a yes/no result.
     */
    public boolean ExistFileInPlaylist(String FilePath) {
        boolean ret = false;
        if (SongsList != null) {
            for (MusicFile Song : SongsList) {
                if (Song.FilePath.equalsIgnoreCase(FilePath)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Appends without a duplicate check, then saves the playlist and refreshes every view.
     */
    public void addSongFromFile(String File) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "addSongFromFile");

        if (SongsList == null)
            SongsList = new ArrayList<MusicFile>();

        SongsList.add(new MusicFile(getApplicationContext(), File));
        savePlaylist(DefaultPlaylist);
        updatePlaylistInfo(true);
    }

    /**
     * Appends in the given order. Only when the playlist was empty beforehand is the whole list
     * sorted by folder, so adding to an existing list keeps the user's order.
     */
    public void addSongsFromFiles(ArrayList<String> Files) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "addSongsFromFiles");

        if (SongsList == null)
            SongsList = new ArrayList<MusicFile>();

        // Captured before the loop, because the size is no longer 0 afterwards.
        boolean SongsListItems = (SongsList.size() > 0);

        for (String File : Files)
            SongsList.add(new MusicFile(getApplicationContext(), File));

        if (!SongsListItems)
            sortSongsByFolder();

        savePlaylist(DefaultPlaylist);
        updatePlaylistInfo(true);
    }

    /**
     * Recursive folder scan. Only the outermost call passes FirstFolder true, so sorting, saving
     * and refreshing happen once after the whole tree is added. Folders whose name starts with "."
     * are skipped, and so are folders holding ".nomedia" when DiscardNoMedia is set. With
     * AddDuplicates false, each file is checked against the whole list, including files added
     * earlier in the same scan.
     */
    public void addSongsFromFolder(String Path, boolean Recursive, boolean FirstFolder, boolean AddDuplicates, boolean DiscardNoMedia) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "addSongsFromFolder: " + Path);

        if (SongsList == null)
            SongsList = new ArrayList<MusicFile>();

        // In nested calls this value is not used, because only the FirstFolder branch reads it.
        boolean SongsListItems = (SongsList.size() > 0);

        // Hidden folders are skipped, and folders with .nomedia too when requested
        if ((!new File(Path).getName().startsWith(".")) &&
                (((DiscardNoMedia) && (!new File(Path + "/.nomedia").exists())) ||
                        (!DiscardNoMedia))) {
            // listFiles returns null for unreadable paths or non-directories, so that folder is
            // skipped.
            File[] Files = new File(Path).listFiles();
            if (Files != null) {
                for (File fil : Files) {
                    // The extension is compared with its leading dot, for example ".mp3".
                    String ext = Utility.GetExtension(fil.getName(), true);
                    // Extensions accepted on every version: mp3, mid, ogg, mp4, m4a, 3gp and wav.
                    // flac, aac and wma are accepted only on SDK 12 and later.
                    if ((fil.isFile()) &&
                            (
                                    (ext.equalsIgnoreCase(".mp3")) ||
                                            (ext.equalsIgnoreCase(".mid")) ||
                                            (ext.equalsIgnoreCase(".ogg")) ||
                                            (ext.equalsIgnoreCase(".mp4")) ||
                                            (ext.equalsIgnoreCase(".m4a")) ||
                                            (ext.equalsIgnoreCase(".3gp")) ||
                                            (ext.equalsIgnoreCase(".wav")) ||
                                            ((Build.VERSION.SDK_INT >= 12) &&
                                                    (
                                                            (ext.equalsIgnoreCase(".flac")) ||
                                                                    (ext.equalsIgnoreCase(".aac")) ||
                                                                    (ext.equalsIgnoreCase(".wma"))
                                                    )
                                            )
                            )
                            ) {
                        if ((AddDuplicates) ||
                                ((!AddDuplicates) &&
                                        (!ExistFileInPlaylist(fil.getAbsolutePath())))) {
                            SongsList.add(new MusicFile(getApplicationContext(), fil.getAbsolutePath()));
                        }
                    } else if ((Recursive) && (fil.isDirectory()))
                        addSongsFromFolder(fil.getAbsolutePath(), Recursive, false, AddDuplicates, DiscardNoMedia);
                }
            }
        }

        // A sort by folder on a list that was empty before the scan gives folder-grouped order.
        // Otherwise new songs stay at the end.
        if (FirstFolder) {
            if (!SongsListItems)
                sortSongsByFolder();
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Appends every playlist file in turn through loadPlaylistFile with ClearSongsList false. That
     * call also saves and refreshes after each file, before the final sort check.
     */
    public void addSongsFromPlaylist(ArrayList<String> Files) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "addSongsFromPlaylist");

        if (SongsList == null)
            SongsList = new ArrayList<MusicFile>();

        boolean SongsListItems = (SongsList.size() > 0);

        for (String File : Files)
            loadPlaylistFile(File, false);

        if (!SongsListItems)
            sortSongsByFolder();

        savePlaylist(DefaultPlaylist);
        updatePlaylistInfo(true);
    }

    /**
     * Removes one position and then finds the current song again by path. Example: [A, B, C] with
     * current 2 (C); removing 0 gives [B, C] and FindSong(C) gives 1. If the current song itself
     * is removed, the index becomes -1 unless the same path appears elsewhere. UpdateAllViews
     * false lets changePosSong skip the full refresh.
     */
    public void removeSong(int SongPosition, boolean UpdateAllViews, boolean StopCurrentRemovedSong) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "removeSong: " + SongPosition);

        if ((SongsList != null) && (SongsList.size() > 0) && (SongPosition > -1)) {
            // Stops before removing, so StopSong still sees the old current index.
            if ((StopCurrentRemovedSong) && (SongPosition == mCurrentSong))
                StopSong();

            // The path is taken before removal, because positions shift afterwards.
            String filePath = "";
            if (mCurrentSong > -1)
                filePath = SongsList.get(mCurrentSong).FilePath;

            SongsList.remove(SongPosition);

            if (!filePath.equalsIgnoreCase(""))
                setCurrentSong(FindSong(filePath));
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(UpdateAllViews);
        }
    }

    /**
     * Drops every song in the chosen song's folder, comparing folder paths without case. Only
     * songs with a non-null FolderPath different from the chosen one are kept. If the current song
     * was among those removed, playback stops and the index becomes -1.
     */
    public void removeSongSameFolder(int SongPosition) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "removeSongSameFolder: " + SongPosition);

        if ((SongsList != null) && (SongsList.size() > 0) && (SongPosition > -1)) {
            String filePath = "";
            if (mCurrentSong > -1)
                filePath = SongsList.get(mCurrentSong).FilePath;

            String folderPath = SongsList.get(SongPosition).FolderPath;

            ArrayList<MusicFile> NewSongsList = new ArrayList<MusicFile>();
            for (MusicFile Song : SongsList)
                if ((folderPath != null) && (Song.FolderPath != null) && (!folderPath.equalsIgnoreCase(Song.FolderPath)))
                    NewSongsList.add(Song);

            SongsList.clear();
            for (MusicFile Song : NewSongsList)
                SongsList.add(Song);

            // StopSong runs before setCurrentSong(-1), because it does nothing without a current
            // index.
            int CurSong = -1;
            if (!filePath.equalsIgnoreCase(""))
                CurSong = FindSong(filePath);
            if (CurSong == -1)
                StopSong();
            setCurrentSong(CurSong);

            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Does nothing on a list that is already empty or null.
     */
    public void removeAllSongs() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "removeAllSongs");

        if ((SongsList != null) && (SongsList.size() > 0)) {
            // Must come before clear: StopSong needs a non-empty list and a current index to stop
            // the player.
            StopSong();
            SongsList.clear();
            setCurrentSong(-1);
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Keeps only songs whose file still exists and whose recorded Dimension is positive, then
     * finds the current song again by path (-1 if it was removed). Playback of a removed current
     * song is not stopped here.
     */
    public void removeMissedCorruptSongs() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "removeMissedCorruptSongs");

        if ((SongsList != null) && (SongsList.size() > 0)) {
            String filePath = "";
            if (mCurrentSong > -1)
                filePath = SongsList.get(mCurrentSong).FilePath;

            ArrayList<MusicFile> NewSongsList = new ArrayList<MusicFile>();
            for (MusicFile Song : SongsList)
                if ((Song.FilePath != null) && (new File(Song.FilePath).exists()) && (Song.Dimension != null) && (Song.Dimension > 0))
                    NewSongsList.add(Song);

            SongsList.clear();
            for (MusicFile Song : NewSongsList)
                SongsList.add(Song);

            if (!filePath.equalsIgnoreCase(""))
                setCurrentSong(FindSong(filePath));
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Keeps the first entry of each path, comparing without case: [a.mp3, B.mp3, A.MP3] becomes
     * [a.mp3, B.mp3]. Each song is checked against those already kept, so the cost grows with the
     * square of the list size.
     */
    public void removeDoubleSongs() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "removeDoubleSongs");

        if ((SongsList != null) && (SongsList.size() > 0)) {
            String filePath = "";
            if (mCurrentSong > -1)
                filePath = SongsList.get(mCurrentSong).FilePath;

            ArrayList<MusicFile> NewSongsList = new ArrayList<MusicFile>();
            Boolean DoubleFound;
            for (MusicFile Song : SongsList) {
                DoubleFound = false;
                for (MusicFile NewSong : NewSongsList) {
                    if (Song.FilePath.equalsIgnoreCase(NewSong.FilePath)) {
                        DoubleFound = true;
                        break;
                    }
                }
                if (!DoubleFound)
                    NewSongsList.add(Song);
            }

            SongsList.clear();
            for (MusicFile Song : NewSongsList)
                SongsList.add(Song);

            if (!filePath.equalsIgnoreCase(""))
                setCurrentSong(FindSong(filePath));
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Deletes the audio file from storage, not only the playlist entry. The song is stopped first
     * if it is the current one, and removeSong then drops the entry and refreshes.
     */
    public void deleteSong(int SongPosition) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "deleteSong: " + SongPosition);

        if ((SongsList != null) && (SongsList.size() > 0) && (SongPosition > -1)) {
            if (SongPosition == mCurrentSong)
                StopSong();
            File songFilePath = new File(SongsList.get(SongPosition).FilePath);
            if (songFilePath.exists())
                songFilePath.delete();
            removeSong(SongPosition, true, true);
        }
    }

    /**
     * Moves an entry by inserting it at NewSongPosition and then removing the old slot. Example:
     * [A, B, C, D] moving 3 to 1 inserts to give [A, D, B, C, D]; the old slot has shifted to 4,
     * so removing 4 gives [A, D, B, C]. If D was current, the index is first raised to 4 so that
     * removeSong finds D by path at 1.
     */
    public void changePosSong(int SongPosition, int NewSongPosition) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "changePosSong: " + SongPosition + ", " + NewSongPosition);

        if ((SongsList != null) && (SongsList.size() > 0) && (SongPosition > -1) && (NewSongPosition > -1) && (SongPosition != NewSongPosition)) {
            if (getCurrentSong() >= 0)
                if (getCurrentSong() >= NewSongPosition)
                    setCurrentSong(getCurrentSong() + 1);
                else if (getCurrentSong() == SongPosition)
                    setCurrentSong(NewSongPosition);
            // The same MusicFile object sits in two slots until one is removed just below.
            SongsList.add(NewSongPosition, SongsList.get(SongPosition));
            if (SongPosition > NewSongPosition)
                removeSong(SongPosition + 1, false, false);
            else if (SongPosition < NewSongPosition)
                removeSong(SongPosition, false, false);
            // The removal above passes UpdateAllViews false, so the list view is told here that
            // its data changed.
            if (MusicPlayerAdapter != null)
                MusicPlayerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads one playlist file, chosen by extension without case. ".mpp" lines are "path|duration",
     * where "null" means unknown. ".plc" takes the second "|" field, ".pls" takes lines starting
     * with "file" and the text after "=", and ".m3u" takes every line not starting with "#". Read
     * errors are swallowed, so songs read before the error stay in the list. The result is always
     * saved as the default playlist.
     */
    public void loadPlaylistFile(String FilePL, Boolean ClearSongsList) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "loadPlaylistFile: " + FilePL);

        if (SongsList == null)
            SongsList = new ArrayList<MusicFile>();

        // With ClearSongsList the songs read follow the old ones, which are dropped once the
        // current song is found again among the songs read
        int OldSongs = 0;
        // With ClearSongsList but an empty list, OldSongs stays 0 and the current index is kept as
        // it is. onCreate relies on this.
        if (ClearSongsList)
            OldSongs = SongsList.size();

        // LETTURA MPP
        if (FilePL.toLowerCase().endsWith(".mpp")) {
            File MPP = new File(FilePL);
            if (MPP.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(MPP));
                    String line;
                    while ((line = br.readLine()) != null) {
                        String[] lineSplit = line.split("\\|");
                        if (lineSplit.length > 1) {
                            // "null" is what savePlaylist writes for an unknown duration.
                            // Long.decode also accepts hex and octal forms.
                            if (lineSplit[1].equalsIgnoreCase("null"))
                                SongsList.add(new MusicFile(getApplicationContext(), lineSplit[0], null));
                            else
                                SongsList.add(new MusicFile(getApplicationContext(), lineSplit[0], Long.decode(lineSplit[1])));
                        }
                    }
                    br.close();

                } catch (Exception exp) {
                }
            }
        }
        // LETTURA PLC
        else if (FilePL.toLowerCase().endsWith(".plc")) {
            File PLC = new File(FilePL);
            if (PLC.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(PLC));
                    String line;
                    while ((line = br.readLine()) != null) {
                        String[] lineSplit = line.split("\\|");
                        if (lineSplit.length > 1)
                            SongsList.add(new MusicFile(getApplicationContext(), lineSplit[1], null));
                    }
                    br.close();

                } catch (Exception exp) {
                }
            }
        }
        // LETTURA PLS
        else if (FilePL.toLowerCase().endsWith(".pls")) {
            File PLS = new File(FilePL);
            if (PLS.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(PLS));
                    String line;
                    while ((line = br.readLine()) != null) {
                        String[] lineSplit = line.split("=");
                        if ((lineSplit.length > 1) && (line.toLowerCase().startsWith("file")))
                            SongsList.add(new MusicFile(getApplicationContext(), lineSplit[1], null));
                    }
                    br.close();

                } catch (Exception exp) {
                }
            }
        }
        // LETTURA M3U
        else if (FilePL.toLowerCase().endsWith(".m3u")) {
            File M3U = new File(FilePL);
            if (M3U.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(M3U));
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (!line.toLowerCase().startsWith("#"))
                            SongsList.add(new MusicFile(getApplicationContext(), line, null));
                    }
                    br.close();

                } catch (Exception exp) {
                }
            }
        }

        // Finds the current song among the newly read entries. Example: old list [A, B, C] with
        // current 1 (B), and the file adds [C, B, D] at 3 to 5. B is found at 4, so the new index
        // is 4 - 3 = 1. If B is not found, StopSong runs while the old index is still valid, and
        // the index becomes -1.
        if (OldSongs > 0) {
            int CurSong = -1;
            if (mCurrentSong > -1) {
                String filePath = SongsList.get(mCurrentSong).FilePath;
                for (int x = OldSongs; (x < SongsList.size()) && (CurSong == -1); x++)
                    if (SongsList.get(x).FilePath.equalsIgnoreCase(filePath))
                        CurSong = x - OldSongs;
                if (CurSong == -1)
                    StopSong();
            }
            // Removes the old songs in one step, and the new songs move to index 0.
            SongsList.subList(0, OldSongs).clear();
            setCurrentSong(CurSong);
        }

        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "loadPlaylistFile: SongsList " + SongsList.size());

        // Also rewrites the default playlist when that same file was just loaded.
        savePlaylist(DefaultPlaylist);
        updatePlaylistInfo(true);
    }

    /**
     * Overwrites the file with one "path|duration" line per song; a null duration is written as
     * "null", which loadPlaylistFile reads back as unknown. Any failure, including a null
     * SongsList, is silently ignored and leaves the file as it was or partly written.
     */
    public void savePlaylist(String FileMPP) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "savePlaylist: " + FileMPP);
        try {
            FileWriter outFile = new FileWriter(FileMPP);
            PrintWriter out = new PrintWriter(outFile);
            for (MusicFile Song : SongsList)
                out.println(Song.FilePath + "|" + Song.DurationMillis);
            out.flush();
            out.close();
            outFile.close();
        } catch (Exception e) {
        }
    }

    /**
     * Ascending case-insensitive order by full path. Entries with a null path sort before the
     * others.
     */
    Comparator<MusicFile> compFilePath = new Comparator<MusicFile>() {
        public int compare(MusicFile object1, MusicFile object2) {
            int ret = 0;
            if (((object1 == null) && (object2 == null)) ||
                    ((object1.FilePath == null) && (object2.FilePath == null)))
                ret = 0;
            else if (((object1 != null) && (object2 == null)) ||
                    ((object1.FilePath != null) && (object2.FilePath == null)))
                ret = +1;
            else if (((object1 == null) && (object2 != null)) ||
                    ((object1.FilePath == null) && (object2.FilePath != null)))
                ret = -1;
            else
                ret = object1.FilePath.compareToIgnoreCase(object2.FilePath);

            return ret;
        }
    };

    /**
     * Reverses only the final path comparison, so entries with a null path still sort first.
     */
    Comparator<MusicFile> compFilePathDesc = new Comparator<MusicFile>() {
        public int compare(MusicFile object1, MusicFile object2) {
            int ret = 0;
            if (((object1 == null) && (object2 == null)) ||
                    ((object1.FilePath == null) && (object2.FilePath == null)))
                ret = 0;
            else if (((object1 != null) && (object2 == null)) ||
                    ((object1.FilePath != null) && (object2.FilePath == null)))
                ret = +1;
            else if (((object1 == null) && (object2 != null)) ||
                    ((object1.FilePath == null) && (object2.FilePath != null)))
                ret = -1;
            else
                ret = object2.FilePath.compareToIgnoreCase(object1.FilePath);

            return ret;
        }
    };

    /**
     * Two sorts in a row: by path, then by folder. Collections.sort is stable, so songs in the
     * same folder keep their path order from the first sort. Example: /b/1, /a/2, /a/1 become
     * /a/1, /a/2, /b/1. The current song is then found again by path.
     */
    public void sortSongsByFolder() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "sortSongsByFolder");
        if (SongsList != null) {
            String filePath = "";
            if (mCurrentSong > -1)
                filePath = SongsList.get(mCurrentSong).FilePath;
            Collections.sort(SongsList, compFilePath);
            Collections.sort(SongsList, compFolder);
            if (!filePath.equalsIgnoreCase(""))
                setCurrentSong(FindSong(filePath));
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Ascending case-insensitive order by folder path. Null folders sort first.
     */
    Comparator<MusicFile> compFolder = new Comparator<MusicFile>() {
        public int compare(MusicFile object1, MusicFile object2) {
            int ret = 0;
            if (((object1 == null) && (object2 == null)) ||
                    ((object1.FolderPath == null) && (object2.FolderPath == null)))
                ret = 0;
            else if (((object1 != null) && (object2 == null)) ||
                    ((object1.FolderPath != null) && (object2.FolderPath == null)))
                ret = +1;
            else if (((object1 == null) && (object2 != null)) ||
                    ((object1.FolderPath == null) && (object2.FolderPath != null)))
                ret = -1;
            else
                ret = object1.FolderPath.compareToIgnoreCase(object2.FolderPath);

            return ret;
        }
    };

    /**
     * Descending folder order. Null handling is the same as in compFolder.
     */
    Comparator<MusicFile> compFolderDesc = new Comparator<MusicFile>() {
        public int compare(MusicFile object1, MusicFile object2) {
            int ret = 0;
            if (((object1 == null) && (object2 == null)) ||
                    ((object1.FolderPath == null) && (object2.FolderPath == null)))
                ret = 0;
            else if (((object1 != null) && (object2 == null)) ||
                    ((object1.FolderPath != null) && (object2.FolderPath == null)))
                ret = +1;
            else if (((object1 == null) && (object2 != null)) ||
                    ((object1.FolderPath == null) && (object2.FolderPath != null)))
                ret = -1;
            else
                ret = object2.FolderPath.compareToIgnoreCase(object1.FolderPath);

            return ret;
        }
    };

    /**
     * Single sort by file name without case. Songs with the same name keep their earlier relative
     * order.
     */
    public void sortSongsByFileName() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "sortSongsByFileName");
        if (SongsList != null) {
            String filePath = "";
            if (mCurrentSong > -1)
                filePath = SongsList.get(mCurrentSong).FilePath;
            Collections.sort(SongsList, compFileName);
            if (!filePath.equalsIgnoreCase(""))
                setCurrentSong(FindSong(filePath));
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Ascending case-insensitive order by FileName. Null names sort first.
     */
    Comparator<MusicFile> compFileName = new Comparator<MusicFile>() {
        public int compare(MusicFile object1, MusicFile object2) {
            int ret = 0;
            if (((object1 == null) && (object2 == null)) ||
                    ((object1.FileName == null) && (object2.FileName == null)))
                ret = 0;
            else if (((object1 != null) && (object2 == null)) ||
                    ((object1.FileName != null) && (object2.FileName == null)))
                ret = +1;
            else if (((object1 == null) && (object2 != null)) ||
                    ((object1.FileName == null) && (object2.FileName != null)))
                ret = -1;
            else
                ret = object1.FileName.compareToIgnoreCase(object2.FileName);

            return ret;
        }
    };

    /**
     * Descending FileName order. Null names still sort first.
     */
    Comparator<MusicFile> compFileNameDesc = new Comparator<MusicFile>() {
        public int compare(MusicFile object1, MusicFile object2) {
            int ret = 0;
            if (((object1 == null) && (object2 == null)) ||
                    ((object1.FileName == null) && (object2.FileName == null)))
                ret = 0;
            else if (((object1 != null) && (object2 == null)) ||
                    ((object1.FileName != null) && (object2.FileName == null)))
                ret = +1;
            else if (((object1 == null) && (object2 != null)) ||
                    ((object1.FileName == null) && (object2.FileName != null)))
                ret = -1;
            else
                ret = object2.FileName.compareToIgnoreCase(object1.FileName);

            return ret;
        }
    };

    /**
     * Oldest modification date first. The current song is found again by path afterwards.
     */
    public void sortSongsByDate() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "sortSongsByDate");
        if (SongsList != null) {
            String filePath = "";
            if (mCurrentSong > -1)
                filePath = SongsList.get(mCurrentSong).FilePath;
            Collections.sort(SongsList, compDate);
            if (!filePath.equalsIgnoreCase(""))
                setCurrentSong(FindSong(filePath));
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Compares the millisecond values with > and == instead of returning a cast difference, which
     * could overflow int for dates far apart.
     */
    Comparator<MusicFile> compDate = new Comparator<MusicFile>() {
        public int compare(MusicFile object1, MusicFile object2) {
            int ret = 0;
            if (((object1 == null) && (object2 == null)) ||
                    ((object1.ModifiedDate == null) && (object2.ModifiedDate == null)))
                ret = 0;
            else if (((object1 != null) && (object2 == null)) ||
                    ((object1.ModifiedDate != null) && (object2.ModifiedDate == null)))
                ret = +1;
            else if (((object1 == null) && (object2 != null)) ||
                    ((object1.ModifiedDate == null) && (object2.ModifiedDate != null)))
                ret = -1;
            else {
                if (object2.ModifiedDate.getTime() > object1.ModifiedDate.getTime())
                    ret = -1;
                else if (object2.ModifiedDate.getTime() == object1.ModifiedDate.getTime())
                    ret = 0;
                else
                    ret = +1;
            }

            return ret;
        }
    };

    /**
     * Newest first. Songs without a date still sort before dated ones.
     */
    Comparator<MusicFile> compDateDesc = new Comparator<MusicFile>() {
        public int compare(MusicFile object1, MusicFile object2) {
            int ret = 0;
            if (((object1 == null) && (object2 == null)) ||
                    ((object1.ModifiedDate == null) && (object2.ModifiedDate == null)))
                ret = 0;
            else if (((object1 != null) && (object2 == null)) ||
                    ((object1.ModifiedDate != null) && (object2.ModifiedDate == null)))
                ret = +1;
            else if (((object1 == null) && (object2 != null)) ||
                    ((object1.ModifiedDate == null) && (object2.ModifiedDate != null)))
                ret = -1;
            else {
                if (object1.ModifiedDate.getTime() > object2.ModifiedDate.getTime())
                    ret = -1;
                else if (object1.ModifiedDate.getTime() == object2.ModifiedDate.getTime())
                    ret = 0;
                else
                    ret = +1;
            }

            return ret;
        }
    };

    /**
     * Reverses the current order in place, whatever sort produced it.
     */
    public void sortReverse() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "sortReverse");
        if (SongsList != null) {
            String filePath = "";
            if (mCurrentSong > -1)
                filePath = SongsList.get(mCurrentSong).FilePath;
            Collections.reverse(SongsList);
            if (!filePath.equalsIgnoreCase(""))
                setCurrentSong(FindSong(filePath));
            savePlaylist(DefaultPlaylist);
            updatePlaylistInfo(true);
        }
    }

    /**
     * Cyclic search over file and folder names, matching without case. Each call with the same
     * text resumes after LastFounded. When nothing is found past the last match, the search starts
     * again from the top once. Example: matches at 3 and 7, so successive calls land on 3, 7, 3.
     * Empty or null text clears the search state and scrolls back to the current song.
     */
    public void quickSearch(String textSearch) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "quickSearch: " + textSearch);

        boolean Found = false;
        if ((textSearch == null) || (textSearch.equals(""))) {
            LastSearch = "";
            LastFounded = -1;
            // Scrolls only when the target is at the first or last visible row or outside them,
            // keeping a one-row margin at each edge.
            if ((mCurrentSong > -1) && (Playlist != null) && ((Playlist.getFirstVisiblePosition() + 1 > mCurrentSong) || (Playlist.getLastVisiblePosition() - 1 < mCurrentSong)))
                Playlist.postDelayed(new Runnable() {
                    public void run() {
                        if ((Playlist != null) && (mCurrentSong > -1))
                            Playlist.setSelectionFromTop(mCurrentSong, Math.min(Utility.getWidth(getApplicationContext()), Utility.getHeight(getApplicationContext())) / 4);
                    }
                }, 1);
            if (MusicPlayerAdapter != null)
                MusicPlayerAdapter.notifyDataSetChanged();
        } else {
            // New text resets the position, so the scan starts at index 0.
            if ((LastSearch == null) || (!LastSearch.equalsIgnoreCase(textSearch))) {
                LastSearch = textSearch;
                LastFounded = -1;
            }
            if (SongsList != null) {
                for (int x = LastFounded + 1; x < SongsList.size(); x++) {
                    MusicFile Song = SongsList.get(x);
                    if (((Song != null) && (Song.FileName != null) && (Song.FileName.toLowerCase().contains(textSearch.toLowerCase()))) ||
                            ((Song != null) && (Song.FolderName != null) && (Song.FolderName.toLowerCase().contains(textSearch.toLowerCase())))) {
                        Found = true;
                        LastFounded = x;
                        if ((Playlist != null) && ((Playlist.getFirstVisiblePosition() + 1 > LastFounded) || (Playlist.getLastVisiblePosition() - 1 < LastFounded)))
                            Playlist.postDelayed(new Runnable() {
                                public void run() {
                                    if ((Playlist != null) && (LastFounded > -1))
                                        Playlist.setSelectionFromTop(LastFounded, Math.min(Utility.getWidth(getApplicationContext()), Utility.getHeight(getApplicationContext())) / 4);
                                }
                            }, 1);
                        if (MusicPlayerAdapter != null)
                            MusicPlayerAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            // Nothing found after the last match: restart from the top
            if ((LastFounded > -1) && (!Found)) {
                LastFounded = -1;
                // LastFounded is -1 now, so this call scans from the start. If it also finds
                // nothing, LastFounded stays -1 and the recursion ends.
                quickSearch(textSearch);
            }
        }
    }

    /**
     * Rebuilds PlaylistInfoText from the sums of the known durations and sizes, then refreshes the
     * views. The time part is left out when no duration is known, giving "Playlist: 3 - <size>"
     * instead of "Playlist: 3 - <time> - <size>".
     */
    public void updatePlaylistInfo(boolean UpdateAllViews) {
        if ((SongsList != null) && (SongsList.size() > 0)) {
            PlaylistTotTime = 0;
            PlaylistTotDimension = 0;
            for (MusicFile Music : SongsList) {
                if (Music.DurationMillis != null)
                    PlaylistTotTime += Music.DurationMillis;
                if (Music.Dimension != null)
                    PlaylistTotDimension += Music.Dimension;
            }
            PlaylistInfoText = "Playlist: " + SongsList.size() + " - ";
            if (PlaylistTotTime > 0)
                PlaylistInfoText += Utility.MillisToTime(PlaylistTotTime) + " - ";
            PlaylistInfoText += Utility.GetDimensione(PlaylistTotDimension, true, 2, false, false);
        } else
            PlaylistInfoText = getResources().getString(R.string.music_player_playlist_empty);
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "updatePlaylistInfo: " + PlaylistInfoText);

        UpdateViewsActivity(UpdateAllViews);
    }

    /**
     * The same path may be queued more than once. Each change is saved at once and the queue
     * numbers are recomputed.
     */
    public void addSongToQueue(String filePath) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "addSongToQueue: " + filePath);

        if (QueueList == null)
            QueueList = new ArrayList<String>();

        QueueList.add(filePath);

        saveQueueList();
        refreshQueuePositions();
    }

    /**
     * Removes by queue position. Positions at or past the end are ignored.
     */
    public void removeFromQueue(int QueuePosition) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "removeFromQueue: " + QueuePosition);

        if ((QueueList != null) && (QueuePosition < QueueList.size())) {
            QueueList.remove(QueuePosition);

            saveQueueList();
            refreshQueuePositions();
        }
    }

    /**
     * Removes only the first matching entry. The break right after the removal stops the for-each
     * loop before it steps over the changed list, which would throw
     * ConcurrentModificationException.
     */
    public void removeSongFromQueue(String filePath) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "removeSongFromQueue: " + filePath);

        if (QueueList != null) {
            for (String str : QueueList) {
                if (str.equalsIgnoreCase(filePath)) {
                    QueueList.remove(str);

                    saveQueueList();
                    refreshQueuePositions();
                    break;
                }
            }
        }
    }

    /**
     * Empties the queue, saves the empty string and clears every song's queue number.
     */
    public void removeQueueList() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "removeQueueList");

        if (QueueList != null) {
            QueueList.clear();
            saveQueueList();
            refreshQueuePositions();
        }
    }

    /**
     * Splits the stored "a|b|" string. String.split drops trailing empty parts, so the final "|"
     * adds no empty entry. An empty stored value leaves QueueList as it is, which stays null until
     * the first addSongToQueue.
     */
    public void loadQueueList() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "loadQueueList");

        String Queue = Prefs.getString("QueueList", "");
        if (!Queue.equalsIgnoreCase("")) {
            if (QueueList == null)
                QueueList = new ArrayList<String>();
            QueueList.clear();

            // Paths are added as stored. A queued path that is no longer in the playlist stays in
            // the queue.
            for (String filePath : Queue.split("\\|")) {
                QueueList.add(filePath);
            }
            refreshQueuePositions();
        }
    }

    /**
     * Each path is followed by "|", so two entries give "a|b|". A null QueueList writes nothing.
     */
    public void saveQueueList() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "saveQueueList");

        if (QueueList != null) {
            String Queue = "";
            for (String filePath : QueueList)
                Queue += filePath + "|";

            editor.putString("QueueList", Queue);
            editor.commit();
        }
    }

    /**
     * Case-insensitive membership test on queued paths.
     */
    public Boolean existInQueue(String filePath) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "existInQueue: " + filePath);

        Boolean ret = false;
        if (QueueList != null) {
            for (String str : QueueList) {
                if (str.equalsIgnoreCase(filePath)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Sets QueuePos on each song: 0 for not queued, otherwise its 1-based place in the queue.
     * Queued paths missing from the playlist use no number, so for the queue [X, Y] with X absent,
     * Y gets 1. If a path appears twice in the playlist, only its first entry is numbered.
     */
    public void refreshQueuePositions() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "refreshQueuePositions");

        if (SongsList != null) {
            for (MusicFile Song : SongsList)
                Song.QueuePos = 0;
            if (QueueList != null) {
                int Pos = 1;
                for (String filePath : QueueList) {
                    for (MusicFile Song : SongsList) {
                        if (Song.FilePath.equalsIgnoreCase(filePath)) {
                            Song.QueuePos = Pos;
                            Pos++;
                            break;
                        }
                    }
                }
            }
            if (MusicPlayerAdapter != null)
                MusicPlayerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts from an empty list every time, then splits the stored value the same way
     * loadQueueList does. The list is non-null afterwards even when nothing was stored.
     */
    public void loadPrevList() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "loadPrevList");

        resetPrevList();

        String strPrev = Prefs.getString("PrevList", "");
        if (!strPrev.equalsIgnoreCase("")) {
            if (PrevList == null)
                PrevList = new ArrayList<String>();
            PrevList.clear();
            for (String filePath : strPrev.split("\\|"))
                PrevList.add(filePath);
        }
    }

    /**
     * Saves only the newest 20 entries, while the list in memory keeps growing. With 25 entries,
     * indexes 5 to 24 are written.
     */
    public void savePrevList() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "savePrevList");
        if (PrevList != null) {
            String strPrev = "";
            int x = 0;
            if (PrevList.size() > 20)
                x = PrevList.size() - 20;
            for (; x < PrevList.size(); x++)
                strPrev += PrevList.get(x) + "|";
            editor.putString("PrevList", strPrev);
            editor.commit();
        }
    }

    /**
     * Skips the entry when there is no current song, when it repeats the newest entry, or when its
     * file no longer exists. Calling this twice for the same song therefore adds it once. PrevList
     * must be non-null, which loadPrevList ensures from onCreate.
     */
    public void addCurrentSongToPrevList() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "addCurrentSongToPrevList: " + mCurrentSong);

        if ((mCurrentSong > -1) && (mCurrentSong < SongsList.size()) && ((PrevList.size() == 0) || ((PrevList.size() > 0) && (!PrevList.get(PrevList.size() - 1).equalsIgnoreCase(SongsList.get(mCurrentSong).FilePath)))) && (new File(SongsList.get(mCurrentSong).FilePath).exists())) {
            PrevList.add(SongsList.get(mCurrentSong).FilePath);
            savePrevList();
        }
    }

    /**
     * Keeps the same list object and only empties it. The stored "PrevList" preference is left
     * unchanged.
     */
    public void resetPrevList() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "resetPrevList");

        if (PrevList == null)
            PrevList = new ArrayList<String>();
        PrevList.clear();
    }

    /**
     * Reports playing even while the player is not, whenever "MpState" contains "Play", "Next" or
     * "Prev". That covers the gap between PlaySong's prepareAsync and onPrepared, and pending
     * commands. "GoPlayExecuting" and "Next" count as playing, while "Pause", "Stop" and "GoPause"
     * do not.
     */
    public boolean isPlaying() {
        boolean ret = false;
        if (mPlayer != null)
            ret = mPlayer.isPlaying();

        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((!ret) && (Prefs != null))
            if ((Prefs.getString("MpState", "Stop").contains("Play")) || (Prefs.getString("MpState", "Stop").contains("Next")) || (Prefs.getString("MpState", "Stop").contains("Prev")))
                ret = true;
            else
                ret = false;

        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "isPlaying: " + ret);
        return ret;
    }

    /**
     * True from onPrepared until StopSong, including while paused.
     */
    public boolean isSongEnabled() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "isSongEnabled: " + SongEnabled);
        return SongEnabled;
    }

    /**
     * A song counts as paused only with a stored position above 0, so a pause at exactly 0 ms
     * reads as not paused.
     */
    public boolean isPaused() {
        int CurrentSongPaused = getCurrentSongPaused();
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "isPaused: " + (CurrentSongPaused > 0));
        return (CurrentSongPaused > 0);
    }

    //endregion

    //region Activity Methods
    public void LoadSongTags(final int SongPosition, final boolean forceLoadTags, final String UrlNewCoverImage) {
        // Loads a song's tags when they are not loaded yet or when forced, and may start one
        // background cover download. The download uses UrlNewCoverImage when it is non-empty, or
        // else an online image search when "searchcoversonline" is on. UrlNewCoverImage must not
        // be null; callers pass "" for none. Finally, if the current song had no duration before
        // LoadTags and has one now, the playlist is saved.
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "LoadSongTags: SongPosition=" + SongPosition + " - forceLoadTags=" + forceLoadTags + " - UrlNewCoverImage=" + UrlNewCoverImage);

        if ((SongsList != null) && (SongsList.size() > 0) && (SongPosition > -1)) {
            MusicFile Song = SongsList.get(SongPosition);
            // Read before LoadTags, which may fill in DurationMillis.
            final Boolean ReSaveDefaultPlaylist = (Song.DurationMillis == null);
            if ((!Song.TagsLoaded) || (forceLoadTags)) {
                Song.LoadTags();
                // A new download starts only if none is running, and only if the song has no cover
                // or an explicit URL was given.
                if ((!CoverDownloading) && ((Song.Cover == null) || (!UrlNewCoverImage.equalsIgnoreCase("")))) {
                    if (CoverLoading != null)
                        CoverLoading.setVisibility(View.GONE);
                    File fld = new File(CacheFolder);
                    if (!fld.exists())
                        fld.mkdirs();
                    if ((Prefs.getBoolean("searchcoversonline", false)) || (!UrlNewCoverImage.equalsIgnoreCase(""))) {
                        // The spinner is shown only when the oscilloscope is off and the playlist
                        // is not in portrait. In portrait it stays hidden.
                        if ((!Prefs.getBoolean("ShowOscilloscope", false)) && (CoverLoading != null))
                            if (PlaylistInPortrait())
                                CoverLoading.setVisibility(View.GONE);
                            else
                                CoverLoading.setVisibility(View.VISIBLE);

                        Runnable runnable = new Runnable() {
                            public void run() {
                                // CoverDownloading, set before this thread starts, blocks any
                                // other download from starting until this one ends.
                                if ((SongsList != null) && (SongsList.size() > 0) && (SongPosition > -1)) {
                                    // The song is fetched again on this thread by position. The
                                    // list may have changed since the thread was started.
                                    MusicFile Song = SongsList.get(SongPosition);
                                    ArrayList<String> Covers = new ArrayList<String>();
                                    if (UrlNewCoverImage.equalsIgnoreCase("")) {
                                        String TextSearch = Song.getSongTextSearch(Prefs);
                                        // Asks the image search helper for up to 10 results with
                                        // the "medium" size argument. If it returns an empty list,
                                        // it retries once with an empty size argument. A null
                                        // result skips the download.
                                        Covers = Utility.GoogleSearchImages(getApplicationContext(), TextSearch, 10, "medium", "i");
                                        if ((Covers != null) && (Covers.size() == 0))
                                            Covers = Utility.GoogleSearchImages(getApplicationContext(), TextSearch, 10, "", "i");
                                    } else
                                        Covers.add(UrlNewCoverImage);
                                    if ((Covers != null) && (Covers.size() > 0)) {
                                        // Downloads go to a "_tmp" file, so the cached cover is
                                        // replaced only once a non-empty download exists.
                                        File CoverTemp = new File(Song.CacheCoverFile.getAbsolutePath() + "_tmp");
                                        boolean CoverChanged = false;
                                        // Tries candidates in order until one decodes. A file that
                                        // downloads but fails to decode is deleted from the cache,
                                        // and the next URL is tried.
                                        for (int x = 0; x < Covers.size(); x++) {
                                            if (CoverTemp.exists())
                                                CoverTemp.delete();
                                            Utility.DownloadFile(getApplicationContext(), Covers.get(x), CoverTemp.getAbsolutePath(), true);
                                            if ((CoverTemp.exists()) && (CoverTemp.length() > 0)) {
                                                if (Song.CacheCoverFile.exists())
                                                    Song.CacheCoverFile.delete();
                                                CoverTemp.renameTo(Song.CacheCoverFile);
                                                Song.DrawCover(Song.CacheCoverFile.getAbsolutePath());
                                                if (Song.Cover != null) {
                                                    CoverChanged = true;
                                                    break;
                                                } else {
                                                    if (Song.CacheCoverFile.exists())
                                                        Song.CacheCoverFile.delete();
                                                }
                                            }
                                        }
                                        if (CoverTemp.exists())
                                            CoverTemp.delete();
                                        // A failure shows a toast only when the user gave an
                                        // explicit URL. Automatic searches fail silently.
                                        if ((!CoverChanged) && (!UrlNewCoverImage.equalsIgnoreCase(""))) {
                                            Message msg = new Message();
                                            msg.obj = getString(R.string.music_player_song_cover_missed_corrupt);
                                            msg.arg1 = Toast.LENGTH_SHORT;
                                            ToastHandler.sendMessage(msg);
                                        }
                                        // Set whenever candidates were tried, even if none worked,
                                        // so the polling loop refreshes the views either way.
                                        CoverUpdate = true;
                                    }
                                }
                                if (CoverLoading != null)
                                    CoverLoadingEnd = true;
                                // Cleared last. The polling loop hides the spinner only once
                                // CoverLoadingEnd is set and this flag is false.
                                CoverDownloading = false;
                            }
                        };
                        // Set before the thread starts, so a second LoadSongTags in the meantime
                        // already sees a download in progress.
                        CoverDownloading = true;
                        new Thread(runnable).start();
                    }
                }
            }

            // Saving here, after a duration was found for the current song, stores it in
            // Default.mpp and adds it to the playlist total.
            if ((Song.DurationMillis != null) && (ReSaveDefaultPlaylist) && (mCurrentSong == SongPosition)) {
                savePlaylist(DefaultPlaylist);
                updatePlaylistInfo(true);
            }
        }
    }

    /**
     * Starts the song at mCurrentSong, treating -1 as 0. An index past the end goes to NextSong,
     * which wraps to 0 in sequential mode. A song whose file is missing or whose size is 0 is
     * either skipped with NextSong or reported with a toast, depending on GoNextIfMissed and on
     * whether the last song in PrevList is itself valid. An empty or null list only clears the
     * index.
     */
    public void PlaySong(boolean GoNextIfMissed) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "PlaySong GoNextIfMissed: " + GoNextIfMissed);

        if ((SongsList != null) && (SongsList.size() > 0)) {
            if (mCurrentSong < 0)
                mCurrentSong = 0;
            if (mCurrentSong >= SongsList.size()) {
                // Does not play index 0 directly: NextSong decides, so queue and shuffle still
                // apply.
                NextSong();
            } else {
                MusicFile Song = SongsList.get(mCurrentSong);
                if (((Song == null) || (new File(Song.FilePath).exists())) && (Song.Dimension != 0)) {
                    // Calls ReleaseMemory on every other song with loaded tags, so only the
                    // current one keeps its cover and tag data.
                    for (int x = 0; x < SongsList.size(); x++)
                        if (mCurrentSong != x) {
                            MusicFile PosSong = SongsList.get(x);
                            if (PosSong.TagsLoaded)
                                PosSong.ReleaseMemory();
                        }
                    // Saves the index, which may have just become 0, to the "CurrentSong"
                    // preference.
                    setCurrentSong(mCurrentSong);
                    try {
                        if (mPlayer != null) {
                            // A used MediaPlayer must be reset before it accepts a new data
                            // source. Stopping first ends the old song at once.
                            if (mPlayer.isPlaying())
                                mPlayer.stop();
                            mPlayer.reset();
                            mPlayer.setDataSource(Song.FilePath);
                            // Returns at once. onPrepared does the start, the duration update and
                            // the wake lock. An exception here is only printed, leaving the song
                            // unstarted and MpState unchanged.
                            mPlayer.prepareAsync();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    MusicFile PrevSongPlayed = null;
                    if ((PrevList != null) && (PrevList.size() > 0)) {
                        int foundSong = FindSong(PrevList.get(PrevList.size() - 1));
                        if (foundSong >= 0)
                            PrevSongPlayed = SongsList.get(foundSong);
                    }
                    // Skips to the next song when GoNextIfMissed is set and either there is no
                    // previous song or the previous song is still valid. Otherwise it shows a
                    // toast and stops. AddFile requests pass false, so a missing file is reported
                    // rather than skipped.
                    if ((GoNextIfMissed) && (PrevSongPlayed == null) ||
                            ((GoNextIfMissed) && ((PrevSongPlayed != null) && (new File(PrevSongPlayed.FilePath).exists()) && (PrevSongPlayed.Dimension != 0))))
                        NextSong();
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_player_song_missed_corrupt) + Song.FilePath, Toast.LENGTH_LONG).show();
                        StopSong();
                    }
                }
            }
        } else
            setCurrentSong(-1);
    }

    /**
     * Toggles play and pause. While isPlaying() is true, including its preference-based answer, it
     * pauses, releases the wake lock, stores the position and updates or closes the notification.
     * Otherwise it resumes with start() when a song was prepared, or marks "Stop" when none was.
     */
    public void PauseSong() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "PauseSong: " + mCurrentSong + " - Playing: " + mPlayer.isPlaying() + " - SongEnabled: " + SongEnabled);
        if ((SongsList != null) && (SongsList.size() > 0)) {
            if (mCurrentSong > -1) {
                // Goes through isPlaying() rather than mPlayer.isPlaying(), so a command that
                // arrives while MpState still reads "Play" is treated as a pause.
                if (isPlaying()) {
                    mPlayer.pause();
                    if (wl != null) {
                        wl.release();
                        wl = null;
                    }
                    editor.putString("MpState", "Pause");
                    editor.commit();
                    updatePlaylistInfo(true);
                    // The stored position lets onPrepared resume here after a restart, and lets
                    // UpdateViewsActivity show it while paused.
                    setCurrentSongPaused(mPlayer.getCurrentPosition());
                    // Reads "NotificationControl", default true, to choose between keeping a
                    // notification with a play icon and removing it. ShowNotification sets this
                    // preference to false.
                    if (Prefs.getBoolean("NotificationControl", true))
                        ShowNotification(SongsList.get(mCurrentSong), true);
                    else
                        CloseNotification();
                    BTUpdate = 0;
                } else {
                    if (mPlayer != null) {
                        if (SongEnabled) {
                            // Resuming with start() continues from where the player is, so the
                            // stored position is cleared and no longer counts as paused.
                            resetCurrentSongPaused();
                            mPlayer.start();
                            if (wl == null) {
                                PowerManager pm = (PowerManager) MusicPlayerService.this.getSystemService(Context.POWER_SERVICE);
                                if (Prefs.getBoolean("screenonduringplay", false))
                                    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, LOG_TAG);
                                else
                                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
                                wl.acquire();
                            }

                            editor.putString("MpState", "Play");
                            editor.commit();
                            updatePlaylistInfo(true);
                            ShowNotification(SongsList.get(mCurrentSong), false);
                            BTUpdate = 0;
                        } else {
                            // No prepared song to resume, so the state becomes "Stop" and
                            // isPlaying's fallback answers false.
                            editor.putString("MpState", "Stop");
                            editor.commit();
                        }
                    }
                }
            }
        } else
            setCurrentSong(-1);
    }

    /**
     * Stops the player, clears the saved pause position so the next play starts at 0, releases the
     * wake lock and ends the notification. With no current song it only sets the index to -1.
     */
    public void StopSong() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "StopSong");
        if ((SongsList != null) && (SongsList.size() > 0) && (mCurrentSong > -1)) {
            resetCurrentSongPaused();
            if (mPlayer != null)
                mPlayer.stop();
            if (wl != null) {
                wl.release();
                wl = null;
            }
            editor.putString("MpState", "Stop");
            editor.commit();
            SongEnabled = false;
            updatePlaylistInfo(true);
            // When the activity is not open, CloseNotification calls stopSelf.
            CloseNotification();
            BTUpdate = 0;
        } else
            setCurrentSong(-1);
    }

    /**
     * Chooses the next index in priority order: queue head, then a shuffle pick, then the next
     * position wrapping to 0. Before that it records the current song in PrevList and sets "Next".
     * Playback starts through PlaySong(true), delayed by the cover animation when that runs.
     */
    public void NextSong() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "NextSong");
        if ((SongsList != null) && (SongsList.size() > 0)) {
            addCurrentSongToPrevList();
            editor.putString("MpState", "Next");
            editor.commit();
            if ((QueueList != null) && (QueueList.size() > 0)) {
                // A queued path no longer in the playlist gives -1, which PlaySong treats as index
                // 0.
                mCurrentSong = FindSong(QueueList.get(0));
                removeFromQueue(0);
            } else if ((Prefs.getBoolean("Shuffle", false)) && (SongsList.size() > 1)) {
                // Shuffle draws a random index different from the current one and rejects songs
                // already in PrevList. After 10 rejected draws, the next draw is taken whatever it
                // is, even the current index. With 3 songs all in history, the 11th draw is used.
                int NewSong = mCurrentSong;
                int timeout = 0;
                while (NewSong == mCurrentSong) {
                    NewSong = rnd.nextInt(SongsList.size());
                    if (timeout == 10)
                        break;
                    if (PrevList.contains(SongsList.get(NewSong).FilePath)) {
                        NewSong = mCurrentSong;
                        timeout++;
                    }
                }
                mCurrentSong = NewSong;
            } else {
                // Sequential mode: with 5 songs, index 4 wraps to 0.
                mCurrentSong++;
                if (mCurrentSong >= SongsList.size())
                    mCurrentSong = 0;
            }

            resetCurrentSongPaused();

            //Animazione cambio canzone
            if ((Utility.isScreenOn(getApplicationContext())) && (isPlayerOpen()) && (Cover != null) && (!Prefs.getBoolean("ShowOscilloscope", false)) && (Prefs.getBoolean("showanimations", true)) && (Prefs.getBoolean("coversshow", true)) && (!PlaylistInPortrait())) {
                // The old cover slides left by AnimDist while fading out. The new one slides in
                // from the right.
                final TranslateAnimation animOut = new TranslateAnimation(0, -AnimDist, 0, 0);
                animOut.setDuration(AnimTime);
                final AlphaAnimation animAlpOut = new AlphaAnimation(1, 0);
                animAlpOut.setDuration(AnimTime - 100);
                final AnimationSet asOut = new AnimationSet(true);
                asOut.addAnimation(animOut);
                asOut.addAnimation(animAlpOut);
                final TranslateAnimation animIn = new TranslateAnimation(AnimDist, 0, 0, 0);
                animIn.setDuration(AnimTime);
                final AlphaAnimation animAlpIn = new AlphaAnimation(0, 1);
                animAlpIn.setDuration(AnimTime - 100);
                final AnimationSet asIn = new AnimationSet(true);
                asIn.addAnimation(animIn);
                asIn.addAnimation(animAlpIn);

                Cover.startAnimation(asOut);
                // Switches halfway through the effect: after AnimTime - 50 ms (450 ms by default)
                // it refreshes the views, starts the slide-in and only then starts playback.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        UpdateViewsActivity(true);
                        if (Cover != null)
                            Cover.startAnimation(asIn);
                        PlaySong(true);
                    }
                }, AnimTime - 50);

            } else
                PlaySong(true);
        } else
            setCurrentSong(-1);
    }

    /**
     * Within the first "minsongtimewait" seconds (default 5) of a song, it goes to the previous
     * one: the newest history entry if any, otherwise index - 1, wrapping to the last. Later in
     * the song it restarts the current song without animation. Example: at 3 s it goes back, at 42
     * s it restarts.
     */
    public void PrevSong() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "PrevSong");
        if ((SongsList != null) && (SongsList.size() > 0) && (mCurrentSong > -1)) {
            resetCurrentSongPaused();
            editor.putString("MpState", "Prev");
            editor.commit();
            boolean noAnimation = true;
            // The setting is in seconds and the player position in milliseconds, hence the factor
            // 1000.
            if (getCurrentTimeSong() <= Prefs.getInt("minsongtimewait", 5) * 1000) {
                if ((PrevList != null) && (PrevList.size() > 0)) {
                    // The entry is popped and the shorter history saved. If the path is gone from
                    // the playlist, FindSong gives -1 and PlaySong plays index 0.
                    mCurrentSong = FindSong(PrevList.get(PrevList.size() - 1));
                    PrevList.remove(PrevList.size() - 1);
                    savePrevList();
                } else {
                    if (mCurrentSong > 0)
                        mCurrentSong--;
                    else
                        mCurrentSong = SongsList.size() - 1;
                }
                noAnimation = false;
            }

            //Animazione cambio canzone
            if ((Utility.isScreenOn(getApplicationContext())) && (isPlayerOpen()) && (Cover != null) && (!Prefs.getBoolean("ShowOscilloscope", false)) && (Prefs.getBoolean("showanimations", true)) && (Prefs.getBoolean("coversshow", true)) && (!PlaylistInPortrait()) && (!noAnimation)) {
                // Mirror of NextSong's animation: the old cover leaves to the right and the new
                // one enters from the left.
                final TranslateAnimation animOut = new TranslateAnimation(0, AnimDist, 0, 0);
                animOut.setDuration(AnimTime);
                final AlphaAnimation animAlpOut = new AlphaAnimation(1, 0);
                animAlpOut.setDuration(AnimTime - 100);
                final AnimationSet asOut = new AnimationSet(true);
                asOut.addAnimation(animOut);
                asOut.addAnimation(animAlpOut);
                final TranslateAnimation animIn = new TranslateAnimation(-AnimDist, 0, 0, 0);
                animIn.setDuration(AnimTime);
                final AlphaAnimation animAlpIn = new AlphaAnimation(0, 1);
                animAlpIn.setDuration(AnimTime - 100);
                final AnimationSet asIn = new AnimationSet(true);
                asIn.addAnimation(animIn);
                asIn.addAnimation(animAlpIn);

                Cover.startAnimation(asOut);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        UpdateViewsActivity(true);
                        if (Cover != null)
                            Cover.startAnimation(asIn);
                        PlaySong(true);
                    }
                }, AnimTime - 50);
            } else
                PlaySong(true);
        } else
            setCurrentSong(-1);
    }

    /**
     * Refreshes the activity views from the service state. AllViews true also forces a tag reload
     * of the current song, sets the seek bar range, text, cover, playlist info and background, and
     * then refreshes the widgets. AllViews false updates only the seek bar, the time label and its
     * blinking. Any exception is printed and ends the rest of the refresh.
     */
    public void UpdateViewsActivity(final boolean AllViews) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "UpdateViewsActivity AllViews: " + AllViews);
        try {
            // Forces a reload of the tags on every full refresh, which can also start a cover
            // download.
            LoadSongTags(mCurrentSong, AllViews, "");

            if (isPlayerOpen()) {
                final Boolean ShowTitle = Prefs.getBoolean("showtitle", true);
                final Boolean ShowArtist = Prefs.getBoolean("showartist", true);
                final Boolean ShowUnknownArtist = Prefs.getBoolean("showunknownartist", true);
                final Boolean UseFileNames = Prefs.getBoolean("usefilenames", false);

                //Controlli che coinvolgono la canzone
                if ((SongsList != null) && (SongsList.size() > 0) && (mCurrentSong > -1)) {
                    MusicFile Song = SongsList.get(mCurrentSong);
                    int CurrentSongPaused = getCurrentSongPaused();
                    if (sbTimeBar != null) {
                        if (AllViews) {
                            // The maximum is the song duration in ms, so the progress can be the
                            // player position in ms with no scaling.
                            sbTimeBar.setMax(Integer.parseInt(Song.DurationMillis.toString()));
                            sbTimeBar.setEnabled(SongEnabled);
                        }
                        // While the song plays, the bar follows the player. When stopped, or on a
                        // full refresh while paused, it shows the stored pause position, or 0.
                        if ((mPlayer != null) && (mPlayer.isPlaying()))
                            sbTimeBar.setProgress(mPlayer.getCurrentPosition());
                        else if (((AllViews) && (isPaused())) || (!SongEnabled))
                            if (CurrentSongPaused > 0)
                                sbTimeBar.setProgress(CurrentSongPaused);
                            else
                                sbTimeBar.setProgress(0);
                    }
                    if (txtTime != null) {
                        if (mPlayer.isPlaying()) {
                            // "TimeNegative" shows the remaining time: a duration of 200000 ms at
                            // position 50000 ms shows "-" plus the time of 150000 ms. If the
                            // position exceeds the duration, it shows zero instead of a wrong
                            // sign.
                            if (Prefs.getBoolean("TimeNegative", false))
                                if (mPlayer.getDuration() < mPlayer.getCurrentPosition())
                                    txtTime.setText("-" + Utility.MillisToTime(0L));
                                else
                                    txtTime.setText("-" + Utility.MillisToTime(mPlayer.getDuration() - mPlayer.getCurrentPosition()));
                            else
                                txtTime.setText(Utility.MillisToTime(mPlayer.getCurrentPosition()));
                        } else if (((AllViews) && (isPaused())) || (!SongEnabled))
                            if (CurrentSongPaused > 0)
                                if (Prefs.getBoolean("TimeNegative", false))
                                    txtTime.setText("-" + Utility.MillisToTime(Song.DurationMillis - CurrentSongPaused));
                                else
                                    txtTime.setText(Utility.MillisToTime(CurrentSongPaused));
                            else
                                txtTime.setText("00:00");

                        // While paused the time label blinks
                        if ((isPaused()) && (!isPlaying()) && (txtTimeLastUpdate <= 0)) {
                            if (PlaylistInPortrait())
                                txtTime.setTextColor(Color.rgb(75, 170, 255));
                            else {
                                if (txtTime.getCurrentTextColor() == Color.WHITE)
                                    txtTime.setTextColor(Color.rgb(75, 170, 255));
                                else
                                    txtTime.setTextColor(Color.WHITE);
                            }
                            // Reset to 5 and decremented to 4 at once below, so the colour toggles
                            // again on the fifth call after this one. In portrait it is set to
                            // blue every time, so it does not visibly blink.
                            txtTimeLastUpdate = 5;
                        } else if (isPlaying()) {
                            txtTime.setTextColor(Color.WHITE);
                            txtTimeLastUpdate = 5;
                        }
                        txtTimeLastUpdate--;
                    }
                    if (AllViews) {
                        if (txtTotalTime != null) {
                            if (Song.Duration != null)
                                txtTotalTime.setText(Song.Duration);
                            else
                                txtTotalTime.setText("00:00");
                        }
                    }
                    if (AllViews) {
                        // Scrolls the playlist to keep the current song away from the visible
                        // edges. Delayed 100 ms so the list has taken the adapter change first.
                        if ((Playlist != null) && ((Playlist.getFirstVisiblePosition() + 1 > mCurrentSong) || (Playlist.getLastVisiblePosition() - 1 < mCurrentSong)))
                            Playlist.postDelayed(new Runnable() {
                                public void run() {
                                    if ((Playlist != null) && (mCurrentSong > -1))
                                        Playlist.setSelectionFromTop(mCurrentSong, Math.min(Utility.getWidth(getApplicationContext()), Utility.getHeight(getApplicationContext())) / 4);
                                }
                            }, 100);
                    }
                    if ((AllViews) && (Cover != null)) {
                        final Boolean CoverShow = Prefs.getBoolean("coversshow", true);
                        if (CoverShow) {
                            if (!Prefs.getBoolean("ShowOscilloscope", false))
                                Cover.setVisibility(View.VISIBLE);
                            if (Song.Cover != null) {
                                final Boolean CoversBlackBorder = Prefs.getBoolean("coversblackborder", true);
                                final Boolean CoversRotated = Prefs.getBoolean("coversrotated", false);
                                // The frame is 2 dp. The rotation is nextInt(20) - 10, from -10 to
                                // 9 degrees, drawn anew on each full refresh.
                                if (CoversBlackBorder || CoversRotated) {
                                    int Rotation = 0;
                                    if (CoversRotated) {
                                        Rotation = (new Random().nextInt(20));
                                        Rotation -= 10;
                                    }
                                    int Border = 0;
                                    if (CoversBlackBorder)
                                        Border = Utility.dp2px(getApplicationContext(), 2);
                                    Cover.setImageBitmap(Utility.RotateAndFrame(Song.Cover, Color.BLACK, Border, Rotation));
                                } else
                                    Cover.setImageBitmap(Song.Cover);
                            } else if (DefaultCover != null)
                                Cover.setImageBitmap(DefaultCover);
                        } else
                            Cover.setVisibility(View.GONE);
                    }
                    if (ShowTitle) {
                        if ((AllViews) && (SongTitle != null)) {
                            // The file name is used when "usefilenames" is set or the title tag is
                            // empty.
                            if ((UseFileNames) || (Song.Title == null) || (Song.Title.equals("")))
                                SongTitle.setText(Song.Name);
                            else
                                SongTitle.setText(Song.Title);
                            // Title and artist labels are hidden while the playlist is shown in
                            // portrait.
                            if (PlaylistInPortrait())
                                SongTitle.setVisibility(View.GONE);
                            else
                                SongTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ((AllViews) && (SongTitle != null)) {
                            SongTitle.setText("");
                            SongTitle.setVisibility(View.GONE);
                        }
                    }
                    if (ShowArtist) {
                        if ((AllViews) && (SongArtist != null)) {
                            if (UseFileNames) {
                                SongArtist.setText("");
                                SongArtist.setVisibility(View.GONE);
                            } else if ((Song.Artist == null) || (Song.Artist.equals(""))) {
                                SongArtist.setText(getResources().getString(R.string.music_player_artist_unknown));
                                if ((!PlaylistInPortrait()) && (ShowUnknownArtist))
                                    SongArtist.setVisibility(View.VISIBLE);
                                else
                                    SongArtist.setVisibility(View.GONE);
                            } else {
                                SongArtist.setText(Song.Artist);
                                if (PlaylistInPortrait())
                                    SongArtist.setVisibility(View.GONE);
                                else
                                    SongArtist.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if ((AllViews) && (SongArtist != null)) {
                            SongArtist.setText("");
                            SongArtist.setVisibility(View.GONE);
                        }
                    }
                }
                //Controlli che NON coinvolgono la canzone
                else {
                    // No current song: the bar is disabled and reset, and placeholders replace the
                    // song details.
                    if (sbTimeBar != null) {
                        sbTimeBar.setEnabled(false);
                        sbTimeBar.setProgress(0);
                        sbTimeBar.setMax(Integer.MAX_VALUE);
                    }
                    if (txtTime != null)
                        txtTime.setText("00:00");
                    if (txtTotalTime != null)
                        txtTotalTime.setText("00:00");
                    if (Cover != null) {
                        Boolean ShowCover = Prefs.getBoolean("coversshow", true);
                        if (ShowCover) {
                            Boolean ShowOscilloscope = Prefs.getBoolean("ShowOscilloscope", false);
                            if (!ShowOscilloscope)
                                Cover.setVisibility(View.VISIBLE);
                            if (DefaultCover != null)
                                Cover.setImageBitmap(DefaultCover);
                        } else
                            Cover.setVisibility(View.GONE);
                    }
                    if (SongTitle != null)
                        SongTitle.setText(getResources().getString(R.string.music_player_title_unknown));
                    if (SongArtist != null) {
                        if (UseFileNames) {
                            SongArtist.setText("");
                            SongArtist.setVisibility(View.GONE);
                        } else {
                            SongArtist.setText(getResources().getString(R.string.music_player_artist_unknown));
                            if ((!PlaylistInPortrait()) && (ShowUnknownArtist))
                                SongArtist.setVisibility(View.VISIBLE);
                            else
                                SongArtist.setVisibility(View.GONE);
                        }
                    }
                }
                if ((AllViews) && (PlaylistInfo != null))
                    PlaylistInfo.setText(PlaylistInfoText);
                if (AllViews)
                    if (MusicPlayerAdapter != null)
                        MusicPlayerAdapter.notifyDataSetChanged();
                // Background type "2" uses the current song's artwork. It is redrawn only when the
                // song changed since it was last drawn, tracked by mCurrentCover.
                if ((AllViews) && (Prefs.getString("backgroundtype", "1").equals("2")) && (mCurrentCover != mCurrentSong))
                    UpdateBackground();
            }
            // Widgets are refreshed on every full refresh, even when the activity is closed.
            if (AllViews)
                UpdateWidgets();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public Boolean PlaylistInPortrait() {
        // True only while the playlist view exists, is visible and the screen is in portrait.
        // Cover, title, artist and animations depend on it.
        return ((Playlist != null) && (Playlist.getVisibility() == View.VISIBLE) && (Utility.getOrientation(getApplicationContext()) == Configuration.ORIENTATION_PORTRAIT));
    }
    //endregion

    //region Widgets
    public void UpdateWidgets() {
        // Rebuilds every placed widget of the seven sizes from the current song, or from
        // placeholders when the index is out of range. On each widget the layout root opens the
        // MusicPlayer activity and the buttons send the widget class's actions to that class.
        // Covers are set as file URIs: the song's cached cover, else the default cover file.
        MusicFile Song = null;
        if ((SongsList != null) && (SongsList.size() > 0) && (SongsList.size() > mCurrentSong) && (mCurrentSong > -1))
            Song = SongsList.get(mCurrentSong);

        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "UpdateWidgets Song: " + Song);

        // Read once for all widgets of this pass.
        final Boolean UseFileNames = Prefs.getBoolean("usefilenames", false);
        final Boolean ShowUnknownArtist = Prefs.getBoolean("showunknownartist", true);

        RemoteViews rv = null;
        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(getApplicationContext());

        // Widget 1x1
        int appWidgetIds1x1[] = appWidgetMgr.getAppWidgetIds(new ComponentName(getApplicationContext(), Widget1x1.class));
        // getAppWidgetIds returns an empty array when no widget of this size is placed, so the
        // loop body is skipped.
        if (appWidgetIds1x1.length > 0) {
            for (int widgetId : appWidgetIds1x1) {
                rv = new RemoteViews(getPackageName(), R.layout.widget_1x1);
                // Every pending intent is built with the widget's own id, so each placed widget
                // gets its own set.
                rv.setOnClickPendingIntent(R.id.widget_1x1_LL, Utility.makePendingIntent(getApplicationContext(), widgetId, MusicPlayer.class, true, "", "", 0));
                rv.setOnClickPendingIntent(R.id.widget_1x1_playpause, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget1x1.class, false, Widget1x1.PLAYPAUSE_ACTION, Widget1x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_1x1_prev, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget1x1.class, false, Widget1x1.PREV_ACTION, Widget1x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_1x1_next, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget1x1.class, false, Widget1x1.NEXT_ACTION, Widget1x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                if (Song != null) {
                    if ((UseFileNames) || (Song.Title == null) || (Song.Title.equals("")))
                        rv.setTextViewText(R.id.widget_1x1_songtitle, Song.Name);
                    else
                        rv.setTextViewText(R.id.widget_1x1_songtitle, Song.Title);
                    if ((Song.Artist == null) || (Song.Artist.equals("")))
                        rv.setTextViewText(R.id.widget_1x1_songartist, getResources().getString(R.string.music_player_artist_unknown));
                    else
                        rv.setTextViewText(R.id.widget_1x1_songartist, Song.Artist);
                } else {
                    rv.setTextViewText(R.id.widget_1x1_songtitle, (getResources().getString(R.string.music_player_title_unknown)));
                    rv.setTextViewText(R.id.widget_1x1_songartist, (getResources().getString(R.string.music_player_artist_unknown)));
                }
                // The artist line is hidden when file names are used, or when "showunknownartist"
                // is off and there is no artist tag.
                if ((UseFileNames) || ((!ShowUnknownArtist) && ((Song == null) || (Song.Artist == null) || (Song.Artist.equals("")))))
                    rv.setViewVisibility(R.id.widget_1x1_songartist, View.GONE);
                else
                    rv.setViewVisibility(R.id.widget_1x1_songartist, View.VISIBLE);

                // Uses isPlaying(), so the pause icon also shows while a song is being prepared or
                // a next, previous or play command is pending.
                if (isPlaying())
                    rv.setImageViewResource(R.id.widget_1x1_playpause, R.drawable.musicplayer_pause);
                else
                    rv.setImageViewResource(R.id.widget_1x1_playpause, R.drawable.musicplayer_play);

                if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                    Log.i(LOG_TAG, "UpdateWidgets 1x1 Id: " + widgetId);
                appWidgetMgr.updateAppWidget(widgetId, rv);
            }
        }
        appWidgetIds1x1 = null;

        // Widget 2x1
        int appWidgetIds2x1[] = appWidgetMgr.getAppWidgetIds(new ComponentName(getApplicationContext(), Widget2x1.class));
        // 1x1 placeholder set on the cover before its URI
        Bitmap bmpTemp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        if (appWidgetIds2x1.length > 0) {
            for (int widgetId : appWidgetIds2x1) {
                rv = new RemoteViews(getPackageName(), R.layout.widget_2x1);
                rv.setOnClickPendingIntent(R.id.widget_2x1_LL, Utility.makePendingIntent(getApplicationContext(), widgetId, MusicPlayer.class, true, "", "", 0));
                rv.setOnClickPendingIntent(R.id.widget_2x1_playpause, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget2x1.class, false, Widget2x1.PLAYPAUSE_ACTION, Widget2x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_2x1_prev, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget2x1.class, false, Widget2x1.PREV_ACTION, Widget2x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_2x1_next, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget2x1.class, false, Widget2x1.NEXT_ACTION, Widget2x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                // The placeholder is set first. The URI set below replaces it when a cover file
                // exists. If neither file exists, the 1x1 placeholder stays.
                rv.setImageViewBitmap(R.id.widget_2x1_cover, bmpTemp);
                if (Song != null) {
                    if (Song.CacheCoverFile.exists())
                        rv.setUri(R.id.widget_2x1_cover, "setImageURI", Uri.fromFile(Song.CacheCoverFile));
                    else if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_2x1_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    if ((UseFileNames) || (Song.Title == null) || (Song.Title.equals("")))
                        rv.setTextViewText(R.id.widget_2x1_songtitle, Song.Name);
                    else
                        rv.setTextViewText(R.id.widget_2x1_songtitle, Song.Title);
                    if ((Song.Artist == null) || (Song.Artist.equals("")))
                        rv.setTextViewText(R.id.widget_2x1_songartist, getResources().getString(R.string.music_player_artist_unknown));
                    else
                        rv.setTextViewText(R.id.widget_2x1_songartist, Song.Artist);
                } else {
                    if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_2x1_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    rv.setTextViewText(R.id.widget_2x1_songtitle, getResources().getString(R.string.music_player_title_unknown));
                    rv.setTextViewText(R.id.widget_2x1_songartist, getResources().getString(R.string.music_player_artist_unknown));
                }
                if ((UseFileNames) || ((!ShowUnknownArtist) && ((Song == null) || (Song.Artist == null) || (Song.Artist.equals("")))))
                    rv.setViewVisibility(R.id.widget_2x1_songartist, View.GONE);
                else
                    rv.setViewVisibility(R.id.widget_2x1_songartist, View.VISIBLE);

                if (isPlaying())
                    rv.setImageViewResource(R.id.widget_2x1_playpause, R.drawable.musicplayer_pause);
                else
                    rv.setImageViewResource(R.id.widget_2x1_playpause, R.drawable.musicplayer_play);

                if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                    Log.i(LOG_TAG, "UpdateWidgets 2x1 Id: " + widgetId);
                appWidgetMgr.updateAppWidget(widgetId, rv);
            }
        }
        appWidgetIds2x1 = null;

        // Widget 3x1
        int appWidgetIds3x1[] = appWidgetMgr.getAppWidgetIds(new ComponentName(getApplicationContext(), Widget3x1.class));
        if (appWidgetIds3x1.length > 0) {
            for (int widgetId : appWidgetIds3x1) {
                rv = new RemoteViews(getPackageName(), R.layout.widget_3x1);
                rv.setOnClickPendingIntent(R.id.widget_3x1_LL, Utility.makePendingIntent(getApplicationContext(), widgetId, MusicPlayer.class, true, "", "", 0));
                rv.setOnClickPendingIntent(R.id.widget_3x1_playpause, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget3x1.class, false, Widget3x1.PLAYPAUSE_ACTION, Widget3x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_3x1_prev, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget3x1.class, false, Widget3x1.PREV_ACTION, Widget3x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_3x1_next, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget3x1.class, false, Widget3x1.NEXT_ACTION, Widget3x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_3x1_shuffle, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget3x1.class, false, Widget3x1.SHUFFLE_ACTION, Widget3x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_3x1_repeat, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget3x1.class, false, Widget3x1.REPEAT_ACTION, Widget3x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setImageViewBitmap(R.id.widget_3x1_cover, bmpTemp);
                if (Song != null) {
                    if (Song.CacheCoverFile.exists())
                        rv.setUri(R.id.widget_3x1_cover, "setImageURI", Uri.fromFile(Song.CacheCoverFile));
                    else if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_3x1_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    // This size has one line, "Title - Artist". With no artist tag the unknown
                    // text is added only when allowed, and with "usefilenames" only the name is
                    // shown.
                    String SongTitleArtist;
                    if ((UseFileNames) || (Song.Title == null) || (Song.Title.equals("")))
                        SongTitleArtist = Song.Name;
                    else
                        SongTitleArtist = Song.Title;
                    if (!UseFileNames) {
                        if ((Song.Artist == null) || (Song.Artist.equals(""))) {
                            if (ShowUnknownArtist)
                                SongTitleArtist += " - " + getResources().getString(R.string.music_player_artist_unknown);
                        } else
                            SongTitleArtist += " - " + Song.Artist;
                    }
                    rv.setTextViewText(R.id.widget_3x1_songtitleartist, SongTitleArtist);
                } else {
                    if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_3x1_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    if ((UseFileNames) || (!ShowUnknownArtist))
                        rv.setTextViewText(R.id.widget_3x1_songtitleartist, getResources().getString(R.string.music_player_title_unknown));
                    else
                        rv.setTextViewText(R.id.widget_3x1_songtitleartist, getResources().getString(R.string.music_player_title_unknown) + " - " + getResources().getString(R.string.music_player_artist_unknown));
                }
                if (isPlaying())
                    rv.setImageViewResource(R.id.widget_3x1_playpause, R.drawable.musicplayer_pause);
                else
                    rv.setImageViewResource(R.id.widget_3x1_playpause, R.drawable.musicplayer_play);

                // The 3x1 and larger widgets also show the "Shuffle" and "Repeat" states, read
                // from the same preferences that NextSong and onCompletion use.
                if (Prefs.getBoolean("Shuffle", false))
                    rv.setImageViewResource(R.id.widget_3x1_shuffle, R.drawable.musicplayer_shuffle_on);
                else
                    rv.setImageViewResource(R.id.widget_3x1_shuffle, R.drawable.musicplayer_shuffle_off);

                if (Prefs.getBoolean("Repeat", false))
                    rv.setImageViewResource(R.id.widget_3x1_repeat, R.drawable.musicplayer_repeat_on);
                else
                    rv.setImageViewResource(R.id.widget_3x1_repeat, R.drawable.musicplayer_repeat_off);

                if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                    Log.i(LOG_TAG, "UpdateWidgets 3x1 Id: " + widgetId);
                appWidgetMgr.updateAppWidget(widgetId, rv);
            }
        }
        appWidgetIds3x1 = null;

        //Widget 4x1
        int appWidgetIds4x1[] = appWidgetMgr.getAppWidgetIds(new ComponentName(getApplicationContext(), Widget4x1.class));
        if (appWidgetIds4x1.length > 0) {
            for (int widgetId : appWidgetIds4x1) {
                rv = new RemoteViews(getPackageName(), R.layout.widget_4x1);
                rv.setOnClickPendingIntent(R.id.widget_4x1_LL, Utility.makePendingIntent(getApplicationContext(), widgetId, MusicPlayer.class, true, "", "", 0));
                rv.setOnClickPendingIntent(R.id.widget_4x1_playpause, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x1.class, false, Widget4x1.PLAYPAUSE_ACTION, Widget4x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x1_prev, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x1.class, false, Widget4x1.PREV_ACTION, Widget4x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x1_next, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x1.class, false, Widget4x1.NEXT_ACTION, Widget4x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x1_shuffle, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x1.class, false, Widget4x1.SHUFFLE_ACTION, Widget4x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x1_repeat, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x1.class, false, Widget4x1.REPEAT_ACTION, Widget4x1.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setImageViewBitmap(R.id.widget_4x1_cover, bmpTemp);
                if (Song != null) {
                    if (Song.CacheCoverFile.exists())
                        rv.setUri(R.id.widget_4x1_cover, "setImageURI", Uri.fromFile(Song.CacheCoverFile));
                    else if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_4x1_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    String SongTitleArtist;
                    if ((UseFileNames) || (Song.Title == null) || (Song.Title.equals("")))
                        SongTitleArtist = Song.Name;
                    else
                        SongTitleArtist = Song.Title;
                    if (!UseFileNames) {
                        if ((Song.Artist == null) || (Song.Artist.equals(""))) {
                            if (ShowUnknownArtist)
                                SongTitleArtist += " - " + getResources().getString(R.string.music_player_artist_unknown);
                        } else
                            SongTitleArtist += " - " + Song.Artist;
                    }
                    rv.setTextViewText(R.id.widget_4x1_songtitleartist, SongTitleArtist);
                } else {
                    if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_4x1_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    if ((UseFileNames) || (!ShowUnknownArtist))
                        rv.setTextViewText(R.id.widget_4x1_songtitleartist, getResources().getString(R.string.music_player_title_unknown));
                    else
                        rv.setTextViewText(R.id.widget_4x1_songtitleartist, getResources().getString(R.string.music_player_title_unknown) + " - " + getResources().getString(R.string.music_player_artist_unknown));
                }
                if (isPlaying())
                    rv.setImageViewResource(R.id.widget_4x1_playpause, R.drawable.musicplayer_pause);
                else
                    rv.setImageViewResource(R.id.widget_4x1_playpause, R.drawable.musicplayer_play);

                if (Prefs.getBoolean("Shuffle", false))
                    rv.setImageViewResource(R.id.widget_4x1_shuffle, R.drawable.musicplayer_shuffle_on);
                else
                    rv.setImageViewResource(R.id.widget_4x1_shuffle, R.drawable.musicplayer_shuffle_off);

                if (Prefs.getBoolean("Repeat", false))
                    rv.setImageViewResource(R.id.widget_4x1_repeat, R.drawable.musicplayer_repeat_on);
                else
                    rv.setImageViewResource(R.id.widget_4x1_repeat, R.drawable.musicplayer_repeat_off);

                if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                    Log.i(LOG_TAG, "UpdateWidgets 4x1 Id: " + widgetId);
                appWidgetMgr.updateAppWidget(widgetId, rv);
            }
        }
        appWidgetIds4x1 = null;

        // Widget 2x2
        int appWidgetIds2x2[] = appWidgetMgr.getAppWidgetIds(new ComponentName(getApplicationContext(), Widget2x2.class));
        if (appWidgetIds2x2.length > 0) {
            for (int widgetId : appWidgetIds2x2) {
                rv = new RemoteViews(getPackageName(), R.layout.widget_2x2);
                rv.setOnClickPendingIntent(R.id.widget_2x2_LL, Utility.makePendingIntent(getApplicationContext(), widgetId, MusicPlayer.class, true, "", "", 0));
                rv.setOnClickPendingIntent(R.id.widget_2x2_playpause, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget2x2.class, false, Widget2x2.PLAYPAUSE_ACTION, Widget2x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_2x2_prev, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget2x2.class, false, Widget2x2.PREV_ACTION, Widget2x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_2x2_next, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget2x2.class, false, Widget2x2.NEXT_ACTION, Widget2x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_2x2_shuffle, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget2x2.class, false, Widget2x2.SHUFFLE_ACTION, Widget2x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_2x2_repeat, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget2x2.class, false, Widget2x2.REPEAT_ACTION, Widget2x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setImageViewBitmap(R.id.widget_2x2_cover, bmpTemp);
                if (Song != null) {
                    if (Song.CacheCoverFile.exists())
                        rv.setUri(R.id.widget_2x2_cover, "setImageURI", Uri.fromFile(Song.CacheCoverFile));
                    else if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_2x2_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    if ((UseFileNames) || (Song.Title == null) || (Song.Title.equals("")))
                        rv.setTextViewText(R.id.widget_2x2_songtitle, Song.Name);
                    else
                        rv.setTextViewText(R.id.widget_2x2_songtitle, Song.Title);
                    if ((Song.Artist == null) || (Song.Artist.equals("")))
                        rv.setTextViewText(R.id.widget_2x2_songartist, getResources().getString(R.string.music_player_artist_unknown));
                    else
                        rv.setTextViewText(R.id.widget_2x2_songartist, Song.Artist);
                } else {
                    if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_2x2_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    rv.setTextViewText(R.id.widget_2x2_songtitle, getResources().getString(R.string.music_player_title_unknown));
                    rv.setTextViewText(R.id.widget_2x2_songartist, getResources().getString(R.string.music_player_artist_unknown));
                }

                if (isPlaying())
                    rv.setImageViewResource(R.id.widget_2x2_playpause, R.drawable.musicplayer_pause);
                else
                    rv.setImageViewResource(R.id.widget_2x2_playpause, R.drawable.musicplayer_play);

                if (Prefs.getBoolean("Shuffle", false))
                    rv.setImageViewResource(R.id.widget_2x2_shuffle, R.drawable.musicplayer_shuffle_on);
                else
                    rv.setImageViewResource(R.id.widget_2x2_shuffle, R.drawable.musicplayer_shuffle_off);

                if (Prefs.getBoolean("Repeat", false))
                    rv.setImageViewResource(R.id.widget_2x2_repeat, R.drawable.musicplayer_repeat_on);
                else
                    rv.setImageViewResource(R.id.widget_2x2_repeat, R.drawable.musicplayer_repeat_off);

                if ((UseFileNames) || ((!ShowUnknownArtist) && ((Song == null) || (Song.Artist == null) || (Song.Artist.equals("")))))
                    rv.setViewVisibility(R.id.widget_2x2_songartist, View.GONE);
                else
                    rv.setViewVisibility(R.id.widget_2x2_songartist, View.VISIBLE);

                if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                    Log.i(LOG_TAG, "UpdateWidgets 2x2 Id: " + widgetId);
                appWidgetMgr.updateAppWidget(widgetId, rv);
            }
        }
        appWidgetIds2x2 = null;

        // Widget 4x2
        int appWidgetIds4x2[] = appWidgetMgr.getAppWidgetIds(new ComponentName(getApplicationContext(), Widget4x2.class));
        if (appWidgetIds4x2.length > 0) {
            for (int widgetId : appWidgetIds4x2) {
                rv = new RemoteViews(getPackageName(), R.layout.widget_4x2);
                rv.setOnClickPendingIntent(R.id.widget_4x2_LL, Utility.makePendingIntent(getApplicationContext(), widgetId, MusicPlayer.class, true, "", "", 0));
                rv.setOnClickPendingIntent(R.id.widget_4x2_playpause, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x2.class, false, Widget4x2.PLAYPAUSE_ACTION, Widget4x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x2_prev, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x2.class, false, Widget4x2.PREV_ACTION, Widget4x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x2_next, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x2.class, false, Widget4x2.NEXT_ACTION, Widget4x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x2_shuffle, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x2.class, false, Widget4x2.SHUFFLE_ACTION, Widget4x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x2_repeat, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x2.class, false, Widget4x2.REPEAT_ACTION, Widget4x2.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setImageViewBitmap(R.id.widget_4x2_cover, bmpTemp);
                if (Song != null) {
                    if (Song.CacheCoverFile.exists())
                        rv.setUri(R.id.widget_4x2_cover, "setImageURI", Uri.fromFile(Song.CacheCoverFile));
                    else if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_4x2_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    if ((UseFileNames) || (Song.Title == null) || (Song.Title.equals("")))
                        rv.setTextViewText(R.id.widget_4x2_songtitle, Song.Name);
                    else
                        rv.setTextViewText(R.id.widget_4x2_songtitle, Song.Title);
                    if ((Song.Artist == null) || (Song.Artist.equals("")))
                        rv.setTextViewText(R.id.widget_4x2_songartist, getResources().getString(R.string.music_player_artist_unknown));
                    else
                        rv.setTextViewText(R.id.widget_4x2_songartist, Song.Artist);
                    // Shows a 1-based position: index 2 of 10 songs reads "3 / 10".
                    if ((SongsList != null) && (SongsList.size() > 0) && (mCurrentSong > -1))
                        rv.setTextViewText(R.id.widget_4x2_songnumber, (mCurrentSong + 1) + " / " + SongsList.size());
                    else
                        rv.setTextViewText(R.id.widget_4x2_songnumber, getResources().getString(R.string.music_player_song_number_unknown));
                } else {
                    if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_4x2_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    rv.setTextViewText(R.id.widget_4x2_songtitle, getResources().getString(R.string.music_player_title_unknown));
                    rv.setTextViewText(R.id.widget_4x2_songartist, getResources().getString(R.string.music_player_artist_unknown));
                    rv.setTextViewText(R.id.widget_4x2_songnumber, getResources().getString(R.string.music_player_song_number_unknown));
                }

                if (isPlaying())
                    rv.setImageViewResource(R.id.widget_4x2_playpause, R.drawable.musicplayer_pause);
                else
                    rv.setImageViewResource(R.id.widget_4x2_playpause, R.drawable.musicplayer_play);

                if (Prefs.getBoolean("Shuffle", false))
                    rv.setImageViewResource(R.id.widget_4x2_shuffle, R.drawable.musicplayer_shuffle_on);
                else
                    rv.setImageViewResource(R.id.widget_4x2_shuffle, R.drawable.musicplayer_shuffle_off);

                if (Prefs.getBoolean("Repeat", false))
                    rv.setImageViewResource(R.id.widget_4x2_repeat, R.drawable.musicplayer_repeat_on);
                else
                    rv.setImageViewResource(R.id.widget_4x2_repeat, R.drawable.musicplayer_repeat_off);

                if ((UseFileNames) || ((!ShowUnknownArtist) && ((Song == null) || (Song.Artist == null) || (Song.Artist.equals("")))))
                    rv.setViewVisibility(R.id.widget_4x2_songartist, View.GONE);
                else
                    rv.setViewVisibility(R.id.widget_4x2_songartist, View.VISIBLE);

                if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                    Log.i(LOG_TAG, "UpdateWidgets 4x2 Id: " + widgetId);
                appWidgetMgr.updateAppWidget(widgetId, rv);
            }
        }
        appWidgetIds4x2 = null;

        //Widget 4x4
        int appWidgetIds4x4[] = appWidgetMgr.getAppWidgetIds(new ComponentName(getApplicationContext(), Widget4x4.class));
        if (appWidgetIds4x4.length > 0) {
            for (int widgetId : appWidgetIds4x4) {
                rv = new RemoteViews(getPackageName(), R.layout.widget_4x4);
                rv.setOnClickPendingIntent(R.id.widget_4x4_LL, Utility.makePendingIntent(getApplicationContext(), widgetId, MusicPlayer.class, true, "", "", 0));
                rv.setOnClickPendingIntent(R.id.widget_4x4_playpause, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x4.class, false, Widget4x4.PLAYPAUSE_ACTION, Widget4x4.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x4_prev, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x4.class, false, Widget4x4.PREV_ACTION, Widget4x4.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x4_next, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x4.class, false, Widget4x4.NEXT_ACTION, Widget4x4.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x4_shuffle, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x4.class, false, Widget4x4.SHUFFLE_ACTION, Widget4x4.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.widget_4x4_repeat, Utility.makePendingIntent(getApplicationContext(), widgetId, Widget4x4.class, false, Widget4x4.REPEAT_ACTION, Widget4x4.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setImageViewBitmap(R.id.widget_4x4_cover, bmpTemp);
                if (Song != null) {
                    if (Song.CacheCoverFile.exists())
                        rv.setUri(R.id.widget_4x4_cover, "setImageURI", Uri.fromFile(Song.CacheCoverFile));
                    else if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_4x4_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    if ((UseFileNames) || (Song.Title == null) || (Song.Title.equals("")))
                        rv.setTextViewText(R.id.widget_4x4_songtitle, Song.Name);
                    else
                        rv.setTextViewText(R.id.widget_4x4_songtitle, Song.Title);
                    if ((Song.Artist == null) || (Song.Artist.equals("")))
                        rv.setTextViewText(R.id.widget_4x4_songartist, getResources().getString(R.string.music_player_artist_unknown));
                    else
                        rv.setTextViewText(R.id.widget_4x4_songartist, Song.Artist);
                    if ((SongsList != null) && (SongsList.size() > 0) && (mCurrentSong > -1))
                        rv.setTextViewText(R.id.widget_4x4_songnumber, (mCurrentSong + 1) + " / " + SongsList.size());
                    else
                        rv.setTextViewText(R.id.widget_4x4_songnumber, getResources().getString(R.string.music_player_song_number_unknown));
                } else {
                    if (DefaultCoverFile.exists())
                        rv.setUri(R.id.widget_4x4_cover, "setImageURI", Uri.fromFile(DefaultCoverFile));
                    rv.setTextViewText(R.id.widget_4x4_songtitle, getResources().getString(R.string.music_player_title_unknown));
                    rv.setTextViewText(R.id.widget_4x4_songartist, getResources().getString(R.string.music_player_artist_unknown));
                    rv.setTextViewText(R.id.widget_4x4_songnumber, getResources().getString(R.string.music_player_song_number_unknown));
                }

                if (isPlaying())
                    rv.setImageViewResource(R.id.widget_4x4_playpause, R.drawable.musicplayer_pause);
                else
                    rv.setImageViewResource(R.id.widget_4x4_playpause, R.drawable.musicplayer_play);

                if (Prefs.getBoolean("Shuffle", false))
                    rv.setImageViewResource(R.id.widget_4x4_shuffle, R.drawable.musicplayer_shuffle_on);
                else
                    rv.setImageViewResource(R.id.widget_4x4_shuffle, R.drawable.musicplayer_shuffle_off);

                if (Prefs.getBoolean("Repeat", false))
                    rv.setImageViewResource(R.id.widget_4x4_repeat, R.drawable.musicplayer_repeat_on);
                else
                    rv.setImageViewResource(R.id.widget_4x4_repeat, R.drawable.musicplayer_repeat_off);

                if ((UseFileNames) || ((!ShowUnknownArtist) && ((Song == null) || (Song.Artist == null) || (Song.Artist.equals("")))))
                    rv.setViewVisibility(R.id.widget_4x4_songartist, View.GONE);
                else
                    rv.setViewVisibility(R.id.widget_4x4_songartist, View.VISIBLE);

                if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                    Log.i(LOG_TAG, "UpdateWidgets 4x4 Id: " + widgetId);
                appWidgetMgr.updateAppWidget(widgetId, rv);
            }
        }
        appWidgetIds4x4 = null;
    }
    //endregion

    //region Notification
    public void ShowNotification(MusicFile Song, Boolean UpdateOnly) {
        // Puts the service in the foreground with a notification. From SDK 11 on, a custom layout
        // shows the cover, the title, the info text and play/pause, previous, next and close
        // buttons. Older systems get a plain title and text. If "shownotificationsong" is off, an
        // empty notification is still used, so the service stays in the foreground either way.
        // Song must not be null.
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "ShowNotification Song: " + Song.FileName + " - UpdateOnly: " + UpdateOnly);

        if (Prefs.getBoolean("shownotificationsong", true)) {
            // Clears the flag that PauseSong reads to decide whether to keep the notification.
            editor.putBoolean("NotificationControl", false);
            editor.commit();
            Intent notificationIntent = new Intent(this, MusicPlayer.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = null;

            if (Build.VERSION.SDK_INT >= 11) {
                Notification.Builder builder = new Notification.Builder(this)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.icon_statusbar)
                        .setContentIntent(contentIntent);
                // The ticker text shows only for a new song (UpdateOnly false) and only when
                // "showpopupsong" allows it.
                if ((!UpdateOnly) && (Prefs.getBoolean("showpopupsong", true)))
                    builder.setTicker(Song.getDisplayName(Prefs, -1));
                RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_row);
                // The icon falls back from the song's cached cover file to the default cover file,
                // then to the app icon resource.
                if (Song.CacheCoverFile.exists())
                    rv.setUri(R.id.notification_row_small_icon, "setImageURI", Uri.fromFile(Song.CacheCoverFile));
                else if (DefaultCoverFile.exists())
                    rv.setUri(R.id.notification_row_small_icon, "setImageURI", Uri.fromFile(DefaultCoverFile));
                else
                    rv.setImageViewResource(R.id.notification_row_small_icon, R.drawable.icon);
                rv.setTextViewText(R.id.notification_row_title, Song.getDisplayName(Prefs, -1));
                rv.setTextViewText(R.id.notification_row_detail, Song.getInfoText(true));

                if (isPlaying())
                    rv.setImageViewResource(R.id.notification_row_pause, R.drawable.musicplayer_pause);
                else
                    rv.setImageViewResource(R.id.notification_row_pause, R.drawable.musicplayer_play);
                // The buttons send NotificationControls actions with request code 0.
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
                rv.setOnClickPendingIntent(R.id.notification_row_pause, Utility.makePendingIntent(getApplicationContext(), 0, NotificationControls.class, false, NotificationControls.PLAYPAUSE_ACTION, NotificationControls.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.notification_row_prev, Utility.makePendingIntent(getApplicationContext(), 0, NotificationControls.class, false, NotificationControls.PREV_ACTION, NotificationControls.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.notification_row_next, Utility.makePendingIntent(getApplicationContext(), 0, NotificationControls.class, false, NotificationControls.NEXT_ACTION, NotificationControls.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));
                rv.setOnClickPendingIntent(R.id.notification_row_close, Utility.makePendingIntent(getApplicationContext(), 0, NotificationControls.class, false, NotificationControls.CLOSE_ACTION, NotificationControls.URI_SCHEME, PendingIntent.FLAG_UPDATE_CURRENT));

                builder.setContent(rv);
                // getNotification is the builder's build call on older API levels.
                notification = builder.getNotification();
            } else {
                notification = new Notification(R.drawable.icon, Song.getDisplayName(Prefs, -1), System.currentTimeMillis());
                notification.setLatestEventInfo(this, Song.getDisplayName(Prefs, -1), Song.getInfoText(true), contentIntent);
            }

            if (notification != null) {
                // FLAG_NO_CLEAR keeps "clear all" from removing it. Only StopSong or
                // CloseNotification end it.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                startForeground(Notify_ID, notification);
            } else {
                Notification notificationTemp = new Notification();
                notificationTemp.flags |= Notification.FLAG_NO_CLEAR;
                startForeground(Notify_ID, notificationTemp);
            }

        } else {
            Notification notificationTemp = new Notification();
            notificationTemp.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(Notify_ID, notificationTemp);
        }
    }

    /**
     * Leaves the foreground and removes the notification while the activity is open. With the
     * activity closed it calls stopSelf instead.
     */
    public void CloseNotification() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "CloseNotification");
        editor.putBoolean("NotificationControl", false);
        editor.commit();
        if (isPlayerOpen())
            stopForeground(true);
        else
            stopSelf();
    }
    //endregion

    //region Private Property
    public void setCurrentSong(int CurrentSong) {
        // Writes "CurrentSong" only when the field or the stored value differs, so repeated calls
        // do not commit each time. A stored value out of step with the field is also corrected.
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "setCurrentSong: " + CurrentSong);
        if ((mCurrentSong != CurrentSong) || (Prefs.getInt("CurrentSong", -1) != CurrentSong)) {
            mCurrentSong = CurrentSong;
            editor.putInt("CurrentSong", mCurrentSong);
            editor.commit();
        }
    }

    /**
     * The index may be -1.
     */
    public int getCurrentSong() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "getCurrentSong: " + mCurrentSong);
        return mCurrentSong;
    }

    /**
     * Commits only when a non-zero position is stored. Afterwards isPaused reports false.
     */
    public void resetCurrentSongPaused() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "resetCurrentSongPaused");
        if (Prefs.getInt("CurrentSongPaused", 0) != 0) {
            editor.putInt("CurrentSongPaused", 0);
            editor.commit();
        }
    }

    /**
     * Stored in preferences, so a paused position survives a restart of the service and onPrepared
     * can seek to it.
     */
    public void setCurrentSongPaused(int time) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        editor = Utility.checkPrefsEditor(Prefs, editor);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "setCurrentSongPaused: " + time);
        if (Prefs.getInt("CurrentSongPaused", 0) != time) {
            editor.putInt("CurrentSongPaused", time);
            editor.commit();
        }
    }

    /**
     * 0 means no paused position.
     */
    public int getCurrentSongPaused() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        final int time = Prefs.getInt("CurrentSongPaused", 0);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "getCurrentSongPaused: " + time);
        return time;
    }

    /**
     * Seeks the player. While paused it also updates the stored position, so resume and the time
     * label follow the new point. onPrepared calls it before start to restore a saved pause.
     */
    public void setCurrentTimeSong(int progress) {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "setCurrentTimeSong: " + progress);
        if (mCurrentSong > -1) {
            mPlayer.seekTo(progress);
            if (isPaused())
                setCurrentSongPaused(progress);
        }
    }

    /**
     * Returns 0 when there is no player or no current song.
     */
    public int getCurrentTimeSong() {
        int ret = 0;
        if ((mPlayer != null) && (mCurrentSong > -1))
            ret = mPlayer.getCurrentPosition();
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "getCurrentTimeSong: " + ret);

        return ret;
    }

    /**
     * The player's duration in ms for the loaded song, or 0 without a player or current song.
     */
    public int getDurationSong() {
        int ret = 0;
        if ((mPlayer != null) && (mCurrentSong > -1))
            ret = mPlayer.getDuration();
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "getDurationSong: " + ret);
        return ret;
    }

    /**
     * Returns the text of the last non-empty quickSearch, or "" after an empty one cleared it.
     */
    public String getLastSearched() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "getLastSearched: " + LastSearch);
        return LastSearch;
    }

    /**
     * Returns the index of the last quickSearch match, or -1 after a reset or no match.
     */
    public int getLastFounded() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "getLastFounded: " + LastFounded);
        return LastFounded;
    }

    //endregion

    //region Equalizer
    public int getMediaPlayerSessionId() {
        // The audio session id, for example for attaching audio effects or visualizers to the same
        // output. It is 0 without a player.
        int ret = 0;
        if (mPlayer != null)
            ret = mPlayer.getAudioSessionId();
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "getMediaPlayerSessionId: " + ret);
        return ret;
    }

    /**
     * Attaches an Equalizer with priority 0 to the player's session on SDK 9 and later. Creation
     * can throw on devices without the effect, which is logged. When it exists, the stored enabled
     * state and band levels are applied.
     */
    public void startEqualizer() {
        if ((Build.VERSION.SDK_INT >= 9) && (mPlayer != null)) {
            try {
                mEqualizer = new Equalizer(0, mPlayer.getAudioSessionId());
            } catch (Exception exp) {
                Log.e(LOG_TAG, "Error with Equalizer initialization: " + exp.getMessage());
            }
        }

        if (mEqualizer != null) {
            Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
            EnableEqualizer(Prefs.getBoolean("EqualizerActive", false));
            LoadEqualizer();
        } else
            ResetEqualizer();
    }

    public Equalizer getEqualizer() {
        // May return null when the effect could not be created.
        return mEqualizer;
    }

    /**
     * Writes "EqualizerActive" only when it changes, then applies the state to the effect.
     */
    public void EnableEqualizer(boolean enable) {
        if (mEqualizer != null) {
            Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
            editor = Utility.checkPrefsEditor(Prefs, editor);
            if (Prefs.getBoolean("EqualizerActive", false) != enable) {
                editor.putBoolean("EqualizerActive", enable);
                editor.commit();
            }
            mEqualizer.setEnabled(enable);
        }
    }

    /**
     * Stores the preset index and the current level of every band, in millibels, joined by "|".
     * For example 5 bands give "300|0|0|0|-150". The trailing separator is cut off.
     */
    public void SaveEqualizer(int Preset) {
        if (mEqualizer != null) {
            Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
            editor = Utility.checkPrefsEditor(Prefs, editor);
            editor.putInt("EqualizerPreset", Preset);
            String bands = "";
            for (short x = 0; x < mEqualizer.getNumberOfBands(); x++)
                bands += mEqualizer.getBandLevel(x) + "|";
            if (bands.endsWith("|"))
                bands = bands.substring(0, bands.length() - 1);
            editor.putString("EqualizerBands", bands);
            editor.commit();
        }
    }

    /**
     * Applies stored band levels by index. Empty entries are skipped and leave that band as it is.
     */
    public void LoadEqualizer() {
        if (mEqualizer != null) {
            Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
            String bands = Prefs.getString("EqualizerBands", "");
            if (!bands.equalsIgnoreCase("")) {
                String[] bandslevel = bands.split("\\|");
                for (short x = 0; x < mEqualizer.getNumberOfBands(); x++) {
                    String level = bandslevel[x];
                    if (!level.equalsIgnoreCase(""))
                        mEqualizer.setBandLevel(x, Short.parseShort(level));
                }
            }
        }
    }

    /**
     * Disables the effect, applies preset 0 and saves the levels that preset produced as the
     * stored ones.
     */
    public void ResetEqualizer() {
        if (mEqualizer != null) {
            EnableEqualizer(false);
            try {
                mEqualizer.usePreset((short) 0);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "ResetEqualizer error: " + ex.toString());
            }
            SaveEqualizer(0);
        }
    }

    //endregion

    //region Toolkit
    public void resetCurrentCover() {
        // Forces the next full refresh with background type "2" to redraw the artwork, because
        // mCurrentCover no longer matches any index.
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "resetCurrentCover");
        mCurrentCover = -1;
    }

    /**
     * "backgroundtype": "0" is black; "2" is the current song's artwork, scaled to the screen and
     * optionally dimmed (alpha 150) and blurred; "3" is a user file loaded at WallSize dp, then
     * handled the same way. Anything else, or missing artwork or a missing file, uses the gradient.
     */
    public void UpdateBackground() {
        if (MusicPlayerLayout != null) {
            Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
            String background_type = Prefs.getString("backgroundtype", "1");
            String background_file = Prefs.getString("backgroundfilepath", "");
            Boolean background_obscured = Prefs.getBoolean("backgroundobscured", true);
            Boolean background_blurred = Prefs.getBoolean("backgroundblurred", false);
            if (background_type.equals("0"))
                MusicPlayerLayout.setBackgroundColor(Color.BLACK);
            else if ((background_type.equals("2")) && (mCurrentSong > -1) && (SongsList.get(mCurrentSong).Wall != null)) {
                // Recorded so UpdateViewsActivity does not redraw this same artwork on every full
                // refresh.
                mCurrentCover = mCurrentSong;
                Bitmap bmpBack = Utility.ResizeBmp(getApplicationContext(), SongsList.get(mCurrentSong).Wall, Utility.getWidth(getApplicationContext()), Utility.getHeight(getApplicationContext()), Bitmap.Config.RGB_565);
                if (background_obscured)
                    bmpBack = Utility.SetBitmapAlpha(bmpBack, 150, Bitmap.Config.RGB_565);
                if (background_blurred)
                    bmpBack = Utility.GetBlurredBitmap(bmpBack, 4);
                MusicPlayerLayout.setBackgroundDrawable(new BitmapDrawable(getApplicationContext().getResources(), bmpBack));
            } else if ((background_type.equals("3")) && (background_file != null) && (!background_file.equals("")) && (new File(background_file).exists())) {
                // The user file is loaded at WallSize dp and then scaled to the screen like the
                // artwork.
                Bitmap bmpBack = Utility.LoadBitmapFromFile(background_file, Utility.dp2px(getApplicationContext(), MusicFile.WallSize), Bitmap.Config.RGB_565, true);
                bmpBack = Utility.ResizeBmp(getApplicationContext(), bmpBack, Utility.getWidth(getApplicationContext()), Utility.getHeight(getApplicationContext()), Bitmap.Config.RGB_565);
                if (background_obscured)
                    bmpBack = Utility.SetBitmapAlpha(bmpBack, 150, Bitmap.Config.RGB_565);
                if (background_blurred)
                    bmpBack = Utility.GetBlurredBitmap(bmpBack, 4);
                MusicPlayerLayout.setBackgroundDrawable(new BitmapDrawable(getApplicationContext().getResources(), bmpBack));
            } else {
                // Resets the drawn-artwork marker, so a later type-"2" refresh draws again.
                mCurrentCover = -1;
                MusicPlayerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient));
            }
        }
    }
    //endregion

    //region BLUETOOTH
    private Runnable UpdateMusicPlayer = new Runnable() {
        // Runs every 100 ms on TimerHandler's thread. The "MpState" handshake works like this: a
        // component writes "GoX", this loop rewrites it to "GoXExecuting" and commits before
        // calling the handler, so a slow handler cannot run the command twice. The handler then
        // writes its own final state, such as "Play" or "Next". At most one command runs per tick.
        // The rest of the tick handles other one-shot preference flags, the cover thread's
        // results, the metadata push and the default cover, then reposts itself.
        public void run() {
            // Executes the commands requested through the "MpState" preference
            Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
            editor = Utility.checkPrefsEditor(Prefs, editor);
            if (Prefs != null) {
                String MpState = Prefs.getString("MpState", "Stop");
                if ((MpState.startsWith("Go")) && (Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                    Log.i(LOG_TAG, "UpdateMusicPlayer MpState: " + MpState);
                if (MpState.equalsIgnoreCase("GoPrev")) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer MpState: GoPrevExecuting");
                    // Marked as executing before PrevSong runs. PrevSong then writes "Prev"
                    // itself.
                    editor.putString("MpState", "GoPrevExecuting");
                    editor.commit();
                    PrevSong();
                } else if (MpState.equalsIgnoreCase("GoNext")) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer MpState: GoNextExecuting");
                    editor.putString("MpState", "GoNextExecuting");
                    editor.commit();
                    NextSong();
                } else if (MpState.equalsIgnoreCase("GoPlay")) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer MpState: GoPlayExecuting");
                    editor.putString("MpState", "GoPlayExecuting");
                    editor.commit();
                    PlaySong(true);
                } else if (MpState.equalsIgnoreCase("GoPause")) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer MpState: GoPauseExecuting");
                    editor.putString("MpState", "GoPauseExecuting");
                    editor.commit();
                    PauseSong();
                } else if (MpState.equalsIgnoreCase("GoStop")) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer MpState: GoStopExecuting");
                    editor.putString("MpState", "GoStopExecuting");
                    editor.commit();
                    StopSong();
                } else if (MpState.equalsIgnoreCase("GoClose")) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer MpState: GoCloseExecuting");
                    editor.putString("MpState", "GoCloseExecuting");
                    editor.commit();
                    // A close request pauses when playing. Otherwise it records "Pause" directly.
                    // The notification is then closed, which may stop the service if no activity
                    // is open.
                    if (MusicPlayerService.this.isPlaying())
                        MusicPlayerService.this.PauseSong();
                    else {
                        editor.putString("MpState", "Pause");
                        editor.commit();
                    }
                    MusicPlayerService.this.CloseNotification();
                }

                //Leggo se è stato fatto un update dei widgets appwidget
                if (Prefs.getBoolean("WidgetsUpdate", false)) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer: WidgetsUpdate");
                    editor.putBoolean("WidgetsUpdate", false);
                    editor.commit();
                    UpdateViewsActivity(true);
                }

                // Applies a finished cover download on this thread. The background marker is reset
                // so artwork backgrounds redraw, and the notification is rebuilt so it shows the
                // new cover.
                if ((CoverUpdate) && (SongsList != null)) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer: CoverUpdate");
                    CoverUpdate = false;
                    //Gestione cambio cover in notification
                    resetCurrentCover();
                    UpdateViewsActivity(true);
                    if ((mCurrentSong > -1) && (MusicPlayerService.this.isPlaying()))
                        ShowNotification(SongsList.get(mCurrentSong), true);
                }

                // Hides the spinner only after the download thread has finished.
                if ((CoverLoadingEnd) && (!CoverDownloading)) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer: CoverLoadingEnd");
                    CoverLoadingEnd = false;
                    if (CoverLoading != null)
                        CoverLoading.setVisibility(View.GONE);
                }

                //MUSIC LIBRARY
                //Gestione delete Cache
                if ((Prefs.getBoolean("DeleteCache", false)) && (SongsList != null)) {
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer: DeleteCache");
                    editor.putBoolean("DeleteCache", false);
                    editor.commit();
                    for (MusicFile Song : SongsList)
                        Song.ReleaseMemory();

                    UpdateViewsActivity(true);
                    //Gestione cambio cover in notification
                    if ((mCurrentSong > -1) && (MusicPlayerService.this.isPlaying()))
                        ShowNotification(SongsList.get(mCurrentSong), true);
                }
                //PLAYER
                //Gestione AddFile
                if (!Prefs.getString("AddFile", "").equalsIgnoreCase("")) {
                    final String filePath = Prefs.getString("AddFile", "");
                    if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                        Log.i(LOG_TAG, "UpdateMusicPlayer: AddFile " + filePath);
                    editor.putString("AddFile", "");
                    editor.commit();

                    final int trovato = FindSong(filePath);
                    if (trovato > -1)
                        setCurrentSong(trovato);
                    else {
                        addSongFromFile(filePath);
                        setCurrentSong(SongsList.size() - 1);
                    }

                    StopSong();
                    PlaySong(false);
                }

                //Update to BT device
                if (BTUpdate < 10) {
                    BTUpdate++;
                    if ((Prefs.getBoolean("sendinfotobtdevice", true)) && (SongsList != null) && (SongsList.size() > 0) && (mCurrentSong > -1) && (SongsList.size() > mCurrentSong)) {
                        sendSongToBTDevice(SongsList.get(mCurrentSong));
                        if (myAudioManager != null) {
                            myAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            if (!isPlaying())
                                myAudioManager.abandonAudioFocus(null);
                        }
                    } else {
                        resetSongToBTDevice();
                        if (myAudioManager != null) {
                            myAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            myAudioManager.abandonAudioFocus(null);
                        }
                    }
                }
            }
            // DefaultCover
            if ((DefaultCover == null) || (!DefaultCoverFile.exists()))
                CreateDefaultCover();

            // Reposts with the same handler. The loop ends only when onDestroy removes the
            // callback.
            TimerHandler.postDelayed(this, 100);
        }
    };

    /**
     * Builds the three metadata lines for remote displays so that the info text shows exactly
     * once. With no tags: the title is the file name, the artist is getInfoText(false) and the
     * album is the folder name. With title and artist but no album, the album is
     * getInfoText(true). With every tag, the album becomes "Album - " plus getInfoText(false). A
     * null song clears the metadata instead.
     */
    public void sendSongToBTDevice(MusicFile Song) {
        if (Song == null)
            resetSongToBTDevice();
        else {
            Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
            if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
                Log.i(LOG_TAG, "sendSongToBTDevice: " + Song.Name + " - Playing: " + (isPlaying() ? "true" : "false"));
            Boolean UseFileNames = false, InfoTextSetted = false;
            if (Prefs != null)
                UseFileNames = Prefs.getBoolean("usefilenames", false);
            String TitleBT, ArtistBT, AlbumBT;
            if ((UseFileNames) || (Song.Title == null) || (Song.Title.trim().equalsIgnoreCase("")))
                TitleBT = Song.Name;
            else
                TitleBT = Song.Title;
            if ((UseFileNames) || (Song.Artist == null) || (Song.Artist.trim().equalsIgnoreCase(""))) {
                // A reference comparison: true exactly when the title above fell back to
                // Song.Name. In that case the artist line carries the info text instead of
                // repeating the name.
                if (TitleBT == Song.Name) {
                    ArtistBT = Song.getInfoText(false);
                    InfoTextSetted = true;
                } else
                    ArtistBT = Song.Name;
            } else
                ArtistBT = Song.Artist;
            if ((UseFileNames) || (Song.Album == null) || (Song.Album.trim().equalsIgnoreCase(""))) {
                if (!InfoTextSetted) {
                    AlbumBT = Song.getInfoText(true);
                    InfoTextSetted = true;
                } else
                    AlbumBT = Song.FolderName;
            } else
                AlbumBT = Song.Album;
            if (!InfoTextSetted)
                AlbumBT += " - " + Song.getInfoText(false);
            // Passes the 1-based track number and the playlist size along with the text.
            Utility.updateBTDeviceInfo(getApplicationContext(), TitleBT, ArtistBT, AlbumBT, isPlaying(), myRemoteControlClient, Prefs, "Error during update info BT!", mCurrentSong + 1, Song, SongsList.size());
        }
    }

    public void resetSongToBTDevice() {
        Prefs = Utility.checkPrefs(getApplicationContext(), Prefs);
        if ((Prefs != null) && (Prefs.getBoolean("showinfodebug", false)))
            Log.i(LOG_TAG, "resetSongToBTDevice");
        // Clears the published metadata: empty text, track 0, no song and size 0, with the current
        // playing state.
        Utility.updateBTDeviceInfo(getApplicationContext(), "", "", "", isPlaying(), myRemoteControlClient, Prefs, "Error during reset info BT!", 0, null, 0);
    }
    //endregion

    //region Other
    public class LocalBinder extends Binder {
        /**
         * Lets a bound component reach this service instance and call its methods directly, in the
         * same process.
         */
        MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }
    //endregion
}

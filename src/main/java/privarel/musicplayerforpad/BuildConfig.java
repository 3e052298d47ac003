package privarel.musicplayerforpad;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

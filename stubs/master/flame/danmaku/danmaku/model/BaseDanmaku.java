/*
 * Stand-in for DanmakuFlameMaster's BaseDanmaku (the library is not served here): only the fields
 * that the app's code and the stand-in SpannedCacheStuffer read.
 */
package master.flame.danmaku.danmaku.model;

/**
 * One comment of the danmaku stream.
 */
public abstract class BaseDanmaku {

    /**
     * Text shown.
     */
    public CharSequence text;

    /**
     * Width taken on screen, -1 until measured.
     */
    public float paintWidth = -1;

    /**
     * Height taken on screen, -1 until measured.
     */
    public float paintHeight = -1;

    /**
     * Whether the comment comes from a guest.
     */
    public boolean isGuest;
}

package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: something the
 * user did to the map, with the place on the view where it happened.
 */
public class MapEvent {
    /** The map was dragged. */
    public static final int MSG_MOVE = 3;
    /** The zoom changed. */
    public static final int MSG_ZOOM = 6;
    /** The map was moved to a new position. */
    public static final int MSG_POSITION = 9;
    /** A tap on the map itself (not on a marker, a balloon or a button). */
    public static final int MSG_TAP = 10;

    private final int msg;
    private final float x;
    private final float y;

    public MapEvent(int msg, float x, float y) {
        this.msg = msg;
        this.x = x;
        this.y = y;
    }

    public int getMsg() {
        return msg;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

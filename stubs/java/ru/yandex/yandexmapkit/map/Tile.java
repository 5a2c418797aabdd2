package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: one square of
 * the map's tiled surface. At zoom z tile (i, j) covers zoom-z pixels i * 128 to (i + 1) * 128
 * across and j * 128 to (j + 1) * 128 down (zoom-23 units: those times 2^(23 - z)).
 */
public class Tile {
    public int zoom;
    public int i;
    public int j;

    public Tile(int zoom, int i, int j) {
        this.zoom = zoom;
        this.i = i;
        this.j = j;
    }

    /** Side of a tile in pixels of its zoom. */
    public static int getSizeTile() {
        return 128;
    }

    /** Tiles are drawn at their own size. */
    public static float getFactorScaleTile() {
        return 1f;
    }
}

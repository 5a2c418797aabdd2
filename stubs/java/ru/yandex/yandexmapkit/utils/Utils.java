package ru.yandex.yandexmapkit.utils;

import java.util.Locale;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: small helpers of
 * the traffic layer.
 */
public final class Utils {
    private Utils() {
    }

    /** Whether two rectangles (left, top, width, height) overlap. */
    public static boolean rectsIntersect(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return rectsIntersectLong(x, y, w, h, x2, y2, w2, h2);
    }

    public static boolean rectsIntersectLong(long x, long y, long w, long h, long x2, long y2, long w2, long h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /** Degrees with six decimals and a point, as the traffic server reads them. */
    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /** Whether the data starts with the gzip magic bytes. */
    public static boolean isGzip(byte[] data) {
        return data != null && data.length >= 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b;
    }

    /** The number written in buf[start..end). */
    public static double parseDouble(char[] buf, int start, int end) {
        return Double.parseDouble(new String(buf, start, end - start));
    }
}

package ru.yandex.yandexmapkit.utils;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: the world's
 * Mercator plane in zoom-23 pixel units. At zoom z the world is 256 * 2^z pixels wide, so at
 * zoom 23 it is 2^31 units: x runs from 0 at longitude -180 eastwards, y from 0 at the north
 * edge (latitude 85.05) southwards.
 */
public final class CoordConversion {
    /** Width of the world in zoom-23 units. */
    public static final double WORLD = 2147483648.0;
    private static final double EARTH_RADIUS_M = 6378137;

    private CoordConversion() {
    }

    public static Point toXY(GeoPoint point, Point reuse) {
        Point p = reuse == null ? new Point() : reuse;
        double lat = Math.max(-85.05112878, Math.min(85.05112878, point.getLat()));
        double sin = Math.sin(Math.toRadians(lat));
        p.x = Math.min(WORLD - 1, (point.getLon() + 180) / 360 * WORLD);
        p.y = Math.min(WORLD - 1, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD);
        return p;
    }

    public static GeoPoint toLL(Point point) {
        double lon = point.x / WORLD * 360 - 180;
        double n = Math.PI - 2 * Math.PI * point.y / WORLD;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint(lat, lon);
    }

    /** Great-circle distance in metres. */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}

package ru.yandex.yandexmapkit.utils;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: a point of the
 * world in zoom-23 pixel units (see CoordConversion).
 */
public class Point {
    public double x;
    public double y;

    public Point() {
    }
}

package ru.yandex;

/**
 * A drawn part of a jam track; the renderer draws whole tracks, so none is made.
 */
public class TrackSegment {
}

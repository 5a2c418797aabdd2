package ru.yandex;

/**
 * Meta data of a jams tile: the server time its jams are for.
 */
public class JamsMeta {
	public final long time;

	public JamsMeta(long serverTime) {
		// Kept as the server sent it; no unit conversion.
		time = serverTime;
	}
}

package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * A point of the map in zoom-23 pixel units with the zoom it is looked at.
 */
public class MapPosition {
	public int x, y, zoom;

	public MapPosition(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public GeoPoint toGeoPoint() {
		Point p = new Point();
		// Conversion uses only the zoom-23 x and y; zoom plays no part.
		p.x = x;
		p.y = y;
		return CoordConversion.toLL(p);
	}
}

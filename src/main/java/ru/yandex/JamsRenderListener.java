/*
 * For each map tile being rendered, takes the overlay's styles and its jams tile, and returns
 * early when the overlay is hidden or either one is missing. It works out the tile's square in
 * zoom-23 units, clips the canvas to that square on screen, and draws each track that overlaps it
 * as a polyline. One Paint is shared by all tracks, with its colour and width reset for each
 * track.
 */
package ru.yandex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.TiledSurface;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Draws the jams on each map tile: the tracks of the overlay's tile for it, each as a line in
 * its style's colour and width, clipped to the map tile's square.
 */
public class JamsRenderListener implements TiledSurface.TileRenderListener {
	private final JamsOverlay overlay;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public JamsRenderListener(JamsOverlay overlay) {
		this.overlay = overlay;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	public void onTileRender(Canvas canvas, Tile tile) {
		JamsStyles styles = overlay.getJamsStyles();
		if (!overlay.isVisible() || styles == null) {
			return;
		}
		JamsTile jams = overlay.getTile(tile);
		if (jams == null) {
			return;
		}
		TiledSurface surface = overlay.getMapController().getTiledSurface();
		// Each zoom level below 23 doubles the side. For example, at zoom 21 the side is four
		// times the scaled tile size.
		double size = Tile.getSizeTile() * Tile.getFactorScaleTile() * Math.pow(2, 23 - tile.zoom);
		double left = tile.i * size, top = tile.j * size;
		ScreenPoint tl = surface.toScreen(left, top);
		ScreenPoint br = surface.toScreen(left + size, top + size);
		canvas.save();
		canvas.clipRect(tl.getX(), tl.getY(), br.getX(), br.getY());
		for (int t = 0; t < jams.trackCount; t++) {
			JamTrack track = jams.tracks[t];
			// Coordinates are x,y pairs, so a count below 4 means fewer than two points. The
			// bounding-box test skips tracks lying wholly outside the square.
			if (track.count < 4 || track.maxX < left || track.minX > left + size || track.maxY < top || track.minY > top + size) {
				continue;
			}
			Path path = new Path();
			for (int k = 0; k < track.count; k += 2) {
				ScreenPoint p = surface.toScreen(track.coords[k], track.coords[k + 1]);
				if (k == 0) {
					path.moveTo(p.getX(), p.getY());
				} else {
					path.lineTo(p.getX(), p.getY());
				}
			}
			paint.setColor(styles.getColor(track.styleId));
			// Style widths are multiplied by the display density.
			paint.setStrokeWidth(styles.getWidth(track.styleId) * overlay.getMapController().getMapView().getResources().getDisplayMetrics().density);
			canvas.drawPath(path, paint);
		}
		// Pairs with save, so the clip does not carry over to the next tile.
		canvas.restore();
	}
}

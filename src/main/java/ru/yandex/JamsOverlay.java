package ru.yandex;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.StartupController.StartupListener;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Controls jams data collection and keeps track of the current jam informer.
 */
public final class JamsOverlay extends Overlay implements StartupListener, OnMapListener, DownloadHandler {

	/** Minimum zoom level containing jam tiles. */
	public static int minZoom = 4;

	/** Download type to load jams styles. */
	private static final int MESSAGE_DOWNLOAD_JAMS_STYLES = 1;

	/** Download type to load jams tiles. */
	private static final int MESSAGE_DOWNLOAD_JAMS_TILE = 2;

	/** Jams styles loaded from the server. */
	private JamsStyles jamsStyles;

	/** Loaded jams tiles indexed by zoom level. */
	public final JamsTile[] tiles;

	/** Positions of the tiles being downloaded. */
	private final ArrayList downloadingTiles;

	/** Set to the current visible jam informer. */
	private JamInformer currentInformer;

	private boolean loading;

	private boolean downloadError;

	private boolean visible;

	private final MapController mapController;

	/** Listener registered for tile rendering events. */
	private final JamsRenderListener tileRenderListener;

	/** Shared paint object for jams tiles rendering. */
	private final Paint paint;

	/**
	 * Registers with the tile surface, the startup controller and the map listeners, so jams
	 * updates start without any further calls.
	 */
	public JamsOverlay(MapController mapController) {
		super(mapController);
		this.mapController = mapController;
		// One slot per zoom level, 0 to 22, matching the 23 used to scale coordinates to zoom 23.
		this.tiles = new JamsTile[23];
		this.downloadingTiles = new ArrayList();
		this.tileRenderListener = new JamsRenderListener(this);
		this.paint = new Paint();
		this.paint.setAntiAlias(false);
		mapController.getTiledSurface().addTileRenderListener(tileRenderListener);
		mapController.getStartupController().addStartupListener(this);
		mapController.addMapListener(this);
	}

	/**
	 * Saves a new jams tile which may suit to be shown depending on the size and zoom.
	 * <p/>
	 * It also clears older tiles (those that have timestamp older than the new tile)
	 * to clean the memory (older tiles are regarded obsolete).
	 * @param tile New jams tile to be shown on the map.
	 */
	private void storeTile( JamsTile tile ) {
		synchronized( this ) {
			// Only tiles that parsed with no error (-1) and a closed meta section are kept.
			// Anything else is dropped, and its position is no longer pending.
			if( tile != null && tile.error == -1 && tile.meta != null ) {
				{
					StringBuilder sb = new StringBuilder( "onNewJamsDownloaded: " ).append( tile.serial ).append( ' ' ).append( tile.zoom );
				}

				// A newer tile for the same zoom replaces the old one outright.
				tiles[tile.zoom] = tile;

				// To prevent concurrent modification expception, that may happen if grabbing of 
				// all tiles is being done not in the render thread.
				synchronized( this ) {
					// Clears at most one pending position, the first one strictly inside the new
					// tile's bounds. A position exactly on the edge stays pending.
					for( Iterator it = downloadingTiles.iterator(); it.hasNext(); ) {
						MapPosition current = ( MapPosition )it.next();
						if( current.zoom == tile.zoom && current.x > tile.left && current.x < tile.left + tile.width && current.y > tile.top
								&& current.y < tile.top + tile.height ) {
							it.remove();
							break;
						}
					}
				}

				// Threads can perform that in parallel, but it is not that critical.
				{
					// Evicts every tile at any zoom whose server time is older than the new tile.
					// Tiles from one server snapshot can coexist; tiles from different snapshots
					// cannot.
					long currentTime = tile.meta.time;
					for( int i = 0; i < tiles.length; i++ ) {
						if( tiles[i] != null && tiles[i].meta.time < currentTime ) {
							tiles[i] = null;
						}
					}
				}

				updateInformer( true );
				mapController.notifyRepaint();
			} else {
				downloadingTiles.clear();
			}
		}
	}

	/**
	 * A download counts as pending if a queued position at the same zoom lies within one map size
	 * of this one. Sizes are scaled to zoom-23 units; for example, a 480 px width at zoom 13
	 * becomes 480 << 10 = 491520.
	 */
	private boolean isDownloading( MapPosition currentPos ) {
		int mapWidth = mapController.getWidth();
		int mapHeight = mapController.getHeight();
		int negativeZoom = 23 - currentPos.zoom;
		int w = mapWidth << negativeZoom;
		int h = mapHeight << negativeZoom;
		int minx = currentPos.x - w;
		int miny = currentPos.y - h;
		int maxx = currentPos.x + w;
		int maxy = currentPos.y + h;

		synchronized( this ) {
			for( Iterator it = downloadingTiles.iterator(); it.hasNext(); ) {
				MapPosition current = ( MapPosition )it.next();
				if( current.zoom == currentPos.zoom && current.x > minx && current.x < maxx && current.y > miny && current.y < maxy ) {
					return true;
				}
			}
			return false;
		}
	}

	private void downloadTile( MapPosition currentPos ) {
		// Tiles need styles first, so nothing is requested before styles arrive, below minZoom, or
		// while a nearby request is pending.
		if( jamsStyles == null || currentPos.zoom < minZoom || isDownloading( currentPos ) ) {
			return;
		}

		if( Downloader.layers != null && Downloader.layers.isAvailable( "semaphores", currentPos.zoom ) ) {
			Downloader.layers.layerData.get( "semaphores" );
			// With a zero-sized map the request window would be empty, so the request is skipped.
			if( getMapController().getWidth() == 0 || getMapController().getHeight() == 0 ) {
				return;
			}

			// Replacing all previously cached positions (if there are any) with the current one.
			synchronized( this ) {
				// Only one position is ever pending; a new request supersedes the previous one.
				downloadingTiles.clear();
				downloadingTiles.add( currentPos );
			}

			mapController.getDownloader().downloadProccess( this, MESSAGE_DOWNLOAD_JAMS_TILE );
		}
	}

	protected JamsStyles getJamsStyles() {
		return jamsStyles;
	}

	/**
	 * Returns the stored tile to draw for this map tile, or null when there is none or it does not
	 * overlap.
	 */
	public synchronized JamsTile getTile(Tile tile) {
		if (tile.zoom < minZoom) {
			return null;
		}

		// Looking for the best tile to display. The main field to show is used if tile exists
		// for the requested zoom level.
		// Otherwise, a tile with the closest zoom level is searched for.
		int reqZoom = tile.zoom;
		JamsTile prevTile = tiles[tile.zoom];
		if (prevTile == null) {
			// Ok, the required tile is not found so trying to seek preceding and following for it.
			int i;
			JamsTile backTile = null;
			for (i = reqZoom - 1; i >= JamsOverlay.minZoom; i--) {
				if (tiles[i] != null) {
					backTile = tiles[i];
					break;
				}
			}

			// Without a closer following tile, backTile or null is used
			prevTile = backTile;
			// The search upward stops at zoom 17. On equal distance the lower zoom wins, because
			// the comparison is strict.
			for (i = reqZoom + 1; i <= 17; i++) {
				if (tiles[i] != null) {
					if (backTile == null || reqZoom - backTile.zoom > tiles[i].zoom - reqZoom) {
						// This one is closer, use it
						prevTile = tiles[i];
					}
					break;
				}
			}
		}
		// Checking if the returned tile is visible and if there is any point to return it at all.
		if (prevTile != null) {
			// Converts tile indices to zoom-23 units. At zoom 20 the ratio is 8, so tile i=3
			// starts at (3 << 7) * 8 = 3072.
			float ratio = (float) Math.pow(2, 23 - tile.zoom);
			float factor = Tile.getFactorScaleTile();
			int x = (int) ((tile.i << 7) * ratio);
			int y = (int) ((tile.j << 7) * ratio);
			int w = (int) (Tile.getSizeTile() * ratio * factor);
			int h = (int) (Tile.getSizeTile() * ratio * factor);
			if (Utils.rectsIntersect(x, y, w, h, prevTile.left, prevTile.top, prevTile.width, prevTile.height)) {
				return prevTile;
			}
		}
		return null;
	}

	public void update(boolean forceViewUpdate) {
		StringBuilder sb = new StringBuilder("update: ").append(forceViewUpdate);

		// Styles are fetched first. Tile loading resumes from onFinishDownload once they arrive.
		if (jamsStyles == null && visible) {
			mapController.getDownloader().downloadProccess(this, MESSAGE_DOWNLOAD_JAMS_STYLES);
			return;
		}

		MapModel map = mapController.getMapModel();
		int x, y, zoom;
		synchronized (map) {
			x = map.getX();
			y = map.getY();
			zoom = map.getZoom();
			mapController.getMapRotator();
		}

		// Expiry is checked only through the tile at the current zoom, but all expired tiles are
		// then cleared together.
		JamsTile prevTile = tiles[zoom];
		boolean updateInformer = false;
		if (prevTile != null && prevTile.isExpired()) {
			// Some tiles has expired, forcing informer update and clearing old tiles.
			updateInformer = true;
			for (int i = 0; i < tiles.length; i++) {
				if (tiles[i] != null && tiles[i].isExpired()) {
					tiles[i] = null;
				}
			}
		}
		// The update is quiet unless tiles expired. A quiet update keeps the current informer when
		// no tile is found.
		updateInformer(!updateInformer);

		if (updateInformer) {
			mapController.notifyRepaint();
		}

		// Skipping the checks when the update is forced.
		if (!forceViewUpdate) {
			if (!visible) {
				return;
			}
			// Avoiding going further if the current tile is not due for a retry.
			if (prevTile != null && !prevTile.isRetryDue()) {
				if (zoom < minZoom) {
					return;
				}
				int width = mapController.getWidth();
				int height = mapController.getHeight();
				int delta = 23 - zoom;
				int tileWidth = width << delta;
				int tileHeight = height << delta;
				// tileX and tileY are the viewport's top-left corner in zoom-23 units.
				int tileX = x - (tileWidth >> 1);
				int tileY = y - (tileHeight >> 1);

				// If the previous tile is displayed return and not load the next.
				if (Utils.rectsIntersectLong(tileX, tileY, tileWidth, tileHeight,
						prevTile.left, prevTile.top, prevTile.width, prevTile.height)) {
					return;
				}
			}

		}

		downloadTile(new MapPosition(x, y, zoom));
	}

	/**
	 * Picks the informer nearest the map centre from the best tile covering the centre, then
	 * recomputes the loading flag.
	 */
	public void updateInformer(boolean quiet) {
		JamsTile lastTile = null;
		if (visible) {
			try {
				int x = mapController.getMapModel().getX();
				int y = mapController.getMapModel().getY();
				int zoom = mapController.getMapModel().getZoom();
				JamsTile backTile = null;
				if (zoom >= minZoom) {
					backTile = tiles[zoom];
					if (backTile == null) {
						// Check if there is any old tile which can be still used until replaced by the new one.
						for (int i = zoom - 1; i >= minZoom; i--) {
							if (tiles[i] != null) {
								lastTile = tiles[i];
								break;
							}
						}
						for (int i = zoom + 1; i <= 17; i++) {
							if (tiles[i] != null) {
								if (lastTile == null || zoom - lastTile.zoom > tiles[i].zoom - zoom) {
									// This one is closer, use it
									lastTile = tiles[i];
								}
								break;
							}
						}
					} else {
						lastTile = backTile;
					}

					// A fallback tile from another zoom is ignored unless the map centre lies
					// inside its bounds, edges included.
					if (lastTile != null && (x < lastTile.left || x > lastTile.left + lastTile.width || y < lastTile.top || y > lastTile.top + lastTile.height)) {
						lastTile = null;
					}
				}
			} catch (Throwable t) {
				// Keeping the tile found so far.
			}
			if (lastTile != null) {
				JamsTile tmpTile = lastTile;
				if (tmpTile != null && tmpTile.informerCount > 0) {
					currentInformer = tmpTile.informers[0];
					GeoPoint location = mapController.getMapModel().getPosition().toGeoPoint();
					// Stays -1 when every informer slot is null, which clears the informer.
					int nearest = -1;
					double bestDistance = Double.MAX_VALUE;
					for (int i = 0; i < tmpTile.informerCount; i++) {
						if (tmpTile.informers[i] != null) {
							double dst = CoordConversion.getDistance(location.getLat(), location.getLon(), tmpTile.informers[i].lat, tmpTile.informers[i].lon);
							if (dst < bestDistance) {
								bestDistance = dst;
								nearest = i;
							}
						}
					}

					if (nearest >= 0) {
						currentInformer = tmpTile.informers[nearest];
					} else {
						currentInformer = null;
					}
				} else {
					currentInformer = null;
				}
			} else if (!quiet) {
				// No jams data to display, removing the current informer from view
				currentInformer = null;
			}
		}

		// Loading means nothing is shown yet while a tile or the styles are still awaited.
		loading = lastTile == null && currentInformer == null && (!downloadingTiles.isEmpty() || jamsStyles == null) && visible;

		mapController.jamsInformerIsUpdated(currentInformer);
		mapController.notifyRepaint();
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isDownloadError() {
		return downloadError;
	}

	/* (non-Javadoc)
	 * @see ru.yandex.yandexmapkit.overlay.Overlay#isVisible()
	 */
	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public DownloadJob onCreateDownloadJob(int type) {
		DownloadJob downloadJob = null;
		StringBuilder url;

		if (type == MESSAGE_DOWNLOAD_JAMS_STYLES) {
			url = new StringBuilder();
			url.append(Downloader.getServer(Downloader.SERVER_JAMS))
			.append("/tjamstyles.gz");
			downloadJob = new DownloadJob(type, url.toString(), this);
		} else if (type == MESSAGE_DOWNLOAD_JAMS_TILE) {
			int scale;
			String tlLat;
			String tlLon;
			String brLat;
			String brLon;
			// The request window is three viewports wide and high, with the viewport in the
			// middle. For a viewport of width w whose left edge is L, it runs from L - w to L +
			// 2w.
			MapPosition current = mapController.getMapModel().getPosition();
			int[] tileWindow = new int[6];
			long packetId;

			tileWindow[0] = current.zoom;
			scale = current.zoom;
			int w = mapController.getWidth();
			int h = mapController.getHeight();
			int negativeScale = 23 - scale;
			w = w << negativeScale;
			h = h << negativeScale;

			int left = current.x - (w >> 1);
			int top = current.y - (h >> 1);

			Point corner = new Point();
			corner.x = left - w;
			corner.y = top - h;
			tileWindow[1] = (int) corner.x;
			tileWindow[2] = (int) corner.y;

			GeoPoint tl = CoordConversion.toLL(corner);

			corner.x = left + (w << 1);
			corner.y = top + (h << 1);

			tileWindow[3] = (int) corner.x - tileWindow[1];
			tileWindow[4] = (int) corner.y - tileWindow[2];

			GeoPoint br = CoordConversion.toLL(corner);

			url = new StringBuilder();
			url.append(Downloader.getServer(Downloader.SERVER_JAMS)).append("/jamsvec");

			url.append("?zoom=").append(String.valueOf(scale));
			url.append("&tl_lat=").append(tlLat = Utils.formatCoordinate(tl.getLat()));
			url.append("&tl_lon=").append(tlLon = Utils.formatCoordinate(tl.getLon()));
			url.append("&br_lat=").append(brLat = Utils.formatCoordinate(br.getLat()));
			url.append("&br_lon=").append(brLon = Utils.formatCoordinate(br.getLon()));

			// The packet id is derived from the same formatted corners and zoom that appear in the
			// URL.
			String keyStr = new StringBuilder(50).append(tlLat).append(tlLon).append(brLat).append(brLon).append(String.valueOf(scale)).toString();
			packetId = Downloader.computePacketId(keyStr.getBytes(), Downloader.getUUIDBytes());
			url.append("&packetid=").append(packetId);
			url.append("&gzip");
			url.append("&betajams");

			downloadJob = new DownloadJob(type, url.toString(), this);
			// The window travels with the job, so the stored tile gets the bounds that were
			// requested, even if the map has moved since.
			downloadJob.setUserData(tileWindow);
		}
		return downloadJob;
	}

	@Override
	@SuppressWarnings("resource")
	public boolean onFinishDownload(DownloadJob job, boolean finished) {
		boolean success = false;
		InputStream is = null;

		// Only a 200 response with a body is parsed. Everything else goes to the failure branch.
		if (job.getResponseCode() == 200 && job.getData() != null) {
			InputStream is2 = new ByteArrayInputStream(job.getData());

			downloadError = false;
			switch (job.getType()) {
			case MESSAGE_DOWNLOAD_JAMS_STYLES:
				try {
					// not null variable is checked above
					if (Utils.isGzip(job.getData())) {
						is = new GZIPInputStream(is2);
					} else {
						is = is2;
					}
					// A failed parse resets styles to null, so the next visible update fetches
					// them again.
					jamsStyles = new JamsStyles();
					XmlParser.parse(jamsStyles, new ByteStreamReader(is));
					// Download tiles after new styles version
					if (visible) {
						downloadTile(mapController.getMapModel().getPosition());
					}
					success = true;
				} catch (Throwable t) {
					jamsStyles = null;
					// nop: go further to mark as done.
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException ioe) {
						// nop: just ignore
					}
				}
				// The error flag is raised only on the final attempt.
				if (!success && finished) {
					downloadError = true;
				}
				break;
			case MESSAGE_DOWNLOAD_JAMS_TILE:
				try {
					if (job.getData() == null) {
						is = null;
					} else {
						if (Utils.isGzip(job.getData())) {
							is = new GZIPInputStream(is2);
						} else {
							is = is2;
						}
					}

					int[] tileWindow;
					int tileZoom, tw, th;
					tileWindow = (int[]) job.getUserData();
					tileZoom = tileWindow[0];
					tw = tileWindow[3];
					th = tileWindow[4];
					JamsTile jamsTile = new JamsTile(tileZoom, tileWindow[1], tileWindow[2], tw, th);

					XmlParser.parse(jamsTile, new InputStreamReader(is));
					storeTile(jamsTile);
					success = true;

				} catch (Throwable t) {
					// nop: go further to mark as done.
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException ioe) {
						// nop: just ignore
					}
				}
				if (!success && finished) {
					downloadError = true;
				}
				break;
			}
		} else {
			// Any failed response drops all pending positions, so the next update can retry at
			// once. The error shows only while visible, and after at least 4 attempts.
			downloadError = isVisible() && (downloadError || job.getAttemptCount() >= 4);
			synchronized (this) {
				downloadingTiles.clear();
			}
			updateInformer(true);
		}
		return success;
	}

	@Override
	public void onMapActionEvent(MapEvent e) {
		switch (e.getMsg()) {
		case MapEvent.MSG_MOVE:
		case MapEvent.MSG_ZOOM:
		case MapEvent.MSG_POSITION:
			update(false);
			break;
		default:
			// Don't care about all other events
			break;
		}
	}

	@Override
	public void onStartDownload(int type) {
		// NOP
	}

	@Override
	public void onStartup(StartupData data) {
		update(false);
	}

	@Override
	public synchronized void setVisible(boolean visible) {
		// Changing visibility runs a non-forced update. When the overlay becomes visible, this can
		// start a download.
		this.visible = visible;
		update(false);
		mapController.notifyRepaint();
	}
}

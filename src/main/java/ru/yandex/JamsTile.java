package ru.yandex;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Jams data for a specific map tile area.
 */
public final class JamsTile extends XmlHandler {

	/** Next serial to assign to a new jams tile instance. */
	private static int nextSerial = 0;

	/**
	 * -1 means the server reported no error. Any other value makes storeTile reject the tile.
	 */
	public int error = -1;

	/** Tile zoom level. */
	public byte zoom;

	public final int left, top, width, height;

	/** Serial number of this tile instance. */
	public final int serial;

	/**
	 * Number of filled entries in informers. The array may be longer.
	 */
	public int informerCount;

	/** Tile tracks count. */
	public int trackCount;

	/** Tracks of this tile. */
	public JamTrack[] tracks;

	/** List of this tiles jam informers. */
	public JamInformer[] informers;

	/** Time stamp this tile data is relevant for. */
	private long serverTime;

	/** Meta information of this jams tile. */
	public JamsMeta meta;

	/** The time the tile retrieved at. */
	public long loadTime;

	/**
	 * Stays 0 if the server omits jams_expire_in, which makes the tile expire as soon as the clock
	 * passes its load time.
	 */
	public int jamsExpireMs;

	/** Jams xml section parser state. */
	private int parseState = 0;

	// Current tile section.
	private int section = 0;
	private static final int SECTION_START = 0;
	private static final int SECTION_METADATA = 1;
	private static final int SECTION_TRACKS = 2;
	private static final int SECTION_JAM_INFORMERS = 8;

	private static final int PARSE_START = 0;
	private static final int PARSE_META = 1;
	private static final int PARSE_TRACKS = 2;
	private static final int PARSE_TIME = 3;
	private static final int PARSE_NEXT_UPDATE = 4;
	private static final int PARSE_INFORMERS_EXPIRE_IN = 5;
	private static final int PARSE_JAMS_EXPIRE_IN = 6;
	private static final int PARSE_RETRY_TIMEOUT = 7;
	private static final int PARSE_JAM_INFORMERS = 8;
	private static final int PARSE_TRACK = 9;

	/** Interval after which the tile download should be retried. */
	private int retryTimeoutMs;

	/** Temporal: used in parsing only. */
	private int styleId;

	private float avgSpeed;

	/** Road category. */
	private int streetCategory;

	public JamsTile(int tileZoom, int tileLeft, int tileTop, int tileWidth, int tileHeight) {
		zoom = (byte) tileZoom;
		left = tileLeft;
		top = tileTop;
		width = tileWidth;
		height = tileHeight;
		serial = nextSerial++;
		tracks = new JamTrack[50];
		informers = new JamInformer[20];

		// Both times start at local load time. serverTime is overwritten only by a "time" element.
		loadTime = serverTime = System.currentTimeMillis();
	}

	@Override
	public void endElement(String elementName) {
		// meta is created at the close of the section, so the "time" value must come before it.
		if (elementName.equals("meta")) {
			section = SECTION_START;
			meta = new JamsMeta(serverTime);
		} else if (elementName.equals("jam_informers")) {
			section = SECTION_START;
		}
	}

	@Override
	public void startElement(String elementName, XmlAttributes atts) {
		// Text is accepted only right after an element that sets a parse state.
		parseState = PARSE_START;
		// endElement never leaves the tracks section, so every element after "tracks" is treated
		// as a possible track.
		if (section == SECTION_TRACKS) {
			// Starting new track parsing; first of all, saving track properties.
			if (elementName.equals("track")) {
				parseState = PARSE_TRACK;

				try {
					styleId = Integer.parseInt(atts.getValue("style_id"));
				} catch (Exception e) {
					// ignore
				}
				String speed = atts.getValue("avg_speed");
				if (speed != null && !speed.equals("")) {
					try {
						avgSpeed = Float.parseFloat(speed);
					} catch (NumberFormatException nfe) {
						avgSpeed = -1;
					}
				} else {
					avgSpeed = -1;
				}
				String streetCategory_str = atts.getValue("street_category");
				if (streetCategory_str != null && !streetCategory_str.equals("")) {
					try {
						streetCategory = Integer.parseInt(streetCategory_str);
					} catch (NumberFormatException nfe) {
						streetCategory = 1;
					}
				} else {
					streetCategory = 1;
				}
			}
		} else if (elementName.equals("tracks")) {
			section = SECTION_TRACKS;
			parseState = PARSE_TRACKS;
		} else if (elementName.equals("tjam_tracks")) {
			try {
				String errorStr = atts.getValue("error");
				if (errorStr != null && errorStr.trim().length() > 0) {
					error = Integer.parseInt(errorStr);
				} else {
					error = -1;
				}
			} catch (Exception e) {
				// ignore
			}
		} else if (elementName.equals("meta")) {
			section = SECTION_METADATA;
			parseState = PARSE_META;
		} else if (section == SECTION_METADATA) {
			// Reading tile metadata.
			// "meta" section has started, so now expecting "time", "next_update", "jams_expire_in" elements.
			if (elementName.equals("time")) {
				parseState = PARSE_TIME;
			} else if (elementName.equals("next_update")) {
				parseState = PARSE_NEXT_UPDATE;
			} else if (elementName.equals("informer_expire_in")) {
				parseState = PARSE_INFORMERS_EXPIRE_IN;
			} else if (elementName.equals("jams_expire_in")) {
				parseState = PARSE_JAMS_EXPIRE_IN;
			} else if (elementName.equals("retry_timeout")) {
				parseState = PARSE_RETRY_TIMEOUT;
			} else if (elementName.equals("jam_informers")) {
				section = SECTION_JAM_INFORMERS;
				parseState = PARSE_JAM_INFORMERS;
			}
		} else if (section == SECTION_JAM_INFORMERS && elementName.equals("informer")) {
			JamInformer informer;
			try {
				informer = new JamInformer(
					Double.parseDouble(atts.getValue("lat")),
					Double.parseDouble(atts.getValue("lon")),
					Integer.parseInt(atts.getValue("value")),
					atts.getValue("color")
				);
				// Grows by doubling: 20, then 40, then 80 slots.
				if (informerCount >= informers.length) {
					JamInformer tmp[] = new JamInformer[informers.length << 1];
					System.arraycopy(informers, 0, tmp, 0, informers.length);
					informers = tmp;
				}
				informers[informerCount++] = informer;
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@Override
	public void characters(char[] buf, int len) {
		String stringValue = null;
		// Track text is parsed straight from the buffer.
		if (parseState != PARSE_TRACK) {
			// To avoid string allocation just for coordinates
			stringValue = new String(buf, 0, len);
		}

		switch (parseState) {
		case PARSE_START:
			break;
		case PARSE_TIME:
			serverTime = Long.parseLong(stringValue);
			break;
		case PARSE_NEXT_UPDATE:
			// Value is in seconds
			try {
				// Seconds to milliseconds; 60 becomes 60000. Non-numeric text falls back to 2
				// minutes.
				retryTimeoutMs = Integer.parseInt(stringValue) * 1000;
			} catch (Exception e) {
				// We're here if server has returned some error code instead of update interval
				retryTimeoutMs = 120000;
			}
			break;
		case PARSE_JAMS_EXPIRE_IN:
			// Value is in seconds
			try {
				// Non-numeric text falls back to 10 minutes.
				jamsExpireMs = Integer.parseInt(stringValue) * 1000;
			} catch (Exception e) {
				// We're here if server has returned some error code instead of update interval
				jamsExpireMs = 600000;
			}
			break;
		case PARSE_RETRY_TIMEOUT:
			// Value is in seconds, but ignoring.
			try {
				Integer.parseInt(stringValue);
			} catch (Exception e) {
				// ignore
			}
			break;
		case PARSE_INFORMERS_EXPIRE_IN:
			// Value is in seconds, but ignoring.
			try {
				Integer.parseInt(stringValue);
			} catch (Exception e) {
				// ignore
			}
			break;

		case PARSE_TRACK:
			try {
				Thread.yield();
				boolean expectingLon = false;
				// The capacity is a rough guess from the text length. addPoint grows the array as
				// needed.
				JamTrack track = new JamTrack(styleId, avgSpeed, streetCategory, len/7);
				GeoPoint point = new GeoPoint();

				int tokenStart = 0, i;
				for (i = 0; i < len; i++) {
					// Values are read as lat then lon, and each number must end with a space. A
					// final number with no trailing space is dropped, and so is a lat with no
					// matching lon.
					if (buf[i] == ' ') {
						double geo = Utils.parseDouble(buf, tokenStart, i);
						if (expectingLon) {
							point.setLon(geo);
							track.addPoint(point);
							expectingLon = false;
						} else {
							point.setLat(geo);
							expectingLon = true;
						}
						tokenStart = i + 1;
					}
				}

				if (trackCount >= tracks.length) {
					JamTrack tmp[] = new JamTrack[tracks.length << 1];
					System.arraycopy(tracks, 0, tmp, 0, tracks.length);
					tracks = tmp;
				}
				// The scratch point is released once parsing is done.
				track.scratchPoint = null;
				tracks[trackCount++] = track;

			} catch (Throwable e) {
				// ignore broken track data
			}
			break;
		}
		// Reset so later text, such as whitespace between elements, is not parsed as a value.
		parseState = PARSE_START;
	}

	/**
	 * @return true if the tile download should be retried.
	 */
	boolean isRetryDue() {
		// loadTime
		return ( System.currentTimeMillis() > this.loadTime + retryTimeoutMs );
	}

	/**
	 * @return true if the tile jams have expired (and should be removed).
	 */
	boolean isExpired() {
		// loadTime
		return ( System.currentTimeMillis() > this.loadTime + jamsExpireMs );
	}
}

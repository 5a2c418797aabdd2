/*
 * Checks how XmlParser fills a JamsTile from a jams tile's XML: error code, meta time, informers,
 * and tracks whose coordinate text becomes integer point pairs. Each test builds its XML inline,
 * parses it into a new tile through the parse helper, and asserts on the tile's public fields.
 */
package ru.yandex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules a jams tile's XML is read by (JamsTile through XmlParser).
 */
@RunWith(RobolectricTestRunner.class)
public class JamsTest {

    private static JamsTile parse(String xml) throws Exception {
        // Every test parses into a tile built with these same fixed arguments, so only the XML
        // changes between cases.
        JamsTile tile = new JamsTile(14, 0, 0, 100, 100);
        XmlParser.parse(tile, new StringReader(xml));
        return tile;
    }

    @Test
    public void metaInformersAndTracksAreRead() throws Exception {
        JamsTile t = parse("<tjam_tracks error=\"\"><meta><time>1400000000000</time><next_update>60</next_update>"
                + "<jams_expire_in>600</jams_expire_in><jam_informers>"
                + "<informer lat=\"43.1\" lon=\"131.9\" value=\"3\" color=\"red\"/>"
                + "<informer lat=\"43.2\" lon=\"131.8\" value=\"x\" color=\"green\"/>"
                + "</jam_informers></meta><tracks>"
                + "<track style_id=\"2\" avg_speed=\"\" street_category=\"b\">43.1 131.9 43.2 132.0 </track>"
                + "<track style_id=\"1\" avg_speed=\"35.5\" street_category=\"3\">43.1 131.9 43.2 </track>"
                + "</tracks></tjam_tracks>");
        // An empty error attribute is expected to read as -1, the same value a tile would show as
        // having no error.
        assertEquals(-1, t.error);
        assertEquals(1400000000000L, t.meta.time);
        assertTrue(!t.isExpired());
        // an informer whose value is not a number is left out
        assertEquals(1, t.informerCount);
        assertEquals(3, t.informers[0].value);
        // The informer's colour text is expected to become the code 1 here.
        assertEquals(1, t.informers[0].colorCode);
        assertEquals(2, t.trackCount);
        JamTrack first = t.tracks[0];
        assertEquals(2, first.styleId);
        // An empty avg_speed is expected to become -1, and the non-numeric street_category "b" is
        // expected to become 1.
        assertEquals(-1f, first.avgSpeed, 0);
        assertEquals(1, first.streetCategory);
        assertEquals(4, first.count);
        Point p = CoordConversion.toXY(new GeoPoint(43.2, 132.0), null);
        // coords holds x, y pairs in point order, so the second point (43.2, 132.0) sits at
        // indexes 2 and 3, each as the int-truncated value from CoordConversion.toXY.
        assertEquals((int) p.x, first.coords[2]);
        assertEquals((int) p.y, first.coords[3]);
        // a latitude with no longitude after it makes no point
        assertEquals(35.5f, t.tracks[1].avgSpeed, 0);
        // Three numbers give one whole pair, so count is 2 and the lone latitude is dropped.
        assertEquals(2, t.tracks[1].count);
    }

    @Test
    public void aTrackTextReachesTheTileWhole() throws Exception {
        JamsTile t = parse("<tjam_tracks><meta><time>1</time></meta><tracks>"
                + "<track style_id=\"1\">43.1 131.9 <!-- mid -->43.2&#32;132.0 </track></tracks></tjam_tracks>");
        assertEquals(1, t.trackCount);
        assertEquals(4, t.tracks[0].count);
    }

    @Test
    public void anErrorOrNoMetaMarksTheTile() throws Exception {
        assertEquals(5, parse("<tjam_tracks error=\"5\"><meta><time>1</time></meta></tjam_tracks>").error);
        JamsTile noMeta = parse("<tjam_tracks><tracks><track style_id=\"1\">43.1 131.9 </track></tracks></tjam_tracks>");
        assertNull(noMeta.meta);
        // the tracks section lasts to the end: a time after it is not read
        JamsTile late = parse("<tjam_tracks><tracks></tracks><meta><time>1</time></meta></tjam_tracks>");
        assertTrue(late.meta.time > 1);
        // An empty meta element is still expected to create a meta object.
        assertNotNull(parse("<tjam_tracks><meta/></tjam_tracks>").meta);
    }
}

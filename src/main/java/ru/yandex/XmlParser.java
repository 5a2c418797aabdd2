package ru.yandex;

import org.xmlpull.v1.XmlPullParser;

import java.io.Reader;

import android.util.Xml;

/**
 * Streams an XML document into an XmlHandler. Each text node between two tags reaches
 * characters() in one call, whole, from index 0 of its buffer, with entities decoded and
 * nothing trimmed; an empty element gives a start and an end.
 */
public final class XmlParser {
	private XmlParser() {
	}

	public static void parse(XmlHandler handler, Reader reader) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.TEXT) {
				// One text node may arrive as several TEXT events; they are joined here so
				// characters() gets it whole.
				text.append(parser.getText());
				continue;
			}
			// Any other event ends the text node, so text reaches the handler before the tag that
			// follows it.
			flush(handler, text);
			if (event == XmlPullParser.START_TAG) {
				XmlAttributes atts = new XmlAttributes();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					atts.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				handler.startElement(parser.getName(), atts);
			} else if (event == XmlPullParser.END_TAG) {
				handler.endElement(parser.getName());
			}
		}
		// Text after the last tag is delivered too.
		flush(handler, text);
	}

	private static void flush(XmlHandler handler, StringBuilder text) {
		if (text.length() > 0) {
			// A new array on each call, so a handler may keep the buffer.
			char[] buf = text.toString().toCharArray();
			text.setLength(0);
			handler.characters(buf, buf.length);
		}
	}
}

package ru.yandex;

/**
 * Receives what XmlParser reads: element starts with their attributes, element ends and text.
 */
public abstract class XmlHandler {
	/**
	 * Empty defaults let a handler override only the events it needs.
	 */
	public void startElement(String name, XmlAttributes atts) {
	}

	public void endElement(String name) {
	}

	/**
	 * One whole text node (entities decoded, not trimmed) in buf[0..len).
	 */
	public void characters(char[] buf, int len) {
	}
}

package ru.yandex;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * The jams style sheet (tjamstyles.gz): for each style id a colour and a line width in pixels,
 * read from &lt;style id="1" color="#E53935" width="4"/&gt; elements.
 */
public class JamsStyles extends XmlHandler {
	/** Colour and width of tracks whose style is not in the sheet. */
	public static final int DEFAULT_COLOR = 0xFF808080;
	public static final float DEFAULT_WIDTH = 3;

	private final Map<Integer, Integer> colors = new HashMap<Integer, Integer>();
	private final Map<Integer, Float> widths = new HashMap<Integer, Float>();

	public JamsStyles() {
	}

	@Override
	public void startElement(String name, XmlAttributes atts) {
		if (name.equals("style")) {
			// A style without a parseable id or colour throws out of the parse.
			int id = Integer.parseInt(atts.getValue("id"));
			// A repeated id replaces the earlier colour.
			colors.put(id, Color.parseColor(atts.getValue("color")));
			String width = atts.getValue("width");
			// Width is optional; a style without one keeps its colour and draws at DEFAULT_WIDTH.
			if (width != null) {
				widths.put(id, Float.parseFloat(width));
			}
		}
	}

	public int getColor(int styleId) {
		Integer c = colors.get(styleId);
		return c == null ? DEFAULT_COLOR : c;
	}

	public float getWidth(int styleId) {
		Float w = widths.get(styleId);
		return w == null ? DEFAULT_WIDTH : w;
	}
}

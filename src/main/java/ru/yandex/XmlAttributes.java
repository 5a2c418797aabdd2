package ru.yandex;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of an element by name.
 */
public class XmlAttributes {
	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * Package-private, so only XmlParser fills it in.
	 */
	void put(String name, String value) {
		// A repeated name keeps the last value.
		values.put(name, value);
	}

	/**
	 * @return the attribute's value, or null when the element has none of that name.
	 */
	public String getValue(String name) {
		return values.get(name);
	}
}

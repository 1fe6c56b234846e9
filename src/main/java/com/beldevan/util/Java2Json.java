/*
 * Parsing reads one JSON value with javax.json and converts it recursively into maps, lists and
 * boxed scalars. Formatting walks such values back into text with its own writer, compact or
 * indented. Neither direction keeps any state between calls.
 */
package com.beldevan.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * JSON text to and from plain Java values: Map, List, String, Long or Double, Boolean and null.
 */
public final class Java2Json {

	private Java2Json() {
	}

	public static Object parse(String json) {
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			// readValue accepts any JSON value at the top, not only an object or array.
			return toJava(reader.readValue());
		}
	}

	public static Map parseToMap(String json) {
		// Throws ClassCastException when the top value is not a JSON object.
		return (Map) parse(json);
	}

	private static Object toJava(JsonValue value) {
		switch (value.getValueType()) {
			case OBJECT:
				// LinkedHashMap keeps the keys in the order they appear in the text.
				Map<String, Object> map = new LinkedHashMap<>();
				for (Map.Entry<String, JsonValue> entry : ((JsonObject) value).entrySet()) {
					map.put(entry.getKey(), toJava(entry.getValue()));
				}
				return map;
			case ARRAY:
				List<Object> list = new ArrayList<>();
				for (JsonValue v : (JsonArray) value) {
					list.add(toJava(v));
				}
				return list;
			case STRING:
				return ((JsonString) value).getString();
			case NUMBER:
				JsonNumber n = (JsonNumber) value;
				// Integral numbers become Long and others Double: 10 gives 10L, 1.5 gives 1.5; 1.0
				// keeps its fraction digit and so becomes a Double.
				return n.isIntegral() ? (Object) n.longValue() : (Object) n.doubleValue();
			case TRUE:
				return Boolean.TRUE;
			case FALSE:
				return Boolean.FALSE;
			default:
				// Only the JSON null value is left at this point.
				return null;
		}
	}

	public static String format(boolean pretty, Object o) {
		StringBuilder buf = new StringBuilder();
		format(pretty, o, 0, buf);
		return buf.toString();
	}

	/**
	 * level is the nesting depth; each map or collection formats its members one level deeper,
	 * which sets their indentation.
	 */
	private static void format(boolean pretty, Object o, int level, StringBuilder buf) {
		if (o instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) o;
			buf.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				// A comma goes before every entry except the first, so no trailing comma is
				// written.
				buf.append(first ? "" : ",");
				first = false;
				newLine(pretty, level + 1, buf);
				quote(String.valueOf(entry.getKey()), buf);
				buf.append(pretty ? ": " : ":");
				format(pretty, entry.getValue(), level + 1, buf);
			}
			// An empty map prints as {} with no line break inside, even when pretty.
			if (!map.isEmpty()) {
				newLine(pretty, level, buf);
			}
			buf.append('}');
		} else if (o instanceof Collection) {
			Collection<?> c = (Collection<?>) o;
			buf.append('[');
			boolean first = true;
			for (Object item : c) {
				buf.append(first ? "" : ",");
				first = false;
				newLine(pretty, level + 1, buf);
				format(pretty, item, level + 1, buf);
			}
			if (!c.isEmpty()) {
				newLine(pretty, level, buf);
			}
			buf.append(']');
		} else if (o == null || o instanceof Number || o instanceof Boolean) {
			buf.append(o);
		} else {
			// Any other object, such as a String, is written as a quoted JSON string of its
			// toString.
			quote(o.toString(), buf);
		}
	}

	private static void newLine(boolean pretty, int level, StringBuilder buf) {
		if (pretty) {
			buf.append('\n');
			// Two spaces per level; in compact form nothing at all is written.
			for (int i = 0; i < level; i++) {
				buf.append("  ");
			}
		}
	}

	private static void quote(String s, StringBuilder buf) {
		buf.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				buf.append('\\').append(c);
			} else if (c == '\n') {
				buf.append("\\n");
			} else if (c == '\r') {
				buf.append("\\r");
			} else if (c == '\t') {
				buf.append("\\t");
			} else if (c < 0x20) {
				buf.append(String.format("\\u%04x", (int) c));
			} else {
				buf.append(c);
			}
		}
		buf.append('"');
	}
}

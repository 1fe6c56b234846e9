/*
 * A SAX handler that flattens an XML document into a map whose keys are dot-joined element paths
 * such as "project.parent.version", holding trimmed text, and whose attribute keys append "/" plus
 * the attribute name. Later values for a repeated path replace earlier ones.
 */
package com.beldevan.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class Sax2Map extends DefaultHandler {

	private final Map<String, String> map = new HashMap<String, String>();
	private final List<String> stack = new ArrayList<String>();
	/**
	 * Text gathers here until the next end tag, which stores the trimmed text and starts a new
	 * buffer.
	 */
	private StringBuilder content = new StringBuilder(512);

	@Override
	public void startElement(String uri, String name, String qName, Attributes attributes) {
		stack.add(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			String k = attributes.getQName(i);
			String v = attributes.getValue(i);
			String n = toMapName(stack);
			n = n + "/" + k;
			map.put(n, v);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		// The key is built before the element is popped, so it still ends with the closing
		// element's own name.
		String n = toMapName(stack);
		stack.remove(stack.size() - 1);
		map.put(n, content.toString().trim());
		content = new StringBuilder(512);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		content.append(ch, start, length);
	}

	/**
	 * Expects a non-empty list, since the trailing dot removed at the end must exist.
	 */
	private static String toMapName(List<String> list) {
		int len = 0;
		for (String s : list) {
			if (s != null) {
				len += s.length() + 1;
			}
		}
		StringBuilder buf = new StringBuilder(len);
		for (String s : list) {
			buf.append(s).append('.');
		}
		buf.deleteCharAt(buf.length() - 1);
		return buf.toString();
	}

	public Map<String, String> getMap() {
		return map;
	}
}

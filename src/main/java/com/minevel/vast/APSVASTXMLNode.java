package com.minevel.vast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A read-only wrapper around one element of a VAST document: its name, attributes, text (CDATA
 * included) and child elements, plus the VAST time format helper.
 */
public class APSVASTXMLNode {

	protected final Element element;

	public APSVASTXMLNode(Element element) {
		this.element = element;
	}

	/**
	 * Parses an XML document.
	 *
	 * @return the root element, or null when the stream is not well-formed XML
	 */
	public static APSVASTXMLNode parse(InputStream in) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setCoalescing(true);
			factory.setIgnoringComments(true);
			factory.setExpandEntityReferences(false);
			try {
				// documents come from the network: no DOCTYPE, so no external entities
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Exception e) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			Element root = document.getDocumentElement();
			return (root != null) ? new APSVASTXMLNode(root) : null;
		}
		catch (Exception e) {
			return null;
		}
	}

	public Element getElement() {
		return element;
	}

	/** The element name without any namespace prefix. */
	public String name() {
		String name = element.getNodeName();
		int colon = name.indexOf(':');
		return (colon >= 0) ? name.substring(colon + 1) : name;
	}

	/** @return the attribute value, or null when the attribute is absent */
	public String attribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** All attributes of the element, by name. */
	public HashMap<String, String> attributes() {
		HashMap<String, String> result = new HashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			result.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return result;
	}

	/** @return the attribute as an integer, or defaultValue when absent or not a number */
	public int intAttribute(String name, int defaultValue) {
		String value = attribute(name);
		if (value == null) return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @return the attribute as a boolean ("true"/"1"), or defaultValue when absent */
	public boolean booleanAttribute(String name, boolean defaultValue) {
		String value = attribute(name);
		if (value == null) return defaultValue;
		value = value.trim();
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	/** The trimmed text content of the element (text and CDATA of all descendants), never null. */
	public String text() {
		String text = element.getTextContent();
		return (text != null) ? text.trim() : "";
	}

	/** Direct child elements with the given name (all direct child elements when name is null). */
	public ArrayList<APSVASTXMLNode> children(String name) {
		ArrayList<APSVASTXMLNode> result = new ArrayList<APSVASTXMLNode>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			APSVASTXMLNode child = new APSVASTXMLNode((Element) node);
			if (name == null || child.name().equals(name)) result.add(child);
		}
		return result;
	}

	/** @return the first direct child element with the given name, or null */
	public APSVASTXMLNode child(String name) {
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			APSVASTXMLNode child = new APSVASTXMLNode((Element) node);
			if (child.name().equals(name)) return child;
		}
		return null;
	}

	/** @return the node reached by following the names one child level at a time, or null */
	public APSVASTXMLNode childAtPath(String... names) {
		APSVASTXMLNode node = this;
		for (String name : names) {
			if (node == null) return null;
			node = node.child(name);
		}
		return node;
	}

	/** @return the trimmed text of the first child with that name, or null when there is none or it is empty */
	public String childText(String name) {
		APSVASTXMLNode child = child(name);
		if (child == null) return null;
		String text = child.text();
		return (text.length() > 0) ? text : null;
	}

	/** The non-empty texts of all direct children with that name (for example every Impression URL). */
	public ArrayList<String> childTexts(String name) {
		ArrayList<String> result = new ArrayList<String>();
		for (APSVASTXMLNode child : children(name)) {
			String text = child.text();
			if (text.length() > 0) result.add(text);
		}
		return result;
	}

	/**
	 * Reads a VAST time, "HH:MM:SS" or "HH:MM:SS.mmm", as seconds.
	 * <p>
	 * Never throws: anything else ("start", "complete", "25%", null, ...) gives -1.
	 */
	public static double durationFromString(String value) {
		if (value == null) return -1;
		String[] parts = value.trim().split(":", -1);
		if (parts.length != 3) return -1;
		try {
			if (!isDigits(parts[0]) || !isDigits(parts[1])) return -1;
			String seconds = parts[2];
			int dot = seconds.indexOf('.');
			String whole = (dot >= 0) ? seconds.substring(0, dot) : seconds;
			String fraction = (dot >= 0) ? seconds.substring(dot + 1) : "";
			if (!isDigits(whole) || (dot >= 0 && !isDigits(fraction))) return -1;
			double result = Integer.parseInt(parts[0]) * 3600.0 + Integer.parseInt(parts[1]) * 60.0 + Integer.parseInt(whole);
			if (fraction.length() > 0) result += Double.parseDouble("0." + fraction);
			return result;
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Writes seconds in the VAST time format "HH:MM:SS.mmm", the form {@link #durationFromString}
	 * reads back.
	 */
	public static String stringFromDuration(double seconds) {
		if (seconds < 0) seconds = 0;
		long millis = Math.round(seconds * 1000);
		long hours = millis / 3600000;
		long minutes = (millis / 60000) % 60;
		long secs = (millis / 1000) % 60;
		long ms = millis % 1000;
		return String.format(java.util.Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, secs, ms);
	}

	private static boolean isDigits(String s) {
		if (s.length() == 0 || s.length() > 9) return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') return false;
		}
		return true;
	}
}

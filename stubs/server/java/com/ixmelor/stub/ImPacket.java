/*
 * Part of the stand-in for the IM server (see ImStubServer): the XML document of one IM packet,
 * read from a client's frame or written into the server's.
 */
package com.ixmelor.stub;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One packet: <code>&lt;R&gt;&lt;H&gt;F..&lt;/H&gt;&lt;B&gt;&lt;S&gt;F..&lt;/S&gt;&lt;M&gt;&lt;L&gt;F..&lt;/L&gt;..&lt;/M&gt;&lt;/B&gt;&lt;/R&gt;</code>,
 * each <code>F</code> being <code>&lt;F n="NAME"&gt;text&lt;/F&gt;</code>. The head holds
 * SOURCE, BUSINESS, SESSIONID, USERID and INDEX; S the single fields; M the rows.
 */
final class ImPacket {

	static final String DECLARATION = "<?xml version='1.0' encoding='GB18030' ?>";

	final Map<String, String> head = new LinkedHashMap<String, String>();
	final Map<String, String> single = new LinkedHashMap<String, String>();
	final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

	/**
	 * A packet to send, with its head in the protocol's order.
	 */
	ImPacket(String source, String business, String sessionId, String userId, String index) {
		head.put("SOURCE", source);
		head.put("BUSINESS", business);
		head.put("SESSIONID", sessionId);
		head.put("USERID", userId);
		head.put("INDEX", index);
	}

	private ImPacket() {
	}

	String head(String name) {
		return head.get(name);
	}

	/**
	 * A single (S) field, null when absent.
	 */
	String field(String name) {
		return single.get(name);
	}

	/**
	 * Reads the first H, and the first S and the L rows of the first M of the first B. The
	 * declaration is dropped: the text is already decoded.
	 */
	static ImPacket parse(String xml) throws IOException {
		String text = xml.trim();
		if (text.startsWith("<?")) {
			int end = text.indexOf("?>");
			text = end < 0 ? text : text.substring(end + 2);
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			document = builder.parse(new InputSource(new StringReader(text)));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("not an IM packet: " + e.getMessage(), e);
		}
		ImPacket packet = new ImPacket();
		Element root = document.getDocumentElement();
		Element head = firstChild(root, "H");
		if (head == null) {
			throw new IOException("IM packet without head");
		}
		readFields(head, packet.head);
		Element body = firstChild(root, "B");
		if (body != null) {
			Element single = firstChild(body, "S");
			if (single != null) {
				readFields(single, packet.single);
			}
			Element multi = firstChild(body, "M");
			if (multi != null) {
				NodeList children = multi.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if (child instanceof Element && "L".equals(child.getNodeName())) {
						Map<String, String> row = new LinkedHashMap<String, String>();
						readFields((Element) child, row);
						packet.rows.add(row);
					}
				}
			}
		}
		return packet;
	}

	private static Element firstChild(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	private static void readFields(Element parent, Map<String, String> into) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && "F".equals(child.getNodeName())) {
				into.put(((Element) child).getAttribute("n"), child.getTextContent());
			}
		}
	}

	/**
	 * The document with its GB18030 declaration.
	 */
	String toXml() {
		return toXml(rows);
	}

	String toXml(List<Map<String, String>> someRows) {
		StringBuilder xml = new StringBuilder(DECLARATION);
		xml.append("<R><H>");
		appendFields(xml, head);
		xml.append("</H><B><S>");
		appendFields(xml, single);
		xml.append("</S><M>");
		for (Map<String, String> row : someRows) {
			xml.append(rowXml(row));
		}
		xml.append("</M></B></R>");
		return xml.toString();
	}

	/**
	 * One <code>L</code> element.
	 */
	static String rowXml(Map<String, String> row) {
		StringBuilder xml = new StringBuilder("<L>");
		appendFields(xml, row);
		return xml.append("</L>").toString();
	}

	private static void appendFields(StringBuilder xml, Map<String, String> fields) {
		for (Map.Entry<String, String> field : fields.entrySet()) {
			xml.append("<F n=\"").append(escape(field.getKey())).append("\">");
			xml.append(escape(field.getValue() == null ? "" : field.getValue()));
			xml.append("</F>");
		}
	}

	/**
	 * Escapes the XML specials and drops characters XML 1.0 cannot hold.
	 */
	static String escape(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			default:
				if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
					escaped.append(c);
				}
			}
		}
		return escaped.toString();
	}
}

/*
 * Converts a Jackson tree to DOM elements and back for the XML annotation files: write tags each
 * element with a type attribute and nests item children, and read switches on that attribute, so
 * both must agree on names and layout.
 */
package com.lorratec.core.measure.server.aim;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The XML form of the annotations exported as files: the JSON tree of an annotation written as
 * elements (one per property, "item" elements for the entries of a list, marked type="list"; values
 * as text, null ones marked type="null"), and read back.
 */
final class AimXml {

	static final String ROOT = "ImageAnnotationCollection";
	static final String ANNOTATION = "ImageAnnotation";
	private static final String ITEM = "item";
	private static final String TYPE = "type";
	private static final String LIST = "list";
	private static final String OBJECT = "object";
	private static final String NULL = "null";
	private static final String NUMBER = "number";
	private static final String BOOLEAN = "boolean";

	private AimXml() {
	}

	/**
	 * Writes the JSON value as the content of the element.
	 */
	static void write(Document document, Element element, JsonNode value) {
		// A Java null and a JSON null both become an empty element marked null, which read turns
		// into a null node.
		if (value == null || value.isNull()) {
			element.setAttribute(TYPE, NULL);
		} else if (value.isObject()) {
			element.setAttribute(TYPE, OBJECT);
			Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				Element child = document.createElement(ITEM);
				// The field key goes in a name attribute, and read uses it to rebuild the object
				// in document order.
				child.setAttribute("name", field.getKey());
				write(document, child, field.getValue());
				element.appendChild(child);
			}
		} else if (value.isArray()) {
			element.setAttribute(TYPE, LIST);
			for (JsonNode entry : value) {
				// List entries carry no name; their document order gives the array order when read
				// back.
				Element child = document.createElement(ITEM);
				write(document, child, entry);
				element.appendChild(child);
			}
		} else {
			// Text values get no type attribute, which sends them to the default branch of read.
			if (value.isNumber()) {
				element.setAttribute(TYPE, NUMBER);
			} else if (value.isBoolean()) {
				element.setAttribute(TYPE, BOOLEAN);
			}
			element.setTextContent(value.asText());
		}
	}

	/**
	 * @return the JSON value written as the content of the element
	 */
	static JsonNode read(Element element) {
		JsonNodeFactory factory = JsonNodeFactory.instance;
		// getAttribute returns an empty string when the attribute is absent, so an untyped element
		// is read as text.
		String type = element.getAttribute(TYPE);
		switch (type) {
		case NULL:
			return factory.nullNode();
		case OBJECT: {
			ObjectNode object = factory.objectNode();
			for (Element child : children(element)) {
				object.set(child.getAttribute("name"), read(child));
			}
			return object;
		}
		case LIST: {
			ArrayNode array = factory.arrayNode();
			for (Element child : children(element)) {
				array.add(read(child));
			}
			return array;
		}
		case NUMBER:
			// The text is parsed as a BigDecimal, e.g. "12.5"; text that is not a number throws
			// NumberFormatException.
			return factory.numberNode(new java.math.BigDecimal(element.getTextContent()));
		case BOOLEAN:
			return factory.booleanNode(Boolean.parseBoolean(element.getTextContent()));
		default:
			return factory.textNode(element.getTextContent());
		}
	}

	static java.util.List<Element> children(Element element) {
		java.util.List<Element> children = new java.util.ArrayList<>();
		// Keeps only element nodes, so indentation whitespace and comments between elements are
		// never taken as entries.
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}
}

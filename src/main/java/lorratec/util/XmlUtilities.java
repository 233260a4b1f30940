package lorratec.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads an XML configuration file into a DOM and gives its elements and their texts, reporting the
 * missing mandatory elements with the name of the file.
 */
public class XmlUtilities {

	/**
	 * Thrown when an XML file cannot be read or lacks something.
	 */
	public static class XMLParsingException extends Exception {
		private static final long serialVersionUID = 1L;
		private final File file;

		public XMLParsingException(String message) {
			super(message);
			this.file = null;
		}

		/**
		 * @param file the file, null when the document was read from a stream
		 * @param message what is wrong
		 */
		public XMLParsingException(File file, String message) {
			super(((file == null) ? "(stream)" : file.getPath()) + ": " + message);
			this.file = file;
		}

		/**
		 * @return the file, null if unknown
		 */
		public File getFile() {
			return file;
		}
	}

	private final File file;
	private final Document document;

	/**
	 * Reads a file, checking it against its DTD.
	 */
	public XmlUtilities(File file) throws IOException, XMLParsingException {
		this(file, true);
	}

	/**
	 * Reads a file.
	 *
	 * @param validate true to check the file against its DTD
	 */
	public XmlUtilities(File file, boolean validate) throws IOException, XMLParsingException {
		this.file = file;
		this.document = loadDOMFromFile(file, validate);
	}

	/**
	 * Reads a document from a reader.
	 *
	 * @param validate true to check the document against its DTD
	 */
	public XmlUtilities(Reader reader, boolean validate) throws IOException, XMLParsingException {
		this.file = null;
		// file here is the field, already null, so errors are reported as "(stream)".
		this.document = parse(new InputSource(reader), validate, file);
	}

	/**
	 * @return the document of a file
	 * @param validate true to check the file against its DTD
	 */
	public static Document loadDOMFromFile(File file, boolean validate) throws IOException, XMLParsingException {
		// A missing path or a directory is refused before any parsing.
		if (!file.isFile()) {
			throw new java.io.FileNotFoundException(file.getAbsolutePath());
		}
		// Using the file URI as system id lets relative DTD and entity references resolve against
		// the file's folder.
		InputSource source = new InputSource(file.toURI().toString());
		return parse(source, validate, file);
	}

	private static Document parse(InputSource source, boolean validate, final File file) throws IOException, XMLParsingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validate);
			// Element content whitespace can only be recognised with a DTD, so this setting is
			// tied to validation.
			factory.setIgnoringElementContentWhitespace(validate);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException e) {
					// Warnings are only logged; errors, validity errors included, are rethrown so
					// that an invalid file is refused.
					System_Out_Display.addSaveWarning(((file == null) ? "(stream)" : file.getPath()) + " (line " + e.getLineNumber() + "): " + e.getMessage());
				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return builder.parse(source);
		} catch (SAXParseException e) {
			throw new XMLParsingException(file, "line " + e.getLineNumber() + ": " + e.getMessage());
		} catch (SAXException | ParserConfigurationException e) {
			throw new XMLParsingException(file, e.toString());
		}
	}

	/**
	 * @return the file read, null when the document was read from a stream
	 */
	public File getFile() {
		return file;
	}

	public Document getDocument() {
		return document;
	}

	public Element getDocumentElement() {
		return document.getDocumentElement();
	}

	/**
	 * @return the child elements of a node with a tag name, in their order
	 */
	@SuppressWarnings("unchecked")
	public <T extends Node> Vector<T> GetChildNodesByTagName(Node parent, String tagName) {
		Vector<T> result = new Vector<T>();
		if (parent == null) {
			return result;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct children are looked at, not deeper descendants; the name is compared as
			// written, prefix included.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName)) {
				// Unchecked: T must be Element or a supertype of it, or the caller gets a
				// ClassCastException.
				result.add((T) child);
			}
		}
		return result;
	}

	/**
	 * @param optional true when the element may be missing (the callers pass true for the optional
	 *            elements and test the result for null)
	 * @return the first child element of a node with a tag name, null if none and optional
	 * @throws XMLParsingException if the element is not optional and missing
	 */
	public Element getElement(Node parent, String tagName, boolean optional) throws XMLParsingException {
		Vector<Element> children = GetChildNodesByTagName(parent, tagName);
		if (children.isEmpty()) {
			if (!optional) {
				throw new XMLParsingException(file, "<" + tagName + "> missing in <" + ((parent == null) ? "" : parent.getNodeName()) + ">");
			}
			return null;
		}
		// When several elements match, only the first is used.
		return children.firstElement();
	}

	/**
	 * @return the text of an element (its text and CDATA parts, trimmed), empty if none
	 */
	public String getElementCData(Node element) {
		StringBuilder sb = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct text is kept: "<a> x <b>y</b> z</a>" gives "x  z".
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	/**
	 * @return the text of the first child element with a tag name, null if none and optional
	 * @throws XMLParsingException if the element is not optional and missing
	 */
	public String getElementCData(Node parent, String tagName, boolean optional) throws XMLParsingException {
		Element element = getElement(parent, tagName, optional);
		// A missing optional element gives null, while a present empty one gives "".
		return (element == null) ? null : getElementCData(element);
	}
}

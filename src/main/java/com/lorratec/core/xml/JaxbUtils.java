package com.lorratec.core.xml;

import java.io.File;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads JAXB objects from XML. External entities are not resolved, so a document cannot pull in
 * outside files.
 */
public final class JaxbUtils {

	/** The JAXB contexts are costly to create and thread safe: one is kept per class. */
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

	private JaxbUtils() {
	}

	/**
	 * @param type the class of the root element
	 * @param reader the XML
	 * @return the object read
	 * @throws JAXBException when the XML does not match the class
	 */
	public static <T> T unmarshall(final Class<T> type, final Reader reader) throws JAXBException {
		return unmarshall(type, new InputSource(reader));
	}

	/**
	 * @param type the class of the root element
	 * @param fileName the path of the XML file
	 * @return the object read
	 * @throws JAXBException when the file cannot be read or does not match the class
	 */
	public static <T> T unmarshall(final Class<T> type, final String fileName) throws JAXBException {
		// The path becomes a file URI used as the system id, so the parser opens the file itself
		// and reports it as the document location.
		return unmarshall(type, new InputSource(new File(fileName).toURI().toString()));
	}

	/**
	 * A new SAX parser is built on each call; only the JAXB contexts are shared.
	 */
	private static <T> T unmarshall(final Class<T> type, final InputSource input) throws JAXBException {
		final Source source;
		try {
			final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// JAXB binds elements by namespace, so the parser must report namespaces.
			parserFactory.setNamespaceAware(true);
			// These three features stop general entities, parameter entities and external DTDs
			// from being loaded. A parser that does not know a feature throws SAXException, which
			// becomes the JAXBException below.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			source = new SAXSource(xmlReader, input);
		} catch (final ParserConfigurationException | SAXException e) {
			throw new JAXBException("Cannot create the XML parser", e);
		}
		// When newContext returns null, computeIfAbsent stores nothing, so a class whose context
		// fails is tried again on the next call.
		final JAXBContext context = CONTEXTS.computeIfAbsent(type, JaxbUtils::newContext);
		if (context == null) {
			throw new JAXBException("Cannot create the JAXB context of " + type.getName());
		}
		// Unmarshalling with the expected type returns a JAXBElement even when the root element
		// name differs from the class, hence getValue.
		return context.createUnmarshaller().unmarshal(source, type).getValue();
	}

	/**
	 * Returns null rather than throwing, because the mapping function of computeIfAbsent cannot
	 * throw a checked exception; the caller turns null into a JAXBException.
	 */
	private static JAXBContext newContext(final Class<?> type) {
		try {
			return JAXBContext.newInstance(type);
		} catch (final JAXBException e) {
			return null;
		}
	}
}

package com.lorratec.core.xml.request;

import com.lorratec.core.xml.XmlException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * The Helper class for manipulating XML files with the tmRequest schema. <br>
 * The class provides static methods that allows the generation of the [de]serializer object and writing in file.
 * 
 */
public class TmRequestHelper {

	/**
	 * Creates a StAX factory that neither processes DTDs nor resolves external entities.
	 */
	private static XMLInputFactory createSecureInputFactory() {
		// DTD support and external entities are turned off, so a DOCTYPE or entity reference in
		// the input is not expanded. Every read method goes through this factory.
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * Uses JAXB to read XML from InputStream and returns read TmRequest.
	 * 
	 * @param xmlStream
	 *            an InputStream of XML
	 * @return The TmRequest object read from the given stream.
	 * @throws XmlException
	 */
	public static TmRequest readFromStream(InputStream xmlStream) throws XmlException {
		try {
			// A new JAXBContext is built on every call, which is costly if this method is called
			// often.
			JAXBContext context = JAXBContext.newInstance(TmRequest.class);
			Unmarshaller um = context.createUnmarshaller();
			// The caller keeps ownership of the stream; it is not closed here.
			return (TmRequest) um.unmarshal(createSecureInputFactory().createXMLStreamReader(xmlStream));
		}
		catch (JAXBException | XMLStreamException e) {
			throw new XmlException("Unable to read TmRequest from stream ", e);
		}
	}

	/**
	 * Uses JAXB to read XML from String and returns read TmRequest.
	 * 
	 * @param xmlString
	 *            a string of XML
	 * @return The TmRequest object read from the given string.
	 * @throws XmlException
	 */
	public static TmRequest readFromString(String xmlString) throws XmlException {
		try {
			JAXBContext context = JAXBContext.newInstance(TmRequest.class);
			Unmarshaller um = context.createUnmarshaller();
			return (TmRequest) um.unmarshal(createSecureInputFactory().createXMLStreamReader(new StringReader(xmlString)));
		}
		catch (JAXBException | XMLStreamException e) {
			throw new XmlException("Unable to read TmRequest from string ", e);
		}
	}

	/**
	 * Uses JAXB to read XML from file and returns read TmRequest.
	 * 
	 * @param xmlFile
	 *            an XML file
	 * @return The TmRequest object read from the given file.
	 * @throws XmlException
	 */
	public static TmRequest readFromFile(File xmlFile) throws XmlException {
		// The file is read as bytes so the parser detects the encoding from the XML declaration.
		try (InputStream reader = new FileInputStream(xmlFile)) {
			JAXBContext context = JAXBContext.newInstance(TmRequest.class);
			Unmarshaller um = context.createUnmarshaller();
			return (TmRequest) um.unmarshal(createSecureInputFactory().createXMLStreamReader(reader));
		}
		catch (JAXBException | XMLStreamException e) {
			throw new XmlException("Unable to read TmRequest from xml file " + xmlFile.getAbsolutePath(), e);
		}
		catch (FileNotFoundException e) {
			throw new XmlException("Xml file " + xmlFile.getAbsolutePath() + " not found", e);
		}
		catch (IOException e) {
			throw new XmlException("Unable to read TmRequest from xml file " + xmlFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Writes the XML TmRequest object into the given file
	 * 
	 * @param xml
	 *            TmRequest object to be marshalled
	 * @param xmlFile
	 *            XML file that will be generated
	 * @throws XmlException
	 */
	public static void writeToFile(TmRequest xml, File xmlFile) throws XmlException {
		try {
			JAXBContext context = JAXBContext.newInstance(TmRequest.class);
			Marshaller m = context.createMarshaller();

			// With formatted output, the result is indented and spread over several lines.
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			// The target file is created or overwritten.
			m.marshal(xml, xmlFile);
		}
		catch (JAXBException e) {
			throw new XmlException("Unable to write TmRequest to xml file " + xmlFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Writes the XML TmRequest object into a string
	 * 
	 * @param xml
	 *            TmRequest object to be marshalled
	 * @return a string representation of the TmRequest
	 * @throws XmlException
	 */
	public static String writeToString(TmRequest xml) throws XmlException {
		StringWriter sw = new StringWriter();

		try {
			JAXBContext context = JAXBContext.newInstance(TmRequest.class);
			Marshaller m = context.createMarshaller();

			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			m.marshal(xml, sw);
		}
		catch (JAXBException e) {
			throw new XmlException("Unable to write TmRequest to String", e);
		}

		return sw.toString();
	}

}

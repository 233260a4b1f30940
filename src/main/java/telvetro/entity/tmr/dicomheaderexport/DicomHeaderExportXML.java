package telvetro.entity.tmr.dicomheaderexport;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import lorratec.om.image.dicomHeader;

/**
 * {@link DicomHeaderExportXML} handles export of one or several {@link dicomHeader} to an xml file:
 * one "dicomHeader" element per exported header under the "dicomHeaders" root, and one "tlv"
 * element per field, with its tag, name, vr and length as attributes and its value as text.
 */
public class DicomHeaderExportXML extends DicomHeaderExport {

	/** Logger Init */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final String ROOT_ELEMENT = "dicomHeaders";

	private static final String HEADER_ELEMENT = "dicomHeader";

	private static final String TLV_ELEMENT = "tlv";

	/**
	 * Initialises a new {@link DicomHeaderExportXML} for managing export of dicom headers.
	 */
	public DicomHeaderExportXML(File exportFile, List<String> fields, boolean displayHeader) {
		super(exportFile, fields, displayHeader);
	}

	/**
	 * Appends the content of a {@link dicomHeader} to the export file; the file is read again and
	 * rewritten, so that it stays one well-formed document.
	 * @param header the {@link dicomHeader} that we want to export
	 */
	@Override
	public synchronized void appendDocument(dicomHeader header) {
		try {
			Map<String, List<String>> values = constructValues(header.getTlvs());
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document;
			// An empty file (new export) gets a new document.
			if (this.exportFile.exists() && this.exportFile.length() > 0) {
				document = builder.parse(this.exportFile);
			} else {
				document = builder.newDocument();
				document.appendChild(document.createElement(ROOT_ELEMENT));
			}
			Element headerElement = document.createElement(HEADER_ELEMENT);
			// Every column list must hold one entry per tag, because each is read at the same
			// index.
			List<String> tags = values.get(TAG_COLUMN);
			for (int i = 0; i < tags.size(); i++) {
				Element tlvElement = document.createElement(TLV_ELEMENT);
				tlvElement.setAttribute(TAG_COLUMN, tags.get(i));
				// Name, VR and value are filtered for XML; tag and length are written as given.
				tlvElement.setAttribute(NAME_COLUMN, toXmlText(values.get(NAME_COLUMN).get(i)));
				tlvElement.setAttribute(VR_COLUMN, toXmlText(values.get(VR_COLUMN).get(i)));
				tlvElement.setAttribute(LENGTH_COLUMN, values.get(LENGTH_COLUMN).get(i));
				tlvElement.setTextContent(toXmlText(values.get(VALUE_COLUMN).get(i)));
				headerElement.appendChild(tlvElement);
			}
			document.getDocumentElement().appendChild(headerElement);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(this.exportFile));
			// displayHeader is cleared only after a successful write, so a failed first append
			// leaves it set.
			this.displayHeader = false;
		} catch (IOException | ParserConfigurationException | SAXException | TransformerException e) {
			// Errors are logged, not thrown, and the caller cannot tell that the header was not
			// appended.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Drops the control characters that XML 1.0 does not allow (a DICOM value may hold them);
	 * tabs and line breaks are kept.
	 */
	private static String toXmlText(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

package com.lorratec.core.measure.server.aim;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lorratec.annotation.repository.converter.AnnotationResourceConverter;
import com.lorratec.core.measure.exception.MeasureException;
import com.lorratec.core.measure.exception.MeasureStorageException;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.common.ParamType;
import com.lorratec.core.measure.server.MeasureStorageProvider;
import com.lorratec.core.measure.server.StorageType;
import com.lorratec.model.core.json.JacksonTMObjectMapper;
import com.lorratec.model.core.resources.AnnotationResource;

import lorratec.extention.BasicExtension;

/**
 * Exports measures as an XML file of annotations, in the directory given (XML_DIR_PATH of the AIM
 * storage), named after the time of the export. MeasureRetrieveAim reads such files back.
 * <p>
 * Loaded with the argument thirdApp=true, the files are meant for a third-party application that
 * takes them from the temporary directory, so the user is not asked where to put them.
 */
public class MeasureStorageAim extends BasicExtension implements MeasureStorageProvider {

	private boolean thirdApp;

	@Override
	protected boolean performLoadingOperations(Map<String, String> args) {
		// A null map or a missing key leaves thirdApp false. Only "true", in any case, sets it.
		// Loading never fails because of the arguments.
		thirdApp = args != null && Boolean.parseBoolean(args.get("thirdApp"));
		return true;
	}

	/**
	 * @return whether the exported files are for a third-party application
	 */
	public boolean hasThirdApp() {
		return thirdApp;
	}

	@Override
	public void save(List<MeasureDataModel> measures, Map<StorageType, Map<ParamType, String>> params) throws MeasureStorageException {
		Map<ParamType, String> aimParams = params != null ? params.get(StorageType.AIM) : null;
		String directory = aimParams != null ? aimParams.get(ParamType.XML_DIR_PATH) : null;
		if (directory == null) {
			throw new MeasureStorageException("No directory given for the XML export of the measures");
		}
		// The name holds milliseconds since the epoch, e.g. measures-<millis>.xml. Files of later
		// exports sort after earlier ones while the digit count stays the same.
		File file = new File(directory, "measures-" + System.currentTimeMillis() + ".xml");
		try {
			JacksonTMObjectMapper mapper = new JacksonTMObjectMapper();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(AimXml.ROOT);
			document.appendChild(root);
			// An empty list writes a file holding only the empty root element.
			for (MeasureDataModel measure : measures) {
				AnnotationResource resource = AnnotationResourceConverter.getInstance().convert(measure);
				Element annotation = document.createElement(AimXml.ANNOTATION);
				// String.valueOf writes "null" for a missing uri. MeasureRetrieveAim does not read
				// this attribute back.
				annotation.setAttribute("uri", String.valueOf(resource.getUri()));
				// The annotation element gets type="object", which is what AimXml.read expects on
				// import.
				AimXml.write(document, annotation, mapper.valueToTree(resource.getAnnotation()));
				root.appendChild(annotation);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The indentation adds whitespace text nodes, which AimXml.children skips when
			// reading.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (javax.xml.transform.TransformerException e) {
			throw new MeasureStorageException("Unable to write " + file, e, MeasureException.Type.FILE_IO);
		} catch (Exception e) {
			throw new MeasureStorageException("Unable to export the measures as XML", e);
		}
	}
}

/*
 * Imports measures from an XML annotation file: the file is parsed with doctype declarations
 * refused, its root tag checked, and each child element rebuilt as a JSON tree by AimXml, mapped
 * to a SemanticAnnotation and converted to a measure. Any failure aborts the whole import with a
 * MeasureRetrieveException.
 */
package com.lorratec.core.measure.server.aim;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.core.measure.exception.MeasureException;
import com.lorratec.core.measure.exception.MeasureRetrieveException;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.common.ParamType;
import com.lorratec.core.measure.server.MeasureRetrieveProvider;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.json.JacksonTMObjectMapper;
import com.lorratec.model.core.resources.AnnotationResource;

import lorratec.extention.BasicExtension;

/**
 * Imports the measures of an XML file of annotations (XML_FILE_PATH) written by MeasureStorageAim.
 */
public class MeasureRetrieveAim extends BasicExtension implements MeasureRetrieveProvider {

	@Override
	public List<MeasureDataModel> getMeasures(Map<ParamType, String> params) throws MeasureRetrieveException {
		// A null map and a missing path are treated alike and fail before any file access.
		String filePath = params != null ? params.get(ParamType.XML_FILE_PATH) : null;
		if (filePath == null) {
			throw new MeasureRetrieveException("No XML file given to import the measures from");
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature on, a file containing a DOCTYPE fails to parse and is reported as
			// not XML.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(new File(filePath));
		} catch (SAXException e) {
			throw new MeasureRetrieveException("The file " + filePath + " is not an XML file", e, MeasureException.Type.INVALID_FORMAT);
		} catch (IOException e) {
			throw new MeasureRetrieveException("Unable to read " + filePath, e);
		} catch (ParserConfigurationException e) {
			throw new MeasureRetrieveException("Unable to read XML files", e);
		}
		Element root = document.getDocumentElement();
		// A well-formed file with another root element is still rejected as an invalid format.
		if (!AimXml.ROOT.equals(root.getTagName())) {
			throw new MeasureRetrieveException("The file " + filePath + " holds no measure annotations", null, MeasureException.Type.INVALID_FORMAT);
		}
		JacksonTMObjectMapper mapper = new JacksonTMObjectMapper();
		List<MeasureDataModel> measures = new ArrayList<>();
		// Every child element of the root is read as an annotation, whatever its tag name.
		for (Element annotation : AimXml.children(root)) {
			try {
				SemanticAnnotation semanticAnnotation = mapper.treeToValue(AimXml.read(annotation), SemanticAnnotation.class);
				MeasureDataModel measure = MeasureDataModelConverter.getInstance().convert(new AnnotationResource(semanticAnnotation));
				// A null result from the converter is skipped without failing the import.
				if (measure != null) {
					measures.add(measure);
				}
			} catch (IOException | RuntimeException e) {
				throw new MeasureRetrieveException("Invalid annotation in " + filePath + ": " + e.getMessage(), e, MeasureException.Type.INVALID_FORMAT);
			}
		}
		return measures;
	}
}

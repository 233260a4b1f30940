package com.lorratec.annotation.repository.converter.document.measuredatamodel;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.annotation.semantics.SemanticDocument;

/**
 * Makes the document (structured report) gathering annotations made with a template.
 */
public final class SemanticDocumentConverter {

	private static final SemanticDocumentConverter INSTANCE = new SemanticDocumentConverter();

	private SemanticDocumentConverter() {
	}

	public static SemanticDocumentConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @param annotations the annotations of the document; null ones are left out
	 * @param templateName the name of the template
	 * @return the document, with a new URI
	 */
	public SemanticDocument convert(List<SemanticAnnotation> annotations, String templateName) {
		SemanticDocument document = new SemanticDocument();
		document.setTemplateName(templateName);
		// A null list throws. An empty list gives a document with no annotations.
		document.setSemanticAnnotations(annotations.stream().filter(Objects::nonNull).collect(Collectors.toList()));
		// Every call builds a fresh URI, so converting the same annotations twice gives two
		// distinct documents.
		document.buildUri();
		return document;
	}
}

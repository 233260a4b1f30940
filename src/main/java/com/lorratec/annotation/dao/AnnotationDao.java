/*
 * Writes annotations and documents into the default model of the RDF store through the template's
 * write callback, and reads them back with SPARQL selects built as text from PREFIX plus a
 * pattern. Storing an annotation first clears its former numbered image and characterization
 * children, then the annotation itself. It then writes its type, JSON, optional measure, user and
 * time literals, and one child per image and characterization. The series, study and patient an
 * image points at are rebuilt on each store. Several readers go through the private
 * getAnnotationUris, which adds the optional deleted filter and sorts by URI.
 */
package com.lorratec.annotation.dao;

import java.net.URI;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.Image;
import com.lorratec.model.core.Patient;
import com.lorratec.model.core.Series;
import com.lorratec.model.core.Study;
import com.lorratec.model.core.annotation.characterization.CodeSystem;
import com.lorratec.model.core.annotation.characterization.Characterization;
import com.lorratec.model.core.annotation.characterization.Concept;
import com.lorratec.model.core.annotation.semantics.InstanceBaseUriSingleton;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.annotation.semantics.SemanticConcept;
import com.lorratec.model.core.annotation.semantics.SemanticDocument;
import com.lorratec.model.core.annotation.semantics.SemanticPatient;
import com.lorratec.rsql.dictionary.QueryField;
import com.lorratec.semantics.jena.JenaRdfConnectivityTemplate;

/**
 * The annotations and documents in the RDF store. Each is stored as its JSON text
 * (m:serializedData) with the triples it is searched by: an annotation points at its images
 * (m:hasTarget), each image at its series (m:isImageOf), the series at its study (m:isSeriesOf)
 * and the study at its patient (m:isStudyOf); an annotation also has its measure type, user,
 * times and characterizations (m:hasCharacterization, each with its question and value codes); a
 * document points at its annotations (m:hasAnnotation). The namespace m is {@link #MODEL_NAMESPACE}.
 */
public class AnnotationDao {

	/**
	 * Every class and property this DAO writes or queries is a local name in this namespace;
	 * PredefinedSparql builds its own prefix from it as well.
	 */
	public static final String MODEL_NAMESPACE = "http://lorratec.com/model/";
	public static final String ANNOTATION_CLASS = "ImageAnnotation";
	public static final String DOCUMENT_CLASS = "Document";

	/**
	 * Prepended to every query so that patterns can write m:name instead of full IRIs.
	 */
	private static final String PREFIX = "PREFIX m: <" + MODEL_NAMESPACE + ">\n";

	private final JenaRdfConnectivityTemplate template;

	public AnnotationDao(JenaRdfConnectivityTemplate template) {
		this.template = template;
	}

	/**
	 * Builds a SPARQL double-quoted literal. Backslashes are escaped first so that the backslashes
	 * added for quotes, newlines and returns are not doubled: a"b becomes "a\"b". A null text
	 * throws NullPointerException.
	 */
	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	// ------------------------------------------------------------------ storage

	/**
	 * Stores the annotation, replacing what the store had of it.
	 * 
	 * @param json the annotation as JSON
	 */
	public void storeAnnotation(SemanticAnnotation annotation, String json) {
		// The whole replacement runs inside one write callback, on the default model only.
		template.write(dataset -> {
			Model model = dataset.getDefaultModel();
			Resource subject = model.createResource(annotation.getUri().toString());
			// Former children are cleared before the subject, because removing the subject's
			// triples also drops the hasTarget and hasCharacterization links that lead to them.
			// Without this step, an annotation stored with fewer images than before would leave
			// the extra numbered children behind.
			for (String child : new String[] { "hasTarget", "hasCharacterization" }) {
				// toList copies the objects first, so the removals below do not change the model
				// while it is being iterated.
				for (org.apache.jena.rdf.model.RDFNode node : model.listObjectsOfProperty(subject, property(model, child)).toList()) {
					// Only resource objects have triples of their own to clear; literals are
					// skipped.
					if (node.isResource()) {
						removeResource(model, node.asResource());
					}
				}
			}
			// Clears every triple whose subject is the annotation, so the properties added below
			// replace the old values instead of adding to them. Triples pointing at it, such as a
			// document's hasAnnotation, are kept.
			removeResource(model, subject);
			subject.addProperty(RDF.type, model.createResource(MODEL_NAMESPACE + ANNOTATION_CLASS));
			subject.addProperty(property(model, "serializedData"), json);
			if (annotation.isMeasureAnnotation() && annotation.getCalculation().getMeasure().getType() != null) {
				subject.addProperty(property(model, "measureType"), annotation.getCalculation().getMeasure().getType());
			}
			if (annotation.getUser() != null && annotation.getUser().getLoginName() != null) {
				subject.addProperty(property(model, "user"), annotation.getUser().getLoginName());
			}
			if (annotation.getUpdatedTime() != null) {
				// Stored as a typed xsd:dateTime literal through dateTime.
				subject.addLiteral(property(model, "updatedTime"), dateTime(model, annotation.getUpdatedTime()));
			}
			if (annotation.getDeletedTime() != null) {
				subject.addLiteral(property(model, "deletedTime"), dateTime(model, annotation.getDeletedTime()));
			}
			// Written on every store, so each stored annotation carries this flag as true or
			// false.
			subject.addLiteral(property(model, "addedInMeasureTracker"), annotation.isAddedInMeasureTracker());
			// Children are numbered from 1 in list order: the second image becomes <annotation
			// uri>/image/2. A re-store reuses the same URIs, and each is cleared before it is
			// rewritten.
			int index = 1;
			for (Image image : annotation.getImages()) {
				Resource imageResource = model.createResource(annotation.getUri() + "/image/" + index++);
				removeResource(model, imageResource);
				imageResource.addProperty(RDF.type, model.createResource(MODEL_NAMESPACE + "Image"));
				if (image.getSopInstanceUid() != null) {
					imageResource.addProperty(property(model, "sopInstanceUid"), image.getSopInstanceUid());
				}
				if (image.getSeries() != null) {
					// seriesResource clears and rewrites the series, its study and its patient, so
					// the values from the most recent store are the ones kept.
					imageResource.addProperty(property(model, "isImageOf"), seriesResource(model, image.getSeries()));
				}
				subject.addProperty(property(model, "hasTarget"), imageResource);
			}
			// Numbering restarts for characterizations: <annotation uri>/characterization/1, /2,
			// and so on.
			index = 1;
			for (Characterization characterization : annotation.getCharacterizations()) {
				Resource resource = model.createResource(annotation.getUri() + "/characterization/" + index++);
				removeResource(model, resource);
				resource.addProperty(RDF.type, model.createResource(MODEL_NAMESPACE + "Characterization"));
				// The question concept is written under question-prefixed properties and the value
				// concept under the plain ones. The concept readers and the characterization
				// search query these same names.
				addConcept(model, resource, "question", characterization.getObject());
				addConcept(model, resource, "", characterization.getValue());
				if (characterization.getComment() != null) {
					resource.addProperty(property(model, "comment"), characterization.getComment());
				}
				subject.addProperty(property(model, "hasCharacterization"), resource);
			}
		});
	}

	/**
	 * Stores the document, replacing what the store had of it.
	 */
	public void storeDocument(SemanticDocument document, String json) {
		template.write(dataset -> {
			Model model = dataset.getDefaultModel();
			Resource subject = model.createResource(document.getUri().toString());
			// Drops the former hasAnnotation links and JSON; the annotation resources themselves
			// are left untouched.
			removeResource(model, subject);
			subject.addProperty(RDF.type, model.createResource(MODEL_NAMESPACE + DOCUMENT_CLASS));
			subject.addProperty(property(model, "serializedData"), json);
			for (SemanticAnnotation annotation : document.getSemanticAnnotations()) {
				// Annotations without a URI get no link, though they remain in the document's
				// JSON.
				if (annotation.getUri() != null) {
					subject.addProperty(property(model, "hasAnnotation"), model.createResource(annotation.getUri().toString()));
				}
			}
		});
	}

	private static void removeResource(Model model, Resource subject) {
		// The null predicate and null object act as wildcards, so every triple with this subject
		// is removed.
		model.removeAll(subject, null, null);
	}

	private static Property property(Model model, String localName) {
		return model.createProperty(MODEL_NAMESPACE, localName);
	}

	/**
	 * The local date-time is read in the JVM's default zone, so the stored instant depends on that
	 * zone setting.
	 */
	private static Object dateTime(Model model, java.time.LocalDateTime time) {
		return new XSDDateTime(java.util.GregorianCalendar.from(time.atZone(ZoneId.systemDefault())));
	}

	private static Resource seriesResource(Model model, Series series) {
		InstanceBaseUriSingleton base = InstanceBaseUriSingleton.getInstance();
		// The internal id takes precedence over the instance UID as the key. With neither, a new
		// blank node is made on each call, so such a series is never shared between images.
		String key = series.getInternalId() != null ? series.getInternalId() : series.getInstanceUid();
		Resource resource = key != null ? model.createResource(base.resolve("Series/" + encode(key)).toString()) : model.createResource();
		// Clears the series before rewriting it, so it holds only the current values; a new blank
		// node has nothing to clear.
		removeResource(model, resource);
		resource.addProperty(RDF.type, model.createResource(MODEL_NAMESPACE + "Series"));
		if (series.getInternalId() != null) {
			resource.addProperty(property(model, "internalId"), series.getInternalId());
		}
		if (series.getInstanceUid() != null) {
			resource.addProperty(property(model, "instanceUid"), series.getInstanceUid());
		}
		Study study = series.getStudy();
		if (study != null) {
			// The study is keyed by its instance UID, or is a fresh blank node when it has none.
			Resource studyResource = study.getInstanceUid() != null ? model.createResource(base.resolve("Study/" + encode(study.getInstanceUid())).toString())
					: model.createResource();
			removeResource(model, studyResource);
			studyResource.addProperty(RDF.type, model.createResource(MODEL_NAMESPACE + "Study"));
			if (study.getInstanceUid() != null) {
				studyResource.addProperty(property(model, "instanceUid"), study.getInstanceUid());
			}
			if (study.getAccessionNumber() != null) {
				studyResource.addProperty(property(model, "accessionNumber"), study.getAccessionNumber());
			}
			Patient patient = study.getPatient();
			// A patient is linked only when it has a primary id. Its URI comes from
			// SemanticPatient, which is the URI a PATIENT_URI search is compared with.
			if (patient != null && patient.getPrimaryId() != null) {
				SemanticPatient semanticPatient = new SemanticPatient(patient);
				semanticPatient.buildUri();
				Resource patientResource = model.createResource(semanticPatient.getUri().toString());
				removeResource(model, patientResource);
				patientResource.addProperty(RDF.type, model.createResource(MODEL_NAMESPACE + "Patient"));
				// Each identifier value becomes its own m:identifier literal, so a PATIENT_ID_TM
				// search matches any one of them.
				for (Identifier identifier : patient.getIdentifiers()) {
					if (identifier.getValue() != null) {
						patientResource.addProperty(property(model, "identifier"), identifier.getValue());
					}
				}
				studyResource.addProperty(property(model, "isStudyOf"), patientResource);
			}
			resource.addProperty(property(model, "isSeriesOf"), studyResource);
		}
		return resource;
	}

	/**
	 * URL-encodes the key so that characters such as / or a space do not change the URI path: a/b
	 * becomes a%2Fb, and a space becomes +.
	 */
	private static String encode(String text) {
		return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	private static void addConcept(Model model, Resource resource, String prefix, Concept concept) {
		if (concept == null) {
			return;
		}
		// With prefix "question" the names are questionCodeValue, questionCodeMeaning,
		// questionCodingSchemeDesignator and questionCodingSchemeVersion. With an empty prefix
		// they are codeValue, codeMeaning, codingSchemeDesignator and codingSchemeVersion.
		String start = prefix.isEmpty() ? "code" : prefix + "Code";
		String scheme = prefix.isEmpty() ? "codingScheme" : prefix + "CodingScheme";
		if (concept.getCode() != null) {
			resource.addProperty(property(model, start + "Value"), concept.getCode());
		}
		if (concept.getDisplayName() != null) {
			resource.addProperty(property(model, start + "Meaning"), concept.getDisplayName());
		}
		if (concept.getCodeSystem() != null && concept.getCodeSystem().getName() != null) {
			resource.addProperty(property(model, scheme + "Designator"), concept.getCodeSystem().getName());
		}
		if (concept.getCodeSystem() != null && concept.getCodeSystem().getVersion() != null) {
			resource.addProperty(property(model, scheme + "Version"), concept.getCodeSystem().getVersion());
		}
	}

	// ------------------------------------------------------------------ reading

	/**
	 * @return the JSON text stored for the resource, or null when the store has none
	 */
	public String getSerializedData(URI uri) {
		List<Map<String, Object>> rows = template.selectForList(PREFIX + "SELECT ?data WHERE { <" + uri + "> m:serializedData ?data }",
				Collections.singletonList("data"));
		// When several serializedData values are found, the first row returned is used.
		return rows.isEmpty() ? null : (String) rows.get(0).get("data");
	}

	/**
	 * @return the annotations whose field has the value, in URI order
	 */
	public List<URI> getAnnotationUris(QueryField field, String value, boolean excludeDeleted) {
		// path is the SPARQL property path from the annotation to the compared value, and object
		// is that value, by default as a quoted literal.
		String path;
		String object = quote(value);
		switch (field) {
		case ANNOTATION_URI:
			// No path is needed here: VALUES binds the single annotation, which is returned only
			// if it is typed as an annotation. URI.create throws IllegalArgumentException for a
			// malformed value.
			return getAnnotationUris("VALUES ?annotation { <" + URI.create(value) + "> } ?annotation a m:" + ANNOTATION_CLASS + " .", excludeDeleted);
		case IMAGE_SOP_IUID:
			path = "m:hasTarget/m:sopInstanceUid";
			break;
		case SERIES_ID_TM:
			path = "m:hasTarget/m:isImageOf/m:internalId";
			break;
		case STUDY_IUID:
			path = "m:hasTarget/m:isImageOf/m:isSeriesOf/m:instanceUid";
			break;
		case STUDY_ACCESSION_NB:
			path = "m:hasTarget/m:isImageOf/m:isSeriesOf/m:accessionNumber";
			break;
		case PATIENT_URI:
			// This path ends at the patient resource itself, so the value is compared as an IRI
			// rather than as a literal.
			path = "m:hasTarget/m:isImageOf/m:isSeriesOf/m:isStudyOf";
			object = "<" + URI.create(value) + ">";
			break;
		case PATIENT_ID_TM:
			path = "m:hasTarget/m:isImageOf/m:isSeriesOf/m:isStudyOf/m:identifier";
			break;
		default:
			throw new IllegalArgumentException("The annotations cannot be searched by " + field);
		}
		return getAnnotationUris("?annotation a m:" + ANNOTATION_CLASS + " ; " + path + " " + object + " .", excludeDeleted);
	}

	private List<URI> getAnnotationUris(String pattern, boolean excludeDeleted) {
		// DISTINCT is needed because an annotation reached through several images matches once per
		// image. The filter drops any annotation that has a deletedTime, and ORDER BY gives the
		// results a stable order.
		String sparql = PREFIX + "SELECT DISTINCT ?annotation WHERE { " + pattern
				+ (excludeDeleted ? " FILTER NOT EXISTS { ?annotation m:deletedTime ?deletedTime }" : "") + " } ORDER BY ?annotation";
		return template.selectForList(sparql, Collections.singletonList("annotation")).stream().map(row -> URI.create((String) row.get("annotation")))
				.collect(Collectors.toList());
	}

	/**
	 * @return the document holding the annotation, or null
	 */
	public URI getDocumentUriOfAnnotation(URI annotationUri) {
		// Only the first document is returned when several link the annotation.
		List<Map<String, Object>> rows = template.selectForList(
				PREFIX + "SELECT ?document WHERE { ?document a m:" + DOCUMENT_CLASS + " ; m:hasAnnotation <" + annotationUri + "> }", Collections.singletonList("document"));
		return rows.isEmpty() ? null : URI.create((String) rows.get(0).get("document"));
	}

	/**
	 * @return the concepts characterized in the annotations (the questions)
	 */
	public List<SemanticConcept> getCharacterizationObjectConcepts() {
		// DISTINCT applies to all four columns, so one code seen with two meanings yields two
		// concepts. Only characterizations with a question code are listed.
		return concepts(PREFIX + "SELECT DISTINCT ?code ?meaning ?scheme ?version WHERE { ?c a m:Characterization ; m:questionCodeValue ?code . "
				+ "OPTIONAL { ?c m:questionCodeMeaning ?meaning } OPTIONAL { ?c m:questionCodingSchemeDesignator ?scheme } "
				+ "OPTIONAL { ?c m:questionCodingSchemeVersion ?version } }");
	}

	/**
	 * @return the values given in the annotations to the concept characterized
	 */
	public List<SemanticConcept> getCharacterizationValueConcepts(SemanticConcept objectConcept) {
		// Values are matched on the question's code alone; its coding scheme is not compared.
		return concepts(PREFIX + "SELECT DISTINCT ?code ?meaning ?scheme ?version WHERE { ?c a m:Characterization ; m:questionCodeValue "
				+ quote(objectConcept.getCode()) + " ; m:codeValue ?code . "
				+ "OPTIONAL { ?c m:codeMeaning ?meaning } OPTIONAL { ?c m:codingSchemeDesignator ?scheme } OPTIONAL { ?c m:codingSchemeVersion ?version } }");
	}

	private List<SemanticConcept> concepts(String sparql) {
		List<SemanticConcept> concepts = new ArrayList<>();
		for (Map<String, Object> row : template.selectForList(sparql, java.util.Arrays.asList("code", "meaning", "scheme", "version"))) {
			CodeSystem codeSystem = new CodeSystem(null, (String) row.get("scheme"), (String) row.get("version"));
			// Each row becomes one concept; the CodeSystem's first argument and the Concept's last
			// argument are passed as null.
			concepts.add(new SemanticConcept(new Concept(codeSystem, (String) row.get("code"), (String) row.get("meaning"), null)));
		}
		return concepts;
	}

	/**
	 * @return the undeleted annotations having, for each concept characterized, one of its values
	 */
	public List<URI> getAnnotationUriListFromCharacterization(Map<SemanticConcept, List<SemanticConcept>> characterizations) {
		// Every map entry gets its own variable (?c0, ?c1, and so on), so each question may be
		// answered by a different characterization of the same annotation. All entries must match.
		StringBuilder pattern = new StringBuilder("?annotation a m:" + ANNOTATION_CLASS + " .");
		int index = 0;
		for (Map.Entry<SemanticConcept, List<SemanticConcept>> entry : characterizations.entrySet()) {
			String variable = "?c" + index++;
			pattern.append(" ?annotation m:hasCharacterization ").append(variable).append(" . ").append(variable).append(" m:questionCodeValue ")
					.append(quote(entry.getKey().getCode())).append(" .");
			// A null or empty value list only requires that the question be present, with any
			// value; otherwise the value must be one of the listed codes.
			if (entry.getValue() != null && !entry.getValue().isEmpty()) {
				pattern.append(" ").append(variable).append(" m:codeValue ").append(variable).append("v . FILTER(").append(variable).append("v IN (")
						.append(entry.getValue().stream().map(value -> quote(value.getCode())).collect(Collectors.joining(", "))).append("))");
			}
		}
		// Deleted annotations are always excluded from this search.
		return getAnnotationUris(pattern.toString(), true);
	}

	/**
	 * @return for each annotation of the list the store has, the internal ids (elId) of the series
	 *         of its images
	 */
	public Map<URI, List<String>> getExistingAnnotationInternalIdMapFromUriList(List<URI> uriList) {
		Map<URI, List<String>> result = new LinkedHashMap<>();
		// An empty list returns at once with an empty map instead of querying with an empty VALUES
		// block.
		if (uriList.isEmpty()) {
			return result;
		}
		String values = uriList.stream().map(uri -> "<" + uri + ">").collect(Collectors.joining(" "));
		String sparql = PREFIX + "SELECT ?annotation ?elId WHERE { VALUES ?annotation { " + values + " } ?annotation a m:" + ANNOTATION_CLASS
				+ " . OPTIONAL { ?annotation m:hasTarget/m:isImageOf/m:internalId ?elId } }";
		for (Map<String, Object> row : template.selectForList(sparql, java.util.Arrays.asList("annotation", "elId"))) {
			// Keys follow the row order. The contains check keeps one entry per id when several
			// images share a series, for example [S1, S1, S2] gives [S1, S2].
			List<String> elIds = result.computeIfAbsent(URI.create((String) row.get("annotation")), uri -> new ArrayList<>());
			if (row.get("elId") != null && !elIds.contains(row.get("elId"))) {
				elIds.add((String) row.get("elId"));
			}
		}
		return result;
	}

	/**
	 * @return the annotations of the set the store has
	 */
	public Set<URI> getExistingAnnotationUriSetIn(Set<URI> uriSet) {
		// An empty set returns an empty set without querying the store.
		if (uriSet.isEmpty()) {
			return new HashSet<>();
		}
		String values = uriSet.stream().map(uri -> "<" + uri + ">").collect(Collectors.joining(" "));
		// Deleted annotations count as existing here.
		return new HashSet<>(getAnnotationUris("VALUES ?annotation { " + values + " } ?annotation a m:" + ANNOTATION_CLASS + " .", false));
	}
}

/*
 * Holds a fixed catalogue of SPARQL selects for inspecting the annotation store, each paired with
 * the variables it returns in column order. Some queries are generic looks at any triples; others
 * count or list annotations using the same m: names AnnotationDao writes. Throughout, "undeleted"
 * means having no m:deletedTime triple. Queries over a list of values carry the placeholder, which
 * merge turns into quoted literals, or into IRIs for the serialized-data query.
 */
package com.lorratec.annotation.dao.jena;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.lorratec.annotation.dao.AnnotationDao;

/**
 * SPARQL queries offered to inspect the RDF store of the annotations, with the variables they
 * select. The queries on a list of values hold the {@link #VALUES_PLACEHOLDER}, which
 * {@link #merge} replaces with the values.
 */
public enum PredefinedSparql {
	/**
	 * Returns a sample of at most 100 triples in no set order.
	 */
	ALL_DATA_LIMIT_100("SELECT ?subject ?predicate ?object WHERE { ?subject ?predicate ?object } LIMIT 100", "subject", "predicate", "object"),
	ALL_TYPES("SELECT DISTINCT ?type WHERE { ?subject a ?type } ORDER BY ?type", "type"),
	ALL_PROPERTIES("SELECT DISTINCT ?property WHERE { ?subject ?property ?object } ORDER BY ?property", "property"),
	/**
	 * Counts the triples per property and keeps the ten most used.
	 */
	PROPERTY_USE_TOP_10("SELECT ?property (COUNT(*) AS ?uses) WHERE { ?subject ?property ?object } GROUP BY ?property ORDER BY DESC(?uses) LIMIT 10",
			"property", "uses"),
	COUNT_ANNOTATIONS_ALL(prefix() + "SELECT (COUNT(DISTINCT ?annotation) AS ?count) WHERE { ?annotation a m:" + AnnotationDao.ANNOTATION_CLASS + " }", "count"),
	/**
	 * Undeleted means having no m:deletedTime triple, the same rule AnnotationDao's searches use.
	 */
	COUNT_ANNOTATIONS_UNDELETED(prefix() + "SELECT (COUNT(DISTINCT ?annotation) AS ?count) WHERE { ?annotation a m:" + AnnotationDao.ANNOTATION_CLASS
			+ " FILTER NOT EXISTS { ?annotation m:deletedTime ?deletedTime } }", "count"),
	COUNT_ANNOTATIONS_DELETED(prefix() + "SELECT (COUNT(DISTINCT ?annotation) AS ?count) WHERE { ?annotation a m:" + AnnotationDao.ANNOTATION_CLASS
			+ " ; m:deletedTime ?deletedTime }", "count"),
	/**
	 * Annotations stored without a user have no m:user triple and are not counted here.
	 */
	COUNT_UNDELETED_ANNOTATIONS_BY_USER(prefix() + "SELECT ?user (COUNT(DISTINCT ?annotation) AS ?count) WHERE { ?annotation a m:" + AnnotationDao.ANNOTATION_CLASS
			+ " ; m:user ?user FILTER NOT EXISTS { ?annotation m:deletedTime ?deletedTime } } GROUP BY ?user ORDER BY DESC(?count)", "user", "count"),
	/**
	 * Only measure annotations whose measure has a type carry m:measureType, so other annotations
	 * are left out.
	 */
	COUNT_UNDELETED_MEASURES_BY_TYPE(prefix() + "SELECT ?measureType (COUNT(DISTINCT ?annotation) AS ?count) WHERE { ?annotation a m:" + AnnotationDao.ANNOTATION_CLASS
			+ " ; m:measureType ?measureType FILTER NOT EXISTS { ?annotation m:deletedTime ?deletedTime } } GROUP BY ?measureType ORDER BY DESC(?count)",
			"measureType", "count"),
	/**
	 * Matches the series instance UID through the image's series; the study query below goes one
	 * step further, through m:isSeriesOf.
	 */
	ANNOTATION_UNDELETED_BY_SERIES_INSTANCE_UID(prefix() + "SELECT DISTINCT ?annotation WHERE { VALUES ?seriesInstanceUid { " + PredefinedSparql.VALUES_PLACEHOLDER
			+ " } ?annotation m:hasTarget/m:isImageOf/m:instanceUid ?seriesInstanceUid FILTER NOT EXISTS { ?annotation m:deletedTime ?deletedTime } }", "annotation"),
	ANNOTATION_UNDELETED_BY_SERIES_INTERNAL_ID(prefix() + "SELECT DISTINCT ?annotation WHERE { VALUES ?elId { " + PredefinedSparql.VALUES_PLACEHOLDER
			+ " } ?annotation m:hasTarget/m:isImageOf/m:internalId ?elId FILTER NOT EXISTS { ?annotation m:deletedTime ?deletedTime } }", "annotation"),
	ANNOTATION_UNDELETED_BY_STUDY_INSTANCE_UID(prefix() + "SELECT DISTINCT ?annotation WHERE { VALUES ?studyInstanceUid { " + PredefinedSparql.VALUES_PLACEHOLDER
			+ " } ?annotation m:hasTarget/m:isImageOf/m:isSeriesOf/m:instanceUid ?studyInstanceUid FILTER NOT EXISTS { ?annotation m:deletedTime ?deletedTime } }",
			"annotation"),
	/**
	 * The only query whose values are annotation IRIs rather than literals.
	 */
	ANNOTATION_SERIALIZED_DATA(prefix() + "SELECT ?annotation ?serializedData WHERE { VALUES ?annotation { " + PredefinedSparql.VALUES_PLACEHOLDER
			+ " } ?annotation m:serializedData ?serializedData }", "annotation", "serializedData");

	/**
	 * Where the values of {@link #merge} go.
	 */
	public static final String VALUES_PLACEHOLDER = "${values}";

	private final String content;
	private final List<String> variables;

	private PredefinedSparql(String content, String... variables) {
		this.content = content;
		// Stored as an unmodifiable list, so callers cannot change a constant's variables.
		this.variables = Collections.unmodifiableList(Arrays.asList(variables));
	}

	/**
	 * Produces the same prefix text as AnnotationDao's private PREFIX.
	 */
	private static String prefix() {
		return "PREFIX m: <" + AnnotationDao.MODEL_NAMESPACE + ">\n";
	}

	public String getContent() {
		return content;
	}

	/**
	 * @return the variables selected, in order
	 */
	public List<String> getVariables() {
		return variables;
	}

	/**
	 * @return the query with the values in place of the placeholder: quoted texts, or &lt;uri&gt;
	 *         for the query on annotation URIs
	 */
	public String merge(List<String> values) {
		// Only ANNOTATION_SERIALIZED_DATA takes IRIs; every other value becomes a quoted literal
		// with its backslashes and quotes escaped. For example, [1.2, a"b] becomes "1.2" "a\"b".
		// An empty list leaves an empty VALUES block, which matches nothing.
		boolean uris = this == ANNOTATION_SERIALIZED_DATA;
		String valuesText = values.stream().map(value -> uris ? "<" + value + ">" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
				.collect(Collectors.joining(" "));
		// Queries without the placeholder are returned unchanged.
		return content.replace(VALUES_PLACEHOLDER, valuesText);
	}
}

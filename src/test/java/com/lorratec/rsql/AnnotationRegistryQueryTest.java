/*
 * Round-trips and validates annotation registry queries. Queries are built either from the search
 * message's own RSQL node tree or by parsing RSQL text with RsqlQueryUtils. Each tree is then
 * visited by an AnnotationRegistryQueryVisitor limited to a list of legal fields, which yields an
 * AnnotationFieldValueQuery or throws IllegalArgumentException.
 */
package com.lorratec.rsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lorratec.rsql.dictionary.QueryField;

import lorratec.measure.message.SearchAnnotationResourceByIdMessage;
import lorratec.measure.tms.messagehandlers.SearchAnnotationResourceByIdMessageHandler;

/**
 * The RSQL queries of the annotation registry: what the viewer's search message writes, the
 * server's visitor reads back, and it refuses any query that is not one field equal to a value
 * with the optional exclude-deleted flag.
 */
class AnnotationRegistryQueryTest {

	/**
	 * The same legal field list the server handler applies, so these checks match what the server
	 * accepts.
	 */
	private static final List<QueryField> LEGAL = SearchAnnotationResourceByIdMessageHandler.LEGAL_FIELD_LIST;

	/**
	 * Parses RSQL text to its root node and reads it with a visitor restricted to legalFields.
	 * When legalFields is null, no field list is applied.
	 */
	private static AnnotationFieldValueQuery read(String rsql, List<QueryField> legalFields) {
		return RsqlQueryUtils.getRootNode(rsql).accept(new AnnotationRegistryQueryVisitor(legalFields));
	}

	/**
	 * Uses the node tree the message builds itself, without going through RSQL text.
	 */
	private static AnnotationFieldValueQuery sent(QueryField field, String value, boolean excludeDeleted) {
		return new SearchAnnotationResourceByIdMessage(field, value, excludeDeleted, true).getRootNode()
				.accept(new AnnotationRegistryQueryVisitor(LEGAL));
	}

	@Test
	void searchMessageIsReadBackWithItsField() {
		AnnotationFieldValueQuery query = sent(QueryField.SERIES_ID_TM, "DOC1.1", false);
		assertEquals(QueryField.SERIES_ID_TM, query.getField());
		assertEquals("DOC1.1", query.getValue());
		assertFalse(query.isExcludeDeleted());

		assertTrue(sent(QueryField.SERIES_ID_TM, "DOC1.1", true).isExcludeDeleted());
		// The two-argument builder leaves the exclude-deleted field out of the query text
		// entirely.
		assertFalse(AnnotationRegistryQueryBuilder.build(QueryField.SERIES_ID_TM, "DOC1.1").contains(QueryField.ANNOTATION_EXCLUDE_DELETED.getRsqlId()));

		// values with RSQL reserved characters come back unchanged
		assertEquals("O'Brien (12), \"x\"=y;z", sent(QueryField.PATIENT_ID_TM, "O'Brien (12), \"x\"=y;z", true).getValue());
		// A URI with colons and slashes is a value like any other and must not be split.
		assertEquals("http://lorratec.com/instance/Annotation/a-1", sent(QueryField.ANNOTATION_URI, "http://lorratec.com/instance/Annotation/a-1", true).getValue());
	}

	@Test
	void deletedFlagIsReadInAnyOrderAndDefaultsToExcluding() {
		// The flag comes first here, showing that its position in the AND does not matter; "false"
		// turns exclusion off.
		AnnotationFieldValueQuery query = read("annotation.excludeDeleted==false;series.internalId==A", LEGAL);
		assertEquals(QueryField.SERIES_ID_TM, query.getField());
		assertEquals("A", query.getValue());
		assertFalse(query.isExcludeDeleted());

		// Any flag value other than false, such as "maybe", keeps deleted annotations excluded.
		assertTrue(read("series.internalId==A;annotation.excludeDeleted==maybe", LEGAL).isExcludeDeleted());
		// Rebuilding text from the read query and parsing it again must keep both the value and
		// the false flag.
		AnnotationFieldValueQuery again = read(AnnotationRegistryQueryBuilder.build(query), LEGAL);
		assertEquals("A", again.getValue());
		assertFalse(again.isExcludeDeleted());
	}

	@Test
	void queriesOtherThanOneFieldEqualToAValueAreRefused() {
		// A comma is an RSQL OR, and OR is refused.
		assertThrows(IllegalArgumentException.class, () -> read("series.internalId==A,series.internalId==B", LEGAL));
		// Only == is accepted; != is refused.
		assertThrows(IllegalArgumentException.class, () -> read("series.internalId!=A", LEGAL));
		// Two fields are refused even when they come with the flag.
		assertThrows(IllegalArgumentException.class, () -> read("series.internalId==A;patient.idTm==B;annotation.excludeDeleted==true", LEGAL));
		// A nested OR group inside the AND is refused as well.
		assertThrows(IllegalArgumentException.class, () -> read("series.internalId==A;(patient.idTm==B,patient.idTm==C)", LEGAL));
	}

	@Test
	void fieldsOutsideTheLegalListAreRefused() {
		// The field is known, but it is not in the legal list.
		assertThrows(IllegalArgumentException.class, () -> read("study.instanceUid==1.2.3", LEGAL));
		assertThrows(IllegalArgumentException.class, () -> read("unknown.field==1", LEGAL));
		assertEquals(QueryField.STUDY_IUID, read("study.instanceUid==1.2.3", null).getField());
	}
}

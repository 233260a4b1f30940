/*
 * Stores one annotation twice under the same URI in a Jena RDF store kept in a temporary
 * directory. The first store has two characterizations answering the same question and the second
 * has one. The value concepts the store then reports for that question must shrink to the one that
 * remains.
 */
package com.lorratec.annotation.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.model.core.annotation.characterization.Characterization;
import com.lorratec.model.core.annotation.characterization.Concept;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.annotation.semantics.SemanticConcept;
import com.lorratec.semantics.jena.JenaRdfConnectivityTemplate;

/**
 * The annotations in the RDF store: storing an annotation again replaces what the store had of it.
 */
class AnnotationDaoTest {

	@Test
	void restoringWithFewerCharacterizationsForgetsTheRemovedValues(@TempDir Path dir) {
		// The store lives under a directory JUnit creates fresh for this test, so no triples from
		// other runs can answer the query.
		AnnotationDao dao = new AnnotationDao(new JenaRdfConnectivityTemplate(dir.toString()));
		Concept question = new Concept(null, "Q1", "Question", null);
		SemanticAnnotation annotation = new SemanticAnnotation();
		annotation.setUri(URI.create("http://lorratec.com/instance/Annotation/a-1"));
		annotation.setCharacterizations(Arrays.asList(new Characterization(question, new Concept(null, "V1", "One", null), null),
				new Characterization(question, new Concept(null, "V2", "Two", null), null)));
		dao.storeAnnotation(annotation, "{}");

		// The same object and URI are stored again, so V2 can only disappear if a second store
		// replaces the earlier characterizations.
		annotation.setCharacterizations(Collections.singletonList(new Characterization(question, new Concept(null, "V1", "One", null), null)));
		dao.storeAnnotation(annotation, "{}");

		List<SemanticConcept> values = dao.getCharacterizationValueConcepts(new SemanticConcept(question));
		// Exactly one value is expected: V2 would still be listed if storing only added to what
		// the store held.
		assertEquals(1, values.size());
		assertEquals("V1", values.get(0).getCode());
	}
}

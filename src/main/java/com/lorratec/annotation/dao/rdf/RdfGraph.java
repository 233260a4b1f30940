package com.lorratec.annotation.dao.rdf;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.lorratec.model.core.annotation.semantics.SemanticResource;
import com.lorratec.model.core.annotation.semantics.enums.AppPropertyName;
import com.lorratec.semantics.jena.JenaRdfTypeMapSingleton;

/**
 * The triples of resources to write in the RDF store: each gives the resource, the property, the
 * name of the SPARQL variable its former value is matched with, and its value (a URI or a
 * literal).
 */
public class RdfGraph {

	/**
	 * A triple of the graph.
	 */
	public static final class Triple {
		private final URI subject;
		private final URI predicate;
		private final String variableName;
		private final Object object;

		/**
		 * The constructor is package-private, so triples are made only through addIfValid, after
		 * its checks.
		 */
		Triple(URI subject, URI predicate, String variableName, Object object) {
			this.subject = subject;
			this.predicate = predicate;
			this.variableName = variableName;
			this.object = object;
		}

		public URI getSubject() {
			return subject;
		}

		public URI getPredicate() {
			return predicate;
		}

		public String getVariableName() {
			return variableName;
		}

		public Object getObject() {
			return object;
		}

		/**
		 * @return the object as written in SPARQL: &lt;uri&gt; or a typed literal
		 */
		public String getSparqlObject() {
			// Only a URI object becomes an IRI. A String holding a URI text becomes a literal, not
			// a link.
			return object instanceof URI ? "<" + object + ">" : JenaRdfTypeMapSingleton.getInstance().getXSDTypedLiteral(object);
		}
	}

	private final List<Triple> triples = new ArrayList<>();

	public void addIfValid(SemanticResource resource, AppPropertyName property, String variableName, Object value) {
		addIfValid(resource, property.getUri(), variableName, value);
	}

	/**
	 * Adds the triple when the resource has a URI and the value is one (not null, and a number,
	 * not NaN or infinite).
	 */
	public void addIfValid(SemanticResource resource, URI property, String variableName, Object value) {
		// Triples are skipped silently. The caller gets no sign that the value was dropped.
		if (resource == null || resource.getUri() == null || property == null || value == null) {
			return;
		}
		// Only Double and Float are tested for NaN or infinity. Other Number types are always
		// kept.
		if ((value instanceof Double || value instanceof Float) && !Double.isFinite(((Number) value).doubleValue())) {
			return;
		}
		triples.add(new Triple(resource.getUri(), property, variableName, value));
	}

	public List<Triple> getTriples() {
		// This is a read-only view, and triples added later show through it.
		return Collections.unmodifiableList(triples);
	}

	public boolean isEmpty() {
		return triples.isEmpty();
	}
}

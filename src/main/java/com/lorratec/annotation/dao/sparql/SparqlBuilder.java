package com.lorratec.annotation.dao.sparql;

import java.util.ArrayList;
import java.util.List;

import com.lorratec.annotation.dao.rdf.RdfGraph;

/**
 * Builds the SPARQL updates that write the graph of resources in the RDF store: the former values
 * of each property of a resource are deleted, then the new ones inserted.
 */
public abstract class SparqlBuilder {

	/**
	 * @return the graph to write, or null for none
	 */
	protected abstract RdfGraph retrieveRdfGraph();

	/**
	 * @return the update blocks, to run in order; none for no graph
	 */
	public List<String> retrieveSparqlUpdate() {
		List<String> blocks = new ArrayList<>();
		RdfGraph graph = retrieveRdfGraph();
		if (graph == null || graph.isEmpty()) {
			return blocks;
		}
		// All DELETE blocks come before the one INSERT. Two values of the same subject and
		// property both remain, since no delete runs after an insert.
		for (RdfGraph.Triple triple : graph.getTriples()) {
			// DELETE WHERE with a variable object removes every former value of that property of
			// the subject.
			blocks.add("DELETE WHERE { <" + triple.getSubject() + "> <" + triple.getPredicate() + "> ?" + triple.getVariableName() + " }");
		}
		// INSERT DATA takes only ground triples, so each object is written as an IRI or a typed
		// literal.
		StringBuilder insert = new StringBuilder("INSERT DATA {\n");
		for (RdfGraph.Triple triple : graph.getTriples()) {
			insert.append("    <").append(triple.getSubject()).append("> <").append(triple.getPredicate()).append("> ").append(triple.getSparqlObject()).append(" .\n");
		}
		blocks.add(insert.append("}").toString());
		return blocks;
	}
}

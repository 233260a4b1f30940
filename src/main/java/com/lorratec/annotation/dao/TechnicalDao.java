package com.lorratec.annotation.dao;

import java.io.IOException;

import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.jena.update.UpdateAction;

import com.lorratec.semantics.jena.JenaRdfConnectivityTemplate;
import com.lorratec.semantics.jena.JenaRdfSyntax;

/**
 * Plain SPARQL access to the RDF store: selects, updates and the graph around resources.
 */
public class TechnicalDao {

	private final JenaRdfConnectivityTemplate template;

	public TechnicalDao(JenaRdfConnectivityTemplate template) {
		this.template = template;
	}

	/**
	 * @return the values of the variables in each solution
	 */
	public List<Map<String, Object>> selectForList(String sparql, List<String> variables) throws IOException {
		return template.selectForList(sparql, variables);
	}

	/**
	 * @return the results as a text table
	 */
	public String select(String sparql) {
		return template.select(sparql);
	}

	/**
	 * Runs the update (blocks separated by ";") on the named graph.
	 */
	public void update(String graphUri, String sparqlUpdate) {
		// The update runs on the named graph graphUri, not on the default model that AnnotationDao
		// writes. Blocks separated by ";" are parsed as one request.
		template.write(dataset -> UpdateAction.parseExecute(sparqlUpdate, dataset.getNamedModel(graphUri)));
	}

	/**
	 * Writes, in the syntax, the triples whose subject is one of the resources and the triples of
	 * the resources these point at.
	 */
	public void constructNearbyGraph(List<URI> uris, OutputStream out, JenaRdfSyntax syntax) {
		// Only one step out is followed: the triples of the objects, not those of their objects.
		// An empty list gives an empty VALUES, which matches nothing.
		String values = uris.stream().map(uri -> "<" + uri + ">").collect(Collectors.joining(" "));
		String sparql = "CONSTRUCT { ?s ?p ?o . ?o ?p2 ?o2 } WHERE { VALUES ?s { " + values + " } ?s ?p ?o OPTIONAL { ?o ?p2 ?o2 } }";
		template.construct(sparql, out, syntax);
	}
}

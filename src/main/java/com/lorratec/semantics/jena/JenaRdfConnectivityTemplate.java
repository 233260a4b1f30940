package com.lorratec.semantics.jena;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.jena.query.Dataset;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.QuerySolutionMap;
import org.apache.jena.query.ReadWrite;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.tdb.TDBFactory;
import org.apache.jena.tdb.base.file.Location;
import org.apache.jena.tdb.setup.StoreParams;
import org.apache.jena.update.UpdateAction;
import org.apache.jena.update.UpdateFactory;
import org.apache.jena.update.UpdateRequest;
import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * Access to an RDF store (Jena TDB) in a directory: SPARQL selects, constructs and updates, each
 * in its own transaction. The store of a directory is opened once and shared.
 */
public class JenaRdfConnectivityTemplate {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * One dataset per directory path text for the whole JVM, shared by every template of that
	 * path.
	 */
	private static final Map<String, Dataset> DATASETS = new ConcurrentHashMap<>();

	/**
	 * The system parameters of a TDB store: the default ones, or the small ones (direct file access
	 * with TDB's own block caching instead of memory mapped files).
	 */
	public enum TdbStoreParams {
		DEFAULT,
		SMALL;

		StoreParams toStoreParams() {
			return this == SMALL ? StoreParams.getSmallStoreParams() : StoreParams.getDftStoreParams();
		}
	}

	private final Dataset dataset;
	private final long slowQueryThresholdMillis;

	/**
	 * The store of the directory, with the default parameters when it is opened here.
	 */
	public JenaRdfConnectivityTemplate(String tdbDirPath) {
		this(tdbDirPath, 0, TdbStoreParams.DEFAULT);
	}

	/**
	 * @param slowQueryLogThresholdSeconds queries lasting longer are logged, 0 for none
	 * @param storeParams the parameters of the store when it is opened here
	 */
	public JenaRdfConnectivityTemplate(String tdbDirPath, int slowQueryLogThresholdSeconds, TdbStoreParams storeParams) {
		// Only the first template of a path opens the store, so the storeParams of later templates
		// of that path have no effect.
		this.dataset = DATASETS.computeIfAbsent(tdbDirPath, path -> {
			Location location = Location.create(path);
			// Parameters are set only on a location TDB does not have in use yet; a store already
			// open keeps its own.
			if (!TDBFactory.inUseLocation(location)) {
				TDBFactory.setup(location, storeParams.toStoreParams());
			}
			return TDBFactory.createDataset(location);
		});
		// Long multiplication: 3,000,000 s gives 3,000,000,000 ms, past the int range. 0 or less
		// turns the slow log off.
		this.slowQueryThresholdMillis = slowQueryLogThresholdSeconds * 1000L;
	}

	/**
	 * @return the values of the variables in each solution of the select: literals as their Java
	 *         values, resources as their URI text
	 */
	public List<Map<String, Object>> selectForList(String sparql, List<String> variables) {
		return selectForList(sparql, variables, null, null);
	}

	/**
	 * @param graphUri the named graph to query, null for the default graph
	 * @param initialBinding values given to variables of the query before it runs (URI values are
	 *            resources, other values literals), or null
	 */
	public List<Map<String, Object>> selectForList(String sparql, List<String> variables, String graphUri, Map<String, Object> initialBinding) {
		// The rows are read inside the function, while the read transaction is open. The execution
		// is closed and the transaction ended once it returns.
		return read(sparql, graphUri, initialBinding, execution -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			ResultSet results = execution.execSelect();
			while (results.hasNext()) {
				QuerySolution solution = results.next();
				Map<String, Object> row = new LinkedHashMap<>();
				for (String variable : variables) {
					// Rows keep the order of the given variables; a variable left unbound in a
					// solution maps to null.
					row.put(variable, toJava(solution.get(variable)));
				}
				rows.add(row);
			}
			return rows;
		});
	}

	/**
	 * @return the results of the select as a text table
	 */
	public String select(String sparql) {
		return read(sparql, null, null, execution -> ResultSetFormatter.asText(execution.execSelect()));
	}

	/**
	 * @return the results of the select written in the format of the syntax (such as JSON or CSV)
	 */
	public String select(String sparql, JenaRdfSyntax resultsSyntax) {
		return read(sparql, null, null, execution -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ResultSetFormatter.output(out, execution.execSelect(), JenaRdfSyntax.getResultsFormat(resultsSyntax.getKey()));
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		});
	}

	/**
	 * Writes the graph built by the construct query in the RDF syntax.
	 */
	public void construct(String sparql, OutputStream out, JenaRdfSyntax syntax) {
		// The triples are copied into a model of their own inside the read, and written to the
		// stream only after the transaction has ended.
		Model model = read(sparql, null, null, execution -> {
			Model result = ModelFactory.createDefaultModel();
			result.add(execution.execConstruct());
			return result;
		});
		Lang lang = JenaRdfSyntax.getLang(syntax.getKey());
		RDFDataMgr.write(out, model, lang);
	}

	/**
	 * Runs the updates, all in one write transaction.
	 */
	public void update(List<String> sparqlUpdates) {
		// All updates are parsed before the write transaction begins, so a syntax error in any of
		// them throws and none is applied. They then run in order in one transaction.
		UpdateRequest request = UpdateFactory.create();
		for (String sparqlUpdate : sparqlUpdates) {
			UpdateFactory.parse(request, sparqlUpdate);
		}
		write(ds -> UpdateAction.execute(request, ds));
	}

	/**
	 * Runs the work in a write transaction, committed when it ends normally.
	 */
	public void write(Consumer<Dataset> work) {
		long start = System.currentTimeMillis();
		dataset.begin(ReadWrite.WRITE);
		try {
			work.accept(dataset);
			// Commit only when the work ends normally. If it throws, end without commit aborts the
			// transaction and none of its changes are kept.
			dataset.commit();
		} finally {
			dataset.end();
			// Logged as "update", not as the statements.
			logIfSlow("update", start);
		}
	}

	private <R> R read(String sparql, String graphUri, Map<String, Object> initialBinding, Function<QueryExecution, R> work) {
		long start = System.currentTimeMillis();
		// Parsed before the transaction begins: a syntax error throws without touching the store
		// and is not logged as slow.
		Query query = QueryFactory.create(sparql);
		dataset.begin(ReadWrite.READ);
		try {
			// With a graph, the query runs on that named model alone and the bound values are made
			// in it. Without one it runs on the whole dataset.
			Model model = graphUri != null ? dataset.getNamedModel(graphUri) : dataset.getDefaultModel();
			try (QueryExecution execution = graphUri != null ? QueryExecutionFactory.create(query, model) : QueryExecutionFactory.create(query, dataset)) {
				if (initialBinding != null) {
					QuerySolutionMap binding = new QuerySolutionMap();
					for (Map.Entry<String, Object> entry : initialBinding.entrySet()) {
						binding.add(entry.getKey(), toNode(model, entry.getValue()));
					}
					execution.setInitialBinding(binding);
				}
				return work.apply(execution);
			}
		} finally {
			dataset.end();
			logIfSlow(sparql, start);
		}
	}

	private void logIfSlow(String what, long start) {
		long duration = System.currentTimeMillis() - start;
		// A threshold of 0 logs nothing; the text logged is the whole SPARQL query.
		if (slowQueryThresholdMillis > 0 && duration > slowQueryThresholdMillis) {
			LOGGER.warn("Slow RDF store access ({} ms): {}", duration, what);
		}
	}

	private static RDFNode toNode(Model model, Object value) {
		if (value instanceof RDFNode) {
			return (RDFNode) value;
		}
		// Only java.net.URI becomes a resource; a URI held in a String becomes an xsd:string
		// literal.
		if (value instanceof URI) {
			return model.createResource(value.toString());
		}
		return model.createTypedLiteral(value);
	}

	private static Object toJava(RDFNode node) {
		if (node == null) {
			return null;
		}
		if (node.isLiteral()) {
			Literal literal = node.asLiteral();
			// The Java value of the datatype, e.g. an xsd:int literal gives an Integer.
			return literal.getValue();
		}
		// Blank nodes have no URI and are returned as their text.
		return node.isURIResource() ? node.asResource().getURI() : node.toString();
	}
}

package com.lorratec.semantics;

/**
 * A syntax (language) of RDF data or of SPARQL results, known by its name.
 */
public interface RdfSyntax {

	/**
	 * @return the name of the syntax
	 */
	String getKey();

	/**
	 * @return whether the name is the one of a known RDF syntax
	 */
	boolean isRegistered();

	/**
	 * @return whether SPARQL results can be written in the syntax
	 */
	boolean isValidForResults();
}

package com.lorratec.model.core.annotation.semantics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorratec.model.core.Image;
import com.lorratec.model.core.Series;

/**
 * An image as the RDF store holds it.
 */
public class SemanticImage extends Image {
	private static final long serialVersionUID = 1L;

	/**
	 * @return the series of the image
	 */
	@JsonIgnore
	public Series getSemanticSeries() {
		// Same object as getSeries, kept out of JSON by the annotation above.
		return getSeries();
	}
}

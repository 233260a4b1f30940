/*
 * Wraps a copied MeasureEvolution as a semantic resource whose URI is the target measure's id
 * resolved under "MeasureEvolution/" in the measure follow-up instance base.
 */
package com.lorratec.model.semantics;

import com.lorratec.model.MeasureEvolution;
import com.lorratec.model.core.annotation.semantics.SemanticResource;

import java.net.URI;

public class SemanticMeasureEvolution extends MeasureEvolution implements SemanticResource {
    private URI uri;

    public SemanticMeasureEvolution(MeasureEvolution measureEvolution) {
        super(measureEvolution);
        // Derives the URI right after the superclass copy, so it reflects the target measure
        // present at construction; later changes need buildUri or setUri again.
        buildUri();
    }

    public static URI getBaseURI() {
        return MeasureFollowupBaseUriSingleton.getInstance().resolveAgainstInstanceBaseUri("MeasureEvolution/");
    }

    @Override
    public void buildUri() {
        buildUri(getTargetMeasure().getMeasureId());
    }

    private void buildUri(String uuid) {
        // URI.resolve(String) throws IllegalArgumentException if the id is not valid URI syntax.
        this.uri = getBaseURI().resolve(uuid);
    }

    @Override
    public URI getUri() {
        return this.uri;
    }

    @Override
    public void setUri(URI aURI) {
        this.uri = aURI;
    }
}

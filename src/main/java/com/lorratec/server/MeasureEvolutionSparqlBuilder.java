/*
 * Describes one measure evolution as an RDF graph that the inherited SparqlBuilder turns into
 * SPARQL update text. The graph links the evolution to its MeasureEvolution type, to the
 * annotation URIs of its base and target measures, and to its percentage value and doubling time
 * in days.
 */
package com.lorratec.server;

import com.lorratec.annotation.dao.rdf.RdfGraph;
import com.lorratec.annotation.dao.sparql.SparqlBuilder;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.annotation.semantics.enums.AppPropertyName;
import com.lorratec.model.semantics.MeasureFollowupBaseUriSingleton;
import com.lorratec.model.semantics.SemanticMeasureEvolution;
import com.lorratec.model.semantics.enums.MeasureFollowupPropertyName;

import java.util.List;

public class MeasureEvolutionSparqlBuilder extends SparqlBuilder {

    private SemanticMeasureEvolution semanticEvolution;

    public MeasureEvolutionSparqlBuilder(SemanticMeasureEvolution semanticEvolution) {
        this.semanticEvolution = semanticEvolution;
    }

    @Override
    protected RdfGraph retrieveRdfGraph() {
        // A null evolution gives a null graph instead of an empty one.
        if(semanticEvolution == null) {
            return null;
        }

        MeasureFollowupBaseUriSingleton baseUriSingleton = MeasureFollowupBaseUriSingleton.getInstance();

        // A bare SemanticAnnotation is used only to build the URI from the measure id, so the
        // evolution points at the same URI that the measure's annotation would have; no other
        // field is set.
        SemanticAnnotation partialBaseSemanticAnnotation = new SemanticAnnotation();
        partialBaseSemanticAnnotation.buildUri(semanticEvolution.getBaseMeasure().getMeasureId());

        SemanticAnnotation partialTargetSemanticAnnotation = new SemanticAnnotation();
        partialTargetSemanticAnnotation.buildUri(semanticEvolution.getTargetMeasure().getMeasureId());

        RdfGraph rdfGraph = new RdfGraph();
        // Each triple goes through addIfValid, is tied to the evolution and is labelled with its
        // own name, such as evolutionType.
        rdfGraph.addIfValid(semanticEvolution, AppPropertyName.RDF_TYPE, "evolutionType", baseUriSingleton.resolveAgainstModelBaseUri("MeasureEvolution"));
        rdfGraph.addIfValid(semanticEvolution, MeasureFollowupPropertyName.HAS_BASE.getUri(), "evolutionBase", partialBaseSemanticAnnotation.getUri());
        rdfGraph.addIfValid(semanticEvolution, MeasureFollowupPropertyName.HAS_TARGET.getUri(), "evolutionTarget", partialTargetSemanticAnnotation.getUri());
        rdfGraph.addIfValid(semanticEvolution, MeasureFollowupPropertyName.VALUE_PERCENT.getUri(), "evolutionValuePercent", semanticEvolution.getValuePercent());
        rdfGraph.addIfValid(semanticEvolution, MeasureFollowupPropertyName.DOUBLING_TIME_DAYS.getUri(), "evolutionDoublingTimeDays", semanticEvolution.getDoublingTimeDays());
        return rdfGraph;
    }

    @Override
    public List<String> retrieveSparqlUpdate() {
        // Only delegates to the parent, which builds the update from the graph returned above.
        return super.retrieveSparqlUpdate();
    }
}

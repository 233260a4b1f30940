/*
 * Declares annotation query reads: a result model built from a filled-in result model or from a
 * map of each field to its chosen values, and result rows for a concept list, optionally with
 * SPARQL update strings. All four methods may throw IOException.
 */
package com.lorratec.server;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.model.AnnotationQueryResultElementModel;
import com.lorratec.model.AnnotationQueryResultModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface AnnotationQueryResultDAO {
    AnnotationQueryResultModel getAnnotationQueryResultModel(AnnotationQueryResultModel model) throws IOException;
    AnnotationQueryResultModel getAnnotationQueryResultModel(Map<ConceptDescriptor, List<ConceptDescriptor>> query) throws IOException;
    List<AnnotationQueryResultElementModel> getAnnotationQueryResultElementModelList(List<ConceptDescriptor> query) throws IOException;
    List<AnnotationQueryResultElementModel> getAnnotationQueryResultElementModelList(List<ConceptDescriptor> query, List<String> sparqlUpdateTransactionList) throws IOException;
}

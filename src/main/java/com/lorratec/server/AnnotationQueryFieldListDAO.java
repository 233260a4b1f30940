/*
 * Declares the reads that fill the annotation query form: the filterable fields, and each field
 * mapped to its value choices.
 */
package com.lorratec.server;

import com.lorratec.core.measure.model.ConceptDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface AnnotationQueryFieldListDAO {
    List<ConceptDescriptor> getAnnotationQueryFieldList() throws IOException;
    Map<ConceptDescriptor, List<ConceptDescriptor>> getAnnotationQueryFormChoices() throws IOException;
}

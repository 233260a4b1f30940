/*
 * Declares a read of the selectable values for one given query field.
 */
package com.lorratec.server;

import com.lorratec.core.measure.model.ConceptDescriptor;

import java.io.IOException;
import java.util.List;

public interface AnnotationQueryFieldValueListDAO {
    List<ConceptDescriptor> getAnnotationQueryFieldValueList(ConceptDescriptor conceptDescriptor) throws IOException;
}

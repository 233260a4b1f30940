/*
 * Serves annotation search data: the form model that lists the characterization fields a user can
 * filter on and the values each field can take, and the annotations that match a filter. Both
 * paths read from the Jena TDB annotation DAO obtained from DaoFactory, converting between the
 * form's ConceptDescriptor objects and the DAO's SemanticConcept objects.
 * retrieveAnnotationQueryModel fills in only the parts that are empty unless a refresh is forced.
 * retrieveAnnotationQueryResultModel maps each matching URI back to its stored annotation resource
 * and builds one result row per annotation. The single instance is created by the first
 * getInstance call and keeps no state.
 */
package com.lorratec.server;

import com.lorratec.annotation.dao.AnnotationDao;
import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.annotation.repository.AnnotationRepositoryApi;
import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.ConceptConverter;
import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.SemiaAnnotationConverter;
import com.lorratec.annotation.repository.converter.annotation.model.ConceptDescriptorConverter;
import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.AnnotationQueryModel;
import com.lorratec.model.AnnotationQueryResultElementModel;
import com.lorratec.model.AnnotationQueryResultModel;
import com.lorratec.model.core.annotation.characterization.CodeSystem;
import com.lorratec.model.core.annotation.characterization.Concept;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.annotation.semantics.SemanticConcept;
import com.lorratec.model.core.resources.AnnotationResource;
import com.lorratec.registry.services.exception.RegistryException;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import lorratec.measure.tms.service.MeasureService;

public class AnnotationQueryServer {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ANNOTATION_QUERY);
    private static AnnotationQueryServer instance;

    private AnnotationQueryServer() {
    }

    public static AnnotationQueryServer getInstance() {
        if(instance == null) {
            instance = new AnnotationQueryServer();
        }
        return instance;
    }

    /**
     * Copies only the code system's name and version into a new CodeSystem whose first argument is
     * null; a concept without a code system gets a default CodeSystem. Each Concept is then
     * converted to a ConceptDescriptor, keeping the input order.
     */
    private List<ConceptDescriptor> convertSemanticConceptList(List<SemanticConcept> semanticConceptList) {
        List<Concept> conceptList = new ArrayList<>();
        for (SemanticConcept semanticConcept : semanticConceptList) {

            CodeSystem sourceCodeSystem = semanticConcept.getCodeSystem();
            CodeSystem codeSystem = sourceCodeSystem != null ?
                    new CodeSystem(null, sourceCodeSystem.getName(), sourceCodeSystem.getVersion())
                    : new CodeSystem();

            conceptList.add(new Concept(
                    codeSystem,
                    semanticConcept.getCode(),
                    semanticConcept.getDisplayName(),
                    semanticConcept.getConceptUri())
            );
        }
        return conceptList.stream()
                .map(c -> ConceptDescriptorConverter.getInstance().convert(c))
                .collect(Collectors.toList());
    }

    /**
     * Builds the form choices: every characterization object concept becomes a key mapped to its
     * own empty list, which a later per-field request fills. Descriptors that are equal collapse
     * into one key, and the HashMap keeps no order.
     */
    private Map<ConceptDescriptor, List<ConceptDescriptor>> getAnnotationQueryFieldValueList() throws RegistryException {
        Map<ConceptDescriptor, List<ConceptDescriptor>> annotationQueryFieldValueList = new HashMap<>();

        MeasureService.getInstance();
        AnnotationDao annotationDao = DaoFactory.getInstance().getJenaTdbAnnotationDao();

        List<SemanticConcept> semanticConcepts = annotationDao.getCharacterizationObjectConcepts();
        List<ConceptDescriptor> queryFieldList = convertSemanticConceptList(semanticConcepts);

        queryFieldList.forEach(c -> annotationQueryFieldValueList.put(c, new ArrayList<>()));

        return annotationQueryFieldValueList;
    }

    public AnnotationQueryModel retrieveAnnotationQueryModel(AnnotationQueryModel queryModel, boolean forceRetrieveEvenIfNotEmpty, ConceptDescriptor queryField) throws IOException, RegistryException {

        // retrieved objects indicated
        AnnotationQueryModel retrievedAnnotationQueryModel = queryModel;

        // if nothing received, a new object must be returned
        if (retrievedAnnotationQueryModel == null) {
            // A null model is replaced by a new one, so the caller always gets a model back.
            retrievedAnnotationQueryModel = new AnnotationQueryModel();
        }

        // if forceRetrieveEvenIfNotEmpty == true
        //                                   => retrieve objects
        // else
        //     if retrievedAnnotationQueryModel.getFormChoices() != null
        //                                   => retrievedAnnotationQueryModel.getFormChoices() contains objects
        //                                   => do NOT retrieve objects
        //     else
        //                                   => retrieve objects

        if(forceRetrieveEvenIfNotEmpty
                || retrievedAnnotationQueryModel.getFormChoices() == null
                || retrievedAnnotationQueryModel.getFormChoices().isEmpty()) {
            // The whole choices map is replaced, and every field in it starts with an empty value
            // list.
            Map<ConceptDescriptor, List<ConceptDescriptor>> formChoices = getAnnotationQueryFieldValueList();
            // set form choices
            retrievedAnnotationQueryModel.setFormChoices(formChoices);
        }

        // if received field is not null, then we must also update field choices
        if (queryField != null) {

            // A null or empty value list for the field counts as not yet loaded, so it is fetched.
            List<ConceptDescriptor> queryFieldValueChoices = retrievedAnnotationQueryModel.getQueryFieldValueList(queryField);

            // if forceRetrieveEvenIfNotEmpty == true
            //                                   => retrieve objects
            // else
            //     if retrievedAnnotationQueryModel.getQueryFieldValueList(queryField) != null
            //                                   => returned list contains objects
            //                                   => do NOT retrieve objects
            //     else
            //                                   => retrieve objects

            if (forceRetrieveEvenIfNotEmpty || queryFieldValueChoices == null || queryFieldValueChoices.isEmpty()) {

                // The descriptor goes through Concept into a SemanticConcept because the DAO
                // queries value concepts by SemanticConcept.
                Concept queryFieldConcept = ConceptConverter.getInstance().convert(queryField);
                SemanticConcept queryFieldSemanticConcept = new SemanticConcept(queryFieldConcept);

                AnnotationDao annotationDao = DaoFactory.getInstance().getJenaTdbAnnotationDao();

                List<SemanticConcept> semanticConcepts = annotationDao.getCharacterizationValueConcepts(queryFieldSemanticConcept);
                List<ConceptDescriptor> fieldValueList = convertSemanticConceptList(semanticConcepts);
                // Only the value list of the requested field is stored; the other fields keep
                // whatever they had.
                retrievedAnnotationQueryModel.setFieldValueList(queryField, fieldValueList);
            }
        }

        return retrievedAnnotationQueryModel;
    }

    private static SemanticConcept convertConceptDescriptor(ConceptDescriptor conceptDescriptor) {
        Concept concept = ConceptConverter.getInstance().convert(conceptDescriptor);
        return new SemanticConcept(concept);
    }

    /**
     * Converts every key and every value list entry; keys that convert to equal SemanticConcepts
     * overwrite one another, and an empty map yields an empty map.
     */
    private Map<SemanticConcept, List<SemanticConcept>> convertConceptDescriptorListMap(Map<ConceptDescriptor, List<ConceptDescriptor>> conceptDescriptorListMap) {

        Map<SemanticConcept, List<SemanticConcept>> semanticConceptListMap = new HashMap<>();

        for (Map.Entry<ConceptDescriptor, List<ConceptDescriptor>> conceptDescriptorListEntry : conceptDescriptorListMap.entrySet()) {
            SemanticConcept semanticConceptKey = convertConceptDescriptor(conceptDescriptorListEntry.getKey());

            List<SemanticConcept> semanticConceptsValue = conceptDescriptorListEntry.getValue().stream()
                    .map(c -> convertConceptDescriptor(c)).collect(Collectors.toList());

            semanticConceptListMap.put(semanticConceptKey, semanticConceptsValue);
        }

        return semanticConceptListMap;
    }

    public AnnotationQueryResultModel retrieveAnnotationQueryResultModel(AnnotationQueryResultModel queryResultModel) throws IOException, RegistryException {

        // A null model or a null where map yields an empty result model that does not carry the
        // filter.
        if (queryResultModel == null) {
            return new AnnotationQueryResultModel();
        }

        Map<ConceptDescriptor, List<ConceptDescriptor>> queryWhere = queryResultModel.getQueryWhere();

        if (queryWhere == null) {
            return new AnnotationQueryResultModel();
        }

        Map<SemanticConcept, List<SemanticConcept>> semanticConceptListMap = convertConceptDescriptorListMap(queryWhere);

        // The DAO returns the URIs of the annotations whose characterization matches the converted
        // filter map.
        List<URI> annotations = DaoFactory.getInstance().getJenaTdbAnnotationDao().getAnnotationUriListFromCharacterization(semanticConceptListMap);

        List<AnnotationQueryResultElementModel> annotationQueryResultElementModels = new ArrayList<>();
        for (URI semiaAnnotation : annotations) {
            // Each DAO URI is mapped back to the annotation's original URI, which is the key the
            // annotation repository is read by; the resource is cast to AnnotationResource.
            URI originalAnnotation = SemiaAnnotationConverter.retrieveOriginalUri(semiaAnnotation);
            AnnotationResource annotationResource = (AnnotationResource) AnnotationRepositoryApi.getInstance().getResource(originalAnnotation.toString(), null);
            SemanticAnnotation semanticAnnotation =  annotationResource.getAnnotation();

            // Reads the series internal id from the first semantic image only, so each matching
            // annotation must have at least one image.
            String elId = semanticAnnotation.getSemanticImages().get(0).getSemanticSeries().getInternalId();

            URI annotationAbsUri = semanticAnnotation.getUri();
            // java.net.URI.relativize returns the annotation URI unchanged when it does not start
            // with the base URI, and the relative string then equals the absolute one.
            URI annotationRelUri = SemanticAnnotation.getBaseURI().relativize(annotationAbsUri);
            String measureType = semanticAnnotation.getSemanticCalculation().getSemanticMeasure().getType();
            LocalDateTime updatedTime = semanticAnnotation.getUpdatedTime();

            // The updated time must be set; it is written as ISO local date-time text, with a T
            // between date and time and no zone.
            annotationQueryResultElementModels.add(new AnnotationQueryResultElementModel(elId, annotationAbsUri.toString(), annotationRelUri.toString(), measureType, updatedTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
        }

        // The result keeps the caller's where map next to the rows, in the order the DAO returned
        // the URIs.
        return new AnnotationQueryResultModel(queryWhere, annotationQueryResultElementModels);
    }
}

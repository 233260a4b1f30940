/*
 * Answers annotation queries against an RDF store opened through a Jena TDB template by building
 * SPARQL SELECT text from concept-descriptor conditions and mapping each result row to an element
 * model. The map-based entry point walks the conditions in order. The first non-empty condition
 * queries all annotations, and each later one queries only the annotation URIs the previous step
 * returned, so a surviving annotation satisfies every non-empty condition. Static helpers render
 * codes as quoted SPARQL literals and URIs as VALUES rows, and one shared row mapper serves both
 * query methods.
 */
package com.lorratec.server.jena;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.common.ParamType;
import com.lorratec.core.measure.server.StorageType;
import com.lorratec.model.AnnotationQueryResultElementModel;
import com.lorratec.model.AnnotationQueryResultModel;
import com.lorratec.semantics.jena.JenaRdfConnectivityTemplate;
import com.lorratec.server.AnnotationQueryResultDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lorratec.measure.tms.service.MeasureService;

public class JenaTDBAnnotationQueryResultDAO implements AnnotationQueryResultDAO {

    /**
     * Set once by a constructor from the TDB directory path; both query methods send their SPARQL
     * through its selectForList.
     */
    private JenaRdfConnectivityTemplate jenaRdfConnectivityTemplate = null;

    @SuppressWarnings("unchecked")
    public JenaTDBAnnotationQueryResultDAO() {
        // Looks up the map stored under StorageType.RDF in the MeasureService parameters and reads
        // its TDB_DIR_PATH entry as the store path; the casts are unchecked, hence the
        // suppression. The RDF entry must be present, or the chained get throws a
        // NullPointerException.
        this((String) ((Map<ParamType, ?>) MeasureService.getInstance().getParams().get(StorageType.RDF)).get(ParamType.TDB_DIR_PATH));
    }

    public JenaTDBAnnotationQueryResultDAO(String tdbPath) {
        jenaRdfConnectivityTemplate = new JenaRdfConnectivityTemplate(tdbPath);
    }

    @Override
    public AnnotationQueryResultModel getAnnotationQueryResultModel(AnnotationQueryResultModel annotationQueryResultModel) throws IOException {
        // A null model returns null here, whereas a null condition map in the other overload
        // returns an empty model.
        if (annotationQueryResultModel == null) {
            return null;
        }
        // Only the conditions of the incoming model are used; any results it already holds are
        // ignored.
        AnnotationQueryResultModel queryResultModel = getAnnotationQueryResultModel(annotationQueryResultModel.getQueryWhere());
        // Fallback so that non-null input always gets a non-null model that carries its
        // conditions, even without matches.
        if (queryResultModel == null) {
            queryResultModel = new AnnotationQueryResultModel(annotationQueryResultModel.getQueryWhere());
        }
        return queryResultModel;
    }

    @Override
    public AnnotationQueryResultModel getAnnotationQueryResultModel(Map<ConceptDescriptor, List<ConceptDescriptor>> queryWhere) throws IOException {
        // Null conditions give an empty model with no conditions recorded.
        if (queryWhere == null) {
            return new AnnotationQueryResultModel();
        }
        // Only the value lists matter; the ConceptDescriptor keys are not used in any query, and
        // the order of conditions follows the map's iteration order.
        List<List<ConceptDescriptor>> queryFieldValueLists = new ArrayList<>(queryWhere.values());
        List<AnnotationQueryResultElementModel> queryResultElementModelList = null;
        // Stays null until the first non-empty condition has run, which makes the first query
        // unrestricted.
        List<String> annotationUriList = null;
        // each non-empty condition is applied to the annotations matched by the previous ones
        for (List<ConceptDescriptor> queryFieldValueList : queryFieldValueLists) {
            // An empty value list is skipped rather than treated as matching nothing; if every
            // list is empty, the result list stays null and an empty model is returned below.
            if (queryFieldValueList.isEmpty()) {
                continue;
            }
            queryResultElementModelList = getAnnotationQueryResultElementModelList(queryFieldValueList, annotationUriList);
            // Stops at the first condition with no matches, because later conditions can only
            // narrow an empty set.
            if (queryResultElementModelList == null || queryResultElementModelList.isEmpty()) {
                break;
            }
            // Example: condition A matches annotations u1, u2 and u3; condition B is then checked
            // only against those three and matches u2, so the result holds the rows for u2.
            annotationUriList = AnnotationQueryResultModel.getResultAnnotationUriList(queryResultElementModelList);
        }
        // Reached with null when no condition was non-empty, and with an empty list when some
        // condition matched nothing.
        if (queryResultElementModelList == null || queryResultElementModelList.isEmpty()) {
            return new AnnotationQueryResultModel(queryWhere);
        }
        return new AnnotationQueryResultModel(queryWhere, queryResultElementModelList);
    }

    /**
     * Renders each descriptor as designator#code so it can be compared with the CONCAT value built
     * in the queries. Backslashes are doubled before quotes are escaped; reversing that order
     * would double the backslash added for each quote. Example: designator S with codes 1 and 2
     * gives "S#1", "S#2", with the outer quotes added after joining.
     */
    private static String getSparqlFieldValueList(List<ConceptDescriptor> queryFieldValueList) {
        String sparqlFieldValueList = "";
        sparqlFieldValueList = queryFieldValueList.stream()
            .map(conceptDescriptorValue -> (conceptDescriptorValue.getCodingSchemeDesignator() + "#" +
                conceptDescriptorValue.getCodeValue()).replace("\\", "\\\\").replace("\"", "\\\"")).collect
                (Collectors.joining("\", \""));
        sparqlFieldValueList = "\"" + sparqlFieldValueList + "\"";
        return sparqlFieldValueList;
    }

    /**
     * Wraps each URI as (<uri>) on its own indented line for a VALUES(?imgAnnot) block. Example:
     * u1 and u2 give (<u1>) and (<u2>) on two lines. An empty list joins to nothing and yields the
     * single row (<>).
     */
    private static String getSparqlAnnotationUriList(List<String> annotationUriList) {
        String sparqlAnnotationUriList = "";
        String delimiter = ">)\n                    (<";
        sparqlAnnotationUriList = annotationUriList.stream().collect(Collectors.joining(delimiter));
        sparqlAnnotationUriList = "                    (<" + sparqlAnnotationUriList + ">)\n";
        return sparqlAnnotationUriList;
    }

    @Override
    public List<AnnotationQueryResultElementModel> getAnnotationQueryResultElementModelList(List<ConceptDescriptor> queryFieldValueList) throws IOException {
        List<AnnotationQueryResultElementModel> queryResultElementModelList = new ArrayList<>();
        if (queryFieldValueList == null || queryFieldValueList.isEmpty()) {
            return queryResultElementModelList;
        }
        String sparqlFieldValueList = getSparqlFieldValueList(queryFieldValueList);
        // The first block computes scheme#code for every term that has a meaning, a code value and
        // a designator, then keeps the requested ones. The UNION links a term to an annotation in
        // five ways: as a listed anatomic entity, inference or imaging observation, or as a
        // characteristic of a listed anatomic entity or imaging observation. ?p1 and ?p2 match any
        // membership predicate. The last block keeps only annotations marked not deleted that have
        // a uid, meaning and dateTime and an image whose series has an elId. DISTINCT merges rows
        // reached through several paths.
        String sparql = "PREFIX : <http://www.vendor.example/>\n" +
            "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
            "\n" +
            "SELECT DISTINCT ?elId ?imgAnnot ?imgAnnotUid ?imgAnnotMeaning ?imgAnnotDT\n" +
            "WHERE\n" +
            "{\n" +
            "    {\n" +
            "        {\n" +
            "            SELECT ?term ?codeMeaning (CONCAT(?codingSchemeDesignator, \"#\", ?codeValue) AS ?schemeValue)\n" +
            "            WHERE\n" +
            "            {\n" +
            "                ?term :codeMeaning ?codeMeaning ;\n" +
            "                    :codeValue ?codeValue ;\n" +
            "                    :codingSchemeDesignator ?codingSchemeDesignator .\n" +
            "            }\n" +
            "        }\n" +
            "        FILTER(?schemeValue IN (" + sparqlFieldValueList + ")) .\n" +
            "    }\n" +
            "    .\n" +
            "    {\n" +
            "        {\n" +
            "            ?listAnat ?p1 ?term .\n" +
            "            ?entityCol :listAnatomicEntity ?listAnat .\n" +
            "            ?imgAnnot :anatomicEntityCollection ?entityCol .\n" +
            "        }\n" +
            "        UNION\n" +
            "        {\n" +
            "            ?listInf ?p1 ?term .\n" +
            "            ?entityCol :listInference ?listInf .\n" +
            "            ?imgAnnot :inferenceCollection ?entityCol .\n" +
            "        }\n" +
            "        UNION\n" +
            "        {\n" +
            "            ?listObs ?p1 ?term .\n" +
            "            ?entityCol :listImagingObservation ?listObs .\n" +
            "            ?imgAnnot :imagingObservationCollection ?entityCol .\n" +
            "        }\n" +
            "        UNION\n" +
            "        {\n" +
            "            ?listAnatChar ?p1 ?term .\n" +
            "            ?anatCharCol :listAnatomicEntityCharacteristic ?listAnatChar .\n" +
            "            ?anat :anatomicEntityCharacteristicCollection ?anatCharCol .\n" +
            "            ?listAnat ?p2 ?anat .\n" +
            "            ?entityCol :listAnatomicEntity ?listAnat .\n" +
            "            ?imgAnnot :anatomicEntityCollection ?entityCol .\n" +
            "        }\n" +
            "        UNION\n" +
            "        {\n" +
            "            ?listObsChar ?p1 ?term .\n" +
            "            ?obsCharCol :listImagingObservationCharacteristic ?listObsChar .\n" +
            "            ?obs :imagingObservationCharacteristicCollection ?obsCharCol .\n" +
            "            ?listObs ?p2 ?obs .\n" +
            "            ?entityCol :listImagingObservation ?listObs .\n" +
            "            ?imgAnnot :imagingObservationCollection ?entityCol .\n" +
            "        }\n" +
            "    }\n" +
            "    .\n" +
            "    {\n" +
            "        ?imgAnnot :uid ?imgAnnotUid ;\n" +
            "            :codeMeaning ?imgAnnotMeaning ;\n" +
            "            :dateTime ?imgAnnotDT ;\n" +
            "            :deleted false ;\n" +
            "            :images ?listImages .\n" +
            "        ?listImages ?p3 ?image .\n" +
            "        ?image :imageSeries ?imageSeries .\n" +
            "        ?imageSeries :elId ?elId .\n" +
            "    }\n" +
            "}";
        // These names must match the SELECT variables and the keys read in
        // fillQueryResultElementModelList.
        List<String> variableList = Arrays.asList("elId", "imgAnnot", "imgAnnotUid",
            "imgAnnotMeaning", "imgAnnotDT");
        // Expected to yield one map per result row, keyed by the names in variableList.
        List<Map<String, Object>> mapList = jenaRdfConnectivityTemplate.selectForList(sparql, variableList);
        fillQueryResultElementModelList(queryResultElementModelList, mapList);
        return queryResultElementModelList;
    }

    /**
     * Appends to the caller's list instead of returning a new one. Each value is cast to String,
     * so a non-string binding would throw ClassCastException. Rows without an element id,
     * annotation URI or uid are skipped, while a null meaning or dateTime is passed through.
     */
    private void fillQueryResultElementModelList(List<AnnotationQueryResultElementModel>
                                                     queryResultElementModelList, List<Map<String, Object>> mapList) {
        for (Map<String, Object> map : mapList) {
            String elId = (String) map.get("elId");
            String imgAnnot = (String) map.get("imgAnnot");
            String imgAnnotUid = (String) map.get("imgAnnotUid");
            String imgAnnotMeaning = (String) map.get("imgAnnotMeaning");
            String imgAnnotDT = (String) map.get("imgAnnotDT");
            if (elId == null || elId.isEmpty() || imgAnnot == null || imgAnnot.isEmpty()
                    || imgAnnotUid == null || imgAnnotUid.isEmpty()) {
                continue;
            }
            queryResultElementModelList.add(new AnnotationQueryResultElementModel(
                    elId, imgAnnot, imgAnnotUid, imgAnnotMeaning, imgAnnotDT));
        }
    }

    @Override
    public List<AnnotationQueryResultElementModel> getAnnotationQueryResultElementModelList(
            List<ConceptDescriptor> queryFieldValueList, List<String> annotationUriList) throws IOException {
        // A null URI list means no restriction yet, as on the first condition, so this falls back
        // to the unrestricted query; an empty but non-null list still takes the restricted path.
        if (annotationUriList == null) {
            return getAnnotationQueryResultElementModelList(queryFieldValueList);
        }
        List<AnnotationQueryResultElementModel> queryResultElementModelList = new ArrayList<>();
        // Empty conditions return an empty list before the URI list is rendered.
        if (queryFieldValueList == null || queryFieldValueList.isEmpty()) {
            return queryResultElementModelList;
        }
        String sparqlAnnotationUriList = getSparqlAnnotationUriList(annotationUriList);
        String sparqlFieldValueList = getSparqlFieldValueList(queryFieldValueList);
        // The empty subselect with a VALUES block binds ?imgAnnot to each given URI, so only those
        // annotations are considered. Each one must meet the same not-deleted, uid, meaning,
        // dateTime and image-series requirements as in the unrestricted query. The UNION then
        // walks from the annotation to each coded element: anatomic entities and their
        // characteristics, inferences, and imaging observations and their characteristics. It
        // builds scheme#code for each element, and the outer FILTER keeps only the requested
        // codes, so an annotation survives when any of its elements carries one.
        String sparql = "PREFIX : <http://www.vendor.example/>\n" +
            "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
            "\n" +
            "SELECT DISTINCT ?elId ?imgAnnot ?imgAnnotUid ?imgAnnotMeaning ?imgAnnotDT\n" +
            "WHERE\n" +
            "{\n" +
            "    {\n" +
            "        SELECT ?imgAnnot ?imgAnnotUid ?imgAnnotMeaning ?imgAnnotDT ?elId ?codeMeaning (CONCAT(?codingSchemeDesignator, \"#\", ?codeValue) AS ?schemeValue)\n" +
            "        WHERE\n" +
            "        {\n" +
            "            {\n" +
            "                SELECT ?imgAnnot\n" +
            "                WHERE\n" +
            "                {\n" +
            "                }\n" +
            "                VALUES(?imgAnnot) {\n" +
            sparqlAnnotationUriList +
            "                }\n" +
            "            }\n" +
            "            .\n" +
            "            {\n" +
            "                ?imgAnnot :uid ?imgAnnotUid ;\n" +
            "                    :codeMeaning ?imgAnnotMeaning ;\n" +
            "                    :dateTime ?imgAnnotDT ;\n" +
            "                    :deleted false ;\n" +
            "                    :images ?listImages .\n" +
            "                ?listImages ?p1 ?image .\n" +
            "                ?image :imageSeries ?imageSeries .\n" +
            "                ?imageSeries :elId ?elId .\n" +
            "            }\n" +
            "            .\n" +
            "            {\n" +
            "                {\n" +
            "                    ?imgAnnot :anatomicEntityCollection ?anatCol .\n" +
            "                    ?anatCol :listAnatomicEntity ?listAnat .\n" +
            "                    ?listAnat ?p2 ?anat .\n" +
            "                    ?anat :codeMeaning ?codeMeaning ;\n" +
            "                        :codingSchemeDesignator ?codingSchemeDesignator ;\n" +
            "                        :codeValue ?codeValue .\n" +
            "                }\n" +
            "                UNION\n" +
            "                {\n" +
            "                    ?imgAnnot :anatomicEntityCollection ?anatCol .\n" +
            "                    ?anatCol :listAnatomicEntity ?listAnat .\n" +
            "                    ?listAnat ?p2 ?anat .\n" +
            "                    ?anat :anatomicEntityCharacteristicCollection ?anatCharCol .\n" +
            "                    ?anatCharCol :listAnatomicEntityCharacteristic ?listAnatChar .\n" +
            "                    ?listAnatChar ?p3 ?anatChar .\n" +
            "                    ?anatChar :codeMeaning ?codeMeaning ;\n" +
            "                        :codingSchemeDesignator ?codingSchemeDesignator ;\n" +
            "                        :codeValue ?codeValue .\n" +
            "                }\n" +
            "                UNION\n" +
            "                {\n" +
            "                    ?imgAnnot :inferenceCollection ?infCol .\n" +
            "                    ?infCol :listInference ?listInf .\n" +
            "                    ?listInf ?p2 ?inf .\n" +
            "                    ?inf :codeMeaning ?codeMeaning ;\n" +
            "                        :codingSchemeDesignator ?codingSchemeDesignator ;\n" +
            "                        :codeValue ?codeValue .\n" +
            "                }\n" +
            "                UNION\n" +
            "                {\n" +
            "                    ?imgAnnot :imagingObservationCollection ?obsCol .\n" +
            "                    ?obsCol :listImagingObservation ?listObs .\n" +
            "                    ?listObs ?p2 ?obs .\n" +
            "                    ?obs :codeMeaning ?codeMeaning ;\n" +
            "                        :codingSchemeDesignator ?codingSchemeDesignator ;\n" +
            "                        :codeValue ?codeValue .\n" +
            "                }\n" +
            "                UNION\n" +
            "                {\n" +
            "                    ?imgAnnot :imagingObservationCollection ?obsCol .\n" +
            "                    ?obsCol :listImagingObservation ?listObs .\n" +
            "                    ?listObs ?p2 ?obs .\n" +
            "                    ?obs :imagingObservationCharacteristicCollection ?obsCharCol .\n" +
            "                    ?obsCharCol :listImagingObservationCharacteristic ?listObsChar .\n" +
            "                    ?listObsChar ?p3 ?obsChar .\n" +
            "                    ?obsChar :codeMeaning ?codeMeaning ;\n" +
            "                        :codingSchemeDesignator ?codingSchemeDesignator ;\n" +
            "                        :codeValue ?codeValue .\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "    FILTER(?schemeValue IN (" + sparqlFieldValueList + ")) .\n" +
            "}";
        List<String> variableList = Arrays.asList("elId", "imgAnnot", "imgAnnotUid",
            "imgAnnotMeaning", "imgAnnotDT");
        // Result rows go through the same mapper as the unrestricted query, so both paths drop
        // incomplete rows alike.
        List<Map<String, Object>> mapList = jenaRdfConnectivityTemplate.selectForList(sparql, variableList);
        fillQueryResultElementModelList(queryResultElementModelList, mapList);
        return queryResultElementModelList;
    }
}

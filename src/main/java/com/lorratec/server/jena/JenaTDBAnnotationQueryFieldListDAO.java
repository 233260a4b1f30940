package com.lorratec.server.jena;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.common.ParamType;
import com.lorratec.core.measure.server.StorageType;
import com.lorratec.semantics.jena.JenaRdfConnectivityTemplate;
import com.lorratec.server.AnnotationQueryFieldListDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorratec.measure.tms.service.MeasureService;

/**
 * This implementation of {@link AnnotationQueryFieldListDAO} is based on Jena
 * TDB and SPARQL queries.<br >
 * The logic of this DAO lays in the private attribute
 * {@link #jenaRdfConnectivityTemplate} which is used to manage the connectivity
 * with the Jena TDB database.
 * 
 */
public class JenaTDBAnnotationQueryFieldListDAO implements AnnotationQueryFieldListDAO {
	
	/* ------------------------- Attributes Definition ------------------------------ */
	
	private JenaRdfConnectivityTemplate	jenaRdfConnectivityTemplate = null;
	
	/* ------------------------- Constructor Definition ----------------------------- */
	
	/**
	 * Constructor used to encapsulate the tdb path of the database to the field
	 * {@link #jenaRdfConnectivityTemplate}<br >
	 * The path is retrieved using the param {@link ParamType#TDB_DIR_PATH} of the
	 * params associated to the key {@link StorageType#RDF}.
	 * 
	 * @throws NullPointerException if no params exist for {@link StorageType#RDF}.
	 */
	public JenaTDBAnnotationQueryFieldListDAO() {
		// A missing RDF entry in the params makes the Map cast return null, so get throws
		// NullPointerException; a present entry without TDB_DIR_PATH passes a null path on
		// instead.
		this((String) ((Map<?, ?>) MeasureService.getInstance().getParams().get(StorageType.RDF)).get(ParamType.TDB_DIR_PATH));
	}
	
	/**
	 * @param tdbPath the path of the Jena TDB
	 */
	public JenaTDBAnnotationQueryFieldListDAO(String tdbPath) {
		jenaRdfConnectivityTemplate = new JenaRdfConnectivityTemplate(tdbPath);
	}
	
	/* ------------------------- Implementation of the interface -------------------- */
	
	/**
	 * This implementation loads all fields that are associated with question
	 * codes.<br >
	 * The computed fields from calculations are excluded (i.e, fields
	 * which are instance of the class "Calculation"), as well as the concepts
	 * having LORRATEC as coding scheme designator.
	 */
	@Override
	public List<ConceptDescriptor> getAnnotationQueryFieldList() throws IOException {
		
		List<ConceptDescriptor> annotationQueryFieldList = new ArrayList<ConceptDescriptor>();
		
		// The two MINUS blocks drop every term whose coding scheme designator is "LORRATEC" and
		// every term typed as Calculation, even when it has question codes.
		String sparql = "PREFIX : <http://www.lorratec.com/>\n"
			+ "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
			+ "\n"
			+ "SELECT DISTINCT (str(?queryFieldCodeMeaning) as ?queryField) (str(?queryFieldCodingSchemeDesignator) as ?queryFieldScheme) (str(?queryFieldCodingSchemeVersion) as ?queryFieldSchemeVersion) (str(?queryFieldCodeValue) as ?queryFieldValue)\n"
			+ "WHERE {\n" + "        ?term :questionCodeMeaning ?queryFieldCodeMeaning ;\n" + "            :questionCodeValue ?queryFieldCodeValue ;\n"
			+ "            :questionCodingSchemeDesignator ?queryFieldCodingSchemeDesignator ;\n" + "            :questionCodingSchemeVersion ?queryFieldCodingSchemeVersion .\n"
			+ "        MINUS\n" + "        {\n" + "            ?term :codingSchemeDesignator \"LORRATEC\"^^xsd:string .\n" + "        }\n" + "        MINUS\n"
			+ "        {\n" + "            ?term a :Calculation .\n" + "        }\n" + "}\n";
		
		List<String> variableList = Arrays.asList("queryField", "queryFieldScheme", "queryFieldSchemeVersion", "queryFieldValue");
		
		List<Map<String, Object>> mapList = jenaRdfConnectivityTemplate.selectForList(sparql, variableList);
		
		for (Map<String, Object> map : mapList) {
			
			String codeMeaning = (String) map.get("queryField");
			String codingScheme = (String) map.get("queryFieldScheme");
			String codingSchemeVersion = (String) map.get("queryFieldSchemeVersion");
			String codeValue = (String) map.get("queryFieldValue");
			
			// A row is kept only when all four values are non-null and non-empty; DISTINCT applies
			// before this filter, so the list has no repeated tuples.
			if ((codeMeaning != null) && !(codeMeaning.isEmpty()) && (codingScheme != null) && !(codingScheme.isEmpty()) && (codingSchemeVersion != null)
				&& !(codingSchemeVersion.isEmpty()) && (codeValue != null) && !(codeValue.isEmpty())) {
				
				// The first constructor argument is passed as null, since the query does not give
				// it.
				annotationQueryFieldList.add(new ConceptDescriptor(null, codeMeaning, codeValue, codingScheme, codingSchemeVersion));
			}
		}
		
		return annotationQueryFieldList;
	}
	
	/**
	 * This implementation loads all fields returned by
	 * {@link #getAnnotationQueryFieldList()} and puts them as keys of the map
	 * that is returned, each with an empty list of choices.
	 */
	@Override
	public Map<ConceptDescriptor, List<ConceptDescriptor>> getAnnotationQueryFormChoices() throws IOException {
		
		Map<ConceptDescriptor, List<ConceptDescriptor>> annotationQueryFormChoices = new HashMap<ConceptDescriptor, List<ConceptDescriptor>>();
		
		List<ConceptDescriptor> annotationQueryFieldList = getAnnotationQueryFieldList();
		
		for (ConceptDescriptor annotationQueryField : annotationQueryFieldList) {
			// Each field starts with a new empty, mutable list, and fields equal under
			// ConceptDescriptor equality collapse into one key.
			annotationQueryFormChoices.put(annotationQueryField, new ArrayList<ConceptDescriptor>());
		}
		
		return annotationQueryFormChoices;
	}
}

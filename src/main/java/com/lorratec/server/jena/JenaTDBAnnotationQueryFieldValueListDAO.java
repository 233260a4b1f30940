package com.lorratec.server.jena;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.common.ParamType;
import com.lorratec.core.measure.server.StorageType;
import com.lorratec.semantics.jena.JenaRdfConnectivityTemplate;
import com.lorratec.server.AnnotationQueryFieldValueListDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorratec.measure.tms.service.MeasureService;

/**
 * This implementation of {@link AnnotationQueryFieldValueListDAO} is based on
 * Jena TDB and SPARQL queries.<br >
 * The logic of this DAO lays in the private attribute
 * {@link #jenaRdfConnectivityTemplate} which is used to manage the connectivity
 * with the Jena TDB database.
 * 
 */
public class JenaTDBAnnotationQueryFieldValueListDAO implements AnnotationQueryFieldValueListDAO {
	
	/* ------------------------- Attributes Definition ------------------------------ */
	
	private JenaRdfConnectivityTemplate	jenaRdfConnectivityTemplate = null;
	
	/* ------------------------- Constructor Definition ----------------------------- */
	
	/**
	 * Constructor used to encapsulate the tdb path of the database to the field
	 * {@link #jenaRdfConnectivityTemplate}<br >
	 * The path is retrieved using the param {@link ParamType#TDB_DIR_PATH} of the
	 * params associated to the key {@link StorageType#RDF}.<br >
	 * If no params exist for {@link StorageType#RDF}, a NullPointerException is
	 * raised.
	 */
	public JenaTDBAnnotationQueryFieldValueListDAO() {
		// A missing RDF entry in the params makes get on the null map throw NullPointerException;
		// a present entry without TDB_DIR_PATH passes a null path on instead.
		this((String) ((Map<?, ?>) MeasureService.getInstance().getParams().get(StorageType.RDF)).get(ParamType.TDB_DIR_PATH));
	}
	
	/**
	 * @param tdbPath the path of the Jena TDB
	 */
	public JenaTDBAnnotationQueryFieldValueListDAO(String tdbPath) {
		jenaRdfConnectivityTemplate = new JenaRdfConnectivityTemplate(tdbPath);
	}
	
	/* ------------------------- Implementation of the interface -------------------- */
	
	@Override
	public List<ConceptDescriptor> getAnnotationQueryFieldValueList(ConceptDescriptor queryField) throws IOException {
		
		List<ConceptDescriptor> annotationQueryFieldValueList = new ArrayList<ConceptDescriptor>();
		
		// Here the question variables are not selected; they are filled through the initial
		// binding below, so only terms that answer the given question code are matched.
		String sparql = "PREFIX : <http://www.lorratec.com/>\n"
			+ "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
			+ "\n"
			+ "SELECT DISTINCT (str(?queryValueCodeMeaning) as ?queryValue) (str(?queryValueCodingSchemeDesignator) as ?queryValueScheme) (str(?queryValueCodingSchemeVersion) as ?queryValueSchemeVersion) (str(?queryValueCodeValue) as ?queryValueCode)\n"
			+ "WHERE {\n" + "    ?term :questionCodeValue ?questionCodeValue ;\n" + "        :questionCodingSchemeDesignator ?questionCodingSchemeDesignator ;\n"
			+ "        :questionCodingSchemeVersion ?questionCodingSchemeVersion ;\n" + "        :codeMeaning ?queryValueCodeMeaning ;\n"
			+ "        :codeValue ?queryValueCodeValue ;\n" + "        :codingSchemeDesignator ?queryValueCodingSchemeDesignator ;\n"
			+ "        :codingSchemeVersion ?queryValueCodingSchemeVersion .\n" + "}\n";
		
		List<String> variableList = Arrays.asList("queryValue", "queryValueScheme", "queryValueSchemeVersion", "queryValueCode");
		
		// the question variables are bound to the code of the given query field
		Map<String, Object> valueInitialBinding = new HashMap<String, Object>();
		// queryField must not be null, and each of its three codes is bound as given; a null code
		// leaves its variable unbound, if the template skips null bindings.
		valueInitialBinding.put("questionCodeValue", queryField.getCodeValue());
		valueInitialBinding.put("questionCodingSchemeDesignator", queryField.getCodingSchemeDesignator());
		valueInitialBinding.put("questionCodingSchemeVersion", queryField.getCodingSchemeVersion());
		
		// The third argument is passed as null; the binding map is the only restriction on the
		// query.
		List<Map<String, Object>> mapList = jenaRdfConnectivityTemplate.selectForList(sparql, variableList, null, valueInitialBinding);
		
		for (Map<String, Object> map : mapList) {
			
			String codeMeaning = (String) map.get("queryValue");
			String codingScheme = (String) map.get("queryValueScheme");
			String codingSchemeVersion = (String) map.get("queryValueSchemeVersion");
			String codeValue = (String) map.get("queryValueCode");
			
			// A row is kept only when all four values are non-null and non-empty; any partial
			// answer term is left out.
			if ((codeMeaning != null) && !(codeMeaning.isEmpty()) && (codingScheme != null) && !(codingScheme.isEmpty()) && (codingSchemeVersion != null)
				&& !(codingSchemeVersion.isEmpty()) && (codeValue != null) && !(codeValue.isEmpty())) {
				
				annotationQueryFieldValueList.add(new ConceptDescriptor(null, codeMeaning, codeValue, codingScheme, codingSchemeVersion));
			}
		}
		
		return annotationQueryFieldValueList;
	}
}

package lorratec.om.image;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.db.Patient;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchModelProperties;
import lorratec.util.properties.PropertiesObjects;

/**
 * 
 * Little class helping flattening properties from patient key found in special tags of their families. When a patient key property is
 * found, we replace it by a list of properties corresponding to the various tag and patient tag families.
 *
 */
public class SearchDefinition {
	/**
	 * The search fields and the property paths start out index-aligned, but expanding the patient
	 * key can make the property list longer than the field list.
	 */
	private SearchCriteriaDefinition[] searchDefinition = null;
	private List<int[]> searchPropertiesDefinition 		= null;
	private String searchPropertiesDefAsString 			= null;
	
	public SearchDefinition(String propertiesAsString) {
		searchDefinition 			= SearchModelProperties.getSearchDefaultFieldsFromParameter(propertiesAsString);
		searchPropertiesDefinition 	= PropertiesObjects.getPropertiesFromList(propertiesAsString, 0);
		/*
		 * Looks for patient key tag.
		 */
		for (int defI = 0; defI < searchPropertiesDefinition.size(); defI++) {
			int[] def = searchPropertiesDefinition.get(defI);
			// Only the first definition whose last element is 205 is expanded, which the break
			// below guarantees. A null entry is skipped.
			if (def != null && def[def.length-1] == 205) {
				List<int[]> newSearchPropDef		= new ArrayList<>();
				/*
				 * Adds all occurrences before the key.
				 */
				for (int i = 0; i < defI; i++) {
					newSearchPropDef.add(searchPropertiesDefinition.get(i));
				}
				/*
				 * Adds all patient key tag properties here.
				 */
				String patientKeyProperty				= Patient.getPatientKeyProperty();
				Vector<int[]> patientKeyPropertiesList	= //
				PropertiesObjects.getPropertiesFromList(patientKeyProperty, 0);
				newSearchPropDef.addAll(patientKeyPropertiesList);
				/*
				 * Add all existing properties after the patient key.
				 */
				if (defI < (searchPropertiesDefinition.size() - 1)) {
					for (int i = defI + 1; i < searchPropertiesDefinition.size(); i++) {
						newSearchPropDef.add(searchPropertiesDefinition.get(i));
					}
				}
				/*
				 * Replaces the old search properties definitions with a better one.
				 */
				searchPropertiesDefinition = newSearchPropDef;
				break;
			}			
		}
		// The raw string is kept so that toString gives back the unexpanded definition.
		searchPropertiesDefAsString = propertiesAsString;
	}
	
	public int getNumberOfFields() {
		if (searchDefinition == null) {
			return 0;
		} else {
			return searchDefinition.length;
		}
	}
	
	public int[] getPropertyDefinition(int i) {
		// Returns null for an index outside the range instead of throwing.
		if (i >= 0 && i <= searchPropertiesDefinition.size() - 1) {
			return searchPropertiesDefinition.get(i);
		} else {
			return null;
		}
	}

	public int getPropertiesDefinitionSize() {
		return searchPropertiesDefinition != null ? searchPropertiesDefinition.size() : 0;
	}
	
	public int getSearchFieldId(int i) {
		if (i >= 0 && i <= searchDefinition.length - 1) {
			return searchDefinition[i].getId();
		}
		return -1;
	}
	
	public void replacePropertyDefinition(int index, int[] newProperties) {
		searchPropertiesDefinition.set(index, newProperties);
	}

	public void removePropertyDefinition(int index) {
		searchPropertiesDefinition.remove(index);
	}

	/**
	 * This throws if there are no search fields, because searchDefinition is then null or empty.
	 */
	public int getLastSearchFieldId() {
		return getSearchFieldId(searchDefinition.length - 1);
	}
	
	public String toString() {
		return searchPropertiesDefAsString;
	}
}

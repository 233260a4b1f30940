package lorratec.awt.search;

import java.util.ArrayList;
import java.util.List;

import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchFieldValue;

/**
 * Simple bean containing a field search criteria and all the associated parameters
 * needed for the search. 
 */
public class SearchFieldCriteria implements Cloneable {
    
    private SearchCriteriaDefinition definition;
    private List<SearchFieldValue> values;
    private boolean isPhoneticSearch;
    /**
     * Creates a new <code>SearchFieldCriteria</code> instance.
     *
     * @param definition a <code>SearchCriteriaDefinition</code>
     * @param values a <code>List</code> of <code>SearchFieldValue</code>
     * @param isPhoneticSearch a <code>boolean</code>
     */
    public SearchFieldCriteria(SearchCriteriaDefinition definition,
                          List<SearchFieldValue> values,
                          boolean isPhoneticSearch) {
        this.definition = definition;
        // A null list is replaced with one blank value of operator 0, so values is never null or
        // empty after construction.
        if (values == null) {
            values = new ArrayList<SearchFieldValue>();
            values.add(new SearchFieldValue(0, ""));
        }
        this.values = values;
        this.isPhoneticSearch = isPhoneticSearch;
    }
    
    /**
     * Get the Definition value.
     * @return the Definition value.
     */
    public SearchCriteriaDefinition getDefinition() {
        return definition;
    }

    /**
     * Set the Definition value.
     * @param definition The new Definition value.
     */
    public void setDefinition(SearchCriteriaDefinition definition) {
        this.definition = definition;
    }

    /**
     * Get the Values value.
     * @return the Values value.
     */
    public List<SearchFieldValue> getValues() {
        return values;
    }

    /**
     * Set the Values value.
     * @param values The new Values value.
     */
    public void setValues(List<SearchFieldValue> values) {
        // Unlike the constructor, no null check is made, so values may become null here and clone
        // would then fail.
        this.values = values;
    }

    /**
     * Get the IsPhoneticSearch value.
     * @return the IsPhoneticSearch value.
     */
    public boolean isPhoneticSearch() {
        return isPhoneticSearch;
    }

    /**
     * Set the IsPhoneticSearch value.
     * @param isPhoneticSearch The new IsPhoneticSearch value.
     */
    public void setPhoneticSearch(boolean isPhoneticSearch) {
        this.isPhoneticSearch = isPhoneticSearch;
    }
    
    /**
     * Stupid convenience method to avoid conversions in newer code.
     */
    public void setValues(SearchFieldValue[] values) {
        // The array is copied into a new list, so later changes to the array do not affect this
        // object, though the elements are shared.
        List<SearchFieldValue> valuesList = new ArrayList<SearchFieldValue>();
        for (SearchFieldValue searchFieldValue : values) {
            valuesList.add(searchFieldValue);
        }
        setValues(valuesList);
    }
    
    /**
     * Egregiously violating protocol here by making a deeper cloned version. 
     */
    public Object clone() {
    	// Values are cloned one by one so the copy's list and elements can be edited without
    	// touching this instance; the definition is still shared.
    	List<SearchFieldValue> valuecopy = new ArrayList<SearchFieldValue>(values.size());
    	for(SearchFieldValue sfv : values) 
    		valuecopy.add(sfv.clone());  // SFV is cloneable so no exception
    	
        return new SearchFieldCriteria(definition, valuecopy, isPhoneticSearch);
    }
}

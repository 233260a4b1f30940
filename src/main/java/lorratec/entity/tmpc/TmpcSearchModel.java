/*
 * Offers a fixed list of search criteria: the constructor hands the engine to the base search
 * model, and getPossibleFields looks up each listed identifier in the shared criteria dictionary.
 */
package lorratec.entity.tmpc;

import java.util.Vector;

import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.SearchEngine;
import lorratec.generic.SearchModel;

public class TmpcSearchModel extends SearchModel {
    // criteria identifiers offered for the search
    private static int[] tmpcFields={0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 21, 10, 14, 17, 19, 18, 34};

    public TmpcSearchModel(SearchEngine searchEngine) {
        super(searchEngine);
    }

    public Vector<SearchCriteriaDefinition> getPossibleFields(){
        Vector<SearchCriteriaDefinition> definitions=new Vector<SearchCriteriaDefinition>();
        for (int tmpcField : tmpcFields) {
          // Definitions keep the array's order, and a new vector is built on each call.
          definitions.add(SearchCriteriaDictionary.getInstance().getCriteriaDefinition(tmpcField));
        }
        return definitions;
    }
}

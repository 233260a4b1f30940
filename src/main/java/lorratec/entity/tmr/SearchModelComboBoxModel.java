/*
 * Adapts a SearchModel's possible fields into a Swing combo box model, reading the field vector
 * from the model on every call instead of using items stored in the superclass.
 */
package lorratec.entity.tmr;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchModel;

public class SearchModelComboBoxModel extends DefaultComboBoxModel
{
    private final SearchModel searchModel;

    public SearchModelComboBoxModel(SearchModel searchModel)
    {
        this.searchModel = searchModel;
    }

    @Override
    public Object getElementAt(int i)
    {
        Vector<SearchCriteriaDefinition> posFields = searchModel.getPossibleFields();
        if (posFields.size() > i)
        {
            return posFields.get(i);
        }
        else
        {
            // An index at or past the current size yields the first field, e.g. index 5 with 3
            // fields returns field 0.
            return posFields.get(0);
        }
    }

    @Override
    public int getSize()
    {
        Vector<SearchCriteriaDefinition> models = searchModel.getPossibleFields();
        return models.size();
    }
}

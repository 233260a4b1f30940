package lorratec.awt.search;

import javax.swing.ComboBoxModel;

import lorratec.awt.FlatComboBox;
import lorratec.util.Language;

/**
 * The flat combo box of the search period: a click on the period shown, as on the arrow, opens
 * the list of the periods, whose last entry edits that list.
 */
public class SearchPeriodFlatComboBox extends FlatComboBox
{

	/**
	 * @param model the periods offered (a SearchPeriodModel)
	 */
	public SearchPeriodFlatComboBox(ComboBoxModel model)
	{
		super(model, true);
		setToolTipText(Language.translate("Search period"));
	}
}

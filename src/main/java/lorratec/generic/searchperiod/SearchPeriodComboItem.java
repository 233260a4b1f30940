package lorratec.generic.searchperiod;

import lorratec.util.Language;

/**
 * An item of the search period combo box: a period, or (period null) the entry that edits the
 * list of the periods offered.
 */
public class SearchPeriodComboItem {

	private final SearchPeriod period;

	public SearchPeriodComboItem(SearchPeriod period) {
		this.period = period;
	}

	/**
	 * @return the period, null for the entry that edits the list
	 */
	public SearchPeriod getPeriod() {
		return period;
	}

	/**
	 * A null period marks the entry that edits the list, not a search period.
	 */
	public boolean isEditEntry() {
		return period == null;
	}

	@Override
	public String toString() {
		// The edit entry has no period, so it shows its own translated label.
		return period == null ? Language.translate("Edit the list") + "..." : period.toString();
	}
}

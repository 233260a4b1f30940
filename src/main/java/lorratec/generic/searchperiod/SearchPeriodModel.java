package lorratec.generic.searchperiod;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;

import lorratec.awt.search.SearchPeriodConfiguration;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * The periods offered in a search period combo box: those of the property
 * <code>search.period.list</code> (serialized periods separated by commas), or every fixed period
 * when it is empty, then an entry that edits that list.
 */
public class SearchPeriodModel extends AbstractListModel<SearchPeriodComboItem> implements ComboBoxModel<SearchPeriodComboItem> {
	private static final long serialVersionUID = 1L;

	/** Property holding the periods offered. */
	public static final String PERIOD_LIST_PROPERTY = "search.period.list";

	private final Frame owner;
	private final SearchPeriodConfiguration.Callback callback;
	private final List<SearchPeriodComboItem> items = new ArrayList<SearchPeriodComboItem>();
	/**
	 * The edit entry has no period and is never stored in items; getElementAt returns it at the
	 * index just past the periods, so it is always the last row.
	 */
	private final SearchPeriodComboItem editItem = new SearchPeriodComboItem(null);
	private Object selectedItem;

	/**
	 * @param owner the window of the dialog that edits the list
	 * @param callback told when the list was edited
	 */
	public SearchPeriodModel(Frame owner, SearchPeriodConfiguration.Callback callback) {
		this.owner = owner;
		this.callback = callback;
		// Selects the first period, so a new combo box never starts on the edit entry.
		for (SearchPeriod period : readPeriodList()) {
			items.add(new SearchPeriodComboItem(period));
		}
		if (!items.isEmpty()) {
			selectedItem = items.get(0);
		}
	}

	/**
	 * @return the periods of the property, or every fixed period when it is empty; the entries
	 *         that are not periods are left out
	 */
	private static List<SearchPeriod> readPeriodList() {
		List<SearchPeriod> periods = new ArrayList<SearchPeriod>();
		String list = thisLorratecApplication.getProperties(PERIOD_LIST_PROPERTY);
		if (list != null && !list.trim().isEmpty()) {
			// An entry that throws IllegalArgumentException is dropped and the others are kept.
			// Any other exception leaves the constructor or the edit.
			for (String entry : list.split(",")) {
				try {
					periods.add(SearchPeriodFactory.getSearchPeriodFromSerialized(entry));
				} catch (IllegalArgumentException e) {
					// not a period: left out
				}
			}
		}
		// This also covers a list in which no entry parsed, not only an empty property.
		if (periods.isEmpty()) {
			for (SearchPeriod period : SearchPeriodFactory.getFixedPeriods()) {
				periods.add(period);
			}
		}
		return periods;
	}

	/**
	 * @return the item of the period, added to the list when the period is not offered
	 */
	public SearchPeriodComboItem findItem(SearchPeriod period) {
		for (SearchPeriodComboItem item : items) {
			if (item.getPeriod().equals(period)) {
				return item;
			}
		}
		// The null check runs only after the search, so a null period is never added as an item
		// and the caller gets null.
		if (period == null) {
			return null;
		}
		SearchPeriodComboItem item = new SearchPeriodComboItem(period);
		items.add(item);
		// The new item takes the last period index. The edit entry moves down one row and stays
		// last.
		fireIntervalAdded(this, items.size() - 1, items.size() - 1);
		return item;
	}

	@Override
	public int getSize() {
		// Plus one for the edit entry.
		return items.size() + 1;
	}

	@Override
	public SearchPeriodComboItem getElementAt(int index) {
		return index < items.size() ? items.get(index) : editItem;
	}

	/**
	 * Selecting the edit entry asks the new list of periods; the selection stays on the period
	 * selected before.
	 */
	@Override
	public void setSelectedItem(Object item) {
		// Compared by identity. The edit entry is never kept as the selection, and no change is
		// fired, so the combo box keeps showing the period selected before.
		if (item == editItem) {
			editPeriodList();
			return;
		}
		selectedItem = item;
		// The index -1 to -1 tells the list listeners that the selection changed, not a row.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}

	private void editPeriodList() {
		StringBuilder current = new StringBuilder();
		for (SearchPeriodComboItem item : items) {
			if (current.length() > 0) {
				current.append(',');
			}
			// Written in the same comma-separated form that readPeriodList splits, so the dialog
			// opens on the current list.
			current.append(item.getPeriod().toSerialized());
		}
		String message = Language.translate("Search periods, separated by commas") + "\n"
				+ "(all, today, yesterday, last3days, lastweek, lastmonth, last3months, last6months, lastyear, days:N, months:N)";
		Object answer = JOptionPane.showInputDialog(owner, message, Language.translate("Search periods"), JOptionPane.QUESTION_MESSAGE, null, null,
				current.toString());
		if (answer == null) {
			return;
		}
		// An empty answer is stored as empty, so the fixed periods come back.
		thisLorratecApplication.setProperty(PERIOD_LIST_PROPERTY, answer.toString().trim());
		int oldSize = getSize();
		items.clear();
		for (SearchPeriod period : readPeriodList()) {
			items.add(new SearchPeriodComboItem(period));
		}
		// Covers the larger of the two sizes, so rows that were removed are repainted too. For
		// example, with 12 rows before and 5 after, rows 0 to 11 are refreshed.
		fireContentsChanged(this, 0, Math.max(oldSize, getSize()) - 1);
		if (callback != null) {
			callback.periodListModified();
		}
	}
}

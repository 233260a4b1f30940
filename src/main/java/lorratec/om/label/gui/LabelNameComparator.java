package lorratec.om.label.gui;

import java.util.Comparator;

import lorratec.om.label.Label;

/**
 * Sorts labels by name, ignoring case, with labels without a name at the end.
 */
public class LabelNameComparator implements Comparator<Label>
{
	private final LabelCategoryNameComparator nameComparator = new LabelCategoryNameComparator();

	/**
	 * Compares two labels by their names. Returns 0 if they are equal, a negative value if o1 is
	 * before o2, and a positive value if o1 is after o2.
	 */
	@Override
	public int compare( Label o1, Label o2 )
	{
		// A null label compares like a label with a null name.
		return nameComparator.compare( o1==null ? null : o1.getName(), o2==null ? null : o2.getName() );
	}
}

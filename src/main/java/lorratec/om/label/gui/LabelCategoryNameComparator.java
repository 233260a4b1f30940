package lorratec.om.label.gui;

import java.util.Comparator;

public class LabelCategoryNameComparator implements Comparator<String>
{
/*
 CONSTRUCTORS
*/
	public LabelCategoryNameComparator()
	{
	}

/*
 METHODS
*/
	/**
	 * Compares two categories. Returns 0 if they are equal, a negative value if o1 is before o2,
	 * and a positive value if o1 is after o2.
	 */
	public int compare( String o1, String o2 )
	{
		// null items at the end
		if ( ( o1!=null && !o1.isEmpty() ) && ( ( o2==null ) || o2.isEmpty() ) ) {
			return -1;
		}
		else
		if ( ( o1==null || o1.isEmpty() ) && ( o2!=null && !o2.isEmpty() ) ) {
			return 1;
		}
		else
		if ( ( (o1==null || o1.isEmpty()) ) && ( (o2==null || o2.isEmpty()) ) ) {
			return 0;
		}
		else {
			return o1.compareToIgnoreCase( o2 );
		}
	}
}

/*
 * Orders DocMM objects by their first element's creation date, oldest first, with incomplete
 * entries before complete ones. The levels are checked in turn: a null DocMM, then a null first
 * element, then a null creation date each sorts before a non-null one. Two entries missing at the
 * same level compare equal.
 */
package lorratec.db;

import java.util.Comparator;

/**
 * Creation date order (from old to recent, increasing order)
 * for DocMM objects
 */
public class DocMMCreationDateComparator implements Comparator<DocMM>
{

    @Override
    public int compare(DocMM o1, DocMM o2)
    {
        int result = 0;
        if (o1 == null || o2 == null)
        {
            if (o2 != null) result = -1;
            else if (o1 != null) result = 1;
            else result = 0;
        }
        else if (o1.getFirstElement() == null || o2.getFirstElement() == null)
        {
            if (o2.getFirstElement() != null) result = -1;
            else if (o1.getFirstElement() != null) result = 1;
            else result = 0;
        }
        else if (o1.getFirstElement().getCreationDate() == null || o2.getFirstElement().getCreationDate() == null)
        {
            if (o2.getFirstElement().getCreationDate() != null) result = -1;
            else if (o1.getFirstElement().getCreationDate() != null) result = 1;
            else result = 0;
        }
        else
        {
            // Compares with before and after instead of subtraction, so equal timestamps give 0.
            result = (o1.getFirstElement().getCreationDate().before(o2.getFirstElement().getCreationDate())) ? -1 : ((o1.getFirstElement().getCreationDate().after(o2.getFirstElement().getCreationDate())) ? 1 : 0);
        }
        return result;
    }
}

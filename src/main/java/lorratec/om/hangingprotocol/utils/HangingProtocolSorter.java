/*
 * Sorts document and viewer lists through VectorUtilities when a comparator is given, and hands
 * the input list back unchanged when the comparator is null.
 */
package lorratec.om.hangingprotocol.utils;

import java.util.Comparator;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.om.Viewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.util.VectorUtilities;

public final class HangingProtocolSorter {
	private HangingProtocolSorter() {
	}

	/**
	 * A null comparator returns the same list instance that was passed in.
	 */
	public static List<DocMM> sortDocuments(final Comparator docMMsComparator, final List<DocMM> docMMs) {
	    if (docMMsComparator != null) {
	        return VectorUtilities.sort(docMMs, docMMsComparator);
	    } else {
	        return docMMs;
	    }
	}
	
	public static List<Viewer> sortViewers(final Comparator docMMsComparator, final List<Viewer> viewers) {
	    if (docMMsComparator != null) {
	        return VectorUtilities.sort(viewers, docMMsComparator);
	    } else {
	        return viewers;
	    }
	}
	
	public static List<DisplayedStudy> sortDisplayedStudies(Comparator docMMsComparator, final List<DisplayedStudy> ds) {
		// the given comparator is ignored: displayed studies are returned unsorted
		docMMsComparator = null;
	    if (docMMsComparator != null) {
	        return VectorUtilities.sort(ds, docMMsComparator);
	    } else {
	        return ds;
	    }
	}
	
	
	
}

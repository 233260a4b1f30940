/*
 * Holds worklist objects in memory behind three indexes that must stay in step. data lists every
 * object ordered by WKOBJECT_DATE_COMPARATOR, hashOnFileName groups objects by file name, and
 * sortOnAccessionNumber holds one group per accession number, with the groups ordered by their
 * last members. add fills all three and then fires a NewWkObjectEvent to listeners. Removal by
 * file name takes out every object stored under that name. removeOldest trims from the front of
 * data, and cleanDeleted drops objects whose worklist file is missing from txtPath.
 */
package lorratec.worklist;

import java.io.File;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

public class WkDb extends DefaultEventProducer {
	
	/**
	 * Fired after the object is in every index, so listeners can already look it up.
	 */
	public static class NewWkObjectEvent extends Event {
		private final WkObject owkObject;
		public NewWkObjectEvent(Object source, WkObject o) {
			super(source);
			owkObject=o;
		}
		public WkObject getWkObject() {
			return owkObject;
		}
	}

	private Vector data = new Vector();

	public Enumeration getValues() {
		// Enumerates the live vector rather than a copy; getValuesAsVector gives a snapshot.
		return data.elements();
	}

	public Vector getValuesAsVector() {
		if (data == null)
			return null;
		// Holding the vector's monitor keeps other Vector calls from changing it during the copy.
		synchronized (data) {
			return new Vector(data);
		}
	}

	public int getNumberOfWk() {
		return data.size();
	}

	public int size() {
		return data.size();
	}

	/**
	 * Store a WK record.
	 * 
	 * @param wko
	 *            the worklist object to store
	 */
	public void add(WkObject wko) {
		// Objects with no file name are kept out of the file-name index, so removal by name can
		// never reach them.
		addInHashtableOnKey(wko.getFileName(), wko, hashOnFileName);
		addSortedReferences(wko);

		fireNewWkObjectEvent(wko);
	}
	
	private void addSortedReferences(WkObject wko) {
		addOnSortedExamIndex(wko.getAccessionNumber(), wko);
		VectorUtilities.addInSortedVector(data, wko, WKOBJECT_DATE_COMPARATOR);
	}
	
	/**
	 * Fire an event indicating which object was added
	 * @param wko
	 */
	private void fireNewWkObjectEvent(WkObject wko) {
		fireEvent(new NewWkObjectEvent(this,wko));
	}
	 

	public void resort(WkObject wko) {
		// Taking the object out and putting it back reorders it in both sorted indexes by its
		// current date; the file-name index is left as it is.
		removeSortedReferences(wko);
		addSortedReferences(wko);
	}

	private Hashtable hashOnFileName = new Hashtable();

	private void addInHashtableOnKey(String key, WkObject wko, Hashtable hash) {
		// A null or empty key stores nothing, and objects sharing a key build up in one vector.
		if (key == null || key.isEmpty())
			return;
		Vector wkov = (Vector) hashOnFileName.get(key);
		if (wkov == null) {
			wkov = new Vector();
			hashOnFileName.put(key, wkov);
		}
		wkov.addElement(wko);
	}

	/**
	 * List of the worklist objects grouped by accession number, sorted on date.
	 */
	private Vector sortOnAccessionNumber = new Vector();

	/**
	 * Do not change the vector returned by <code>getWorklistsSortedOnAccessionNumber()</code> unless you know what you are doing !
	 * 
	 * @return the list of WorklistsForAccessionNumber elements
	 */
	public List getWorklistsSortedOnAccessionNumber() {
		return sortOnAccessionNumber;
	}

	WorklistsForAccessionNumber getWorklistForAccessionNumber(String accessionNumber) {
		// Linear search, in which a null accession number matches a group whose accession number
		// is also null.
		for (int i = 0; i < sortOnAccessionNumber.size(); i++) {
			WorklistsForAccessionNumber wa = (WorklistsForAccessionNumber) sortOnAccessionNumber.elementAt(i);
			if (accessionNumber == null ? wa.getAccessionNumber() == null : accessionNumber.equals(wa.getAccessionNumber()))
				return wa;
		}
		return null;
	}

	private void addOnSortedExamIndex(String accessionNumber, WkObject wko) {
		WorklistsForAccessionNumber wa = getWorklistForAccessionNumber(accessionNumber);
		if (wa != null) {
			// The group is taken out and inserted again because its position depends on its last
			// object, which the new object may replace.
			sortOnAccessionNumber.removeElement(wa);
			VectorUtilities.addInSortedVector(wa.getWkObjects(), wko, WKOBJECT_DATE_COMPARATOR);
			VectorUtilities.addInSortedVector(sortOnAccessionNumber, wa, WORKLIST_FOR_ACCESSION_NUMBER_DATE_COMPARATOR);
		} else {
			wa = new WorklistsForAccessionNumber(accessionNumber, new Vector());
			wa.getWkObjects().add(wko);
			VectorUtilities.addInSortedVector(sortOnAccessionNumber, wa, WORKLIST_FOR_ACCESSION_NUMBER_DATE_COMPARATOR);
		}

	}

	public boolean contains(WkObject wko) {
		return data.contains(wko);
	}

	public Vector getFromFileName(String id) {
		return (Vector) hashOnFileName.get(id);
	}

	public Vector getFromExamId(String id) {
		Enumeration enumeration = getValues();
		Vector result = new Vector();
		while (enumeration.hasMoreElements()) {
			WkObject wko = (WkObject) enumeration.nextElement();
			if (wko.getAccessionNumber() != null && wko.getAccessionNumber().equals(id))
				result.addElement(wko);
		}
		return result;
	}

	public void remove(WkObject wko) {
		remove(wko.getFileName());
	}

	public List remove(String fileName) {
		if (fileName == null || fileName.isEmpty())
			return null;
		// Returns the removed vector, or null when the name is empty or unknown.
		Vector wkov = (Vector) hashOnFileName.remove(fileName);
		if (wkov != null) {
			for (int i = 0; i < wkov.size(); i++) {
				WkObject wko = (WkObject) wkov.elementAt(i);
				removeSortedReferences(wko);
			}
		}
		return wkov;
	}

	private void removeSortedReferences(WkObject wko) {
		data.removeElement(wko);
		// The object's group must exist, as add creates it; a group left empty is dropped from the
		// index.
		WorklistsForAccessionNumber wa = getWorklistForAccessionNumber(wko.getAccessionNumber());
		wa.getWkObjects().remove(wko);
		if (wa.getWkObjects().isEmpty())
			sortOnAccessionNumber.removeElement(wa);
	}

	/**
	 * Remove the oldest worklist object unless its study date is after maximumDate
	 * 
	 * @param maximumDate
	 *            maximum study date, or null for no limit
	 * @return the file name of the removed object, or null if nothing was removed
	 */
	public String removeOldest(String maximumDate) {
		WkObject wko = getOldest();
		if (wko == null)
			return null;
		if (maximumDate != null) {
			String examDate = wko.getDicomStudyDate();
			// Study dates are compared as strings, so they must share one fixed-width format for
			// the order to be chronological. An object with no study date is removed whatever the
			// limit.
			if (examDate != null && !examDate.isEmpty() && examDate.compareTo(maximumDate) > 0)
				return null;
		}
		String fileName = wko.getFileName();
		// An object with no file name is absent from the file-name index, so only its sorted
		// references go; otherwise every object under that file name goes.
		if (fileName == null || fileName.isEmpty())
			removeSortedReferences(wko);
		else
			remove(fileName);
		return fileName;
	}

	public WkObject getOldest() {
		if (data.isEmpty())
			return null;
		// The first element of data is the first in WKOBJECT_DATE_COMPARATOR order.
		WkObject wko = (WkObject) data.elementAt(0);
		return wko;
	}

	public void cleanDeleted() {
		for (int i = 0; i < data.size(); i++) {
			WkObject wko = (WkObject) data.elementAt(i);
			String fileName = wko.getFileName();
			if (fileName == null || fileName.isEmpty())
				continue;
			// file names are kept without their folder: the worklist files lie in txtPath
			File f = new File(thisLorratecApplication.getProperties("txtPath"), fileName);
			if (!f.exists()) {
				int sizeBefore = data.size();
				// This removes every object sharing the file name, including any further along in
				// data.
				remove(wko);
				// the next element has shifted to index i
				if (data.size() < sizeBefore)
					i--;
			}
		}
	}

	public static class WorklistsForAccessionNumber {
		private String accessionNumber = "";
		private List<WkObject> wkObjects = new Vector<WkObject>();

		public WorklistsForAccessionNumber(String accessionNumber, List<WkObject> wkObjects) {
			this.accessionNumber = accessionNumber;
			this.wkObjects = wkObjects;
		}

		public String getAccessionNumber() {
			return accessionNumber;
		}

		public List<WkObject> getWkObjects() {
			return wkObjects;
		}

		private int compareDate(WorklistsForAccessionNumber wa) {
			// A group with no objects compares as -1 whichever side it is on; otherwise the groups
			// compare by their last objects.
			if (wkObjects.isEmpty() || wa.wkObjects.isEmpty())
				return -1;
			WkObject wko = wkObjects.get(wkObjects.size() - 1);
			WkObject wko2 = wa.wkObjects.get(wa.wkObjects.size() - 1);
			return wko.compareDate(wko2);
		}

	}

	/**
	 * Orders both data and each group's objects by WkObject.compareDate.
	 */
	private static Comparator WKOBJECT_DATE_COMPARATOR = new Comparator() {
		public int compare(Object object1, Object object2) {
			WkObject wko1 = (WkObject) object1;
			WkObject wko2 = (WkObject) object2;
			return wko1.compareDate(wko2);
		}
	};

	private static Comparator WORKLIST_FOR_ACCESSION_NUMBER_DATE_COMPARATOR = new Comparator() {
		public int compare(Object object1, Object object2) {
			WorklistsForAccessionNumber wko1 = (WorklistsForAccessionNumber) object1;
			WorklistsForAccessionNumber wko2 = (WorklistsForAccessionNumber) object2;
			return wko1.compareDate(wko2);
		}
	};

}

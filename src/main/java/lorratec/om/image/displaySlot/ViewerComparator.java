/*
 * Orders slot viewers by their studies' modality first: MG, then TOMO, then the rest by string
 * order. In a mammo context the order then follows the view name, acquisition date and id;
 * otherwise it follows the acquisition date alone.
 */
package lorratec.om.image.displaySlot;

import java.util.Comparator;

import lorratec.om.image.dicomStudy;
import lorratec.util.DicomUtilities;

public class ViewerComparator implements Comparator<DisplaySlotViewer> {

	@Override
	public int compare(DisplaySlotViewer v1, DisplaySlotViewer v2) {
		dicomStudy ds1 = v1.getStudy().getDicomStudy();
		dicomStudy ds2 = v2.getStudy().getDicomStudy();
		
		int compareModality = compareModality(ds1.getModalityEx(), ds2.getModalityEx());
		if (compareModality != 0) {
			return compareModality;
		}

		// Whether the study is treated as mammo depends on the first study only.
		if (DicomUtilities.isMammoContext(ds1)) {
			String indexName1 = convertIndexName(ds1.getIndexName());
			String indexName2 = convertIndexName(ds2.getIndexName());
			int compareIndexName = compareObject(indexName1, indexName2);

			if (compareIndexName != 0) {
				return compareIndexName;
			}
			
			int compareAcquisitionDate = compareObject(ds1.getAcquisitionDate(), ds2.getAcquisitionDate());
			if (compareAcquisitionDate != 0) {
				return compareAcquisitionDate;
			}
			return compareObject(ds1.getId(), ds2.getId());
		} else {
			return compareObject(ds1.getAcquisitionDate(), ds2.getAcquisitionDate());
		}
	}

	/**
	 * Maps RCC, LCC, RMLO, LMLO, RML and LML to "01" to "06" so they sort in that order; other
	 * names are compared unchanged.
	 */
	private String convertIndexName(String indexName) {
		String result;
		if ("RCC".equals(indexName)) {
			result = "01";
		} else if ("LCC".equals(indexName)) {
			result = "02";
		} else if ("RMLO".equals(indexName)) {
			result = "03";
		} else if ("LMLO".equals(indexName)) {
			result = "04";
		} else if ("RML".equals(indexName)) {
			result = "05";
		} else if ("LML".equals(indexName)) {
			result = "06";
		} else
			result = indexName;

		return result;
	}

	/**
	 * Worked example: for MG against TOMO, value1 is MG so the result is -1. For CT against TOMO,
	 * value2 is TOMO and value1 is not MG, so the result is 1. A null value1 counts as equal.
	 */
	private int compareModality(String value1, String value2) {
		if (value1 != null) {
			int result = value1.compareTo(value2);
			if (result == 0) {
				return 0;
			} else if ("MG".equals(value1)) {
				return -1;
			} else if ("TOMO".equals(value1) && !"MG".equals(value2)) {
				return -1;
			}else if ("MG".equals(value2)) {
				return 1;
			} else if ("TOMO".equals(value2) && !"MG".equals(value1)) {
				return 1;
			} else {
				return result;
			}
		} else if (value1 == null) {
			return 0;
		} else {
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	private int compareObject(Comparable value1, Comparable value2) {
		if (value1 != null && value2 != null) {
			return value1.compareTo(value2);
		} else if (value1 == null && value2 == null) {
			return 0;
		} else {
			return value1 == null ? -1 : 1;
		}
	}
}

/*
 * Supplies the cell values for a twelve-column table of filter instances under treatment, with one
 * row per FilterInstanceTmaacObject obtained from the inherited getFilterInstanceModel and
 * getRowCount. Column titles and column classes come from two parallel arrays indexed by column,
 * and getColumnCount follows the length of the titles array. getValueAt first checks both indices.
 * For patient name, patient ID, accession number and study date it then prefers the value held by
 * the instance's WkObject, falls back to the instance's own value, and finally to the translated
 * "Unknown" text.
 */
package lorratec.entity.tmaac;

import java.util.Calendar;

import lorratec.entity.tmaa.FilterInstance;
import lorratec.util.DateUtilities;
import lorratec.util.Language;

final class InTreatmentTableModel extends FilterInstanceTableModel {
	private static final long serialVersionUID = 3922969510976788919L;

	/**
	 * Translated once, when the class is initialised, and returned for every cell whose source
	 * values are all null.
	 */
	private static final String UNKNOWN_TEXT = Language.translate("Unknown");

	static final String[] IN_TREATMENT_COLUMN_NAMES = {
		Language.translate("Patient name"), /* 0 */
		Language.translate("Patient ID"), /* 1 */
		Language.translate("Accession number"), /* 2 */
		Language.translate("Series date"), /* 3 */
		Language.translate("Study date"), /* 4 */
		Language.translate("Dicom data"), /* 5 */
		Language.translate("TMAA"), /* 6 */
		Language.translate("Filter name"), /* 7 */
		Language.translate("Rcvd/Tot"), /* 8 */
		Language.translate("Status"), /* 9 */
		Language.translate("Priority"), /* 10 */
		Language.translate("Index") /* 11 */
	};

	/**
	 * Must keep the same length and order as IN_TREATMENT_COLUMN_NAMES. Status and priority are
	 * declared Object because getValueAt returns whatever getRemoteStatus and getPriority give.
	 * Index is Integer because the row index is returned autoboxed.
	 */
	static final Class[] IN_TREATMENT_COLUMN_CLASS = { String.class, /* 0 */
	String.class, /* 1 */
	String.class, /* 2 */
	String.class, /* 3 */
	String.class, /* 4 */
	String.class, /* 5 */
	String.class, /* 6 */
	String.class, /* 7 */
	String.class, /* 8 */
	Object.class, /* 9 */
	Object.class, /* 10 */
	Integer.class /* 11 */
	};

	public String getColumnName(int columnIndex) {
		if ((columnIndex < 0) || (columnIndex >= getColumnCount())) {
			throw new IllegalArgumentException("Illegal column index: " + columnIndex);
		}
		return IN_TREATMENT_COLUMN_NAMES[columnIndex];
	}

	public int getColumnCount() {
		return IN_TREATMENT_COLUMN_NAMES.length;
	}

	/**
	 * There is no range check here, so an index outside 0..11 ends in
	 * ArrayIndexOutOfBoundsException rather than IllegalArgumentException.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		return IN_TREATMENT_COLUMN_CLASS[columnIndex];
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if ((rowIndex < 0) || (rowIndex >= getRowCount())) {
			throw new IllegalArgumentException("Illegal row index: " + rowIndex);
		}
		if ((columnIndex < 0) || (columnIndex >= getColumnCount())) {
			throw new IllegalArgumentException("Illegal column index: " + columnIndex);
		}
		FilterInstanceTmaacObject filterInstanceTmaacObject = getFilterInstanceModel(rowIndex);
		FilterInstance filterInstance = filterInstanceTmaacObject.getFilterInstance();
		String s = null;
		Calendar calendar = null;
		switch (columnIndex) {
		case 0: /* patient name */
			s = null;

			// The WkObject may be absent. If it is present but returns a null name, the instance's
			// own patient name is still used.
			if (filterInstance.getWkObject() != null) {
				s = filterInstance.getWkObject().getPatientName();
			}
			if (s == null) {
				s = filterInstance.getPatientName();
			}
			return (s != null ? s : UNKNOWN_TEXT);
		case 1: /* patient ID */
			s = null;
			if (filterInstance.getWkObject() != null) {
				s = filterInstance.getWkObject().getPatientId();
			}
			if (s == null) {
				s = filterInstance.getPatientId();
			}
			return (s != null ? s : UNKNOWN_TEXT);
		case 2: /* accession number */
			s = null;
			if (filterInstance.getWkObject() != null) {
				s = filterInstance.getWkObject().getAccessionNumber();
			}
			if (s == null) {
				s = filterInstance.getAccessionNumber();
			}
			return (s != null ? s : UNKNOWN_TEXT);
		case 3: /* series date */
			// Unlike the study date, the series date has no WkObject source; only the instance's
			// value or "Unknown" is shown.
			calendar = filterInstance.getSeriesDate();
			return (calendar != null ? DateUtilities.calendarToStandardDateAndTimeFormat(calendar) : UNKNOWN_TEXT);
		case 4: /* study date */
			calendar = null;
			if (filterInstance.getWkObject() != null) {
				calendar = filterInstance.getWkObject().getStudyDateAndTime();
			}
			if (calendar == null) {
				calendar = filterInstance.getStudyDate();
			}
			return (calendar != null ? DateUtilities.calendarToStandardDateAndTimeFormat(calendar) : UNKNOWN_TEXT);
		case 5: /* specific */
			return filterInstance.getSpecific();
		case 6: /* tmaa name */
			return filterInstanceTmaacObject.getTmaaDisplayName();
		case 7: /* filter name */
			return filterInstance.getFilterName();
		// Joins the count of associated studies with the maximum exam file count, for example 3
		// and "10" give "3/10".
		case 8: /*
				 * rcvd/tot
				 */
			String s1 = "" + filterInstance.getNumberOfAssociatedStudies();
			String s2 = filterInstance.getMaxNumberOfExamFilesAsString();
			// A null maximum is shown as "??", so 3 studies with no known maximum read "3/??".
			return s1 + "/" + (s2 == null ? "??" : s2);
		case 9: /* remote status */
			return filterInstance.getRemoteStatus();
		case 10:/* priority */
			return filterInstance.getPriority();
		case 11:/* index */
			// The row index given by the caller is returned, autoboxed to match the Integer column
			// class.
			return rowIndex;
		default:
			throw new IllegalArgumentException("Illegal column index: " + columnIndex);
		}
	}
}

/*
 * Table model for filter instances awaiting association, with one row per
 * FilterInstanceTmaacObject held by the parent model. Each cell is read live from the row's
 * FilterInstance. The translated "Unknown" text stands in for missing patient, accession, date and
 * specific values.
 */
package lorratec.entity.tmaac;

import java.util.Calendar;

import lorratec.entity.tmaa.FilterInstance;
import lorratec.util.DateUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

final class AssociationPendingTableModel extends FilterInstanceTableModel {

	private static final long serialVersionUID = -3417629031972460676L;
	private static final String UNKNOWN_TEXT = Language.translate("Unknown");
	
	/**
	 * Header texts are translated once, when the class loads. The array length sets the column
	 * count, and the array order must match the case numbers in getValueAt.
	 */
	static final String[] ASSOCIATION_PENDING_COLUMN_NAMES = {
		Language.translate("Patient name"),
		Language.translate("Patient ID"),
		Language.translate("Accession number"),
		Language.translate("Series date"),
		Language.translate("Study date"),
		Language.translate("Specific"),
		Language.translate("TMAA"),
		Language.translate("Filter name"),
		Language.translate("Rcvd/Tot"),
		Language.translate("Room")
	};

	@Override
	public int getColumnCount() {
		return ASSOCIATION_PENDING_COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex >= 0 && columnIndex < getColumnCount()) {
			return ASSOCIATION_PENDING_COLUMN_NAMES[columnIndex];
		}
		throw new IllegalArgumentException("Illegal column index: " + columnIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The row is checked before the column, so a call with both out of range reports the row
		// index.
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			if (columnIndex >= 0 && columnIndex < getColumnCount()) {
				final FilterInstanceTmaacObject filterInstanceTmaacObject = getFilterInstanceModel(rowIndex);
				final FilterInstance filterInstance = filterInstanceTmaacObject.getFilterInstance();
				switch (columnIndex) {
				case 0: {
					final String patientName = filterInstance.getPatientName();
					return patientName != null ? patientName : UNKNOWN_TEXT;
				}
				case 1: {
					final String patientId = filterInstance.getPatientId();
					return patientId != null ? patientId : UNKNOWN_TEXT;
				}
				case 2: {
					final String accessionNumber = filterInstance.getAccessionNumber();
					return accessionNumber != null ? accessionNumber : UNKNOWN_TEXT;
				}
				case 3: {
					final Calendar seriesDate = filterInstance.getSeriesDate();
					return seriesDate != null ? DateUtilities.calendarToStandardDateAndTimeFormat(seriesDate) : UNKNOWN_TEXT;
				}
				case 4: {
					final Calendar studyDate = filterInstance.getStudyDate();
					return studyDate != null ? DateUtilities.calendarToStandardDateAndTimeFormat(studyDate) : UNKNOWN_TEXT;
				}
				// If the modified specific text exists, each of patient name, patient ID and
				// accession number that is non-null is passed to StringUtilities.replace with an
				// empty replacement. The result is then trimmed. A null specific shows Unknown.
				case 5: {
					String specific = filterInstance.getModifiedSpecific();
					if (specific != null) {
						if (filterInstance.getPatientName() != null) {
							specific = StringUtilities.replace(specific, filterInstance.getPatientName(), "");
						}
						if (filterInstance.getPatientId() != null) {
							specific = StringUtilities.replace(specific, filterInstance.getPatientId(), "");
						}
						if (filterInstance.getAccessionNumber() != null) {
							specific = StringUtilities.replace(specific, filterInstance.getAccessionNumber(), "");
						}
						return specific.trim();
					}
					return UNKNOWN_TEXT;
				}
				case 6: {
					// Columns 6, 7 and 9 are returned as given, with no Unknown fallback for null.
					return filterInstanceTmaacObject.getTmaaDisplayName();
				}
				case 7: {
					return filterInstance.getFilterName();
				}
				// Shows received over total. For example, 3 associated studies and a maximum of
				// "5" give "3/5", and a null maximum gives "3/??".
				case 8: {
					final String numberOfAssociatedExaminations = "" + filterInstance.getNumberOfAssociatedStudies();
					final String maxNumberOfExamFiles = filterInstance.getMaxNumberOfExamFilesAsString();
					return numberOfAssociatedExaminations + "/" + (maxNumberOfExamFiles == null ? "??" : maxNumberOfExamFiles);
				}
				case 9: {
					return filterInstance.getCachedRoom();
				}
				default: {
					throw new IllegalArgumentException("Illegal column index: " + columnIndex);
				}
				}
			}
			throw new IllegalArgumentException("Illegal column index: " + columnIndex);
		}
		throw new IllegalArgumentException("Illegal row index: " + rowIndex);
	}

}

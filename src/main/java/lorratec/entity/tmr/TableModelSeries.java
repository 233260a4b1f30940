/*
 * Serves as a browser table model for series, whose rows are BrowserElement objects taken from one
 * or more BrowserExam parents. Column lists, detail lists, widths and sort order come from
 * application properties, with built-in defaults when a key is missing. The layout set is chosen
 * by the column mode: 1 when every given exam is the same object, 2 when several differ. The
 * constructor listens for changes to the eight configuration keys and then re-runs
 * initFromConfigFile before re-sorting. fillFromElements then picks the mode, fills the keyed
 * rows, sorts and restores the selection.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.BreadcrumbElement;
import lorratec.awt.ImageIconManager;
import lorratec.awt.ViewerManager;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.properties.PropertiesException;

public class TableModelSeries extends BrowserTableModelHash<BrowserElement> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Property keys for the two layouts: the sort, width, detail-list and column-list settings
	 * each come in a "one patient" and a "several patients" variant, and the constructor's
	 * listener watches all eight.
	 */
	public static final String COLUMN_SORT_SEVERAL_PATIENTS = "columnSortSeveralPatients";

	public static final String COLUMN_SORT_ONE_PATIENT = "columnSortOnePatient";

	private static final String COLUMN_WIDTH_SEVERAL_PATIENTS = "columnWidthSeveralPatients";

	private static final String SUB_LIST_SEVERAL_PATIENTS = "subListSeveralPatients";

	public static final String COLUMN_LIST_SEVERAL_PATIENTS = "columnListSeveralPatients";

	private static final String COLUMN_WIDTH_ONE_PATIENT = "columnWidthOnePatient";

	private static final String SUB_LIST_ONE_PATIENT = "subListOnePatient";

	public static final String COLUMN_LIST_ONE_PATIENT = "columnListOnePatient";

	// configuration default values
	private static final String defaultColumnsOnePatient =
					"study.serverLocal,study.readState,study.examindex,study.modality,study.examtype,study.examorientation,study.description";

	private static final String defaultColumnsSeveralPatients =
					"study.serverLocal,study.readState,study.patient.name, study.patient.id,study.examindex,study.modality,study.examtype";

	private static final String defaultSublistOnePatient =
					"study.acquisitiondate.dateTime,study.elementtype,study.examsize.xyz,study.compression,study.orderingphysician,study.performingphysician,study.examsize.kbytes,study.recipients";

	private static final String defaultSublistSeveralPatients =
					"study.description,study.acquisitiondate.dateTime,study.elementtype,study.examsize.xyz,study.compression,study.orderingphysician,study.performingphysician,study.examsize.kbytes,study.recipients";

	public TableModelSeries() {
		multipleActionColumnManager = new BrowserElementMultipleActionsCellManager();

		// Any change to one of these keys triggers a full reload, not just a reload of the changed
		// setting.
		final PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(Arrays.asList(COLUMN_SORT_SEVERAL_PATIENTS, COLUMN_SORT_ONE_PATIENT, COLUMN_WIDTH_SEVERAL_PATIENTS,
						SUB_LIST_SEVERAL_PATIENTS, COLUMN_LIST_SEVERAL_PATIENTS, COLUMN_WIDTH_ONE_PATIENT, SUB_LIST_ONE_PATIENT, COLUMN_LIST_ONE_PATIENT));
		final IEventListener eventListener = new IEventListener() {
			@Override
			public void eventReceived(final Event event) {
				// The reload runs first so that the preset sort, the column mode and the re-sort
				// that follow all work on the freshly parsed lists.
				initFromConfigFile();
				setSortCriteriaToPresets();
				updateColumnMode();
				reSort();
			}
		};
		propertiesChangeListener.addEventListener(eventListener);
	}

	/**
	 * Rebuilds all eight layout settings. Each step that fails appends a message to errorString
	 * instead of stopping, so one bad key does not block the others, and all problems are shown
	 * together in a single dialog at the end.
	 */
	public void initFromConfigFile() {
		// columnNames stays null while the lists are rebuilt and is replaced by an empty vector
		// only after every setting has been processed.
		columnNames = null;
		String errorString = "";

		String listOne;
		try {
			listOne = thisLorratecApplication.getMandatoryProperty(COLUMN_LIST_ONE_PATIENT);
		} catch (LorratecProperties.NoSuchPropertyException e) {
			errorString += e.getMessage() + "\n";
			listOne = defaultColumnsOnePatient;
		}
		columnListOne = getPropertiesFromList(listOne, 1);
		if (columnListOne == null) {
			errorString += Language.translate("The columns list for 'one patient' contains incorrect values") + "\n";
		}
		// The regrouped action column is appended after the hidden columns are removed, so it is
		// always the last entry of the list.
		if ((columnListOne != null) && (multipleActionColumnManager != null) && multipleActionColumnManager.isRegroupedColumnEnabled()) {
			// remove hidden columns and append the regrouped action column
			multipleActionColumnManager.cleanHiddenColumnsFromList(columnListOne);
			columnListOne.add(new int[] {
							1, 999
			});
		}

		String subOne;
		try {
			subOne = thisLorratecApplication.getMandatoryProperty(SUB_LIST_ONE_PATIENT);
		} catch (LorratecProperties.NoSuchPropertyException e) {
			errorString += e.getMessage() + "\n";
			subOne = defaultSublistOnePatient;
		}
		subListOne = getPropertiesFromList(subOne, 1);
		if (subListOne == null) {
			errorString += Language.translate("The details list for 'one patient' contains incorrect values") + "\n";
		}

		lastColumnWidthOne = null;
		lastColumnWidthSeveral = null;

		try {
			final String currentColumnWidthOne = thisLorratecApplication.getMandatoryProperty(COLUMN_WIDTH_ONE_PATIENT);
			// A width list whose length differs from the column list is padded with zeros or
			// truncated below; for example, three widths for five columns become [w0, w1, w2, 0,
			// 0].
			columnWidthOne = getIntArrayFromList(currentColumnWidthOne, ",");
		} catch (LorratecProperties.NoSuchPropertyException e) {
			errorString += e.getMessage() + "\n";
			columnWidthOne = new int[columnListOne.size()];
			for (int i = 0; i < columnWidthOne.length; i++) {
				columnWidthOne[i] = 0;
			}
		}
		if (columnWidthOne == null) {
			errorString += Language.translate("The columns width for 'one patient' contains incorrect values") + "\n";
		} else if ((columnListOne != null) && (columnListOne.size() != columnWidthOne.length)) {
			int[] newValue = new int[columnListOne.size()];
			Arrays.fill(newValue, 0);
			for (int i = 0; (i < columnWidthOne.length) && (i < newValue.length); i++) {
				newValue[i] = columnWidthOne[i];
			}
			columnWidthOne = newValue;
		}
		if ((columnWidthOne != null) && (multipleActionColumnManager != null) && multipleActionColumnManager.isRegroupedColumnEnabled()) {
			// The last width slot matches the action column appended above, so its width is taken
			// from the manager and not from the properties.
			columnWidthOne[columnWidthOne.length - 1] = multipleActionColumnManager.getColumnSize();
		}

		String listSeveral;
		try {
			listSeveral = thisLorratecApplication.getMandatoryProperty(COLUMN_LIST_SEVERAL_PATIENTS);
		} catch (LorratecProperties.NoSuchPropertyException e) {
			errorString += e.getMessage() + "\n";
			listSeveral = defaultColumnsSeveralPatients;
		}
		// The "several patients" settings repeat the same steps as the "one patient" block above,
		// using the other keys and defaults.
		columnListSeveral = getPropertiesFromList(listSeveral, 1);
		if (columnListSeveral == null) {
			errorString += Language.translate("The columns list for 'several patients' contains incorrect values") + "\n";
		}
		if ((columnListSeveral != null) && (multipleActionColumnManager != null) && multipleActionColumnManager.isRegroupedColumnEnabled()) {
			// remove hidden columns and append the regrouped action column
			multipleActionColumnManager.cleanHiddenColumnsFromList(columnListSeveral);
			columnListSeveral.add(new int[] {
							1, 999
			});
		}

		String subSeveral;
		try {
			subSeveral = thisLorratecApplication.getMandatoryProperty(SUB_LIST_SEVERAL_PATIENTS);
		} catch (LorratecProperties.NoSuchPropertyException e) {
			errorString += e.getMessage() + "\n";
			subSeveral = defaultSublistSeveralPatients;
		}
		subListSeveral = getPropertiesFromList(subSeveral, 1);
		if (subListSeveral == null) {
			errorString += Language.translate("The details list for 'several patients' contains incorrect values") + "\n";
		}

		try {
			final String currentColumnWidthSeveral = thisLorratecApplication.getMandatoryProperty(COLUMN_WIDTH_SEVERAL_PATIENTS);
			columnWidthSeveral = getIntArrayFromList(currentColumnWidthSeveral, ",");
		} catch (LorratecProperties.NoSuchPropertyException e) {
			errorString += e.getMessage() + "\n";
			columnWidthSeveral = new int[columnListSeveral.size()];
			for (int i = 0; i < columnWidthSeveral.length; i++) {
				columnWidthSeveral[i] = 0;
			}
		}
		if (columnWidthSeveral == null) {
			errorString += Language.translate("The columns width for 'several patients' contains incorrect values") + "\n";
		} else if ((columnListSeveral != null) && (columnListSeveral.size() != columnWidthSeveral.length)) {
			int[] newValue = new int[columnListSeveral.size()];
			Arrays.fill(newValue, 0);
			for (int i = 0; (i < columnWidthSeveral.length) && (i < newValue.length); i++) {
				newValue[i] = columnWidthSeveral[i];
			}
			columnWidthSeveral = newValue;
		}
		if ((columnWidthSeveral != null) && (multipleActionColumnManager != null) && multipleActionColumnManager.isRegroupedColumnEnabled()) {
			columnWidthSeveral[columnWidthSeveral.length - 1] = multipleActionColumnManager.getColumnSize();
		}

		try {
			final String sortListOne = thisLorratecApplication.getMandatoryProperty(COLUMN_SORT_ONE_PATIENT);
			// Sort entries are 1-based and signed: a positive n means column n-1 ascending and a
			// negative -n means column n-1 descending, so "3,-1" gives columns [2, 0] with
			// directions [true, false].
			sortColumnOne = getIntArrayFromList(sortListOne, ",");
			if (sortColumnOne != null) {
				sortDirectionOne = new boolean[sortColumnOne.length];
				for (int i = 0; i < sortColumnOne.length; i++) {
					if (sortColumnOne[i] < 0) {
						sortDirectionOne[i] = false;
						sortColumnOne[i] = -sortColumnOne[i] - 1;
					} else {
						sortDirectionOne[i] = true;
						sortColumnOne[i]--;
					}
					// Out-of-range sort columns fall back to the first column rather than failing.
					// A null column list (already reported) leaves the index as is.
					if ((columnListOne != null) && (sortColumnOne[i] >= columnListOne.size())) {
						sortColumnOne[i] = 0;
					}
				}
			} else {
				errorString += Language.translate("The columns sort order for 'one patient' contains incorrect values") + "\n";
			}
		} catch (LorratecProperties.NoSuchPropertyException e) {
			errorString += e.getMessage() + "\n";
			sortColumnOne = null;
		}
		// When the key is missing or unparsable, sorting falls back to column 0 ascending, so both
		// sort arrays are always non-null after this point.
		if (sortColumnOne == null) {
			sortColumnOne = new int[1];
			sortColumnOne[0] = 0;
			sortDirectionOne = new boolean[1];
			sortDirectionOne[0] = true;
		}

		try {
			final String sortListSeveral = thisLorratecApplication.getMandatoryProperty(COLUMN_SORT_SEVERAL_PATIENTS);
			sortColumnSeveral = getIntArrayFromList(sortListSeveral, ",");
			if (sortColumnSeveral != null) {
				sortDirectionSeveral = new boolean[sortColumnSeveral.length];
				for (int i = 0; i < sortColumnSeveral.length; i++) {
					if (sortColumnSeveral[i] < 0) {
						sortDirectionSeveral[i] = false;
						sortColumnSeveral[i] = -sortColumnSeveral[i] - 1;
					} else {
						sortDirectionSeveral[i] = true;
						sortColumnSeveral[i]--; // to prevent negative zero
												// values
					}
					// Out-of-range indices fall back to column 0. A null column list (already
					// reported) leaves the index as is.
					if ((columnListSeveral != null) && (sortColumnSeveral[i] >= columnListSeveral.size())) {
						sortColumnSeveral[i] = 0;
					}
				}
			} else {
				errorString += Language.translate("The columns sort order for 'several patients' contains incorrect values") + "\n";
			}
		} catch (LorratecProperties.NoSuchPropertyException e) {
			errorString += e.getMessage() + "\n";
			sortColumnSeveral = null;
		}
		if (sortColumnSeveral == null) {
			sortColumnSeveral = new int[1];
			sortColumnSeveral[0] = 0;
			sortDirectionSeveral = new boolean[1];
			sortDirectionSeveral[0] = true;
		}

		columnNames = new Vector<String>();

		// Errors are also saved to the error log with their combined text before the user is shown
		// a dialog owned by the reference browser.
		if (!errorString.isEmpty()) {
			System_Out_Display.addSaveError("TableModelPatient.initFromConfigFile: " + errorString);
			LorratecDialog.dialog(Language.translate("Configuration error"), Language.translate("There is an error in your configuration.") + ":\n" + errorString
							+ Language.translate("Your application could become unstable if you don't correct this."), Language.translate("OK"), null, (JFrame) ViewerManager.getReferenceBrowser(),
							LorratecDialog.ICON_ERROR);
		}
	}

	/**
	 * Builds the breadcrumb entries for mode 1 only; any other mode, or a missing or global-dummy
	 * parent exam, gives an empty list.
	 */
	public List<BreadcrumbElement> getSelectionPath() {
		List<BreadcrumbElement> path = new ArrayList<BreadcrumbElement>();
		if (lastColumnMode != 1) {
			return path;
		}
		BrowserExam exam = (BrowserExam) singleParent;
		if ((exam == null) || exam.isGlobalDummy()) {
			return path;
		}
		Patient patient = exam.getPatient();
		StringBuffer uniqueExam = new StringBuffer();
		// For a VIP patient only the bold name is shown; otherwise PID follows, then DOB only if a
		// birth date is set, and BP only if the birth place is non-empty.
		boolean isVip = patient.getVipStatus();
		try {
			int[] name = new int[] {
				202
			};
			uniqueExam.append("<html><b>");
			uniqueExam.append((String) patient.getPropertyValue(name, 0));
			uniqueExam.append("</b>");
			if (!isVip) {
				uniqueExam.append(" (");
				uniqueExam.append(Language.translate("PID"));
				uniqueExam.append(": ");
				int[] id = new int[] {
					100
				};
				uniqueExam.append(patient.getPropertyValue(id, 0));
				if (patient.getBirthDate() != null) {
					uniqueExam.append(", ");
					uniqueExam.append(Language.translate("DOB"));
					uniqueExam.append(": ");
					int[] bd = new int[] {
									200, 303
					};
					uniqueExam.append(patient.getPropertyValue(bd, 0));
				}
				if (StringUtils.isNotEmpty(patient.getBirthPlace())) {
					uniqueExam.append(", ");
					uniqueExam.append(Language.translate("BP"));
					uniqueExam.append(": ");
					int[] bp = new int[] {
						206
					};
					uniqueExam.append(patient.getPropertyValue(bp, 0));
				}
				uniqueExam.append(")");
			}
			BreadcrumbElement bcel = new BreadcrumbElement(uniqueExam.toString());
			bcel.setIcon(ImageIconManager.getInstance().retrieveIconFromName("patient_16.png"));
			path.add(bcel);
			// The second entry is filled from the first element of the exam, so it appears only
			// when the exam has data.
			if (!exam.isEmpty()) {
				uniqueExam.setLength(0);
				uniqueExam.append("<html>");
				ElMM el = (ElMM) exam.getData().get(0).getElement();
				int[] index = new int[] {
					107
				};
				uniqueExam.append(el.getPropertyValue(index, 0));
				bcel = new BreadcrumbElement(uniqueExam.toString());
				bcel.setIcon(ImageIconManager.getInstance().retrieveIconFromName("folder_16.png"));
				path.add(bcel);
			}
		} catch (Exception e) {
			System_Out_Display.addSaveError(e, "TableModelExams2.getUniquePatient: ");
		}
		return path;
	}

	/**
	 * Returns false on an empty list and changes nothing else; otherwise it sets the mode and
	 * singleParent, adds the rows, sorts them and returns true.
	 */
	public boolean fillFromElements(List<BrowserTableObject> exams) {
		if (exams.isEmpty()) {
			return false;
		}

		int currentMode = 1;
		singleParent = null;
		for (BrowserTableObject exam1 : exams) {
			BrowserExam exam = (BrowserExam) exam1;
			// Exams are compared by reference: [A, A] keeps mode 1, while [A, B] switches to mode
			// 2 and stops scanning. In both cases singleParent holds the first exam.
			if (singleParent == null) {
				singleParent = exam;
			} else if (exam != singleParent) {
				currentMode = 2;
				break;
			}
		}
		if (singleParent == null) {
			currentMode = -1;
		}
		// The mode is set before rows are added, so sorting and later detail lookups use the
		// column layout of the new mode.
		updateColumnMode(currentMode);

		// rebuild hash table
		for (int i = 0; i < exams.size(); i++) {
			BrowserExam exam = (BrowserExam) exams.get(i);
			List<BrowserElement> elements = exam.getData();
			for (BrowserElement element : elements) {
				// Elements whose key is already in the table are skipped, so an element shared by
				// several exams is added only once.
				if (!containsKey(element.getKey())) {
					if (exams.size() == 1) {
						addElement(element, false);
					} else {
						addElement(element, true);
					}
				}
			}
		}
		// sort vector and data
		sort();
		restoreRowSelection();

		return true;
	}

	@Override
	public void restoreRowSelection() {
		super.restoreRowSelection();
		// If the earlier selection could not be restored and the table has rows, the first row is
		// selected, so a non-empty table is never left without a selection.
		if (theTable.getSelectionModel().isSelectionEmpty() && (getRowCount() > 0)) {
			theTable.getSelectionModel().addSelectionInterval(0, 0); // select first element
		}
	}

	void addElement(BrowserElement element, boolean forceMultiPatient) {
		put(element);
	}

	/**
	 * Returns the detail values for one row from the detail list of the current mode. It returns
	 * an empty vector for a null element, an element the DM manager cannot display, a null header,
	 * or a mode other than 1 or 2.
	 */
	public Vector getSubListForElementAt(BrowserElement element) {
		if (element == null) {
			return new Vector();
		}
		Vector temp = new Vector();
		temp.add(element);
		if (!DMManager.getBrowserDMManager().canBeDisplayed(temp)) {
			return new Vector();
		}
		basicElHeader bel = element.getElement();
		if (bel == null) {
			return new Vector();
		}
		Vector result = new Vector();
		Vector subList = null;
		if (lastColumnMode == 1) {
			subList = subListOne;
		} else if (lastColumnMode == 2) {
			subList = subListSeveral;
		}
		if (subList == null) {
			return new Vector();
		}
		for (int i = 0; i < subList.size(); i++) {
			try {
				// The formatted value is tried first and the raw value is used if that throws. If
				// both fail the entry is left out, so positions in the result can drift from those
				// in the detail list.
				result.addElement(bel.getFormattedPropertyValue((int[]) subList.elementAt(i), 0));
			} catch (Exception e) {
				try {
					result.addElement(bel.getPropertyValue((int[]) subList.elementAt(i), 0));
				} catch (PropertiesException e1) {
					if (LOGGER.isDebugEnabled()) {
						String arrayString = ArrayUtilities.intArrayToString((int[]) subList.elementAt(i));
						System_Out_Display.addSaveErrorOnce("property" + arrayString, "TableModelPatient.getSubListForElementAt: column name not found for property [" + arrayString + "]: " + e.toString());
					}
				}
			}
		}
		return result;
	}

	@Override
	public void updateElementLine(basicElHeader bel) {
		// The row is found through the key derived from the header, so only an element already in
		// the table is refreshed.
		fireObjectChanged(get(BrowserElement.getKey(bel)));
	}

	public void setColumnSizesIntoProperties(Collection<String> userParameters) {
		// Stores the current widths under the width keys of both layouts.
		super.setColumnSizesIntoProperties(COLUMN_WIDTH_ONE_PATIENT, COLUMN_WIDTH_SEVERAL_PATIENTS, userParameters);
	}
}

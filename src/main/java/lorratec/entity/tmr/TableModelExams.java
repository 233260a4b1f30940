/*
 * Builds the exams table model for the browser from configuration, and fills it from a selection
 * of patients. initFromConfigFile parses the column, detail-line, width and sort properties into
 * inherited fields, falls back to built-in defaults when a property is missing, and gathers every
 * problem into one logged message and dialog. fillFromElements picks single-patient mode 1 or
 * several-patient mode 2, and the parsed settings of that mode then drive getSubListForExam and
 * getSelectionPath. A properties listener re-runs the parse and reapplies sorting whenever one of
 * the eight watched keys changes.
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
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class TableModelExams extends BrowserTableModelHash<BrowserExam>
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	public static final String COLUMN_SORT_EXAMS_SEVERAL_PATIENTS = "columnSortExamsSeveralPatients";
	public static final String COLUMN_SORT_EXAMS_ONE_PATIENT = "columnSortExamsOnePatient";
	private static final String COLUMN_WIDTH_EXAMS_SEVERAL_PATIENTS = "columnWidthExamsSeveralPatients";
	private static final String SUB_LIST_EXAMS_SEVERAL_PATIENTS = "subListExamsSeveralPatients";
	public static final String COLUMN_LIST_EXAMS_SEVERAL_PATIENTS = "columnListExamsSeveralPatients";
	private static final String COLUMN_WIDTH_EXAMS_ONE_PATIENT = "columnWidthExamsOnePatient";
	private static final String SUB_LIST_EXAMS_ONE_PATIENT = "subListExamsOnePatient";
	public static final String COLUMN_LIST_EXAMS_ONE_PATIENT = "columnListExamsOnePatient";

	private static final String defaultColumnsOnePatient = "study.examindex,study.modality,study.acquisitionDate.date";
	private static final String defaultColumnsSeveralPatients = "study.patient.name,study.patient.id,study.examindex,study.modality,study.acquisitionDate.date";
	private static final String defaultSublistOnePatient = "study.extendedElementType,study.acquisitiondate.dateTime,study.examtype";
	private static final String defaultSublistSeveralPatients = "study.extendedElementType,study.acquisitiondate.dateTime,study.examtype";

	//hack for test
	boolean test;
	
	public TableModelExams(boolean testing)
	{
		this.test=testing;
		// Must be assigned before initFromConfigFile, because the parse asks this manager whether
		// to append the regrouped action column and what width to give it.
		this.multipleActionColumnManager = new BrowserExamMultipleActionsCellManager();
		this.initFromConfigFile();
		
		// Watches exactly the column, detail, width and sort keys of both modes, so editing any of
		// them reconfigures a live table.
		PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener( Arrays.asList(new String[] {
				COLUMN_SORT_EXAMS_SEVERAL_PATIENTS, COLUMN_SORT_EXAMS_ONE_PATIENT, COLUMN_WIDTH_EXAMS_SEVERAL_PATIENTS, SUB_LIST_EXAMS_SEVERAL_PATIENTS, COLUMN_LIST_EXAMS_SEVERAL_PATIENTS, COLUMN_WIDTH_EXAMS_ONE_PATIENT, SUB_LIST_EXAMS_ONE_PATIENT, COLUMN_LIST_EXAMS_ONE_PATIENT
			}) );
		
		IEventListener eventListener = new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				// The refresh repeats the whole parse, then reapplies the sort presets, the column
				// mode and the ordering, in that order.
				TableModelExams.this.initFromConfigFile();
				TableModelExams.this.setSortCriteriaToPresets();
				TableModelExams.this.updateColumnMode();
				TableModelExams.this.reSort();
			}

		};
		
		propertiesChangeListener.addEventListener(eventListener);
	}
	
	public TableModelExams()
	{
		this(false);
	}
	
	/**
	 * Read the configuration file and set correspondingly the settings
	 * for the Exams table
	 *
	 */
	private void initFromConfigFile()
	{
		// Column names are dropped for the whole parse and rebuilt as an empty vector at the end,
		// once all lists are known.
		columnNames = null;

		StringBuilder errorStringBuilder = new StringBuilder();

		String listOne;

		// ***************************************************************************
		//  write column filter 
		// ***************************************************************************
		try
		{
			// A missing mandatory property is not fatal: its message is recorded and the built-in
			// default list is parsed instead.
			listOne = thisLorratecApplication.getMandatoryProperty(COLUMN_LIST_EXAMS_ONE_PATIENT);
		}
		catch (LorratecProperties.NoSuchPropertyException nspe)
		{
			errorStringBuilder.append(nspe.getMessage() + "\n");
			listOne = defaultColumnsOnePatient;
		}
		// getPropertiesFromList yields null when the text holds incorrect values, which is
		// reported but leaves this mode without columns.
		columnListOne = getPropertiesFromList(listOne, 1);
		if (columnListOne == null)
		{
			errorStringBuilder.append(Language.translate("The columns list for 'Exams one patient' contains incorrect values")+"\n");
		}

		if (multipleActionColumnManager != null && multipleActionColumnManager.isRegroupedColumnEnabled() && columnListOne != null)
		{
			// When columnListOne is null because parsing failed, this branch is skipped; the null
			// check above only records the error.
			multipleActionColumnManager.cleanHiddenColumnsFromList(columnListOne);	
			// adding the dummy column for multi action button
			columnListOne.add(new int[] { 1, 999 });
		}

		// ***************************************************************************
		// the detail line
		// ***************************************************************************
		fillInColumnSinglePatientCase(errorStringBuilder);
		
		// Runs after the single-patient part, which reads columnListOne for its widths, and before
		// the sort parsing.
		fillInSeveralPatientsCase(errorStringBuilder);
		
		// ***************************************************************************
		// the sort order
		// ***************************************************************************
		defineSinglePatientColumnSort(errorStringBuilder);
		
		// Sort parsing comes last because each sort index is clamped against the size of the
		// column list parsed above.
		defineSeveralPatientsColumnSort(errorStringBuilder);

		columnNames = new Vector();

		// Both the log entry and the dialog sit inside the test check, so test instances neither
		// log nor show configuration errors.
		if (errorStringBuilder.length() != 0)
			if (!test){
			LOGGER.error("TableModelExams.initFromConfigFile: "+errorStringBuilder);
			LorratecDialog.dialog(Language.translate("Configuration error"), Language
					.translate("There is an error in your configuration.")
					+ ":\n" + errorStringBuilder + Language.translate("Your application could become unstable if you don't correct this."),
					Language.translate("OK"), null, (JFrame)ViewerManager.getReferenceBrowser(), LorratecDialog.ICON_ERROR);
			}
	}

	/**
	 * The sort property holds 1-based column numbers with the sign giving the direction: n sorts
	 * ascending on index n-1, and -n sorts descending on index n-1. For example "2,-1" becomes
	 * columns {1,0} with directions {true,false}. An index at or past the column count becomes 0.
	 * A missing or unparsable property falls back to column 0 ascending.
	 */
	private void defineSeveralPatientsColumnSort(StringBuilder errorString)
	{
		try
		{
			String sortSeveral = thisLorratecApplication.getMandatoryProperty(COLUMN_SORT_EXAMS_SEVERAL_PATIENTS);
			sortColumnSeveral = getIntArrayFromList(sortSeveral, ",");
			if (sortColumnSeveral != null)
			{
				sortDirectionSeveral = new boolean[sortColumnSeveral.length];
				for (int i = 0; i < sortColumnSeveral.length; i++)
				{
					if (sortColumnSeveral[i] < 0)
					{
						sortDirectionSeveral[i] = false;
						sortColumnSeveral[i] = - sortColumnSeveral[i] - 1;
					}
					else
					{
						sortDirectionSeveral[i] = true;
						sortColumnSeveral[i]--;
					}

					// The clamp is skipped when the column list failed to parse, since there is no
					// size to check against.
					if (columnListSeveral != null && sortColumnSeveral[i] >= columnListSeveral.size()) 
						sortColumnSeveral[i] = 0;
				}
			}
			else
			{
				errorString.append(Language.translate("The columns sort order for 'Exams several patients' contains incorrect values")+"\n");
			}
		}
		catch (LorratecProperties.NoSuchPropertyException nspe)
		{
			errorString.append(nspe.getMessage() + "\n");
			sortColumnSeveral = null;
		}

		// Reached on a missing property as well as on a parse failure, so the sort arrays are
		// never left null.
		if (sortColumnSeveral == null)
		{
			sortColumnSeveral = new int[1];
			sortColumnSeveral[0] = 0;
			sortDirectionSeveral = new boolean[1];
			sortDirectionSeveral[0] = true;
		}
	}

	/**
	 * Same signed, 1-based decoding and fallback as the several-patients sort, applied to the
	 * single-patient fields and clamped against columnListOne.
	 */
	private void defineSinglePatientColumnSort(StringBuilder errorString)
	{
		try
		{
			String sortOne = thisLorratecApplication.getMandatoryProperty(COLUMN_SORT_EXAMS_ONE_PATIENT);
			sortColumnOne = getIntArrayFromList(sortOne, ",");
			if (sortColumnOne != null)
			{
				sortDirectionOne = new boolean[sortColumnOne.length];
				for (int i = 0; i < sortColumnOne.length; i++)
				{
					if (sortColumnOne[i] < 0)
					{
						sortDirectionOne[i] = false;
						sortColumnOne[i] =  - sortColumnOne[i] - 1;
					}
					else
					{
						sortDirectionOne[i] = true;
						sortColumnOne[i]--;
					}

					if (columnListOne != null && sortColumnOne[i] >= columnListOne.size())
						sortColumnOne[i] = 0;
				}
			}
			else
			{
				errorString.append(Language.translate("The columns sort order for 'Exams one patients' contains incorrect values")+"\n");
			}
		}
		catch (LorratecProperties.NoSuchPropertyException nspe)
		{
			errorString.append(nspe.getMessage() + "\n");
			sortColumnOne = null;
		}

		if (sortColumnOne == null)
		{
			sortColumnOne = new int[1];
			sortColumnOne[0] = 0;
			sortDirectionOne = new boolean[1];
			sortDirectionOne[0] = true;
		}
	}

	/**
	 * Parses the several-patients column list, its detail-line properties and its column widths,
	 * appending the action column when the manager has regrouping on.
	 */
	private void fillInSeveralPatientsCase(StringBuilder errorString)
	{
		String listSeveral;
		try
		{
			listSeveral = thisLorratecApplication.getMandatoryProperty(COLUMN_LIST_EXAMS_SEVERAL_PATIENTS);
		}
		catch (LorratecProperties.NoSuchPropertyException nspe)
		{
			errorString.append(nspe.getMessage() + "\n");
			listSeveral = defaultColumnsSeveralPatients;
		}
		columnListSeveral = getPropertiesFromList(listSeveral, 1); 

		if (columnListSeveral == null)
		{
			errorString.append(Language.translate("The columns list for 'Exams several patients' contains incorrect values")+"\n");
		}

		if (multipleActionColumnManager != null && multipleActionColumnManager.isRegroupedColumnEnabled() && columnListSeveral != null)
		{
			// The dummy action column is appended after the hidden columns are cleaned, so it is
			// always the last entry; the width step below depends on that.
			multipleActionColumnManager.cleanHiddenColumnsFromList(columnListSeveral);	
			// adding the dummy column for multi action button
			columnListSeveral.add(new int[] { 1, 999 });
		}

		// ***************************************************************************
		// the detail line
		// ***************************************************************************
		String subSeveral;
		try
		{
			subSeveral = thisLorratecApplication.getMandatoryProperty(SUB_LIST_EXAMS_SEVERAL_PATIENTS);
		}
		catch (LorratecProperties.NoSuchPropertyException nspe)
		{
			errorString.append(nspe.getMessage() + "\n");
			subSeveral = defaultSublistSeveralPatients;
		}
		// Each parsed entry is a property path used later by getSubListForExam to build one detail
		// line per element.
		subListSeveral = getPropertiesFromList(subSeveral, 1); 

		if (subListSeveral == null)
		{
			errorString.append(Language.translate("The details list for 'Exams several patients' contains incorrect values")+"\n");
		}

		// ***************************************************************************
		// the columns width
		// ***************************************************************************
		try
		{
			String widthSeveral = thisLorratecApplication.getMandatoryProperty(COLUMN_WIDTH_EXAMS_SEVERAL_PATIENTS);
			columnWidthSeveral = getIntArrayFromList(widthSeveral, ",");
		}
		catch (LorratecProperties.NoSuchPropertyException nspe)
		{
			errorString.append(nspe.getMessage() + "\n");
			// Without a width property every column gets width 0, one entry per parsed column.
			columnWidthSeveral = new int[columnListSeveral.size()];
			for (int i = 0; i < columnWidthSeveral.length; i++)
				columnWidthSeveral[i] = 0;
		}

		if (columnWidthSeveral == null)
		{
			errorString.append(Language.translate("The columns width for 'Exams several patients' contains incorrect values")+"\n");
		}
		else if (columnListSeveral != null)
		{
			// Widths are padded with zeros or cut to the column count. For example 3 widths for 5
			// columns give {w0,w1,w2,0,0}, and 6 widths for 5 columns drop the sixth.
			if (columnListSeveral.size() != columnWidthSeveral.length)
			{
				int[] newValue = new int[columnListSeveral.size()];
				Arrays.fill(newValue, 0);
				for (int i = 0; i < columnWidthSeveral.length && i < newValue.length; i++)
				{
					newValue[i] = columnWidthSeveral[i];
				}
				columnWidthSeveral = newValue;
			}
		}
		if (multipleActionColumnManager != null && multipleActionColumnManager.isRegroupedColumnEnabled() && columnWidthSeveral != null)
		{
			// The last slot belongs to the appended action column, so its configured width is
			// replaced by the manager's column size.
			columnWidthSeveral[columnWidthSeveral.length - 1] = multipleActionColumnManager.getColumnSize();
		}
	}

	/**
	 * Parses the single-patient detail line and widths; it relies on columnListOne having been
	 * parsed already by initFromConfigFile.
	 */
	private void fillInColumnSinglePatientCase(StringBuilder errorString)
	{
		String subOne;
		try
		{
			subOne = thisLorratecApplication.getMandatoryProperty(SUB_LIST_EXAMS_ONE_PATIENT);
		}
		catch (LorratecProperties.NoSuchPropertyException nspe)
		{
			errorString.append(nspe.getMessage() + "\n");
			subOne = defaultSublistOnePatient;
		}
		subListOne = getPropertiesFromList(subOne, 1); 

		if (subListOne == null)
		{
			errorString.append(Language.translate("The details list for 'Exams one patient' contains incorrect values")+"\n");
		}

		// ***************************************************************************
		// the columns width
		// ***************************************************************************
		lastColumnWidthOne = null;
		// Both modes' cached widths are cleared here, including the several-patients one, before
		// either width property is read.
		lastColumnWidthSeveral = null;
		try
		{
			String widthOne = thisLorratecApplication.getMandatoryProperty(COLUMN_WIDTH_EXAMS_ONE_PATIENT);
			columnWidthOne = getIntArrayFromList(widthOne, ",");
		}
		catch (LorratecProperties.NoSuchPropertyException nspe)
		{
			errorString.append(nspe.getMessage() + "\n");
			columnWidthOne = new int[columnListOne.size()];
			for (int i = 0; i < columnWidthOne.length; i++)
				columnWidthOne[i] = 0;
		}

		if (columnWidthOne == null)
		{
			errorString.append(Language.translate("The columns list for 'Exams one patient' contains incorrect values")+"\n");
		}
		else if (columnListOne != null)
		{
			// Same pad-or-truncate rule as the several-patients widths, so the array length always
			// matches columnListOne when both parsed.
			if (columnListOne.size() != columnWidthOne.length)
			{
				int[] newValue = new int[columnListOne.size()];
				Arrays.fill(newValue, 0);
				for (int i = 0; i < columnWidthOne.length && i < newValue.length; i++)
				{
					newValue[i] = columnWidthOne[i];
				}
				columnWidthOne = newValue;
			}
		}
		if (multipleActionColumnManager != null && multipleActionColumnManager.isRegroupedColumnEnabled() && columnWidthOne != null)
		{
			// Overwrites the width of the trailing action column added in initFromConfigFile.
			columnWidthOne[columnWidthOne.length - 1] = multipleActionColumnManager.getColumnSize();
		}
	}
	
	/**
	 * Returns an empty path except in single-patient mode; otherwise one breadcrumb with a patient
	 * icon and an HTML label built from the patient's properties.
	 */
	public List<BreadcrumbElement> getSelectionPath(BrowserPatient p)
	{
		List<BreadcrumbElement> path = new ArrayList<BreadcrumbElement>();

		if (lastColumnMode != 1) // if not in a single patient case
			return path;

		// A null argument means the patient that fillFromElements recorded as the single parent.
		if (p == null)
			p = (BrowserPatient) singleParent;

		if ((p == null) || p.isGlobalDummy())
			return path;


		Patient patient = p.getPatient();

		boolean isVip = patient.getVipStatus();

		StringBuffer uniquePatient = new StringBuffer();
		try
		{
			int[] name = new int[] { 202 }; 
			uniquePatient.append("<html><b>");
			uniquePatient.append((String) patient.getPropertyValue(name, 0));
			uniquePatient.append("</b>");

			// For VIP patients the label stops after the bold name; identifying details are only
			// appended for others.
			if (!isVip)
			{
				uniquePatient.append(" (");

				uniquePatient.append(Language.translate("PID"));
				uniquePatient.append(": ");
				int[] id = new int[] { 100 };
				uniquePatient.append(patient.getPropertyValue(id, 0));

				if (patient.getBirthDate() != null)
				{
					uniquePatient.append(", ");
					uniquePatient.append(Language.translate("DOB"));
					uniquePatient.append(": ");
					int[] bd = new int[] { 200, 303};
					uniquePatient.append(patient.getPropertyValue(bd, 0));
				}

				if (StringUtils.isNotEmpty(patient.getBirthPlace()))
				{
					uniquePatient.append(", ");
					uniquePatient.append(Language.translate("BP"));
					uniquePatient.append(": ");
					int[] bp = new int[] { 206 };
					uniquePatient.append(patient.getPropertyValue(bp, 0));
				}

				// format: display issuer
				int[] global = new int[] { 100, 4982 };
				String globalValue = (String) patient.getPropertyValue(global, 0);
				// The issuer segment appears only when the global value is non-empty and an issuer
				// matches its OID; otherwise it is left out silently.
				if (StringUtils.isNotEmpty(globalValue))
				{
					int[] oid = new int[]{100, 4982, 4971, 4979};
					Issuer issuer = IssuerManager.getInstance().findIssuerFromOid((String)patient.getPropertyValue(oid, 0));
					if (issuer != null) {
						uniquePatient.append(", ").append(Issuer.displayedForGui(issuer)).append(": ").append(globalValue);
					}
				}

				uniquePatient.append(")");
			}
		}
		catch (Exception e)
		{
			// On any failure the label keeps whatever was appended so far and the breadcrumb is
			// still returned.
			LOGGER.error("TableModelExams2.getUniquePatient: {}", e.getMessage(), e); 
		}
		
		BreadcrumbElement bcel = new BreadcrumbElement(uniquePatient.toString()); 
		bcel.setIcon(ImageIconManager.getInstance().retrieveIconFromName("patient_16.png"));
		path.add(bcel);
		return path;
	}
	

	/**
	 * Returns false and clears the table for an empty selection, and true otherwise. The mode is 1
	 * when every entry is the same object as the first, and 2 as soon as a different one appears.
	 * For example [A, A] gives 1 and [A, B] gives 2. singleParent stays set to the first patient
	 * even in mode 2.
	 */
	public boolean fillFromElements(List<BrowserTableObject> bpatients)
	{
		if (bpatients.isEmpty()){
			clear();
			return false;
		}

		int currentMode = 1;
		this.singleParent = null;
		for (BrowserTableObject element2 : bpatients)
		{
			BrowserPatient patient = (BrowserPatient) element2;
			if (this.singleParent == null)
			{
				this.singleParent = patient;
			}
			else if (patient != this.singleParent)
			{
				currentMode = 2;
				break;
			}
		}
        
		// singleParent stays null only when no entry set it, and mode -1 is then passed on.
		if (this.singleParent == null)
			currentMode = -1;
		
		updateColumnMode(currentMode);
		
		List<BrowserExam> exams = new ArrayList<BrowserExam>();
		for (BrowserTableObject element2 : bpatients){
			BrowserPatient patient = (BrowserPatient) element2;
			for (BrowserExam exam : patient.getData()){
				exams.add(exam);
			}
		}
		
		List<BrowserExam> toRemove = new ArrayList<BrowserExam>();
		
		// Rows whose key matches none of the new exams are collected first and removed afterwards,
		// so the model is not changed while being iterated.
		for (BrowserExam browserExam : this.getObjects())
		{
			final String key = browserExam.getKey();
			if (!VectorUtilities.atLeastOne(exams, new Condition<BrowserExam>() {
				@Override
                public boolean test(BrowserExam object) {
					return object.getKey().equals(key);
                }
            })){
				toRemove.add(browserExam);
			}	
		}		
		
		for (BrowserExam browserExam : toRemove)
        {
			this.remove(browserExam);
        }
		
		// Ensures a global dummy row heads the model when it is empty or its first row is not one.
		if (this.isEmpty() || !this.getBrowserObjectAt(0).isGlobalDummy())
			this.put(new BrowserExamDummy());
		
		// Only exams whose key is new are added, so rows already present keep their existing
		// objects.
		for (BrowserExam exam : exams)
		{
			if (!this.containsKey(exam.getKey()))
			{
				// The multi-exam flag is true whenever the selection has more than one entry, even
				// if they are the same patient.
				if (bpatients.size() == 1){
					this.addExam(exam, false);
				}else{
					this.addExam(exam, true);
				}
			}
		}
		
		// Sorting precedes the change event so listeners see the final row order.
		this.sort();
		
		this.fireTableDataChanged();
		
		return true;
	}
	
	void addExam(BrowserExam exam, boolean forceMultiExam)
	{
		put(exam);
	}

	/**
	 * Fills result and elIds in parallel, with one entry each per element that has a header. Both
	 * stay empty when the exam is null or cannot be displayed, when the mode is neither 1 nor 2,
	 * or when that mode's detail list failed to parse.
	 */
	public void getSubListForExam(BrowserExam exam, List<String> result, List<String> elIds)
	{
		result.clear();
		elIds.clear();
		if (exam == null)
			return;

		if (!DMManager.canBeDisplayed(exam.getElements()))
			return;

		List subList = null;
		if (lastColumnMode == 1)
			subList = subListOne;
		else if (lastColumnMode == 2)
			subList = subListSeveral;

		if (subList == null)
			return;

		List elements = exam.getElements();

		if (elements == null)
			return;

		for (Object element : elements)
		{
			BrowserElement el = (BrowserElement) element;
			if (el == null)
				continue;

			basicElHeader bel = el.getElement();

			if (bel == null)
				continue;

			StringBuffer info = new StringBuffer();
			for (Object aSubList : subList)
			{
				try
				{
					// Each configured property yields one line; null values are skipped, so "a"
					// and "b" give "a\nb".
					String value = bel.getFormattedPropertyValue((int[]) aSubList, 0);
					if (value != null)
						info.append("\n").append(value);
				}
				catch (Exception e)
				{
					// A property that throws is dropped from the line and only reported when debug
					// logging is on.
					if (LOGGER.isDebugEnabled())
					{
						System_Out_Display.addSaveError("TableModelAllPatients.getSubListForPatientsAt: property [" + ArrayUtilities.intArrayToString((int[]) aSubList) + "]: error = " + e.toString());
					}
				}
			}
			// drop the leading line break, if any value was appended
			result.add(info.length() > 0 ? info.toString().substring(1) : "");
			elIds.add(bel.getId());
		}
	}

	
	public BrowserExam getBrowserExamAt(int row)
	{
		return getBrowserObjectAt(row);
	}
	
	public Vector getElementsAt(int row)
	{
		BrowserExam exam = getBrowserExamAt(row);
		// Null when no exam sits at that row.
		if (exam == null) return null;
		return exam.getBasicElHeaders();
	}

	public int getDataRowIDForExam(BrowserExam exam)
	{
		return getRow(exam);
	}
	

	/**
	 * Looks the exam up by the key built from the element's patient and the element; null when no
	 * row has that key.
	 */
	BrowserExam getExam(ElMM element)
	{
		Patient p = element.getPatient();
		
		String key = BrowserExam.getKey(p, element);
		if (containsKey(key)) return get(key);
		return null;
	}
	
	@Override
	public void updateElementLine(basicElHeader bel) {
		// The header must be an ElMM; when no row matches, the null exam is passed on as is.
		BrowserExam exam = getExam((ElMM) bel);
		fireObjectChanged(exam);
	}

	public void setColumnSizesIntoProperties(Collection<String> userParameters)
	{
		// Width values are written under the two width keys that the configuration listener
		// watches.
		super.setColumnSizesIntoProperties(COLUMN_WIDTH_EXAMS_ONE_PATIENT, COLUMN_WIDTH_EXAMS_SEVERAL_PATIENTS, userParameters);
	}
}

/*
 * Table model that turns loaded documents into one row per patient and reads its columns, sub-list
 * details, column widths and sort order from application properties. When any of the watched
 * properties changes, it reloads that configuration, resets the sort and re-sorts. fillFromDocMMs
 * builds patients through a BrowserPatientList, which getData reads back, and puts each patient
 * into the keyed row store. getSubListForPatient builds per-exam detail text for a patient. When a
 * DICOM study viewer opens, the first matching displayed element is marked as read.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.DicomStudyViewer;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class TableModelPatients extends BrowserTableModelHash<BrowserPatient> implements ViewerManager.ViewerListener
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public static final String COLUMN_SORT_ALL_PATIENTS	= "columnSortAllPatients";

	private static final String COLUMN_WIDTH_ALL_PATIENTS  = "columnWidthAllPatients";
	private static final String SUB_LIST				   = "subList";
	public static final String COLUMN_LIST                = "columnList";

	/**
	 * Fallback column list, used when the column-list property is missing or cannot be parsed.
	 */
	private static final String defaultColumnsSeveral	   =  "study.patient.name, study.patient.id, study.patient.birthdate.date, study.patientLastExamDate.dateTime";
	private static final String defaultSublistColumnsSeveral =  "study.examindex,study.modality,study.acquisitionDate.date";

	private BrowserPatientList patientList = new BrowserPatientList();

	public TableModelPatients()
	{
		// Set here because initFromConfigFile checks this manager to decide whether to add the
		// regrouped actions column.
		multipleActionColumnManager = new BrowserPatientMultipleActionsCellManager();

		// addViewer and removeViewer below are the callbacks this registration delivers.
		ViewerManager.addViewerListener(new ViewerManager.WeakViewerListener(this));

		PropertiesChangeListener listener =
				new PropertiesChangeListener(Arrays.asList(
						COLUMN_SORT_ALL_PATIENTS,
						COLUMN_WIDTH_ALL_PATIENTS,
						SUB_LIST,
						COLUMN_LIST,
						"browser.other.identifier.issuer.oid"));
		// The order matters: the configuration must be reloaded before sort presets and the column
		// mode are applied, and re-sorting comes last so rows use the new criteria.
		IEventListener eventListener = new IEventListener()
		{
			public void eventReceived(Event e)
			{
				initFromConfigFile();

				setSortCriteriaToPresets();

				updateColumnMode();

				reSort();
			}
		};

		listener.addEventListener(eventListener);
	}

	public void initFromConfigFile()
	{
		// Cleared during the rebuild and replaced by an empty vector only once every list has been
		// read.
		columnNames = null;
		String		s;
		String errorString = "";

		//============================ COLUMN LABEL/COLUMN SIZE

		try
		{
			s = thisLorratecApplication.getMandatoryProperty(COLUMN_LIST);
		}
		catch (LorratecProperties.NoSuchPropertyException e)
		{
			errorString		   += (e.getMessage() + "\n");
			s = defaultColumnsSeveral;
		}
		// getPropertiesFromList returns null for unparsable input, so bad values fall back to the
		// defaults. Problems are collected in errorString and reported together at the end.
		columnListSeveral = getPropertiesFromList(s, 1);
		if (columnListSeveral == null)
		{
			errorString		  += Language.translate("The columns list for 'all patients' contains incorrect values") + "\n";
			columnListSeveral = getPropertiesFromList(defaultColumnsSeveral, 1);
		}

		// The extra {1, 999} entry is a virtual last column that holds the regrouped actions
		// column, and its width is overwritten further down.
		if( multipleActionColumnManager!=null && multipleActionColumnManager.isRegroupedColumnEnabled() )
		{
			multipleActionColumnManager.cleanHiddenColumnsFromList( columnListOne );
			//on rajoute une colonne fictive, virtuelle pour recevoir la colonne particuliere
			columnListSeveral.add( new int[] { 1, 999 } );
		}

		try
		{
			s = thisLorratecApplication.getMandatoryProperty(SUB_LIST);
		}
		catch (LorratecProperties.NoSuchPropertyException e)
		{
			errorString			+= (e.getMessage() + "\n");
			s = defaultSublistColumnsSeveral;
		}
		// If this stays null, getSubListForPatient returns without producing any details.
		subListSeveral = getPropertiesFromList(s, 1);
		if (subListSeveral == null)
		{
			errorString		   += Language.translate("The details list for 'all patients' contains incorrect values") + "\n";
		}

		lastColumnWidthOne		= null;
		lastColumnWidthSeveral	= null;

		s = thisLorratecApplication.getProperties(COLUMN_WIDTH_ALL_PATIENTS);
		// With no stored widths, each column starts with width 0.
		if (s == null || s.isEmpty())
		{
			columnWidthSeveral = new int[columnListSeveral.size()];
			for (int i = 0; i < columnWidthSeveral.length; i++)
			{
				columnWidthSeveral[i] = 0;
			}
		}
		else
		{
			columnWidthSeveral = getIntArrayFromList(s, ",");
		}
		if (columnWidthSeveral == null)
		{
			errorString		  += Language.translate("The columns width for 'all patients' contains incorrect values") + "\n";
			columnWidthSeveral = new int[columnListSeveral.size()];
		}
		else if (columnListSeveral != null && columnListSeveral.size() != columnWidthSeveral.length)
		{
			//on ajuste artificiellement ici la taille par defaut dans le cas ou la preference utilisateur utilise une ancienne version des colonnes
			int[] columnWidthSeveralNew = new int[columnListSeveral.size()];
			// Stored widths from an older column layout are resized to the current column count.
			// Widths are copied by position, extra slots get 0 and surplus values are dropped. For
			// example, 4 columns with stored "120,80,60" give {120,80,60,0}.
			for (int i = 0; i < columnWidthSeveralNew.length; i++)
			{
				if( i < columnWidthSeveral.length )
					columnWidthSeveralNew[i] = columnWidthSeveral[i];
				else
					columnWidthSeveralNew[i] = 0;
			}
			columnWidthSeveral = columnWidthSeveralNew;
		}

		if( multipleActionColumnManager!=null && multipleActionColumnManager.isRegroupedColumnEnabled() )
		{
			// Relies on the virtual column added above being the last entry.
			columnWidthSeveral[columnWidthSeveral.length-1] = multipleActionColumnManager.getColumnSize();
		}

		s = thisLorratecApplication.getProperties(COLUMN_SORT_ALL_PATIENTS);
		if (s == null || s.isEmpty())
		{
			sortColumnSeveral = null;
		}
		else
		{
			// Each stored entry is a 1-based column number whose sign gives the direction: n means
			// ascending on column n-1, and -n means descending on column n-1. For example, "2,-1"
			// gives columns {1,0} with directions {true,false}. Columns past the end are reset to
			// 0.
			sortColumnSeveral = getIntArrayFromList(s, ",");
			if (sortColumnSeveral != null)
			{
				sortDirectionSeveral = new boolean[sortColumnSeveral.length];
				for (int i = 0; i < sortColumnSeveral.length; i++)
				{
					if (sortColumnSeveral[i] < 0)
					{
						sortDirectionSeveral[i] = false;
						sortColumnSeveral[i] = -sortColumnSeveral[i] - 1;
					}
					else
					{
						sortDirectionSeveral[i] = true;
						sortColumnSeveral[i]--;
					}
					if (sortColumnSeveral[i] >= columnListSeveral.size())
					{
						sortColumnSeveral[i] = 0;
					}
				}
			}
			else
			{
				errorString	  += Language.translate("The columns sort order for 'all patients' contains incorrect values") + "\n";
			}
		}
		// Default when nothing usable is stored: sort ascending on the first column.
		if (sortColumnSeveral == null)
		{
			sortColumnSeveral = new int[1];
			sortColumnSeveral[0] = 0;
			sortDirectionSeveral = new boolean[1];
			sortDirectionSeveral[0] = true;
		}

		// All problems found above are logged and shown in a single error dialog.
		if (!errorString.isEmpty())
		{
			LOGGER.error("TableModelAllPatients.initFromConfigFile: " + errorString);
			LorratecDialog.dialog(
					Language.translate("Configuration error"),
					Language.translate("There is an error in your configuration.") + ":\n" + errorString +
							Language.translate("Your application could become unstable if you don't correct this."),
					Language.translate("OK"), null, (JFrame) ViewerManager.getReferenceBrowser(), LorratecDialog.ICON_ERROR);
		}

		columnNames = new Vector<>();
	}

	/**
	 * Adds the patients built from the given documents to those displayed (a caller that replaces
	 * them calls clear() first, as updateTablesWhenModelChanges does). The current
	 * selection is saved first and restored after sorting, so the same patients stay selected even
	 * if their rows move. Returns false only when docmms is null.
	 */
	public boolean fillFromDocMMs(List docmms, Hashtable filter)
	{
		if (docmms == null)
		{
			return false;
		}

		updateColumnMode(2);

		LorratecBrowserAbstractTableModel.SelectionState selectionState = getSelectionState();

		// patientList keeps the built patients for getData, and each one is then added to the
		// keyed rows.
		patientList.fillFromDocMMs(docmms, filter);

		for (BrowserPatient patient : patientList.getData())
		{
			this.addPatient(patient);
		}

		sort();

		fireTableDataChanged();

		// The selection is restored after sort and fireTableDataChanged, so it follows the
		// patients to their new rows.
		restoreSelection(selectionState);

		restoreRowSelection();

		return true;
	}

	public List<BrowserPatient> getData()
	{
		return patientList.getData();
	}

	private boolean addPatient(BrowserPatient browserPatient)
	{
		// The first patient added to an empty model is preceded by a BrowserPatientDummy row.
		if (getRowCount() == 0)
		{
			put(new BrowserPatientDummy());
		}

		// When the MPID key is in use, patients go through putBrowserPatient instead of a plain
		// put.
		if (lorratec.db.Patient.usedMPIDKey())
		{
			putBrowserPatient(browserPatient);
		}
		else
		{
			put(browserPatient);
		}

		return true;
	}

	public void getSubListForPatient(BrowserPatient patient,
									 List<String> result,
									 List<BrowserExam> resExams)
	{
		// With a null output list or no sub-list configuration, the lists are returned unchanged.
		// A null patient, or one with nothing displayable, leaves them cleared.
		if (result == null || resExams == null)
		{
			return;
		}
		if (subListSeveral == null)
		{
			return;
		}
		result.clear();
		resExams.clear();

		if (patient == null)
		{
			return;
		}

		//pas de details si ni document lisible
		if (!DMManager.getBrowserDMManager().canBeDisplayed(patient.getElements()))
		{
			return;
		}

		Vector<BrowserElement> elements;
		for (BrowserExam exam : patient.getData())
		{
			if (exam == null)
			{
				continue;
			}

			elements = exam.getElements();

			if (elements == null)
			{
				continue;
			}
			// Builds one string per exam. For each sub-list property, the distinct non-empty
			// values found across the exam's elements are joined with commas, and the properties
			// are then joined with newlines. For example, modalities CT, CT and MR give "CT,MR".
			if (!elements.isEmpty())
			{
				// put a \n in the middle
				Vector<String> examValues = new Vector<>();
				basicElHeader elementHeader;
				String		  value;

				for (int j = 0; j < subListSeveral.size(); j++)
				{
					List<String> values = new ArrayList<>();
					for (BrowserElement element : elements)
					{
						if (element == null)
						{
							continue;
						}

						elementHeader = element.getElement();

						try
						{
							value = elementHeader.getFormattedPropertyValue(subListSeveral.elementAt(j), 0);
							if (value != null && !value.isEmpty())
							{
								VectorUtilities.addElementUnique(values, value);
							}
						}
						catch (Exception e)
						{
							// A property that fails to format is skipped for that element and is
							// only logged at debug level.
							if (LOGGER.isDebugEnabled())
							{
								LOGGER.debug("TableModelAllPatients.getSubListForPatientsAt: property ["
								             + ArrayUtilities.intArrayToString(subListSeveral.elementAt(j))
								             + "]: error = " + e.toString());
							}
						}

					}

					String elementsValue = StringUtilities.concatenateStrings(values, ",");
					if( !elementsValue.isEmpty() )
						examValues.add( elementsValue );
				}

				result.add(StringUtilities.concatenateStrings(examValues, "\n"));
			}

			// Every non-null exam with a non-null element vector is added here, while result only
			// gets an entry for exams whose vector is non-empty.
			resExams.add(exam);
		}
	}

	/**
	 * Récupère le Patient de la ligne row
	 * @param row Id de la ligne
	 * @return patient Le patient de la ligne, ou null
	 */
	public Patient getPatientAt(int row)
	{
		BrowserPatient patient = getBrowserPatientAt(row);

		if (patient == null)
		{
			return null;
		}
		return patient.getPatient();
	}

	/**
	 * Récupère le BrowserPatient de la ligne row
	 * @param row Id de la ligne
	 * @return patient Le BrowserPatient de la ligne
	 */
	public BrowserPatient getBrowserPatientAt(int row)
	{
		return getBrowserObjectAt(row);
	}

	public static Vector getElementsOf(BrowserPatient patient)
	{
		// Returns null for a missing patient or the global dummy. Otherwise it returns each
		// element's header in element order.
		if (patient == null || patient.isGlobalDummy())
		{
			return null;
		}
		Vector result = new Vector();
		Vector elements = patient.getElements();
		int i;
		for (i = 0; i < elements.size(); i++)
		{
			BrowserElement el = (BrowserElement) elements.elementAt(i);
			basicElHeader bel = el.getElement();
			result.addElement(bel);
		}
		return result;
	}

	public Vector getElementsAt(int row)
	{
		BrowserPatient patient = getBrowserPatientAt(row);
		return getElementsOf(patient);
	}

	public Vector getElementsOf(Patient p)
	{
		if (p == null)
		{
			return null;
		}
		// This BrowserPatient is built only to compute the lookup key.
		BrowserPatient patient = new BrowserPatient(p);
		if (this.containsKey(patient.getKey()))
		{
			patient = this.get(patient.getKey());
			return getElementsOf(patient);
		}
		else
		{
			return null;
		}
	}

	private int getDataRowIDForPatient(Patient patient)
	{
		BrowserPatient browserPatient = this.get( BrowserPatient.getKey(patient)) ;
		return getRow(browserPatient);
	}

	public void selectPatientRow(Patient patient)
	{
		int row = getDataRowIDForPatient(patient);

		// The row is selected only when the patient maps to a valid row index.
		if( row >= 0 )
		{
			// Clearing first leaves exactly this one row selected.
			ListSelectionModel select = theTable.getSelectionModel();
			select.clearSelection();
			select.addSelectionInterval(row,row);
		}
	}

	public BrowserPatient getPatient(ElMM element)
	{
		Patient p = element.getPatient();
		return getPatient(p);
	}

	public BrowserPatient getPatient(Patient patient)
	{
		if (patient != null)
		{
			String key = BrowserPatient.getKey(patient);
			if (this.containsKey(key))
			{
				return this.get(key);
			}
		}
		return null;
	}

	public void updateElementLine(basicElHeader bel)
	{
		if (bel == null)
		{
			return;
		}

		String key = BrowserPatient.getKey(bel.getPatient());

		// Only a patient already in the table has its row refreshed.
		BrowserPatient browserPatient = this.get( key );
		if (browserPatient != null)
		{
			fireObjectChanged(browserPatient);
		}
	}

	public void setColumnSizesIntoProperties(Collection<String> userParameters)
	{
		// Saves the widths under the same key that initFromConfigFile reads them back from.
		super.setColumnSizesIntoProperties(null, COLUMN_WIDTH_ALL_PATIENTS, userParameters);
	}
	//=========================== clear (overriden)

	public void clear()
	{
		// Both stores are cleared, because getData reads from patientList and not from the keyed
		// rows.
		super.clear();
		patientList.clear();
	}


	@Override
	public void removeViewer(Viewer v)
	{}


	//============================== addviewer
	@Override
	public void addViewer(Viewer v)
	{
		// marque comme lu le premier element du viewer trouve dans la liste des patients

		if (v instanceof DicomStudyViewer)
		{
			// Scans every displayed patient and exam for the viewer's elements. The first match is
			// marked as read and the method returns. A document with a null element vector ends
			// the whole scan.
			List<DocMM> concernedDocuments = v.getConcernedDocuments();
			for (DocMM docMM : concernedDocuments)
			{
				if (docMM.getElementsVector() == null)
					return;
				for (basicElHeader header : docMM.getElementsVector())
				{
					// Builds the same key the exams use to store their elements, so
					// browserExam.get can find it.
					String key = new BrowserElement(docMM, header).getKey();

					for (BrowserPatient browserPatient : getData())
					{
						for (BrowserExam browserExam : browserPatient.getData())
						{
							BrowserElement browserElement = browserExam.get(key);
							if (browserElement != null)
							{
								browserElement.setReadStatus(true);
								return;
							}
						}
					}


				}

			}

		}

	}

}

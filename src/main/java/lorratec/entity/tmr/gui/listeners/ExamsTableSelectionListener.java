/*
 * Keeps the panels around the exams table in step with its selection. After each settled change,
 * it drops row 0 from multi-row selections. It then fills the exam details table for the lead
 * row's exam, shows that exam's labels and notes, and updates the info line. Finally it
 * re-evaluates enabled actions and passes the selected elements to the search GUI, whether or not
 * anything is selected.
 */
package lorratec.entity.tmr.gui.listeners;

import java.util.List;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserExamDummy;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;

public class ExamsTableSelectionListener implements ListSelectionListener
{

	private final BorneGUI borneGUI;

	public ExamsTableSelectionListener(BorneGUI borneGUI)
	{
		this.borneGUI = borneGUI;
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Changes still in progress, such as a drag, are skipped so the panels refresh once the
		// selection settles.
		if (e.getValueIsAdjusting())
		{
			return;
		}

		// Row 0 is removed only when several rows are selected and the first of them is row 0, so
		// rows 0, 2 and 3 become rows 2 and 3.
		if (borneGUI.getExamsTable().getSelectedRows().length > 1 && borneGUI.getExamsTable().getSelectedRows()[0] == 0)
			borneGUI.getExamsTable().getSelectionModel().removeSelectionInterval(0, 0);

		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if (!lsm.isSelectionEmpty())
		{
			// fill list for details
			int selectedRow = lsm.getLeadSelectionIndex();
			List<String> subList = new Vector<String>();
			List<String> correspElIds = new Vector<String>();
			BrowserExam browserExam = borneGUI.getExamsTableModel().getBrowserExamAt(selectedRow);
			// The model fills the two empty lists side by side, giving the detail entries and
			// their element ids, which fillData then shows together.
			borneGUI.getExamsTableModel().getSubListForExam(browserExam, subList, correspElIds);
			borneGUI.getExamsDetailsTableModel().fillData(subList, correspElIds);
			borneGUI.getExamsDetailsTable().getSelectionModel().clearSelection();

			// Set labels
			if (browserExam != null)
			{
				List<BrowserElement> selectedBrowserElements = browserExam.getElements();
				List<DocMM> selectedDocs = VectorUtilities.collect(selectedBrowserElements, new Operation<BrowserElement, DocMM>()
				{
					@Override
					public DocMM perform(BrowserElement object)
					{
						return object.getDoc();
					}
				});
				borneGUI.getExamsLabelList().displayLabelsForDocs(selectedDocs);
			}
			else
			{
				borneGUI.getExamsLabelList().displayLabelsForDoc(null);
			}

			// Set note
			if (browserExam instanceof BrowserExamDummy)
			{
				borneGUI.getStudyNotesListing().setAvailableNotes((BrowserElement) null);
			}
			else
			{
				borneGUI.getStudyNotesListing().setAvailableNotes(browserExam);
			}

			borneGUI.updateInfoLineAccordingToPanel(BrowserTab.EXAMS.getValue());
		}
		else
		{
			borneGUI.getStudyNotesListing().setAvailableNotes((BrowserElement) null);
		}
		borneGUI.getActions().reevaluateEnabledActions();
		borneGUI.getSearchGui().onDocumentSelectionChanged(borneGUI.getSelectedBrowserElements());
	}
}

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
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;

/**
 * Keeps the patient details table, label list, info line and actions in step with the patients
 * table selection.
 */
public class PatientsTableSelectionListener implements ListSelectionListener {

  private final BorneGUI borneGUI;

  public PatientsTableSelectionListener(final BorneGUI borneGUI) {
    this.borneGUI = borneGUI;
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  @Override
  public void valueChanged(final ListSelectionEvent e) {

    // Only the final event of a drag or shift-extend is handled, so the detail tables are filled
    // once per gesture.
    if (e.getValueIsAdjusting()) {
      return;
    }
    // On interdit la selection de la premiere ligne
    if (borneGUI.getPatientsTable().getSelectedRows().length > 1
        && borneGUI.getPatientsTable().getSelectedRows()[0] == 0) {
      // Row 0 is kept out of a multi-row selection; a single selection of row 0 is still allowed.
      borneGUI.getPatientsTable().getSelectionModel().removeSelectionInterval(0, 0);
    }

    // On reinitialise la selection des examens
    if (borneGUI.getLastTabSelected() == BrowserTab.PATIENTS.getValue()) {
      // Only when the patients tab was the last one shown, so switching tabs does not wipe an exam
      // selection made elsewhere.
      borneGUI.getExamsTableSelectionModel().clearSelection();
      borneGUI.getExamsTableModel().selectDummyAll();
    }

    final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
    if (!lsm.isSelectionEmpty()) {
      // Find out which ligne is selected.
      final int selectedRow = lsm.getLeadSelectionIndex();
      final List<String> subList = new Vector<String>();
      final List<BrowserExam> correspExams = new Vector<BrowserExam>();
      // The lead index is the row last clicked, not the first selected, so with several rows the
      // details follow the latest click.
      final BrowserPatient browserPatient = borneGUI.getPatientsTableModel().getBrowserPatientAt(selectedRow);
      // subList and correspExams are filled as output parameters by the model call.
      borneGUI.getPatientsTableModel().getSubListForPatient(browserPatient, subList, correspExams);

      // On alimente le model de la liste des examens
      borneGUI.getPatientsDetailsTableModel().fillData(subList, correspExams);
      // On efface la selection de la liste des examens
      borneGUI.getPatientsDetailsTable().getSelectionModel().clearSelection();

      // A null patient means no documents, so labels are shown for none instead of the previous
      // patient's.
      if (browserPatient != null) {
        // on recupere la liste des documents selectionnes
        final List<BrowserElement> selectedBrowserElements = browserPatient.getElements();
        final List<DocMM> selectedDocs =
            VectorUtilities.collect(selectedBrowserElements, new Operation<BrowserElement, DocMM>() {

              @Override
              public DocMM perform(final BrowserElement object) {
                return object.getDoc();
              }
            });

        // on repercute les labels sur l'ensemble des documents par les tables de documents
        borneGUI.getPatientLabelList().displayLabelsForDocs(selectedDocs);
      } else {
        // on affiche les labels sur aucun document
        borneGUI.getPatientLabelList().displayLabelsForDoc(null);
      }

      // Update la barre d'informations en bas
      borneGUI.updateInfoLineAccordingToPanel(BrowserTab.PATIENTS.getValue());

    }

    // Mise a jour des actions
    borneGUI.getActions().reevaluateEnabledActions();

    // Runs even when the selection is empty, so the search panel also hears about a cleared
    // selection.
    borneGUI.getSearchGui().onDocumentSelectionChanged(borneGUI.getSelectedBrowserElements());
  }

}

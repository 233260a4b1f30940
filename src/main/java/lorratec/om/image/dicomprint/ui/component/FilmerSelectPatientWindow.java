/*
 * Asks the user which patient, and which of that patient's studies, should receive a filmer's
 * images when they come from several patients. The dialog holds two combo boxes in a vertical
 * stack. The patient combo reads the dialog's patient list through one shared list model. Each
 * patient change builds a new study model that keeps only the studies whose primary id matches
 * that patient. Selecting a patient fires the item listener, which swaps in the new study model.
 * OK is accepted only when a study is selected, and callers read it with getSelectedStudy.
 */
package lorratec.om.image.dicomprint.ui.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataListener;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.db.ElMM.StudyIdentifier;
import lorratec.db.Patient;
import lorratec.util.DateUtilities;
import lorratec.util.Language;

public class FilmerSelectPatientWindow extends AbstractOkCancelDialog {
	private JComboBox patientsCombo;

	private JComboBox studiesCombo;

	private JPanel studiesPanel;

	private JPanel patientsPanel;

    /**
     * Full patient list for the first combo; when it holds exactly one patient, the patient panel
     * is hidden.
     */
    private List<Patient> patients;

    /**
     * Every study passed in, across all patients; each study model filters this list by primary
     * id.
     */
    private List<StudyIdentifier> studies;
    
    /**
     * The single list model behind the patient combo model; it holds the listeners the combo
     * registers and fires their change events.
     */
    private PatientsListModelAdapter listPatientsModel = new PatientsListModelAdapter();
    
    private ItemListener patientListener;

    /**
     * Only stores the lists; the components are built in initDialog, which reads both of them.
     */
    public FilmerSelectPatientWindow(Frame owner, List<Patient> patients, List<StudyIdentifier> studies) {
        super(owner, Language.translate("Patient /Study selection"));
        this.patients = patients;
        this.studies = studies;
    }

    /**
     * Description: initialize dialog
     */
    @Override
    protected void initDialog() {
        super.initDialog();
        super.getMainPanel().setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // The main panel becomes a vertical box, so the patient panel sits above the study panel
        // in the order they are added; the BorderLayout constraints passed to add have no effect
        // under BoxLayout.
        BoxLayout layout = new BoxLayout(super.getMainPanel(), BoxLayout.Y_AXIS);
        super.getMainPanel().setLayout(layout);

        // set patiens panel
        patientsPanel = new JPanel();
        BoxLayout patientsLayout = new BoxLayout(patientsPanel, BoxLayout.Y_AXIS);
        patientsPanel.setLayout(patientsLayout);

        JPanel messagePanel = new JPanel();
        messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        FlowLayout messageLayout = new FlowLayout(FlowLayout.LEFT);
        messagePanel.setLayout(messageLayout);
        // The translated message has a {0} placeholder that is filled with a line break, and the
        // html wrapper lets the JLabel show it on two lines.
        JLabel messageLabel = new JLabel("<html>" + Language.translateMessage("This filmer contains images from different patients. {0} On behalf of which patient do you want to send the images to ?", "<br/>") + "</html>");
        messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
        messagePanel.add(messageLabel);
        patientsPanel.add(messagePanel, BorderLayout.NORTH);
               
        ComboBoxModel patientsModel = getPatientComboBoxModel();
		patientsCombo = new JComboBox(patientsModel);
		patientsCombo.setRenderer(getPatientCellRenderer());
		// when patient changes, update the studies combo
		patientListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
    			onPatientChanged();
            }
        };
		patientsCombo.addItemListener(patientListener);
		
        patientsPanel.add(patientsCombo, BorderLayout.SOUTH);
        // With one patient there is nothing to choose, so the panel is hidden, but the combo still
        // supplies that patient as the default for the study model.
        if (patients.size() == 1) {
        	patientsPanel.setVisible(false);
        }
        super.getMainPanel().add(patientsPanel, BorderLayout.NORTH);


        // set studies panel
        studiesPanel = new JPanel();
        studiesPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        BoxLayout studiesLayout = new BoxLayout(studiesPanel, BoxLayout.Y_AXIS);
        studiesPanel.setLayout(studiesLayout);

        JPanel studiesMessagePanel = new JPanel();
        studiesMessagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        FlowLayout studiesMessageLayout = new FlowLayout(FlowLayout.LEFT);
        studiesMessagePanel.setLayout(studiesMessageLayout);
        JLabel studiesMessageLabel = new JLabel(Language.translate("Select the study to send the images to"));
        studiesMessageLabel.setHorizontalAlignment(SwingConstants.LEFT);
        studiesMessagePanel.add(studiesMessageLabel);
        studiesPanel.add(studiesMessagePanel, BorderLayout.NORTH);
        
        // This first study model is replaced by the onPatientChanged call below. That call needs
        // both combos, so it runs only after studiesCombo exists.
        ComboBoxModel studiesModel = getStudyComboBoxModel((Patient)patientsCombo.getModel().getSelectedItem());
		studiesCombo = new JComboBox(studiesModel);
		studiesCombo.setRenderer(getStudyCellRenderer());
        studiesPanel.add(studiesCombo, BorderLayout.SOUTH);
        super.getMainPanel().add(studiesPanel, BorderLayout.SOUTH);

        // initialize the studies list
        onPatientChanged();

        pack();
    }

    // creates a new list cell renderer for the patient combo
    private ListCellRenderer getPatientCellRenderer() {
        return new PatientCellRenderer();
    }

    // creates a new list model for the patient list
    private ComboBoxModel getPatientComboBoxModel() {
        return new PatientsComboBoxModelAdapter();
    }

    // creates a new list cell renderer for the study combo
    private ListCellRenderer getStudyCellRenderer() {
        return new StudyCellRenderer();
    }

    // creates a new list model for the study lis
    private ComboBoxModel getStudyComboBoxModel(Patient patient) {
        return new StudiesComboBoxModelAdapter(patient);
    }
    
    // notify current patient has changed
    private void onPatientChanged() {
        // Reads the patient through the model, which falls back to the first patient when none is
        // chosen yet, so the study list is filled on first display.
        Patient patient = (Patient)patientsCombo.getModel().getSelectedItem();
    	// A new model is built on each change instead of updating the old one; JComboBox.setModel
    	// moves the combo's own listener to the new model.
    	studiesCombo.setModel(getStudyComboBoxModel(patient));
    	studiesCombo.setSelectedItem(0);
    }
    
    // returns the selected study
    public StudyIdentifier getSelectedStudy() {
    	return (StudyIdentifier) studiesCombo.getModel().getSelectedItem();
    }

    // list cell renderer for the patient list
    private static class PatientCellRenderer extends DefaultListCellRenderer {

		/**
		 * Shows a patient as its formatted name; other non-null values fall back to toString, and
		 * a null value passes on as null text.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String s = null;

			if (!(value instanceof Patient)) {
				if (value != null) {
					s = value.toString();
				}
			} else {
				Patient patient = (Patient) value;
				s = (patient != null ? patient.getFormattedName() : "");
			}

			return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

    // list model for the patient list, containing patients
    private class PatientsListModelAdapter extends AbstractListModel {
        public PatientsListModelAdapter() {
        }

        public Object getElementAt(int index) {
            if (index >= patients.size()) {
                return null;
            }
            return patients.get(index);
        }

        public int getSize() {
            return patients.size();
        }
        
        public void modelChanged() {
            // Signals that the whole range may have changed. JComboBox listens for this and, if
            // the selected item differs from the one it last saw, fires item events that reach
            // onPatientChanged.
            fireContentsChanged(this, 0, getSize());
        }	
    }
    
    // combo box model for the patients list
    private class PatientsComboBoxModelAdapter implements ComboBoxModel {
    	Object selectedItem = null;
    	
        public Object getSelectedItem() {
        	// The first patient becomes the selection on the first read when nothing has been
        	// chosen; with an empty list the result stays null.
        	if (selectedItem == null && listPatientsModel.getSize() > 0) { 
        		selectedItem = listPatientsModel.getElementAt(0);
        	}
            return selectedItem;
        }

        public void setSelectedItem(Object item) {
        	selectedItem = item;
        	// Firing a change here lets the combo notice the new selection and notify the item
        	// listener.
        	listPatientsModel.modelChanged();
        }

        public void addListDataListener(ListDataListener listener) {
            listPatientsModel.addListDataListener(listener);
            
        }

        public Object getElementAt(int index) {
            return listPatientsModel.getElementAt(index);
        }

        public int getSize() {
            return listPatientsModel.getSize();  
        }

        public void removeListDataListener(ListDataListener listener) {
            listPatientsModel.removeListDataListener(listener);
        }
    }
    
    // list cell renderer for the study list
    private static class StudyCellRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String s = null;

			if (!(value instanceof StudyIdentifier)) {
				if (value != null) {
					s = value.toString();
				}
			} else {
				StudyIdentifier study = (StudyIdentifier) value;
				// A study reads as its exam index, then a space, then its acquisition date and
				// time in the standard format.
				s = (study != null ? study.getExamIndex() + " " + DateUtilities.calendarToStandardDateAndTimeFormat(study.getAcqDate()) : "");
			}

			return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

    // list model for the study list
    private class StudiesListModelAdapter extends AbstractListModel {
    	private List<StudyIdentifier> dicomStudies = new ArrayList<StudyIdentifier>();

        public StudiesListModelAdapter(Patient patient) {
        	dicomStudies = new ArrayList();
        	if (patient != null) {
            	for (StudyIdentifier study : studies) {
            		// Matches on primary id and skips studies without one. For example, for a
            		// patient whose primary identifier is P1 and studies with ids P1, P2 and none,
            		// only the first study is kept. A null patient leaves the list empty.
            		if (study.getPrimaryId() != null && study.getPrimaryId().equals(patient.getPrimaryIdentifier())) {
            			dicomStudies.add(study);
            		}
            	}
        	}
        }

        public Object getElementAt(int index) {
            if (index >= dicomStudies.size()) {
                return null;
            }
            return dicomStudies.get(index);
        }

        public int getSize() {
            return dicomStudies.size();
        }
        
        public void modelChanged() {
            fireContentsChanged(this, 0, getSize());
        }	
    }

    // combo box model for the study list
    private class StudiesComboBoxModelAdapter implements ComboBoxModel {
    	Object selectedItem = null;
        private StudiesListModelAdapter listStudiesModel;
    	
    	public StudiesComboBoxModelAdapter(Patient patient) {
            listStudiesModel = new StudiesListModelAdapter(patient);
    	}
    	
        public Object getSelectedItem() {
        	if (selectedItem == null && listStudiesModel.getSize() > 0) { 
        		selectedItem = listStudiesModel.getElementAt(0);
        	}
            return selectedItem;
        }

        public void setSelectedItem(Object item) {
        	selectedItem = item;
        	listStudiesModel.modelChanged();
        }

        public void addListDataListener(ListDataListener listener) {
            listStudiesModel.addListDataListener(listener);
            
        }

        public Object getElementAt(int index) {
            return listStudiesModel.getElementAt(index);
        }

        public int getSize() {
            return listStudiesModel.getSize();  
        }

        public void removeListDataListener(ListDataListener listener) {
            listStudiesModel.removeListDataListener(listener);
        }
    }
    
	@Override
	protected boolean validateInput() throws Exception {
		// OK is accepted only when getSelectedStudy returns a non-null study.
		return getSelectedStudy() != null;
	}
	
}

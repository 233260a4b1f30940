/*
 * Collects a 3D position in a form dialog with three numeric fields, read either as a patient
 * position in millimetres or as a volume position in pixels, depending on the selected radio
 * button. initDialog builds the form and fills the fields from the current patient position.
 * validateInput turns the fields into one of the two position objects when the user confirms.
 * Callers then check isPatientPosition to pick which getter to read. setPatientPosition can be
 * called before or after the form is built.
 */
package telvetro.om.image.mpr.dialog;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lorratec.awt.AbstractFormDialog;
import lorratec.awt.WholeNumberField;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;

public class PatientCoordinatesDialog extends AbstractFormDialog {
    /**
     * Starts at the origin so initDialog has a value to show when no position was set beforehand.
     */
    private PatientPosition3D patientPosition = new PatientPosition3D(0.0, 0.0, 0.0);
    /**
     * Stays null until validateInput runs with the volume button selected; isPatientPosition
     * depends on that null.
     */
    private PixelPosition3D volumePosition = null;

    private WholeNumberField xField = new WholeNumberField(5);
    private WholeNumberField yField = new WholeNumberField(5);
    private WholeNumberField zField = new WholeNumberField(5);

    private JRadioButton patientCoordinateButton;
    private JRadioButton volumeCoordinateButton;

    public PatientCoordinatesDialog(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, Language.translate("Enter patient coordinates"));
    }

    @Override
    protected void initDialog() {
        super.initDialog();

        patientCoordinateButton = new JRadioButton(Language.translate("Position within patient (mm)"));
        volumeCoordinateButton = new JRadioButton(Language.translate("Position within the volume (pixels)"));
        ButtonGroup coordinatesButtonGroup = new ButtonGroup();
        coordinatesButtonGroup.add(patientCoordinateButton);
        coordinatesButtonGroup.add(volumeCoordinateButton);
        // Patient coordinates are the default, so outside dev mode, where the buttons are hidden,
        // input is always read as a patient position.
        patientCoordinateButton.setSelected(true);

        // The choice between patient and volume coordinates is only offered in dev mode
        JPanel coordinatesPanel = new JPanel();
        coordinatesPanel.add(patientCoordinateButton);
        coordinatesPanel.add(volumeCoordinateButton);
        coordinatesPanel.setVisible(thisLorratecApplication.isDevModeEnabled());
        // An empty label pairs with the radio panel so it takes a label and value row like the X,
        // Y and Z fields.
        addLabel(new JLabel(""));
        addValue(coordinatesPanel);

        // Lets the fields accept numbers with decimals, such as the ones setPatientPosition
        // writes.
        xField.setDoubleAllowed(true);
        yField.setDoubleAllowed(true);
        zField.setDoubleAllowed(true);
        addLabel(new JLabel("X="));
        addValue(xField);
        addLabel(new JLabel("Y="));
        addValue(yField);
        addLabel(new JLabel("Z="));
        addValue(zField);

        // Copies the stored position into the fields once they exist in the form.
        setPatientPosition(patientPosition);
    }

    @Override
    protected boolean validateInput() throws Exception {
        // Each confirm replaces only one of the two positions; the other keeps whatever value it
        // held before.
        if (patientCoordinateButton.isSelected()) {
            patientPosition = new PatientPosition3D(
                    xField.getDoubleValue(),
                    yField.getDoubleValue(),
                    zField.getDoubleValue());
        } else {
            volumePosition = new PixelPosition3D(
                    xField.getDoubleValue(),
                    yField.getDoubleValue(),
                    zField.getDoubleValue());
        }
        return true;
    }

    public PatientPosition3D getPatientPosition() {
        return patientPosition;
    }

    /**
     * True until validateInput has once stored a volume position.
     */
    public boolean isPatientPosition() {
        return volumePosition == null;
    }

    public PixelPosition3D getVolumePosition() {
        return volumePosition;
    }

    public void setPatientPosition(PatientPosition3D patientPosition) {
        this.patientPosition = patientPosition;
        // Each null check lets this run without touching the form while a field is not yet
        // assigned, which holds during superclass construction before field initializers run.
        if (xField != null) {
            xField.setText(StringUtilities.formatNumber(patientPosition.getX(), 1));
        }
        if (yField != null) {
            yField.setText(StringUtilities.formatNumber(patientPosition.getY(), 1));
        }
        if (zField != null) {
            zField.setText(StringUtilities.formatNumber(patientPosition.getZ(), 1));
        }
    }
}

/*
 * Dialog that edits a study's SUV inputs: patient weight and injected dose when the study's
 * computer is an SUVComputerBQML, and the SUV sphere radius in every case. The constructor
 * captures the study, its SUV parameters and its computer, then lays out the grid. fillTheGUI must
 * be called next to copy the current values into the fields. validateInput parses the fields back,
 * pushes them into the computer and parameters, and recomputes the SUV data. It returns false if
 * any parse or computation throws.
 */
package lorratec.om.image.suv.actions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;

import lorratec.awt.AbstractDialogOld;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.suv.SUVParameters;
import lorratec.om.image.suv.computer.SUVComputer;
import lorratec.om.image.suv.computer.SUVComputerBQML;
import lorratec.util.Language;

/**
 * This class is the editor of the SUV param
 */
public class SUVFactorEditor extends AbstractDialogOld {

    private static final long serialVersionUID = 8691341767705949275L;
    private static final Logger LOGGER = LoggerFactory.getInstance()
        .getLogger(LoggerCategory.TM_MEASURE);

    private dicomStudy dicoMStudy = null;
    private SUVParameters suvParams = null;
    private SUVComputer suvComputer = null;

    private JTextField patientWeight = new JTextField();
    private JTextField injectedDose = new JTextField();
    private JTextField suvRadiusSize = new JTextField();

    /**
     * ctor
     * @param iw the ImageSliceViewer
     * @param ds the dicoMStudy
     */
    public SUVFactorEditor(ImageSliceViewer iw, dicomStudy ds) {
        super(iw, Language.translate("Edit SUV parameters"));
        dicoMStudy = ds;
        // The study's SUV parameters must be non-null because they are dereferenced right away.
        // The computer may be null; only the radius field is then shown.
        suvParams = dicoMStudy.getSUVParam();
        suvComputer = suvParams.getSUVComputer();

        buildMainPane();

        buildTheGUI();
    }

    /**
     * buildTheGUI
     */
    private void buildTheGUI() {
        boolean isBQML = suvComputer != null && suvComputer instanceof SUVComputerBQML;

        JPanel mainPane = getMainPanel();

        mainPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Three rows (weight, dose, radius) for BQML, otherwise one row (radius). Each row has two
        // columns, a label and a field, with 5 px gaps.
        mainPane.setLayout(new GridLayout(isBQML ? 3 : 1, 2, 5, 5));

        if (isBQML) {
            JLabel weightLabel = new JLabel();
            weightLabel.setText(Language.translate("Patient's weight") + " (Kg)");
            mainPane.add(weightLabel);
            mainPane.add(patientWeight);

            JLabel dosageL = new JLabel();
            dosageL.setText(Language.translate("Dose") + " (Bq)");
            mainPane.add(dosageL);
            mainPane.add(injectedDose);
        }

        JLabel radiusLabel = new JLabel();
        radiusLabel.setText(Language.translate("SUV sphere radius") + " (mm)");
        mainPane.add(radiusLabel);
        mainPane.add(suvRadiusSize);

        pack();
        setResizable(false);
    }

    /**
     * @return if the input is valid
     */
    protected boolean validateInput() {
        try {
            if (suvComputer != null && suvComputer instanceof SUVComputerBQML) {
                SUVComputerBQML computerBQML = (SUVComputerBQML)suvComputer;
                computerBQML.setPatientWeight(Float.parseFloat(patientWeight.getText()));
                computerBQML.setInjectedDose(Float.parseFloat(injectedDose.getText()));
                // Order matters: weight and dose are set before the scale factor is recomputed.
                // The SUV data is recomputed afterwards so it uses the new factor.
                suvComputer.computeScaleFactor();
                suvParams.computeAllSUVData((ImageSliceViewer)getOwner());
            }

            // The radius is applied for every computer type, after any BQML recompute.
            suvParams.setSUVLengthInMM(Float.parseFloat(suvRadiusSize.getText()), (ImageSliceViewer)getOwner());

        } catch (Throwable e) {
            // this verification is not really good
            LOGGER.error("SUV : Unable to edit the SUV param because one of them is not valid!", e);
            // Values set before the failing parse keep their new values. For example, a valid
            // weight is stored even when the dose text is not a number; the method still returns
            // false.
            return false;
        }
        // References are cleared only after success; after a failure they stay set, so
        // validateInput can run again.
        dicoMStudy = null;
        suvParams = null;
        suvComputer = null;
        return true;
    }

    /**
     * fill thegui with the good values
     */
    public void fillTheGUI() {
        // Weight and dose are filled in only for BQML. The radius below is cut, not rounded, to
        // one decimal: 4.57 mm becomes 45.7, then int 45, then 4.5.
        if (suvComputer != null && suvComputer instanceof SUVComputerBQML) {
            SUVComputerBQML computerBQML = (SUVComputerBQML)suvComputer;
            patientWeight.setText(Float.toString(computerBQML.getPatientWeight()));
            injectedDose.setText(Float.toString(computerBQML.getInjectedDose()));
        }

        // 1 decimal only !!!
        suvRadiusSize.setText(Float.toString((int)( suvParams.getSuvLengthInMM()*10 ) / 10f));
    }

}

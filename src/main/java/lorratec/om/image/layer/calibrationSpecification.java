/*
 * A dialog that shows a distance measured with the image's current calibration, takes the distance
 * it should have been, and rescales the calibration by their ratio. The constructor builds the
 * form. When the dialog validates, validateInput parses the new value, passes the ratio and the
 * checkbox state to calibrateImage, then repaints either that single image or every open image
 * window showing the same study.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.StringUtilities;

/**
 * Dialog box for entering the correct calibration value.
 */

public class calibrationSpecification extends AbstractDialogOld {
    // Attributes
    private dicomImage myDicomImage=null; // image to calibrate
    /**
     * Distance measured with the current calibration; it is the divisor of the calibration factor.
     */
    protected float origDist;
    protected String textUnit="mm";
    protected JTextField textOriginal=null;
    protected JTextField textNew=null;
    protected JCheckBox applyToField=null;
    /**
     * Set only by a successful parse in validateInput; it stays 0 before that.
     */
    private float newDist;

    // Constructors
    public calibrationSpecification(ImageWindow iw, float origValue, dicomImage di) {
        super(iw, Language.translate("Calibration values"));
        origDist=origValue;
        myDicomImage=di;
        buildTheGUI();
    }

    private void buildTheGUI() {
        buildMainPane();
        JPanel contentPane=getMainPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.setLayout(new BorderLayout());
        JPanel listPanel=new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        JPanel origPanel=new JPanel();
        JLabel labelOriginal=new JLabel(StringUtilities.formatMessage(Language.translate("Original value (in ") + "{0})", new Object[] { textUnit }));
        // Read-only display of origDist rounded to two decimals.
        textOriginal=new JTextField("" + MathTools.limitDecimals(origDist, 2), 10);
        textOriginal.setEnabled(false);
        labelOriginal.setLabelFor(textOriginal);
        origPanel.add(labelOriginal);
        origPanel.add(textOriginal);
        listPanel.add(origPanel);
        JPanel newPanel=new JPanel();
        JLabel labelNew=new JLabel(StringUtilities.formatMessage(Language.translate("Changed value (in ") + "{0})", new Object[] { textUnit }));
        textNew=new JTextField(10);
        labelNew.setLabelFor(textNew);
        newPanel.add(labelNew);
        newPanel.add(textNew);
        listPanel.add(newPanel);
        contentPane.add(BorderLayout.CENTER, listPanel);
        JPanel checkButtonsPanel=new JPanel();
        checkButtonsPanel.setLayout(new BorderLayout());
        applyToField=new JCheckBox(Language.translate("Apply to all slices of this element"));
        // Checked by default, so the calibration covers every slice unless the user clears it.
        applyToField.setSelected(true);
        checkButtonsPanel.add(BorderLayout.CENTER, applyToField);
        contentPane.add(BorderLayout.SOUTH, checkButtonsPanel);
    }

    public void setVisible(boolean b) {
        if (b) {
            // Moves focus to the new-value field on each showing, before the dialog is made
            // visible.
            textNew.requestFocus();
        }
        super.setVisible(b);
    }

    // --------------------------------------------------------------------------------
    // AbstractDialogOld interface
    // --------------------------------------------------------------------------------
    /**
     * Validates the entered value, applies the calibration and returns <code>true</code>.
     */
    protected boolean validateInput() throws Exception {
        try {
            // Surrounding whitespace is trimmed. Empty or non-numeric text becomes an Exception
            // with a user-facing message, which stops validation before any calibration is done.
            newDist=new Float(textNew.getText().trim()).floatValue();
        } catch (NumberFormatException e) {
            throw new Exception("Please enter a valid number");
        }
        // Example: a measured 50 mm that should be 55 gives a factor of 1.1.
        float factor=newDist / origDist;
        ImageWindow iw=(ImageWindow) getOwner();
        dicomStudy ds=iw.getDicomStudy();
        myDicomImage.calibrateImage(factor, applyToField.isSelected());
        if (!applyToField.isSelected()) {
            ImageWindow.repaintDicomImage(myDicomImage);
        } else {
            // Calibrating all slices can change what any window on this study shows. So each
            // ImageWindow whose study is the very same object (an identity comparison) repaints
            // its slices, and other viewer kinds are skipped.
            List<Viewer> v=ViewerManager.getViewerList();
            if (v != null) {
                for (Viewer aV : v) {
                    if (aV instanceof ImageWindow) {
                        ImageWindow iw2=(ImageWindow) aV;
                        if (iw2.getDicomStudy() == ds)
                            iw2.repaintSlices();
                    }
                }
            }
        }
        return true;
    }

    // Utility Methods
    public JCheckBox getApplyToField() {
        return applyToField;
    }

    public float getOrigDist() {
        return origDist;
    }

    public float getNewDist() {
        return newDist;
    }
}

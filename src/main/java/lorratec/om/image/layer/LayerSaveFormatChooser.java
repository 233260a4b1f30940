/*
 * Asks how the displayed layers should be exported: not at all, burned into the images, as curves
 * or as an RT structure set. The curve option is shown but disabled, the structure set option is
 * added only when RT is enabled, and burn is preselected. The caller reads getSaveFormat after the
 * dialog closes, getting one of the SAVE_ codes or -1 on cancel.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lorratec.awt.AbstractDialogOld;
import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class LayerSaveFormatChooser extends AbstractDialogOld {
    
    /**
     * Codes returned by getSaveFormat; -1 stands for a cancelled dialog.
     */
    public static final int SAVE_NOTHING=0;
    public static final int SAVE_BURN=1;
    public static final int SAVE_CURVE=2;
    public static final int SAVE_RT_STRUCT=4;
    
    private JRadioButton nothing=new JRadioButton(Language.translate("Don't export layers"));
    private JRadioButton burn=new JRadioButton(Language.translate("Burn in DICOM images"));
    private JRadioButton curve=new JRadioButton(Language.translate("DICOM Curves on images (labels and measures will not be exported)"));
    private JRadioButton rtstruct=new JRadioButton(Language.translate("DICOM Structure Set"));
    private boolean isRT=false;
    
    /** Creates a new instance of LayerSaveFormatChooser */
    public LayerSaveFormatChooser(ImageSliceViewer isv) {
        super(isv, Language.translate("Export layers"));
        buildMainPane();
        
        JPanel contentPane=getMainPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        contentPane.setLayout(new BorderLayout());
        
        JPanel settingsPane=new JPanel();
        settingsPane.setLayout(new BoxLayout(settingsPane, BoxLayout.Y_AXIS));
        
        JPanel formatPane=new JPanel();
        formatPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Language.translate("Please choose a format to export the displayed layers")));
        
        isRT=Capabilities.isRT();
        
        ButtonGroup format=new ButtonGroup();
        format.add(nothing);
        format.add(burn);
        format.add(curve);
        format.add(rtstruct);
        
        // The user cannot choose curves, so with burn preselected getSaveFormat does not return
        // SAVE_CURVE unless this is re-enabled.
        curve.setEnabled(false);
        
        // Grid rows match the number of buttons shown: 4 with RT, 3 without.
        if (isRT) {
            formatPane.setLayout(new GridLayout(4,0));
        } else {
            formatPane.setLayout(new GridLayout(3,0));
        }
        formatPane.add(nothing);
        formatPane.add(burn);
        formatPane.add(curve);
        // Without RT the structure set button is in the group but never shown, so SAVE_RT_STRUCT
        // can only be returned with RT enabled.
        if (isRT) {
            formatPane.add(rtstruct);
        }
        
        burn.setSelected(true);
        
        settingsPane.add(formatPane);
        formatPane.setAlignmentX(LEFT_ALIGNMENT);
        contentPane.add(settingsPane, BorderLayout.NORTH);
        
        pack();
        positionRelativeToOwner();
    }
    
    
    /**
     * Any choice is accepted, so confirming always closes with the selected format.
     */
    protected boolean validateInput() throws Exception {
        return true;
    }
    
    public int getSaveFormat() {
        // Cancel is checked first so a selected option does not leak through; for example,
        // cancelling with burn still selected gives -1, not 1.
        if (isCancelResult()) {
            return -1;
        }
        if (nothing.isSelected()) {
            return SAVE_NOTHING;
        }
        if (burn.isSelected()) {
            return SAVE_BURN;
        }
        if (curve.isSelected()) {
            return SAVE_CURVE;
        }
        if (rtstruct.isSelected()) {
            return SAVE_RT_STRUCT;
        }
        // Should never get there
        return -1;
    }
    
}

/*
 * Lets the user choose how a single study layer is written as DICOM, as a structure set, as curves
 * on images or burned into the images, and then performs the export. The constructor decides which
 * radio options appear from the layer's category and type and from the RT capability flag.
 * validateInput delegates to the subclass's doIt, and generateDicom turns a chosen path into a
 * SaveStudyLayerInformation and dispatches on the selected option. Each export branch needs the
 * layer to be a StudyLayerObjects; for any other layer nothing is written.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lorratec.awt.AbstractDialogOld;
import lorratec.entity.tmr.ControlerProgressModelAdapter;
import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.util.Language;

public abstract class LayerDicomiser extends AbstractDialogOld {
    
    private StudyLayer myLayer=null;
    
    private JRadioButton struct=new JRadioButton();
    private JRadioButton curve=new JRadioButton();
    private JRadioButton burn=new JRadioButton();
    
    /**
     * Read once from Capabilities at construction; it decides both whether the structure set
     * option appears and whether a structure file gets the RS_ or the TS_ prefix.
     */
    private boolean isRT=false;
    private boolean exportSlices=false;
    
    /** Creates a new instance of LayerDicomiser */
    public LayerDicomiser(ImageSliceViewer iw, String title, String okButtonName, StudyLayer layer) {
        super(iw, title, okButtonName);
        buildMainPane();
        
        myLayer=layer;
        
        JPanel contentPane=getMainPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        contentPane.setLayout(new BorderLayout());
        
        JPanel settingsPane=new JPanel();
        settingsPane.setLayout(new BoxLayout(settingsPane, BoxLayout.Y_AXIS));
        
        JPanel formatPane=new JPanel();
        formatPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Language.translate("DICOM file format")));
        struct=new JRadioButton(Language.translate("DICOM Structure Set"));
        curve=new JRadioButton(Language.translate("DICOM Curves on images (labels and measures will not be exported)"));
        burn=new JRadioButton(Language.translate("Burn in DICOM images"));
        
        ButtonGroup format=new ButtonGroup();
        format.add(struct);
        format.add(curve);
        format.add(burn);
        isRT=Capabilities.isRT();
        
        // Options by layer: an RTSTRUCT objects layer with RT enabled gets all three with
        // structure set preselected, other objects layers get curve and burn with curve
        // preselected, and an OVERLAY layer gets burn only.
        StudyLayer.LayerType type=myLayer.getType();
        StudyLayerList.LayerCategory cat=type.getCategory();
        if (cat==StudyLayerList.LayerCategory.OBJECTS) {
            if (isRT && layer.getType()==StudyLayer.LayerType.RTSTRUCT) {
                // Display other format options
                formatPane.setLayout(new GridLayout(3,0));
                formatPane.add(struct);
                formatPane.add(curve);
                formatPane.add(burn);
                // struct is selected by default
                struct.setSelected(true);
            } else {
                formatPane.setLayout(new GridLayout(2,0));
                formatPane.add(curve);
                formatPane.add(burn);
                // curve is selected by default
                curve.setSelected(true);
            }
        }
        if (type==StudyLayer.LayerType.OVERLAY) {
            formatPane.setLayout(new GridLayout(1,0));
            formatPane.add(burn);
            burn.setSelected(true);
        }
        
        settingsPane.add(formatPane);
        formatPane.setAlignmentX(LEFT_ALIGNMENT);
        contentPane.add(settingsPane, BorderLayout.NORTH);
        
        pack();
        positionRelativeToOwner();
    }
    
    
    /**
     * The dialog's confirmation result is whatever the subclass's doIt returns.
     */
    protected boolean validateInput() throws Exception {
        return doIt();
    }
    
    protected abstract boolean doIt();
    
    
    /**
     * The path's parent becomes the destination directory and its last name part the base file
     * name; for "/exports/study1", a structure set is named RS_study1 with RT or TS_study1
     * without, curves study1_CURVE and burn study1_BURN.
     */
    protected void generateDicom(String path) {
        File file=new File(path);
        
        SaveStudyLayerInformation saveInfo=new SaveStudyLayerInformation();
        saveInfo.destinationDirectory=file.getParent();
        // The constructor takes an ImageSliceViewer as owner, which is what makes this cast hold.
        saveInfo.displayImageWindow=(ImageSliceViewer)getOwner();
        
        
        if (struct.isSelected() && myLayer instanceof StudyLayerObjects) {
            // Export objects
            StudyLayerObjects saveLayer=(StudyLayerObjects)myLayer;
            saveInfo.destinationFileName=(isRT? "RS_" : "TS_")+file.getName();
            // A structure set keeps the layer's own type, curves force the CURVE type, and burn
            // sets no type at all.
            saveInfo.layerSaveType=myLayer.getType();
            saveLayer.saveAsDicomStruct(saveInfo);
            // Export the images if necessary (RT struct)
            if (exportSlices) {
                ImageWindow iw=(ImageWindow)getOwner();
                dicomStudy ds=myLayer.getStudyLayerList().getDicomStudy();
                // Every slice of the study is selected before the export, and the image files are
                // named with the study's modality in front of the chosen file name.
                ds.selectAll();
                ds.exportInDicom(iw, new ControlerProgressModelAdapter(iw), false, new ImageOutputContainer(file.getParent(), ds.getModality()+"_"+file.getName()), false);
            }
        } else if (curve.isSelected() && myLayer instanceof StudyLayerObjects) {
            // Export Curves
            StudyLayerObjects saveLayer=(StudyLayerObjects)myLayer;
            saveInfo.destinationFileName=file.getName()+"_CURVE";
            saveInfo.layerSaveType=StudyLayer.LayerType.CURVE;
            saveLayer.saveAsDicomLayer(saveInfo);
        } else if (burn.isSelected() && myLayer instanceof StudyLayerObjects) {
            // Export Image burn
            StudyLayerObjects saveLayer=(StudyLayerObjects)myLayer;
            saveInfo.destinationFileName=file.getName()+"_BURN";
            saveLayer.saveAsDicomBurn(saveInfo);
        }
            
            
    }
    
}

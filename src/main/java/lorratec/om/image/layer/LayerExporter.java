/*
 * Concrete layer exporter whose confirmation step asks for a destination file in a native save
 * dialog, opened in the configured export directory, and hands the full path to generateDicom. The
 * dialog title includes the layer's extended name.
 */
package lorratec.om.image.layer;

import java.awt.FileDialog;
import java.io.File;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

public class LayerExporter extends LayerDicomiser {
    
    public LayerExporter(ImageSliceViewer iw, StudyLayer layer) {
        super(iw, StringUtilities.formatMessage(Language.translate("Export layer ''{0}'' in DICOM"), new Object[]{layer.getExtendedName()}), Language.translate("Export"), layer);
        
        
    }
    
    protected boolean doIt() {
        String fileName=chooseFile();
        // A cancelled save dialog returns false, so nothing is exported and the confirmation is
        // not accepted.
        if (fileName==null) return false;
        generateDicom(fileName);
        return true;
    }
    
    
    private String chooseFile() {
        // Open a save dialog starting in the export directory
        FileDialog fc=new FileDialog((ImageSliceViewer)getOwner(), Language.translate("Choose a file to save to"), FileDialog.SAVE);
        fc.setDirectory(thisLorratecApplication.getProperties("exportPath"));
        fc.setVisible(true);
        String fileName=fc.getFile();
        // FileDialog reports a cancel as a null file name.
        if (fileName==null) {
            return null;
        }
        return fc.getDirectory()+File.separator+fileName;
    }
    
}

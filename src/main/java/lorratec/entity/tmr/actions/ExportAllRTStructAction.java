/*
 * Sends the viewer's RT structure objects as a DICOM RTSTRUCT file through a preset chooser
 * dialog. actionPerformed creates a temporary directory and opens the chooser, whose send hook
 * writes the file into that directory just before the base send runs; a finally block then deletes
 * the directory. generateDicom builds a short-lived study layer from the viewer's RT-struct
 * objects, saves it, then removes the layer again.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListModel;

import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.layer.LayerSender;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.SaveStudyLayerInformation;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.FileUtilities;
import lorratec.util.Language;

public class ExportAllRTStructAction extends ImageSliceViewerAction {

    public static final String ID = "ExportRTSTRUCT";

    public ExportAllRTStructAction(ImageSliceViewer iw) {
        super(iw, ID, Language.translate("Export to RTSTRUCT"), "rt-export_32.png");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String parentDir = thisLorratecApplication.getProperties("localTempPath");
        // A unique temporary name under localTempPath; the result of mkdir is not checked.
        File dir = FileUtilities.getTempFileName(new File(parentDir), "send", "");
        dir.mkdir();
        try {
            // Base path for generateDicom: the parent becomes the destination directory and the
            // saved name gets an RS_ prefix, so the file is written as RS_temp inside dir.
            final String fileName = dir.getAbsolutePath() + File.separator + "temp";
            LayerSender.MySendPresetChooser pc = new LayerSender.MySendPresetChooser(getImageSliceViewer(), dir) {
                @Override
                protected void send(DicomSendInfo dsi) {
                    // The file is written only when a send is actually made, and before
                    // super.send, with the chooser built on the same dir.
                    generateDicom(fileName);
                    super.send(dsi);
                }
            };
            pc.setVisible(true);
        } finally {
            try {
                // Errors while deleting the temporary directory are swallowed, so cleanup never
                // replaces an exception from the dialog.
                FileUtilities.deleteDir(dir.getAbsolutePath());
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public boolean isActionEnabled() {
        return Capabilities.isRT();
    }

    private void generateDicom(String fileName) {
        File file = new File(fileName);
        List<MultiSliceObject> objects = getImageSliceViewer().getRtStructMultiSlice();
        // The objects are copied into a list model because the layer takes its objects as a
        // DefaultListModel.
        DefaultListModel<MultiSliceObject> defaultListModel = new DefaultListModel<MultiSliceObject>();
        for (MultiSliceObject object : objects) {
            defaultListModel.addElement(object);
        }
        // Created as TMSTRUCT and then retyped, so the layerSaveType passed below is RTSTRUCT.
        StudyLayerObjects sl = (StudyLayerObjects) getImageSliceViewer().getDicomStudy().getStudyLayers().
                createLayer(StudyLayer.LayerType.TMSTRUCT);
        sl.setType(StudyLayer.LayerType.RTSTRUCT);
        // A fixed origin string plus the hospitalName property are stored in the saved structure
        // set.
        sl.setOrigin("Lorratec");
        sl.setInstitution(thisLorratecApplication.getProperties("hospitalName"));
        sl.setMyObjects(defaultListModel);

        SaveStudyLayerInformation ssli2 = new SaveStudyLayerInformation();
        ssli2.destinationDirectory = file.getParent();
        ssli2.displayImageWindow = getImageSliceViewer();
        ssli2.destinationFileName = "RS_" + file.getName();
        ssli2.layerSaveType = sl.getType();
        sl.saveAsDicomStruct(ssli2);

        // Detaches the objects and removes the temporary layer so the study keeps no extra layer
        // referring to the viewer's RT-struct objects.
        sl.setMyObjects(null);
        getImageSliceViewer().getDicomStudy().getStudyLayers().removeLayer(sl);
        defaultListModel.clear();
    }
}

/*
 * Turns the current volume detection into saved drawing objects on the viewer's current layer,
 * then drops the detection and restores the earlier mouse tools. For each MPR image of the
 * detection that has border points, save builds one ComplexObjectVolumeDetection linked to a
 * shared MultiSliceObject. It fills that object with the slice's border pixels, attaches it to
 * every image slice in the viewer, and records the volume measure and label position. A saved
 * event is fired on the detection once all slices are done. The action is enabled only when a
 * detection exists, is not computing, has a volume size above zero and has a non-zero voxel count.
 */
package lorratec.om.image.volume.action;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.BasicObjectPoint;
import lorratec.om.image.layer.ComplexObjectVolume;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ObjectReferences;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.om.image.volume.ComplexObjectVolumeDetection;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.event.VolumeDetectionSavedEvent;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.BooleanArrayImageSource;

/**
 * This action closes the suggested volume and saves it as an object.
 * 
 */
public class VolumeDetectionSaveAction extends VolumeDetectionAbstractAction {

    private final VolumeDetectionManager volumeDetectionManager;

    public VolumeDetectionSaveAction(VolumeDetectionManager volumeDetectionManager,
            ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "VolumeComputationSave", Language.translate("Save current volume computation"));
        this.volumeDetectionManager = volumeDetectionManager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        VolumeDetection<Integer> currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            save();
            // Removal must come after save, because save reads the current detection from the
            // manager again.
            volumeDetectionManager.removeVolumeDetection(currentVolumeDetection);
        }
        // This runs even when no detection exists, so the earlier tools are restored either way.
        getImageSliceViewer().getMouseToolsManager().recoverLastTools();
    }

    private void save() {

        final VolumeDetection<Integer> volumeDetection = volumeDetectionManager.getCurrentVolumeDetection();

        // create study layer object (that contain the volume detection)

        StudyLayerObjects slo = (StudyLayerObjects) getImageSliceViewer().getCurrentLayer();
        // Every per-slice object built below receives this same object through
        // setMultiSliceObject, which groups them as one volume.
        final MultiSliceObject msobj = slo.createObject(true, "Volume");

        dicomImage[] dicomImages = volumeDetection.getMprDicomImages();
        for (int i = 0; i < dicomImages.length; i++) {

            // real index, because we show the volume in reverse order
            dicomImage sliceDicomImage = dicomImages[i];
            // With 5 images, i = 0 gives z = 4 and i = 4 gives z = 0. The MPR image and its border
            // data are therefore read from opposite ends.
            final int z = dicomImages.length - 1 - i;

            final List<PixelPosition3D> borderPointList = new ArrayList<PixelPosition3D>();
            BooleanArrayImageSource borderPoints = volumeDetection.getBorderPointsOfSlice(z);
            // Collects every modified pixel of slice z into the list, so the loop below can add
            // them in one pass.
            borderPoints.foreachModifiedPixelOfSlice(z, new Operation<PixelPosition3D, Boolean>() {

                @Override
                public Boolean perform(PixelPosition3D object) {
                    borderPointList.add(object);
                    return null;
                }
            });
            // A slice without border points produces no object at all.
            if (borderPointList.isEmpty()) {
                continue;
            } else {

                // build object for different slices
                // - contains the final object

                // ATTENTION - complexObject.getBasicPoints().get(0) is used to get the position
                // of the label. Therefore, IT MUST BE ON THIS SLICE
                ComplexObjectVolumeDetection complexObject = new ComplexObjectVolumeDetection(sliceDicomImage,
                        volumeDetection.getVolumeUnit());

                ObjectReferences ref = new ObjectReferences(sliceDicomImage);
                complexObject.setReference(ref);
                complexObject.setMultiSliceObject(msobj);
                // Only the last start data entry gives the volume center. The start data list must
                // not be empty, or this index is -1.
                final int index = volumeDetection.getStartDataList().size() - 1;
                complexObject.setVolumeCenter(volumeDetection.getStartDataList().get(index).getCircle().getCenter());
                for (PixelPosition3D borderPoint : borderPointList) {
                    complexObject.addImagePoint(borderPoint);
                }
                complexObject.finalizePolyLineCreation();

                // add object to all visible images slices
                for (ImageSlice slice : getImageSliceViewer().getImageSlices()) {

                    // The comparator returns 0 only for the same instance, so this asks whether
                    // the displayed image is one of the MPR images by reference. A slice showing
                    // some other image gets the object added with that image. A slice showing an
                    // MPR image uses addMe().
                    if (!VectorUtilities.contains(Arrays.asList(dicomImages), slice.getCurrentlyDisplayedDicomImage(),
                            new Comparator<dicomImage>() {

                                @Override
                                public int compare(dicomImage o1, dicomImage o2) {
                                    if (o1 == o2) {
                                        return 0;
                                    } else {
                                        return 1;
                                    }
                                }
                            })) {
                        complexObject.addMe(slice.getCurrentlyDisplayedDicomImage());
                    } else {
                        complexObject.addMe();
                    }
                }

                complexObject.setVolumeMeasure(volumeDetection.getVolumeSize());

                // The first basic point fixes the label position, which is why the warning above
                // needs it to lie on this slice.
                BasicObjectPoint position = complexObject.getBasicPoints().get(0);
                complexObject.setComplexObjectVolume(new ComplexObjectVolume(complexObject.getMultiSliceObject(),
                        position, volumeDetection.getVolumeUnit()));

                complexObject.getComplexObjectVolume().setReference(ref);

                complexObject.setDisplayVolumeLabel(position);

                complexObject.setImageSlice(getImageSliceViewer().getLastClickedImageSlice());
                complexObject.setVolumeUnit(volumeDetection.getVolumeUnit());
                complexObject.prepareToSaveTheVolume();
            }
        }

        // Fired once after the loop, even if every slice was skipped.
        volumeDetection.getEventProducer().fireEvent(new VolumeDetectionSavedEvent(volumeDetection));

    }

    @Override
    public boolean isActionEnabled() {
        if (!super.isActionEnabled()) {
            return false;
        }
        VolumeDetection currentVolumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
        // Requires a strictly positive volume size. Both the size and the volume's voxel count are
        // checked.
        return (currentVolumeDetection != null && !currentVolumeDetection.isComputing()
                && !(currentVolumeDetection.getVolumeSize() <= 0) && currentVolumeDetection.getVolume().getCount() != 0);
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("OK");
    }
}

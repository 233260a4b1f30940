/*
 * Wraps one DICOM header from a voxel data source and exposes the orientation, position, instance
 * number, slice location and size values that image sorting reads. Missing numeric tags come back
 * as 0 or -1, and separate "defined" checks tell those defaults apart from real values. The class
 * also carries per-image state set by the download strategy: an initialised flag, the follow-on
 * images to update, and a flag marking the last image of a download set.
 */
package telvetro.om.image.mpr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.DicomUtilities;

public class VoxelDataSourceDisplayedImage implements DicomUtilities.IMprImagesSortObject {

    private final VoxelData voxelDataSource;

    /**
     * Package-private and false until setInitialized is called; toString reports it.
     */
    boolean isInitialized = false;

    /**
     * Taken from the constructor's studyId argument. Pre-2009 PET uses it as the frame index for
     * positions, and the download strategy returns it as the image index to fetch.
     */
    int studyImagePosition = -1;

    private final dicomHeader dicomHeader;

    /**
     * The download strategy sets this to true on the image with the highest instance number in
     * each download set.
     */
    private boolean updateVtkAfterThisImageLoad = false;

    /**
     * Filled by the download strategy with the not-yet-ordered images that directly follow this
     * one within its stride gap.
     */
    private List<VoxelDataSourceDisplayedImage> imagesToUpdate = new ArrayList<>();

    public VoxelDataSourceDisplayedImage(VoxelData voxelDataSource, int studyId, dicomHeader dicomHeader) {
        this.voxelDataSource = voxelDataSource;
        this.studyImagePosition = studyId;
        this.dicomHeader = dicomHeader;
    }

    @Override
    public dicomHeader getDicomHeader() {
        return this.dicomHeader;
    }

    @Override
    public float[] getImageOrientation() {
        return this.dicomHeader.getImageOrientation();
    }

    @Override
    public float[] getImagePosition() {
        // The modality and null checks short-circuit left to right, so the acquisition year is
        // only read for a study whose modality is PET.
        if ((voxelDataSource.getDicomStudy() != null) && (voxelDataSource.getDicomStudy().getModality() != null) && (((voxelDataSource.getDicomStudy().getModality().equalsIgnoreCase("PET")))) && (voxelDataSource.getDicomStudy().getAcquisitionDate().get(Calendar.YEAR) < 2009)) {
            // PET studies acquired before 2009: use the per-frame position if present, otherwise derive the
            // position from a computed default z spacing

            float[] imagePositionMultiFrame = dicomHeader.getImagePosition(studyImagePosition);
            if (imagePositionMultiFrame != null) {
                return imagePositionMultiFrame;
            } else {
                Float zSpacing = dicomHeader.computeDefaultZSpacing();
                // 2097202 = (0020,0032) Image Position (Patient)
                if ((getDicomHeader().findATLV(2097202) == null) && (zSpacing != null)) {
                    // Builds a synthetic position along z only: with zSpacing 2.5 and
                    // studyImagePosition 4 this returns {0, 0, 10}.
                    return new float[] { 0, 0, studyImagePosition * zSpacing };
                } else {
                    return this.dicomHeader.getImagePosition(studyImagePosition);
                }
            }
        } else {
            // Every other study looks up the position by instance number, not by position in the
            // study.
            return this.dicomHeader.getImagePosition(getInstanceNumber());
        }

    }

    @Override
    public int getInstanceNumber() {
        Integer instanceNumber = dicomFileManager.getInstanceNumber(this.dicomHeader);
        // A missing instance number reads as 0, so it cannot be told apart from a real 0 without
        // isInstanceNumberDefined.
        return instanceNumber != null ? instanceNumber : 0;
    }

    @Override
    public String getSeriesInstanceUID() {
        // 2097166 = (0020,000E) Series Instance UID
        return this.dicomHeader.getTLVString(2097166);
    }

    @Override
    public float getSliceLocation() {
        Float sliceLocation = dicomFileManager.getSliceLocation(this.dicomHeader);
        // A missing slice location likewise reads as 0; isSliceLocationDefined is the way to tell
        // the two apart.
        return sliceLocation != null ? sliceLocation : 0;
    }

    @Override
    public boolean isImageOrientationDefined() {
        float imageOrientation[] = this.dicomHeader.getImageOrientation();
        return imageOrientation != null;
    }

    @Override
    public boolean isImagePositionDefined() {
        // This uses the same key as getImagePosition, including for pre-2009 PET studies.
        float imagePosition[] = getImagePosition();
        if (imagePosition != null)
            return true;
        return false;
    }

    @Override
    public boolean isInstanceNumberDefined() {
        Integer instanceNumber = dicomFileManager.getInstanceNumber(this.dicomHeader);
        return instanceNumber != null;
    }

    @Override
    public boolean isSliceLocationDefined() {
        Float sliceLocation = dicomFileManager.getSliceLocation(this.dicomHeader);
        return sliceLocation != null;
    }

    public int getStudyImagePosition() {
        return this.studyImagePosition;
    }

    public void setUpdateVtkAfterThisImageLoad(boolean updateVtkAfterThisImageLoad) {
        this.updateVtkAfterThisImageLoad = updateVtkAfterThisImageLoad;
    }

    public void setImagesToUpdate(List<VoxelDataSourceDisplayedImage> imagesToUpdate) {
        this.imagesToUpdate = imagesToUpdate;
    }

    public List<VoxelDataSourceDisplayedImage> getImagesToUpdate() {
        return imagesToUpdate;
    }

    public boolean isUpdateVtkAfterThisImageLoad() {
        return updateVtkAfterThisImageLoad;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    @Override
    public String toString() {
        // There is no separator after the hash code, giving output like "#<DisplayedImage12345
        // index=3 init:false>".
        return "#<DisplayedImage" + this.hashCode() + " index=" + getStudyImagePosition() + " init:" + isInitialized + '>';
    }

    @Override
    public int getHeight() {
        // 2621456 = (0028,0010) Rows
        dicomTLV rows = this.dicomHeader.findATLV(2621456);
        if (rows != null) {
            // Returns -1 when the tag is absent, a value no real row count takes; getWidth follows
            // the same rule.
            return rows.getShort();
        }

        return -1;
    }

    @Override
    public int getWidth() {
        // 2621457 = (0028,0011) Columns
        dicomTLV columns = this.dicomHeader.findATLV(2621457);
        if (columns != null) {
            return columns.getShort();
        }

        return -1;
    }

}

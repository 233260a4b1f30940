package telvetro.om.image.mpr;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.ComparisonStatusBarComponent;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MousePointer;
import lorratec.om.image.Offset;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.anatomicalcomparison.Transformation;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.displayedtexts.DisplayedTextCache;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.displayedtexts.DisplayedTextNbrOfImages;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextIndex;
import lorratec.om.image.irm.VoxelDicomImages;
import lorratec.om.image.userdisplaypreset.UserDisplayPreset;
import lorratec.util.DicomUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.enums.ImageOrientation;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;
import telvetro.om.image.mpr.export.MprExport;
import telvetro.om.image.mpr.export.MprExportParam;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class MprImageWindow extends ImageSliceViewer implements MousePointer.OrthoPointerWindow, ViewerWithFusion,
        ImageSliceViewerWithSUV, IDownloadStrategyFactory, ViewerWithBookmarks,
        dicomWindowSpy.MaximumDecompressionQueueSizeViewer, RefLineManager.RefLinePresenter {
    protected static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
    private VoxelDicomImages voxelDatas;

    public MprImageWindowSlice getSliceFromACSOrientation(ImageOrientation orientation) {
        for (MprImageWindowSlice slice : getMprImageSlices()) {
            // Orientations are compared by their string form; the first matching slice wins, and
            // null is returned when none matches.
            if (slice.getDefaultOrientation().toString().equals(orientation.toString())) {
                if (MPR_LOGGER.isTraceEnabled()) {
                    MPR_LOGGER.trace("Lookup for slice with orientation '{}' identified mprID slice '{}'", orientation, slice.getMprId());
                }
                return slice;
            }
        }
        return null;
    }


    private Map<String, String> parseImageProp(String propValue) {

        Map<String, String> result = new HashMap<>();
        if (propValue == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Slice property value is null");
            }
            return result;
        }

        try {
            // Expects "key=value" pairs separated by ";", e.g. "a=1;b=2" gives {a=1, b=2}. A pair
            // with no value throws and the whole result becomes an empty map.
            for (String slicePropValue : StringUtils.split(propValue, ";")) {
                String[] splittedSlicePropValue = StringUtils.split(slicePropValue, "=");
                result.put(splittedSlicePropValue[0], splittedSlicePropValue[1]);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("Unable to parse slice property value", e);
            return new HashMap<>();
        }
    }

    private String buildImageProp(Map<String, String> values) {

        String result = "";
        boolean firstIteration = true;

        try {
            // Entries are joined in HashMap iteration order, so the output order is not fixed; an
            // empty map gives "".
            for (String key : values.keySet()) {
                if (!firstIteration) {
                    result += ";";
                } else {
                    firstIteration = false;
                }
                result += key + "=" + values.get(key);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("Unable to parse slice property value", e);
            return "";
        }

    }



    @Override
    public void fillUserDisplayPreset(UserDisplayPreset preset) {
        preset.setPropertyValue("NAME", "");

        String modality = null;
        // The last clicked slice is preferred; "undefined" is stored when no study can be reached.
        ImageSlice slice = getLastClickedImageSlice() != null
                ? getLastClickedImageSlice()
                : getDefaultImageSlice();
        if (slice != null
                && slice.getCurrentDisplayedImage() != null
                && slice.getCurrentDisplayedImage().getDicomImage() != null
                && slice.getCurrentDisplayedImage().getDicomImage().getDicomStudy() != null) {
            modality= slice.getCurrentDisplayedImage().getDicomImage().getDicomStudy().getModality();
        } else {
            modality = "undefined";
        }
        preset.setPropertyValue("MODALITY", modality);
        preset.setPropertyValue("IMAGE_FOCUSPOINT", getFocusPoint().toString());
        preset.setPropertyValue("IMAGE_ORIENTATION", getImageOrientations());

        //Export
        MprExport export = getExportManager() != null ? getExportManager().getCurrentExport() : null;
        // Export settings are written only when a current export with parameters exists.
        MprExportParam exportParam = getExportManager() != null && getExportManager().getCurrentExport() != null ? getExportManager().getCurrentExport().getParameters() : null;
        if (exportParam != null) {
            preset.setPropertyValue("EXPORT_REFERENCE_PANEL", export.getRefPanel().getMprId());
            preset.setPropertyValue("EXPORT_EXPORT_PANEL", export.getExportPanel().getMprId());
            preset.setPropertyValue("EXPORT_UP_SCOPE", "" +  exportParam.getUpScope());
            preset.setPropertyValue("EXPORT_TYPE", exportParam.getExportType().toString());
            preset.setPropertyValue("EXPORT_UP_SCOPE", "" +  exportParam.getUpScope());
            preset.setPropertyValue("EXPORT_DOWN_SCOPE", "" +  exportParam.getDownScope());
            preset.setPropertyValue("EXPORT_LOCK_MODE", exportParam.getLockMode().toString());
            preset.setPropertyValue("EXPORT_SPACE_BETWEEN_SLICES", "" +  exportParam.getSpaceBetweenSlices());
            preset.setPropertyValue("EXPORT_ROTATE_ANGLE", "" +  exportParam.getRotateAngle());
            preset.setPropertyValue("EXPORT_ROTATE_AXE", "" +  exportParam.getRotationAxe());
            preset.setPropertyValue("EXPORT_DIRECTION", "" +  exportParam.getDirection());
        }
    }

    private static class StudyParams {
        private dicomStudy ds;
        private ImageWindowParam params;

        public StudyParams(dicomStudy ds, ImageWindowParam params) {
            this.ds = ds;
            this.params = params;
        }

        public dicomStudy getDicomStudy() {
            return ds;
        }

        public ImageWindowParam getParams() {
            return params;
        }
    }


    /**
     * Update current/fusion patient orientation VoxelResliceAxes from MPR reference viewer
     * @param refViewer reference MPR viewer
     */
    public void updateVoxelResliceAxes(MprImageWindow refViewer) {
        updateVoxelResliceAxes(refViewer, false);
    }

    /**
     * Update current/fusion patient orientation VoxelResliceAxes from MPR reference viewer
     * @param refViewer reference MPR viewer
     * @param fusion update fusion vs. current patient orientation VoxelResliceAxes
     */
    public void updateVoxelResliceAxes(MprImageWindow refViewer, boolean fusion) {
        PatientOrientation patientOrientation = (fusion ? getFusionVoxelData() : getCurrentVoxelData()).getPatientOrientation();

        // With a null reference the viewer's own slices serve as reference; slices are matched by
        // MPR id and reference slices with no match here are skipped.
        for (MprImageWindowSlice refSlice: refViewer != null ? refViewer.getMprImageSlices() : getMprImageSlices()) {
            MprImageWindowSlice modelSlice = getSliceFromMprId(refSlice.getMprId());
            if (modelSlice != null) {
                PatientAxes refPatientAxes = refSlice.getPatientAxes();
                VoxelResliceAxes newVoxelresliceAxes = patientOrientation.computeVoxelResliceAxes(refPatientAxes);
                modelSlice.setVoxelResliceAxes(newVoxelresliceAxes.getNormalized());
            }
        }
    }


    /**
     * Update current patient orientation VoxelResliceAxes from 2D reference viewer
     * @param refViewer reference 2D viewer
     */
    public void updateVoxelResliceAxesFrom2DViewer(ImageWindow refViewer) {
        PatientOrientation patientOrientation = getCurrentVoxelData().getPatientOrientation();

        for (ImageSlice refSlice: refViewer != null ? refViewer.getImageSlices() : getImageSlices()) {
            List<DisplayedImage> images = refSlice.getDisplayedImages();
            // The middle displayed image of the reference slice decides its orientation; with 5
            // images index 2 is used. An empty list throws here.
            dicomImage image = images.get(images.size()/2).getDicomImage();
            ImageOrientation orientation = DicomUtilities.getACSOrientation(image, true);
            if (MPR_LOGGER.isTraceEnabled()) {
                // refViewer is dereferenced for logging, so with trace enabled a null refViewer
                // throws even though the loop accepts null.
                MPR_LOGGER.trace("Updating viewer #{} VoxelResliceAxes with reference: 2D viewer #{} with orientation {}",
                        hashCode(), refViewer.hashCode(), orientation);
            }
            MprImageWindowSlice modelSlice = getSliceFromACSOrientation(orientation);
            if (modelSlice != null) {
                // The new reslice axes come from the reference slice's own patient axes, not from
                // the middle image chosen for the orientation lookup.
                PatientAxes refPatientAxes = new PatientAxes(refSlice.getDicomImage().getPatientAxes());
                VoxelResliceAxes newVoxelresliceAxes = patientOrientation.computeVoxelResliceAxes(refPatientAxes);
                modelSlice.setVoxelResliceAxes(newVoxelresliceAxes.getNormalized());
            }
        }
    }

    /**
     * @return a reference to the Transformation, or null
     */
    @Override
    public Transformation getTransformation() {
        return getCurrentVoxelData() != null ? getCurrentVoxelData().getPatientOrientation() : null;
    }


    /**
     * @return true if corregistration is active
     */
    public boolean isCorregistrationActive() {
        PatientOrientation patientOrientation = getCurrentVoxelData().getPatientOrientation();
        // Co-registration counts as active only in tool application domain 3 with a transformation
        // present.
        return getToolApplicationDomain()==3 && patientOrientation.hasTransformation();
    }

    @Override
    public void refreshComparisonModeStatus() {
        super.refreshComparisonModeStatus();
        Optional<ComparisonStatusBarComponent> statusBar = Arrays.stream(infoPanel.getComponents())
                .filter(c -> c instanceof ComparisonStatusBarComponent)
                .map(c -> (ComparisonStatusBarComponent)c)
                .findFirst();
        if (statusBar.isPresent()) {
            statusBar.get().refreshStatusBar();
        }

    }

    /**
     * Reset the transformation matrix while keeping the focus point
     */
    @Override
    public void resetTransformation() {
        super.resetTransformation();
        // Linked viewers are suspended while the focus point is moved twice, then resumed before
        // repainting.
        suspendLinkedViewer(true);
        PatientOrientation patientOrientation = getCurrentVoxelData().getPatientOrientation();
        if (patientOrientation != null) {
            PatientAxes transfMatrix = patientOrientation.getTransformMatrix();

            // Reset transformation matrix, but keep focus
            PatientPosition3D focusPoint = getFocusPoint();
            // Installing the inverse of the current transform undoes the rotation when the reslice
            // axes are recomputed; the matrix is cleared to null only after the focus point has
            // been re-applied.
            getCurrentVoxelData().getPatientOrientation().setTransformMatrix(new PatientAxes(transfMatrix.inverse().getArrayReference()).getNormalized());
            updateVoxelResliceAxes(this);
            // Setting the focus to the origin first makes the next call register as a change even
            // when the re-applied point equals the current one.
            setFocusPoint(new PatientPosition3D(0.0, 0.0, 0.0), false);
            // The saved focus point is mapped through the inverse transform so the same anatomical
            // point stays in focus after the reset.
            setFocusPoint(patientOrientation.applyTransformation(focusPoint), false, true);

            // Reset transformation
            getCurrentVoxelData().getPatientOrientation().setTransformMatrix(null);
        }
        suspendLinkedViewer(false);
        repaint();
    }


    /**
     * Reset registration matrix
     */
    @Override
    public void resetRegistrationTransformation() {
        super.resetRegistrationTransformation();
        // Linked viewers are suspended so the reset is not propagated while it is applied.
        suspendLinkedViewer(true);
        setRegistrationTransformation(null, null);
        suspendLinkedViewer(false);
    }

    /**
     * Set registration matrix, recompute reslice axes
     */
    @Override
    public void setRegistrationTransformation(Matrix transform, ImageSliceViewer referenceViewer) {
        super.setRegistrationTransformation(transform, referenceViewer);

        // Update MPR patient orientation from transform matrix
        // Unless image visualization is hidden by workspace
        if (!isNativeWorkspaceLayout()) {
            PatientOrientation poViewer = getCurrentVoxelData().getPatientOrientation();
            if (MPR_LOGGER.isTraceEnabled()) {
                if (transform == null) {
                    MPR_LOGGER.trace("Resetting registration transformation for viewer #{}", hashCode());
                } else {
                    MPR_LOGGER.trace("Setting registration transformation for viewer #{} to \n{}", hashCode(),
                            StringUtilities.format2DMatrix(transform.getArrayReference(), null));
                }
            }
            poViewer.setRegistrationMatrix(transform);

            if (transform != null) {
                // Any non-MPR reference viewer is cast to ImageWindow; axes are recomputed only
                // when a transform is set, so a reset just clears the registration matrix.
                if (referenceViewer instanceof MprImageWindow) {
                    if (MPR_LOGGER.isTraceEnabled()) {
                        MPR_LOGGER.trace("Updating viewer #{} VoxelResliceAxes with reference: MPR viewer #{}", hashCode(), referenceViewer.hashCode());
                    }
                    updateVoxelResliceAxes((MprImageWindow) referenceViewer);
                } else {
                    if (MPR_LOGGER.isTraceEnabled()) {
                        MPR_LOGGER.trace("Updating viewer #{} VoxelResliceAxes with reference: 2D viewer #{}", hashCode(), referenceViewer.hashCode());
                    }
                    updateVoxelResliceAxesFrom2DViewer((ImageWindow) referenceViewer);
                }
            }
        }
    }


    @Override
    public Matrix buildGlobalRotationMatrix(Matrix modelRotationMatrix) {

        PatientAxes pa = getCurrentVoxelData().getPatientOrientation().getImageDirectionCosines();
        // Force origin to point (0,0,0). For correlation matrix computation
        // only rotation matters, not position
        pa.setOrigin(new PatientPosition3D(0.0, 0.0, 0.0));
        pa = pa.getNormalized();
        Matrix transformRefMatrix = new Matrix(pa.getArrayCopy());
        // The result is the inverse of the image direction cosines times the model rotation, i.e.
        // the model rotation expressed relative to this volume's own orientation.
        Matrix transformMatrix = transformRefMatrix.inverse().times(modelRotationMatrix);
        return transformMatrix;
    }


    @Override
    public PixelPosition3D computePixelPosition(VoxelPosition3D voxelPosition3D) {
        return voxelDatas.getCurrentVoxelDicomImage().getVoxelData().computePixelPosition(voxelPosition3D);
    }

    /**
     * Offsets every slice so that its focus point lies at the image center
     */
    public void centerImageOnFocusPointIfOutside() {
        for (MprImageWindowSlice slice : getMprImageSlices()) {
            VoxelPosition3D focusPoint = slice.getFocusPoint();
            SpacePosition3D spacePosition3D = slice.computeSpacePosition3D(focusPoint);
            ImagePoint focusPointInImageCoordinates = slice.computeImagePosition(spacePosition3D);
            dicomImage sliceDicomImage = slice.getDicomImage();

            // Integer division: a 513-pixel-wide image has its center at x 256.
            ImagePoint dicomImageCenter = new ImagePoint(sliceDicomImage.getWidth() / 2, sliceDicomImage.getHeight() / 2);

            // The offset is truncated to whole pixels and replaces, not adds to, the previous
            // offset.
            int deltaX = (int) (dicomImageCenter.getX() - focusPointInImageCoordinates.getX());
            int deltaY = (int) (dicomImageCenter.getY() - focusPointInImageCoordinates.getY());

            Offset offset = slice.getSliceParam().getOffset();

            offset.setLocation(deltaX, deltaY);
            slice.getSliceParam().setOffset(offset);

        }
    }


    @Override
    public void setRemoveAllRefLines(boolean removeAllRefLines) {
        // can be null if viewer is not initialized
        MprImageWindowSlice slice = (MprImageWindowSlice) getLastClickedImageSlice();
        if (slice == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Can't setRemoveAllRefLines, lastClickedImageSlice is null");
            }
            return;
        }
        this.removeAllRefLines = removeAllRefLines;
        ((MprWorkspaceGeneric) getWorkspace()).setRemoveAllRefLines(slice, removeAllRefLines);
    }

    @Override
    public boolean isRemoveAllRefLines() {
        return removeAllRefLines;
    }

    @Override
    public boolean getDisplayRefLinesEverywhere() {
        return displayRefLinesEverywhere;
    }

    @Override
    public void setDisplayRefLinesEverywhere(boolean b) {
        // can be null if viewer is not initialized
        MprImageWindowSlice slice = (MprImageWindowSlice) getLastClickedImageSlice();
        if (slice == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Can't set DisplayRefLinesEverywhere, lastClickedImageSlice is null");
            }
            return;
        }
        displayRefLinesEverywhere = b;
        ((MprWorkspaceGeneric) getWorkspace()).setDisplayRefLinesEverywhere(slice, displayRefLinesEverywhere);
        // Effet de bord de removeAllRefLines si on set à true l'affichage partout, on indique qu'on ne veut pas de lignes remove partout

        removeAllRefLines = !displayRefLinesEverywhere;
        ((MprWorkspaceGeneric) getWorkspace()).setRemoveAllRefLines(slice, removeAllRefLines);
    }

    private void chooseDisplayTextOnSlices() {
        for (MprImageWindowSlice slice : getMprImageSlices()) {
            MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam mprSliceConfig = ((MprWorkspaceGeneric) getWorkspace()).getWorkspacePanelLayoutParams(slice);

            // Native slices show the image index instead of the image count; non-native slices
            // keep the configured count setting.
            if (!isImageSliceNative(slice)) {
                mprSliceConfig.setDisplayTextIndex(false);
            } else {
                mprSliceConfig.setDisplayNbImages(false);
                mprSliceConfig.setDisplayTextIndex(true);
            }

            // Texts are added only once per class, so calling this repeatedly adds no duplicates.
            if (mprSliceConfig.displayNbImages() && !slice.getDisplayedTextList().containsClass(DisplayedTextNbrOfImages.class)) {
                slice.getDisplayedTextList().addText(new DisplayedTextNbrOfImages(slice, DisplayedTextList.Corner.BOTTOMLEFT, 90f));
            }
            if (mprSliceConfig.displayTextIndex() && !slice.getDisplayedTextList().containsClass(DisplayedTextIndex.class)) {
                slice.getDisplayedTextList().addText(new DisplayedTextIndex(slice, DisplayedTextList.Corner.BOTTOMLEFT, 90f));
            }
        }
    }



    private void initializeDisplayedTextCache() {
        sharedDisplayedTextCache = new DisplayedTextCache(this);
    }


    @Override
    public String toString() {
        ImageWindowParam iwp = getImageWindowParam();

        String result;

        if (iwp != null) {
            // Without window parameters the inherited text is used; the "em" id is appended only
            // when present.
            result = getViewerType() + ": "+ windowTitle + " (" + getImageWindowParam().getContinuousViewerIndex() + ") "+ (getCurrentEm() != null? getCurrentEm().getId() :"" );
        } else {
            result = super.toString();
        }

        return result;
    }
}

/*
 * Builds a new DICOM series by reslicing the reference MPR volume along a list of reslice axes and
 * capturing the export panel's image at each position. compute() first builds the axes list:
 * parallel slabs along the reference normal, radial planes around an axis, or planes along a
 * curved marker path, chosen by the export type. It then sizes a progress model to that list,
 * fires a compute event and calls start(). createTheStudy captures one image per axes entry and
 * adds them to the study in list order, and finish clears the cached axes and fires an end event.
 * The event producer is shared with the parameter object, so listeners see both parameter and
 * export events.
 */
package telvetro.om.image.mpr.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import lorratec.om.image.DicomStudyPostProcessing;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.sliceParam;
import lorratec.om.image.userdisplaypreset.UserDisplayPresetWindowParam;
import lorratec.util.DefaultProgressModel;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.geometry.Line3D;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Plane;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageOrientationBasicStrategy;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.export.events.MprExportComputeEvent;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;

public class MprExport extends DicomStudyPostProcessing {
    private final MprImageWindowSlice exportPanel;
    private final MprImageWindowSlice refPanel;
    VoxelPosition3D rotationAxe;
    private DefaultEventProducer eventProducer = new DefaultEventProducer();
    private MprExportParam parameters;
    /**
     * Null until compute runs; cancel and finish both check for null so they also work when no
     * export was started.
     */
    private ProgressModel progressModel = null;
    /**
     * Cache of the axes for the running export; while non-null, getVoxelResliceAxes returns it
     * unchanged, and finish resets it so the next compute recomputes from current parameters.
     */
    private List<VoxelResliceAxes> voxelResliceAxes;
    /**
     * Set only by createTheStudy after every step completes; finish reads it to pick the success
     * or abort message.
     */
    private boolean succeeded;
    /**
     * Reference orientation from the previous parallel computation, kept to detect when the
     * reference normal has flipped.
     */
    private VoxelResliceAxes lastSliceAxes = null;
    public MprExport(MprImageWindowSlice refPanel, MprImageWindowSlice exportPanel) {
        this(refPanel, exportPanel, (VoxelPosition3D)null);
    }
    /**
     * The reference panel's MIP thickness becomes both the default slice spacing and the export
     * panel's MIP size, and the export panel is refreshed so its preview matches that thickness.
     */
    public MprExport(MprImageWindowSlice refPanel, MprImageWindowSlice exportPanel, VoxelPosition3D rotationAxe) {
        super(refPanel.getMprImageWindow(), "MPR Exported", "MPR Exported");
        this.refPanel = refPanel;
        this.exportPanel = exportPanel;
        this.rotationAxe = rotationAxe;
        this.parameters = new MprExportParam(eventProducer);
        this.parameters.setSpaceBetweenSlices(refPanel.getMipParams().getMipSize());
        exportPanel.getMipParams().setMipSize(refPanel.getMipParams().getMipSize());  
        exportPanel.refresh();
    }
    /**
     * Overrides the defaults with a stored preset; updateScope runs only after every preset value
     * has been set.
     */
    public MprExport(MprImageWindowSlice refPanel, MprImageWindowSlice exportPanel, UserDisplayPresetWindowParam presetParam) {
        this(refPanel, exportPanel);
        this.parameters.setExportType(presetParam.getExportType());
        this.parameters.setScope(presetParam.getUpScope(), presetParam.getDownScope());
        this.parameters.setSpaceBetweenSlices(presetParam.getSpaceBetweenSlices());
        this.parameters.setLockMode(presetParam.getLockMode());
        this.parameters.setDirection(presetParam.getDirection());
        this.parameters.setRotationAxe(presetParam.getRotationAxe());
        this.parameters.setRotateAngle(presetParam.getRotateAngle());
        this.parameters.updateScope();
    }
    public  MprExportParam getParameters() {
        return parameters;
    }
    /**
     * An equal parameter object is ignored, so no change event fires and the current instance is
     * kept.
     */
    public void setParameters(MprExportParam parameters) {
        if (!this.parameters.equals(parameters)) {
            this.parameters = parameters;
            eventProducer.fireEvent(new MprExportParamChangedEvent(this, parameters));
        }
    }
    public DefaultEventProducer getEventProducer() {
        return eventProducer;
    }
    /**
     * The axes are computed before the progress model, so its maximum equals the slice count, e.g.
     * 11 parallel slices give a range 0..11. A cached list from an earlier compute that has not
     * yet finished is reused.
     */
    public void compute() {
        voxelResliceAxes = getVoxelResliceAxes();
        progressModel = new DefaultProgressModel();
        progressModel.setMinimum(0);
        progressModel.setMaximum(voxelResliceAxes.size());
        getEventProducer().fireEvent(new MprExportComputeEvent(this, this));
        start();
    }
    /**
     * With a progress model the cancel flag stops the capture loop; without one no export ran, so
     * finish is called directly to still emit the end event. The base cancel runs in both cases.
     */
    @Override
    public void cancel() {
        if (progressModel != null)
            progressModel.setCanceled(true);
        else
            finish();
        super.cancel();
    }
    public MprImageWindowSlice getRefPanel() {
        return refPanel;
    }
    public MprImageWindowSlice getExportPanel() {
        return exportPanel;
    }
    /**
     * Outside an export this recomputes on every call, and the parallel branch has side effects:
     * it may swap the up and down scope and it updates lastSliceAxes.
     */
    public List<VoxelResliceAxes> getVoxelResliceAxes() {
        if (voxelResliceAxes != null) {
            return voxelResliceAxes;
        }
        switch (getParameters().getExportType()) {
            case RADIAL:
                return getRadialVoxelResliceAxes();
            case CURVED:
                return getCurvedVoxelResliceAxes();
            default: 
                return getParallelVoxelResliceAxes();
        }
    }
    /**
     * Returns two copies of the reference axes, first the one moved down by the down scope, then
     * the one moved up by the up scope.
     */
    public List<VoxelResliceAxes> getExtremities() {
        List<VoxelResliceAxes> result = new ArrayList<VoxelResliceAxes>();
        VoxelResliceAxes sliceAxes = getRefPanel().getVoxelResliceAxes();
        result.add(getExtremity(sliceAxes, -getParameters().getDownScope()));
        result.add(getExtremity(sliceAxes, getParameters().getUpScope()));
        return result;
    }
    /**
     * The scope is in patient distance and is divided by the patient distance per space unit along
     * the normal, e.g. scope 20 with zSpacing 2 gives z = 10 in panel space.
     */
    private VoxelResliceAxes getExtremity(VoxelResliceAxes origin, double scope) {
        double zSpacing = getZSpacing();
        SpacePosition3D extremityPosition = new SpacePosition3D(0.0, 0.0, scope / zSpacing);
        VoxelPosition3D voxelExtremityPosition = refPanel.computeVoxelPosition(extremityPosition);
        VoxelResliceAxes extremity = new VoxelResliceAxes(origin);
        extremity.setOrigin(voxelExtremityPosition);
        return extremity;
    }
    private List<VoxelResliceAxes> getParallelVoxelResliceAxes() {
        List<VoxelResliceAxes> result = new ArrayList<VoxelResliceAxes>();
        VoxelResliceAxes sliceAxes = getRefPanel().getVoxelResliceAxes();
        if (lastSliceAxes != null) {
            // A turn of 90 degrees or more means the reference normal now points the other way, so
            // the up and down scope are swapped to keep each range on the same physical side.
            double angle = lastSliceAxes.getZAxe().computeAngleInDegree(sliceAxes.getZAxe());
            if (angle >= 90 || angle <= -90) {
                getParameters().swapScope();
            }
        }
        double zSpacing = getZSpacing();
        double scope = getParameters().getScope() / zSpacing;
        double sliceSpacing = getParameters().getSpaceBetweenSlices() / zSpacing;
        double direction = getParameters().getDirection();
        // When one spacing exceeds the whole scope only the reference slice is exported, e.g.
        // scope 10 with spacing 15 gives one slice.
        if (sliceSpacing > scope) {
            // collapse all
            result.add(new VoxelResliceAxes(sliceAxes));
        } else {
            double zMin = getParameters().getDownSliceNumber();
            double zMax = getParameters().getUpSliceNumber();
            // The downward loop includes offset 0, so the reference slice appears once. Reversing
            // its output and then appending the upward offsets gives ascending order, e.g. zMin 2,
            // zMax 3 and spacing s give offsets -2s, -s, 0, s, 2s, 3s.
            for (double z = 0; z >= -zMin; z--) {
                SpacePosition3D spacePosition = new SpacePosition3D(0, 0, z * sliceSpacing);
                VoxelResliceAxes axes = new VoxelResliceAxes(sliceAxes);
                axes.setOrigin(getRefPanel().computeVoxelPosition(spacePosition));
                result.add(axes);
            }
            Collections.reverse(result);
            for (double z = 1; z <= zMax; z++) {
                SpacePosition3D spacePosition = new SpacePosition3D(0, 0, z * sliceSpacing);
                VoxelResliceAxes axes = new VoxelResliceAxes(sliceAxes);
                axes.setOrigin(getRefPanel().computeVoxelPosition(spacePosition));
                result.add(axes);
            }
            // A negative direction exports the same slices from top to bottom.
            if (direction < 0) {
                Collections.reverse(result);
            }
        }
        lastSliceAxes = sliceAxes;
        return result;
    }
    /**
     * Maps two panel-space points 100 units apart along the normal into voxel and then patient
     * coordinates. Dividing their distance by 100 gives patient distance per space unit, e.g. 150
     * apart yields 1.5.
     */
    public double getZSpacing() {
        SpacePosition3D pt1 = new SpacePosition3D(0.0, 0.0, 0.0);
        SpacePosition3D pt2 = new SpacePosition3D(0.0, 0.0, 100.0);
        VoxelPosition3D voxelPt1 = getRefPanel().computeVoxelPosition(pt1);
        PatientPosition3D patientPosition1 = getRefPanel().getFilter().getVoxelData().getPatientOrientation().computePatientPosition(voxelPt1);
        VoxelPosition3D voxelPt2 = getRefPanel().computeVoxelPosition(pt2);
        PatientPosition3D patientPosition2 = getRefPanel().getFilter().getVoxelData().getPatientOrientation().computePatientPosition(voxelPt2);
        double patientDistance = patientPosition2.computeDistanceTo(patientPosition1);
        double zSpacing = patientDistance / 100.0;
        return zSpacing;
    }
    private List<VoxelResliceAxes> getRadialVoxelResliceAxes() {
        List<VoxelResliceAxes> result = new ArrayList<VoxelResliceAxes>();
        // Starts from the export panel's axes, not the reference panel's.
        VoxelResliceAxes sliceAxes = getExportPanel().getVoxelResliceAxes();  
        VoxelPosition3D localRotationAxe = getRotationAxe();
        // Without a rotation axis, the export normal becomes the axis and the start plane is
        // tilted 90 degrees about its X axis so that it contains that axis. It is then readjusted
        // to keep the display orientation.
        if (localRotationAxe == null) {
            localRotationAxe = sliceAxes.getZAxe();
            sliceAxes = sliceAxes.rotateInDegrees(sliceAxes.getXAxe(), 90.);
            sliceAxes = (new MprImageOrientationBasicStrategy(getExportPanel().getFilter())).updateAxesToKeepOrientation(sliceAxes);
        }
        double angle = getParameters().getRotateAngle();
        // A step of 180 degrees or more yields only the start plane.
        if (angle >= 180.0) {
            result.add(new VoxelResliceAxes(sliceAxes));
        } else {
            // The loop runs from 0 to numberOfSlices times the step inclusive, giving
            // numberOfSlices + 1 planes. For example, 30 degrees gives 0 to 180 in 7 planes, and
            // 50 degrees gives 0, 50, 100 and 150 in 4 planes.
            int numberOfSlices = (int)Math.floor(180.0 / angle);
            double angleMin = 0;
            double angleMax = numberOfSlices * angle;
            for (double a = angleMin; a <= angleMax; a += angle) {
                VoxelResliceAxes axes = new VoxelResliceAxes(sliceAxes);
                axes = axes.rotateInDegrees(localRotationAxe, a);
                result.add(axes);
            }
        }
        return result;
    }
    private List<VoxelResliceAxes> getCurvedVoxelResliceAxes() {
        List<VoxelPosition3D> markers = getParameters().getCurvedMprMarkers();
        List<VoxelResliceAxes> result = new ArrayList<VoxelResliceAxes>();
        // Fewer than three markers gives an empty list. The gap is then converted to voxel units
        // with the reference panel's Z pixel spacing.
        if (markers.size() < 3)  return result;
        final double  zSpacing = getRefPanel().getPixelSpacing().getZ();
        final double gap = getParameters().getSpaceBetweenSlices() / zSpacing;
        double totalLength = 0;
        int i;
        for (i = 0; i < markers.size() - 1; i++) {
            VoxelPosition3D first = markers.get(i);
            VoxelPosition3D second = markers.get(i + 1);
            totalLength += first.computeDistanceTo(second);
        }
        // Uses the normal of the first consecutive marker triple that is not collinear as the
        // fixed X direction; if every triple is collinear the default Z unit vector stays.
        VoxelPosition3D orthogonalDirection = new VoxelPosition3D(0, 0, 1);
        for (i = 0; i < markers.size() - 2; i++) {
            VoxelPosition3D first = markers.get(i);
            VoxelPosition3D second = markers.get(i + 1);
            VoxelPosition3D third = markers.get(i + 2);
            Line3D<VoxelPosition3D> line = new Line3D(first, third);
            if (!line.containsPoint(second)) {
                Plane<VoxelPosition3D> plane = new Plane(first, second, third);
                orthogonalDirection = plane.getOrthogonalDirection();
                break;
            }   
        }
        // currentLength is a cursor along the whole path advanced by the gap, and
        // previousSegmentsLength turns it into a position within the current segment. For example,
        // segments of 10 and 10 with gap 4 sample 0, 4 and 8 in the first, then 2, 6 and 10 in the
        // second.
        double increment = gap;
        double currentLength = 0;
        double previousSegmentsLength = 0;
        for (i = 0; i < markers.size() - 1; i++) {
            VoxelPosition3D first = markers.get(i);
            VoxelPosition3D second = markers.get(i + 1);
            double thisSegmentLength = first.computeDistanceTo(second);
            double positionInThisSegment;
            while ((positionInThisSegment = (currentLength - previousSegmentsLength)) <= thisSegmentLength) {
                VoxelPosition3D origin = first.plus(second.minus(first).multiply(positionInThisSegment / thisSegmentLength));
                VoxelResliceAxes axes = new VoxelResliceAxes();
                axes.setOrigin(origin);
                // Z follows the segment and X stays fixed. Y is X cross Z, and Z is then
                // recomputed as X cross Y so the three axes are mutually perpendicular even when X
                // is not perpendicular to the segment.
                axes.setZAxe(second.minus(first).getNormalized());
                axes.setXAxe(orthogonalDirection);
                axes.setYAxe(axes.getXAxe().crossProduct(axes.getZAxe()).getNormalized());
                axes.setZAxe(axes.getXAxe().crossProduct(axes.getYAxe()));
                result.add(axes);
                currentLength += increment;
            }
            previousSegmentsLength += thisSegmentLength;
        }
        return result;
    }
    public ProgressModel getProgressModel() {
        return progressModel;
    }
    /**
     * Returns false when capture was cancelled (null list) or when cancel arrived after either
     * step.
     */
    protected boolean createTheStudy(dicomStudy ds) {
        succeeded = false;
        List dicomImages = getDicomImages();
        if (dicomImages == null) return false;
        if (progressModel.isCanceled()) return false;
        if ( !addDicomImagesToStudy(dicomImages, ds)) return false;
        if (progressModel.isCanceled()) return false;
        succeeded = true;
        return true;
    }
    /**
     * Saves the parameters as current values, forces the bar to full and stops it, then clears the
     * cached axes before announcing the end.
     */
    protected void finish() {
        parameters.saveCurrentValues();
        if (progressModel != null) {
            if (succeeded) {
                progressModel.setMessage(Language.translate("Export succeeded"));
            } else {
                progressModel.setMessage(Language.translate("Export aborted"));
            }
            progressModel.setValue(progressModel.getMaximum());
            progressModel.stop();
        }
        voxelResliceAxes = null;
        eventProducer.fireEvent(new MprExportEndEvent(this, this));        
    }
    /**
     * Each axes entry is pushed into the export panel and its rendered image is grabbed. Only the
     * first change is non-adjusting. A cancel returns null.
     */
    private List<dicomImage> getDicomImages() {
        List<dicomImage> dicomImages = new Vector<dicomImage>();
        VoxelResliceAxes originalAxes = getExportPanel().getVoxelResliceAxes().clone();
        try {
            for (int i=0; i<voxelResliceAxes.size(); i++) {
                VoxelResliceAxes axes = voxelResliceAxes.get(i);
                if (progressModel.isCanceled()) return null;
                final int val = i;
                final int size = voxelResliceAxes.size();
                // Progress updates are posted to the Swing event thread with the index captured in
                // final locals, and are skipped once cancelled.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        if (progressModel != null && !progressModel.isCanceled()) {
                            progressModel.setValue(val);
                            progressModel.setMessage(Language.translate("Exporting") + " " + (val + 1) + "/" + size);
                        }
                    }
                });
                boolean isAdjusting = (i != 0);
                getExportPanel().setVoxelResliceAxes(axes, isAdjusting);
                dicomImage image = getExportPanel().getDicomImageForExport();
                dicomImages.add(image);
                // An interrupted sleep is logged and the loop carries on with the next slice.
                try { Thread.sleep(5); }
                catch (InterruptedException e) {
                    System_Out_Display.addSaveError(e);
                }   
            }
        } finally {
            // The panel's original axes are restored on the Swing event thread even after a cancel
            // or an exception.
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    getExportPanel().setVoxelResliceAxes(originalAxes, false);
                }
            });
        }
        return dicomImages;
    }
    /**
     * Slices are numbered from 0 in list order, and that number serves as both instance number and
     * study index. New numbers and UIDs are then derived from the first source image's study UID.
     * It always returns true.
     */
    private boolean addDicomImagesToStudy(List dicomImages,  dicomStudy ds) {
        int diCounter = 0;
        int count = dicomImages.size();
        for (Object dicomImage1 : dicomImages) {
            dicomImage di = (dicomImage) dicomImage1;
            prepareDicomImage(di, description);
            // tag (0020,0013)
            di.getDicomHeader().addATLV(new dicomTLV(2097171, ("" + diCounter).getBytes()));
            ds.addThisSliceToStudy(di, diCounter);
            if (displayedFrame != null) {
                displayedFrame.refresh(new dicomWindowSpy.BasicRefreshInfo(diCounter, 0), count);
            }
            diCounter++;
        }
        ds.setNbSlices(diCounter);
        ds.computeHW();
        dicomImage diOr = getDicomStudy().data.get(0);
        // tag (0020,000D)
        ds.createDicomNumbersAndUids( (String) diOr.getDicomHeader().getTlvValue(2097165));
        return true;
    }
    private void prepareDicomImage(dicomImage di, String seriesDescription) {
        DisplayedImageParam sp = getRefPanel().getSliceParam();
        // An image counts as a fusion image when its pixel depth differs from the reference
        // image's.
        boolean isFusionImage = (di.getPixelRaster().getDepth() != getRefPanel().getDicomImage().getPixelRaster().getDepth());
        // Non-fusion images get a copy of the reference display settings; the others are
        // re-initialised.
        if (sp != null && !isFusionImage) {
            sliceParam slicepar = new sliceParam();
            sliceParam myNew = slicepar;
            sp.copyTo(myNew);
            di.setSliceParam(myNew);
        } else {
            di.forceInitializeParam();
        }
        dicomImage diVoxel = getRefPanel().getMprImageWindow().getDisplayedImage(0);
        dicomImage diSlice = getRefPanel().getDisplayedImages().get(0).getDicomImage();
        // The header is cloned before the generic update, so the slice's own position, orientation
        // and pixel spacing can be copied back from the clone afterwards.
        dicomHeader originalHeader = (dicomHeader) di.getDicomHeader().clone();
        ImageWindow.updateDicomHeader(di, diVoxel, seriesDescription, getRefPanel().getSliceParam());
        // tags (0020,0032), (0020,0037), (0028,0030)
        di.getDicomHeader().transferTLV(originalHeader, 2097202);
        di.getDicomHeader().transferTLV(originalHeader, 2097207);
        di.getDicomHeader().transferTLV(originalHeader, 2621488);
        if (!isFusionImage) {
            // tags (0028,1053), (0028,1052), (0028,1050), (0028,1051)
            di.getDicomHeader().transferTLV(originalHeader, 2625619);
            di.getDicomHeader().transferTLV(originalHeader, 2625618);
            // Window centre and width come from the reference panel's current contrast and
            // luminance, converted through the displayed slice image.
            di.getDicomHeader().
              addTextTLV(2625616, 
                         "" + diSlice.contrastToCenter((int) (getRefPanel().getSliceParam().getContrasteAndLuminance().getContraste())));
            di.getDicomHeader().
              addTextTLV(2625617, 
                        "" + diSlice.brightnessToWidth((int)(getRefPanel().getSliceParam().getContrasteAndLuminance().getLuminance())));
        } else {
            di.getDicomHeader().removeTLV(2625619);
            di.getDicomHeader().removeTLV(2625618);
        }
        // private block elements of group 0029
        dicomTLV toBeRemoved = new dicomTLV();
        // Each dicomTLV is built only to obtain its group, which is then passed to
        // removeTMPrivateBlockElements.
        toBeRemoved.createFromShort(2686977, (short)0);
        di.getDicomHeader().removeTMPrivateBlockElements(toBeRemoved.getGroup());
        toBeRemoved.createFromShort(2686978, (short)0);
        di.getDicomHeader().removeTMPrivateBlockElements(toBeRemoved.getGroup());
        toBeRemoved.createFromShort(2686979, (short)0);
        di.getDicomHeader().removeTMPrivateBlockElements(toBeRemoved.getGroup());
        di.setDim();
    }
    public VoxelPosition3D getRotationAxe() {
        // Maps the stored rotation-axis position into voxel space and subtracts the reference
        // origin, giving a direction relative to that origin.
        return refPanel.computeVoxelPosition(parameters.getRotationAxe()).minus(refPanel.getVoxelResliceAxes().getOrigin());
    }
    public double getGap() {
        return parameters.getGap(exportPanel);
    }
}

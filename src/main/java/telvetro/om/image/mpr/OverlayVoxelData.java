/*
 * Exposes a VTK image volume as VoxelData. Geometry queries (sizes, spacing, bounds, pixel size,
 * orientation, coordinate conversion), the event producer, the processing server and the key
 * series sequencer are forwarded to a reference VoxelData, and null, 0 or 1 is returned when no
 * reference is set. Queries about DICOM images, the study and loading state answer fixed values:
 * there is no study and there are no displayed images, pixel values and bounds are 0, and import,
 * transfer and initialization are reported as complete. Setters that would attach other objects do
 * nothing, and the object serves as its own importer.
 */
package telvetro.om.image.mpr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import lorratec.momo.IDownloadStrategy;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.util.ProgressModel;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.vtk.implementations.vtkImageDataImpl;
import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;
import telvetro.vtk.interfaces.vtkImageDataInterface;

import vtk.vtkImageData;

public class OverlayVoxelData implements VoxelData, VoxelDataImporter {
	/**
	 * Both fields can be replaced after construction through their setters, and every later call
	 * uses whichever values are current.
	 */
	VoxelData referenceVoxelData;
	vtkImageData vtkImageData;

	/**
	 * Nothing in this class changes the rescale, so with the linear DICOM rescale a stored value v
	 * maps to 1 × v + 0 = v.
	 */
	Float rescaleIntercept = 0f;
	Float rescaleSlope = 1f;

	public OverlayVoxelData(final VoxelData referenceVoxelData, final vtkImageData vtkImageData) {
		super();
		this.referenceVoxelData = referenceVoxelData;
		this.vtkImageData = vtkImageData;
	}

	public void setReferenceVoxelData(final VoxelData referenceVoxelData) {
		this.referenceVoxelData = referenceVoxelData;
	}

	public VoxelData getReferenceVoxelData() {
		return referenceVoxelData;
	}

	public vtkImageData getVtkImageData() {
		return vtkImageData;
	}

	public void setVtkImageData(final vtkImageData vtkImageData) {
		this.vtkImageData = vtkImageData;
	}

	@Override
	public dicomStudy getDicomStudy() {
		return null;
	}

	@Override
	public double[] getSpacingArray() {
		return referenceVoxelData != null ? referenceVoxelData.getSpacingArray() : null;
	}

	@Override
	public Float getRescaleIntercept() {
		return rescaleIntercept;
	}

	@Override
	public Float getRescaleSlope() {
		return rescaleSlope;
	}

	/**
	 * Voxel values are not read from vtkImageData; every position gives 0, as do the minimum and
	 * maximum pixel value getters.
	 */
	@Override
	public int getPixelValue(final VoxelPosition3D voxelPosition) {
		return 0;
	}

	@Override
	public int getDataSize() {
		return referenceVoxelData != null ? referenceVoxelData.getDataSize() : 0;
	}

	@Override
	public int getZSize() {
		return referenceVoxelData != null ? referenceVoxelData.getZSize() : 0;
	}

	@Override
	public int getYSize() {
		return referenceVoxelData != null ? referenceVoxelData.getYSize() : 0;
	}

	@Override
	public int getXSize() {
		return referenceVoxelData != null ? referenceVoxelData.getXSize() : 0;
	}

	@Override
	public VoxelPosition3D computeVoxelPosition(final PixelPosition3D pixelPosition3D) {
		return referenceVoxelData != null ? referenceVoxelData.computeVoxelPosition(pixelPosition3D) : null;
	}

	@Override
	public PixelPosition3D computePixelPosition(final VoxelPosition3D voxelPosition3D) {
		return referenceVoxelData != null ? referenceVoxelData.computePixelPosition(voxelPosition3D) : null;
	}

	@Override
	public MprPixelSizeManager getPixelSizeManager() {
		return referenceVoxelData != null ? referenceVoxelData.getPixelSizeManager() : null;
	}

	/**
	 * The manager is always taken from the reference, so one passed here has no effect on
	 * getPixelSizeManager.
	 */
	@Override
	public void setPixelSizeManager(final MprPixelSizeManager pixelSizeManager) {
	}

	/**
	 * No DICOM-backed raster exists for this volume, so null is returned for any image and size.
	 */
	@Override
	public PixelRaster getOriginalPixelRaster(final dicomImage dicomImage, final int width, final int height, final int depth) {
		return null;
	}

	@Override
	public dicomImage getOneDisplayedImage() {
		return null;
	}

	@Override
	public PatientOrientation getPatientOrientation() {
		return referenceVoxelData != null ? referenceVoxelData.getPatientOrientation() : null;
	}

	@Override
	public VoxelPosition3D getFusionResizeFactor() {
		return referenceVoxelData != null ? referenceVoxelData.getFusionResizeFactor() : null;
	}

	@Override
	public VoxelPosition3D getPixelSize() {
		return referenceVoxelData != null ? referenceVoxelData.getPixelSize() : null;
	}

	@Override
	public double getPixelSizeResizeFactor() {
		// Without a reference this falls back to 1 rather than 0.
		return referenceVoxelData != null ? referenceVoxelData.getPixelSizeResizeFactor() : 1;
	}

	@Override
	public double[] getBoundsArray() {
		return referenceVoxelData != null ? referenceVoxelData.getBoundsArray() : null;
	}

	@Override
	public VoxelPosition3D getBounds() {
		return referenceVoxelData != null ? referenceVoxelData.getBounds() : null;
	}

	@Override
	public dicomImage getDicomImageDisplayedAtPosition(final int nb) {
		return null;
	}

	@Override
	public int getDisplayedImagesCount() {
		return 0;
	}

	@Override
	public ArrayList<VoxelDataSourceDisplayedImage> getDisplayedImages() {
		return new ArrayList<>(0);
	}

	@Override
	public boolean areAllImagesTransfered() {
		return true;
	}

	@Override
	public boolean isFirstImportationFinished() {
		return true;
	}

	/**
	 * No count is kept: incrementing reports success and decrementing does nothing.
	 */
	@Override
	public boolean incrementReferenceCount() {
		return true;
	}

	@Override
	public void decrementReferenceCount() {
	}

	@Override
	public IEventProducer getEventProducer() {
		return referenceVoxelData != null ? referenceVoxelData.getEventProducer() : null;
	}

	@Override
	public VtkProcessingServer getProcessingServer() {
		return referenceVoxelData != null ? referenceVoxelData.getProcessingServer() : null;
	}

	/**
	 * Spacing is computed on the reference only, and getSpacingArray reads it back from there.
	 */
	@Override
	public void computePixelSpacing() {
		if (referenceVoxelData != null) {
			referenceVoxelData.computePixelSpacing();
		}
	}

	@Override
	public vtkImageDataInterface getOutput() {
		// Builds a new vtkImageDataImpl around the current vtkImageData on each call. If that
		// constructor throws RemoteException, null is returned and no connection problem event is
		// fired.
		try {
			return new vtkImageDataImpl(vtkImageData);
		} catch (final RemoteException e) {
			return null;
		}
	}

	/**
	 * The time stamp stays 0 even after setVtkImageData replaces the volume.
	 */
	@Override
	public long getOutputModificationTimeStamp() {
		return 0L;
	}

	@Override
	public void fireVtkConnectionProblemEvent(final RemoteException e) {
	}

	@Override
	public List<VolumeDataSource> getVolumeDataSourceList() {
		return new ArrayList<>(0);
	}

	@Override
	public boolean isSigned() {
		return false;
	}

	@Override
	public KeySerieSequencer getKeySerieSequencer() {
		return referenceVoxelData != null ? referenceVoxelData.getKeySerieSequencer() : null;
	}

	@Override
	public void setKeySerieSequencer(final KeySerieSequencer key) {
	}

	@Override
	public int getMinimumPixelValue() {
		return 0;
	}

	@Override
	public int getMaximumPixelValue() {
		return 0;
	}

	@Override
	public boolean onImageDecompressed(final dicomImage dicomImage, final boolean deleteOriginal, final OrthoWindowLayout layout) {
		return true;
	}

	/**
	 * This method and getDownloadProgress both report the reference's displayed-image count.
	 * Unlike the geometry getters, they call the reference without a null check, so a reference
	 * must be set first.
	 */
	@Override
	public int getFirstResolutionImageCount() {
		return referenceVoxelData.getDisplayedImagesCount();
	}

	@Override
	public int getDownloadProgress() {
		return referenceVoxelData.getDisplayedImagesCount();
	}

	@Override
	public IDownloadStrategy getDownloadStrategy() {
		return null;
	}

	@Override
	public void setDicomStudy(final dicomStudy dicomStudy) {
	}

	@Override
	public void setFusionTargetVoxelData(final VoxelData voxelData) {
	}

	@Override
	public boolean isDicomImageImported(final int i) {
		return true;
	}

	@Override
	public void updateFusionData() {
	}

	/**
	 * The object is its own VoxelData, so callers going through VoxelDataImporter reach these same
	 * methods.
	 */
	@Override
	public VoxelData getVoxelData() {
		return this;
	}

	@Override
	public boolean isVolumeInitialized() {
		return true;
	}

	@Override
	public void initVolumes(final ProgressModel progressModel) throws RemoteException {
	}

}

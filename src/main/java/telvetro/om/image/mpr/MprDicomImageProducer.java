package telvetro.om.image.mpr;

import java.rmi.RemoteException;

import javax.swing.BoundedRangeModel;

import lorratec.om.image.Laterality;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.ICancelMonitor;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

/**
 * Producer of {@link dicomImage} instances from {@link MprImageWindow}.
 *
 */
public class MprDicomImageProducer {

	/**
	 * Listener interface for producing {@link dicomImage}.
	 *
	 */
	public interface IDicomImageListener {

		/**
		 * Called when a new dicomImage is available.
		 * 
		 * @param dicomImage
		 *            The {@link dicomImage} instance or <code>null</code> if no image data is
		 *            available at all.
		 * @param progress
		 *            The current progress of the preparation process.
		 * @param max
		 *            The maximum progress (100%).
		 */
		public void onDicomImageAvailable(dicomImage dicomImage, int progress, int max);
	}

	/**
	 * Created dicomImage
	 */
	private dicomImage dicomImage = null;
	private final MprImageWindowSliceFilter filter;
	private boolean isDicomImageInitialized = false;
	private final dicomStudy originalStudy;

	private IEventListener volumeInitializedListener = new IEventListener() {

		@Override
		public void eventReceived(Event event) {
			if (event instanceof MprImageWindowSliceFilter.VolumeInitializedEvent) {
				// re-upload volumes
				if (dicomImage != null && filter != null) {
					try {
						filter.updateVolumes(dicomImage);
					}
					catch (RemoteException e) {
						filter.getVoxelData().fireVtkConnectionProblemEvent(e);
					}
				}
			}
		}
	};

	/**
	 * Constructor.
	 *
	 */
	public MprDicomImageProducer(MprImageWindowSliceFilter mprImageWindowSliceFilter,
			dicomStudy originalDicomStudy) {
		this.filter = mprImageWindowSliceFilter;
		this.originalStudy = originalDicomStudy;

		filter.getEventProducer().addEventListener(volumeInitializedListener);
	}

	/**
	 * Gets the DICOM image. Only use during preparation process (in the
	 * {@link IDicomImageListener}) to access intermediate image states.
	 * 
	 * @return The DICOM image.
	 */
	public dicomImage getDicomImage() {
		return dicomImage;
	}

	/**
	 * Computes a new DICOM image asynchronously.
	 * 
	 * @param dicomImageListener
	 *            A listener which is informed about the preparation process.
	 * @param cancelMonitor
	 *            The monitor for cancellation.
	 * @param progressModel
	 *            The model to display progress information.
	 */
	public void getDicomImage(final IDicomImageListener dicomImageListener,
			ICancelMonitor cancelMonitor, BoundedRangeModel progressModel) {

		MprImageWindowSliceFilter.IImageDataListener listener = new MprImageWindowSliceFilter.IImageDataListener() {

			@Override
			public void onImageDataAvailable(PixelRaster pixelRaster, int progress, int max) {
				if (pixelRaster == null) {
					dicomImageListener.onDicomImageAvailable(null, progress, max);
					return;
				}

				// This locks the anonymous listener and not the producer, so it serialises calls
				// only through this listener instance.
				synchronized (this) {
					// The first raster creates the image and takes its slice parameters from the
					// displayed image; later rasters reuse the same image and only refresh its
					// raster, header and slice parameters.
					if (!isDicomImageInitialized) {
						dicomImage = DicomImageFactory.getInstance().getDicomImage(
								pixelRaster.getWidth(), pixelRaster.getHeight());
						dicomImage.setOriginalDicomStudy(originalStudy);
						dicomImage.setPixelRaster(pixelRaster);
						dicomImage.setLaterality(new Laterality());

						dicomImage displayedImg = filter.getVoxelData().getOneDisplayedImage();

						dicomImage.setSliceParam(displayedImg.getSliceParam().copy());
						dicomImage.isInMillimeters = displayedImg.isInMillimeters;

						modifyDicomHeader(dicomImage);

						dicomImage.setReconstructed(true);
						isDicomImageInitialized = true;
					}
					else {
						dicomImage.setPixelRaster(pixelRaster);

						dicomImage displayedImg = filter.getVoxelData().getOneDisplayedImage();

						// The produced image's header is replaced first; the displayed image's
						// parameters are rebuilt from its own header before they are copied.
						modifyDicomHeader(dicomImage);

						displayedImg.getWidthCenter();
						displayedImg.forceInitializeParam();

						dicomImage.setSliceParam(displayedImg.getSliceParam().copy());

						modifyDicomHeader(dicomImage);
					}
				}

				SpacePosition3D pixelSpacing = filter.getPixelSpacingInMM();

				// The unit is taken from the second image of the original study when there is more
				// than one, otherwise from the first.
				boolean isInMillimeters = originalStudy.data.get(
						originalStudy.data.size() > 1 ? 1 : 0).isInMillimeters;
				dicomImage.setPixelSpacing((float) pixelSpacing.getX(),
						(float) pixelSpacing.getY(), isInMillimeters ? "mm" : "pix");

				// image position as center of upper left pixel in mm
				PatientOrientation patientOrientation = filter.getVoxelData()
						.getPatientOrientation();
				VoxelResliceAxes voxelResliceAxes = filter.getVoxelResliceAxes();

				// transform imageSpacePosition to voxel in the volume
				VoxelPosition3D voxelPosition = voxelResliceAxes.computeVoxelPosition(filter
						.getImageSpacePosition());

				// transform voxel position to patient position
				PatientPosition3D patientPosition = patientOrientation
						.computePatientPosition(voxelPosition);

				// (0020,0020) patient orientation
				dicomImage.getDicomHeader().removeTLV(0x00200020);

				// Rounds to two decimals; 12.3456 becomes 12.35.
				double imgX = Math.round(patientPosition.getX() * 100);
				imgX = imgX / 100;

				double imgY = Math.round(patientPosition.getY() * 100);
				imgY = imgY / 100;

				double imgZ = Math.round(patientPosition.getZ() * 100);
				imgZ = imgZ / 100;

				// (0020,0032) image position (patient)
				dicomImage.getDicomHeader().modifyTLV(0x00200032,
						imgX + "\\" + imgY + "\\" + imgZ);
				// (0020,1041) slice location
				dicomImage.getDicomHeader().modifyTLV(0x00201041, "" + imgZ);

				PatientAxes patientAxes = getPatientAxes();
				PatientPosition3D patientXAxes = patientAxes.getXAxe();
				PatientPosition3D patientYAxes = patientAxes.getYAxe();
				// Negative zeros are mapped to 0.0, so the string shows 0.0 and not -0.0.
				String iop = (float) convertNegativeZeros(patientXAxes.getX()) + "\\"
						+ (float) convertNegativeZeros(patientXAxes.getY()) + "\\"
						+ (float) convertNegativeZeros(patientXAxes.getZ()) + "\\"
						+ (float) convertNegativeZeros(patientYAxes.getX()) + "\\"
						+ (float) convertNegativeZeros(patientYAxes.getY()) + "\\"
						+ (float) convertNegativeZeros(patientYAxes.getZ());
				// (0020,0037) image orientation (patient)
				dicomImage.getDicomHeader().modifyTLV(0x00200037, iop);

				// (0018,0050) slice thickness
				if (filter.getParam().getMipParams().isMipEnabled()) {
					// For a mip, the slice thickness is the whole-body size or the mip slab size;
					// otherwise no thickness is written.
					double mipSize = filter.getParam().getMipParams().isWholeBody() ? filter
							.getWholeBodySize() : filter.getParam().getMipParams().getMipSize();
					dicomImage.getDicomHeader().modifyTLV(0x00180050, mipSize + "");
				}
				else {
					dicomImage.getDicomHeader().removeTLV(0x00180050);
				}

				// (0028,0107) largest and (0028,0106) smallest pixel value
				dicomImage.getDicomHeader().removeTLV(0x00280107);
				dicomImage.getDicomHeader().removeTLV(0x00280106);

				// The short cast wraps for dimensions above 32767.
				short lineNum = (short) pixelRaster.getHeight();
				short pixelNum = (short) pixelRaster.getWidth();
				// (0028,0010) rows and (0028,0011) columns
				dicomImage.getDicomHeader().modifyTLV(0x00280010, lineNum);
				dicomImage.getDicomHeader().modifyTLV(0x00280011, pixelNum);
				dicomImage.setFinalDimension(pixelNum, lineNum);

				dicomImage.recomputePatientAxes();

				dicomImageListener.onDicomImageAvailable(dicomImage, progress, max);
			};

		};
		filter.updateImagePixelData(listener, cancelMonitor, progressModel);
		try {
			// This runs right after the update request, so dicomImage can still be null if no
			// raster has arrived yet.
			filter.updateVolumes(dicomImage);
		}
		catch (RemoteException e) {
			filter.getVoxelData().fireVtkConnectionProblemEvent(e);
		}
	}

	/**
	 * Replaces the header of the given image by a copy of the displayed image's header without
	 * slice location, instance and series number, and adds the volume's rescale values.
	 */
	private void modifyDicomHeader(dicomImage mprDicomImage) {
		dicomImage displayedImg = filter.getVoxelData().getOneDisplayedImage();
		// Works on a clone, so removing tags never changes the displayed image's header.
		mprDicomImage.setDicomHeader((dicomHeader) displayedImg.getDicomHeader().clone());

		// (0020,1041) slice location
		mprDicomImage.getDicomHeader().removeTLV(0x00201041);
		// (0020,0013) instance number
		mprDicomImage.getDicomHeader().removeTLV(0x00200013);
		// (0020,0011) series number
		mprDicomImage.getDicomHeader().removeTLV(0x00200011);

		VoxelData voxelData = filter.getVoxelData();
		if (voxelData != null) {
			// Rescale slope (0028,1053)
			Float rescaleSlope = voxelData.getRescaleSlope();
			if (rescaleSlope != null) {
				mprDicomImage.getDicomHeader().addTextTLV(
						0x00281053,
						Float.toString(rescaleSlope));
			}

			// Rescale intercept (0028,1052)
			Float rescaleIntercept = voxelData.getRescaleIntercept();
			if (rescaleIntercept != null) {
				mprDicomImage.getDicomHeader().addTextTLV(
						0x00281052,
						Float.toString(rescaleIntercept));
			}
		}
	}

	static double convertNegativeZeros(double d) {
		// -0.0 == 0.0 holds in Java, so positive zero also comes here; both give 0.0.
		if (d == -0.0) {
			return 0.0;
		}
		return d;
	}

	/**
	 * Gets the patient axes of the current reslice axes of the filter.
	 * 
	 * @return The patient axes, or <code>null</code> if no voxel data is available.
	 */
	public PatientAxes getPatientAxes() {
		if (filter.getVoxelData() == null) {
			return null;
		}
		PatientOrientation patientOrientation = filter.getVoxelData().getPatientOrientation();
		VoxelResliceAxes voxelResliceAxes = filter.getVoxelResliceAxes();
		// The axes are turned into direction vectors by subtracting the origin's patient position
		// and then normalising; Z is their cross product.
		PatientPosition3D patientPosition0 = patientOrientation
				.computePatientPosition(new VoxelPosition3D(0.0, 0.0, 0.0));
		PatientPosition3D patientPositionX = patientOrientation.computePatientPosition(
				voxelResliceAxes.getXAxe()).minus(patientPosition0).getNormalized();
		PatientPosition3D patientPositionY = patientOrientation.computePatientPosition(
				voxelResliceAxes.getYAxe()).minus(patientPosition0).getNormalized();

		PatientAxes result = new PatientAxes();
		result.setOrigin(patientPosition0);
		result.setXAxe(patientPositionX);
		result.setYAxe(patientPositionY);
		result
				.setZAxe((PatientPosition3D) patientPositionX.crossProduct(patientPositionY)
						.getNormalized());
		return result;
	}
}

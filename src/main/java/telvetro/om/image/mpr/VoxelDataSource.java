package telvetro.om.image.mpr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import lorratec.momo.IDownloadStrategy;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.image.OrthoWindowLayout;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.irm.KeySerieGenerator;
import lorratec.om.image.irm.KeySerieGeneratorFactory;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.ArrayUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.events.PartialDecompressionFinishedEvent;
import telvetro.om.image.mpr.workspaces.MprDebug;
import telvetro.vtk.VtkProcessingServerManager;
import telvetro.vtk.interfaces.lorratec.ImageDataInterfaceAndInformation;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceFusionVtkFiltersInterfaceParam;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterfaceParam;
import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;
import telvetro.vtk.interfaces.vtkImageDataInterface;

/**
 * Constructs a whole volume from the stacks of a double orientation irm study. 
 * <br><b>Responsabilities:</b>
 * <ul>
 * <li>Builds the voxel data</li>
 * <li>Provides voxel data to {@link Mpr} to display it.</li>
 * </ul>
 * 
 */
public class VoxelDataSource extends AbstractVoxelData implements
		IDownloadStrategyFactory, VoxelDataImporter, VoxelData {
	
	protected static final Logger DECOMPRESSION_LOGGER = LoggerFactory
			.getInstance().getLogger(
					LoggerCategory.TM_DECOMPRESSION);

	/**
	 * VTK filter used to import the images into a vtk image filter.
	 */
	private final VoxelDataSourceVtkFiltersInterface vtkFilters;


	/**
	 * Decompressed images waiting to be imported in VTK.
	 */
	private List<dicomImage> imagesNotYetImported = new ArrayList<>();

	/**
	 * True if the study size (xSize and ySize) has been computed.
	 */
	private boolean studySizeComputed=false;
	
	/**
	 * The fusion target voxel data.
	 */
	private VoxelData targetVoxelData;

	/**
	 * Cache of uncompressed pixel data of current study, to speed up getOriginalPixelRaster.
	 */
	private final LinkedHashMap<dicomImage, PixelRaster> pixelRasterCache=new LinkedHashMap<>();
	
	/**
	 * Max cache size for getOriginalPixelRaster.
	 */
    private static final int PIXEL_RASTER_CACHE_SIZE = 200;

    /**
     * True once the first image has been imported and the data size has been set.
     */
    private boolean importInitialized;
	
    /**
     * List of volumes build on this voxel data source.
     */
	private List<VolumeDataSource> volumeDataSourceList=new ArrayList<>();


	/**
	 * Strategy used to download the first resolution and decompress the secund resolution.
	 */
	private VoxelDataSourceDownloadStrategy downloadStrategy=null;

	/**
	 * Number of images of this series that have been imported.
	 */
	private int downloadProgress=0;

	/**
	 * Coregistration offsets applied to the fusion reslice output extent.
	 */
	private double fusionOffsetX = 0;
	private double fusionOffsetY = 0;
	private double fusionOffsetZ = 0;
	
	private boolean isForcedFusion = false;


	/**
	 * Constructor. 
	 * Constructs all the slices along z axis.
	 * @param dicomStudy native resolution
	 * @param vtk vtk setting for computing
	 * @throws RemoteException
	 */
	public VoxelDataSource(dicomStudy dicomStudy, VtkProcessingServer vtk) throws RemoteException {
	   super(vtk==null ? VtkProcessingServerManager.getInstance().getProcessingServer(dicomStudy) : vtk);
	    synchronized (getProcessingServer().getLock()) {
			vtkFilters=(VoxelDataSourceVtkFiltersInterface) getProcessingServer().newInstance(VoxelDataSourceVtkFiltersInterface.class);
	    }
		if (dicomStudy!=null){
			setDicomStudy(dicomStudy);
		}
		patientOrientation=new PatientOrientation(this);
	}
	
	/**
     * Constructor. 
     * Constructs all the slices along z axis.
     * @param dicomStudy native resolution
     * @param vtk vtk setting for computing
     * @param key study serie key  
     * @throws RemoteException
     */
    public VoxelDataSource(dicomStudy dicomStudy, VtkProcessingServer vtk, KeySerieSequencer key) throws RemoteException {
       super(vtk==null ? VtkProcessingServerManager.getInstance().getProcessingServer(dicomStudy) : vtk);
        synchronized (getProcessingServer().getLock()) {
            vtkFilters=(VoxelDataSourceVtkFiltersInterface) getProcessingServer().newInstance(VoxelDataSourceVtkFiltersInterface.class);
        }
        this.key=key;
        if (dicomStudy!=null){
            setDicomStudy(dicomStudy);
        }
        patientOrientation=new PatientOrientation(this);
    }

	/**
	 * Initializes dataset size (x, y and z sizes) and sets the dicomstudy.
	 * 
	 * @param dicomStudy
	 *            study of {@link dicomImage} used by this {@link VoxelData}.
	 *            <br>
	 *            <b>precondition</b>: dicomStudy is not null (the Mpr is
	 *            filled)
	 */
	@Override
	public void setDicomStudy(dicomStudy dicomStudy){
		super.setDicomStudy(dicomStudy);
		computeDisplayedImages(dicomStudy);
		int nbImages=getDisplayedImagesCount();
		setZSize(nbImages);
		setXSize(dicomStudy.getXSize());
		setYSize(dicomStudy.getYSize());

	}

	/**
	 * Imports one image in VTK, at the given slice VTK position.
	 * @param img
	 * @param position VTK position (z)
	 * @param deleteOriginal if true, the original pixel raster of the image is replaced by a stub
	 */
	private void doImport(VoxelDataSourceDisplayedImage img, int position, boolean deleteOriginal) {
		
		// An image already imported, or skipped because of its size, is never imported twice.
		if (img.isInitialized)
			return;
	
		dicomImage di=getDicomStudy().getDicomImage(img.studyImagePosition);
		
		// State 2 images are not imported; they stay uninitialized.
		if (di.getState()==2)
			return;
		
		// Must run before the VTK import so the slice arrives in the common slope/shift scale.
		Object arrayOfPixels=unifySlope(img, di);
		try{
			synchronized (getProcessingServer().getLock()){
				List <VoxelDataSourceDisplayedImage> imagesToUpdate = img.getImagesToUpdate();
				int[] imagePositionsToUpdate = new int[imagesToUpdate.size()];
				for (int i=0;i<imagesToUpdate.size();i++)
					imagePositionsToUpdate[i]=displayedImages.indexOf(imagesToUpdate.get(i));
				// The data size is fixed by the pixel array type of the first imported image and
				// then kept for the whole volume.
				if (importInitialized==false){
					//first importation
					if (arrayOfPixels instanceof short[]){
						setDataSize(2);
					}else if (arrayOfPixels instanceof int[]){
						setDataSize(4);
						// Bits Stored
						setBitsStored(di.getDicomHeader().getTLV(2621697).getShort());
						// Samples per Pixel
						setSamplesPerPixel(di.getDicomHeader().getTLV(2621442).getShort());
					}else{
						setDataSize(1);
					}
	
					MPR_LOGGER.info("Mpr: malloc of {} Mbytes (x size={}, y size={}, z size = {}, data size= {} bytes)", Math.round(1L * getXSize() * getYSize() * getZSize() * getDataSize() / (1024 * 1024)), getXSize(), getYSize(), getZSize(), getDataSize());
					importInitialized=true;
				}
	
				// A slice whose size differs from the volume is marked initialized without import,
				// so it is not retried.
				if (di.getPixelRaster().getWidth()==getXSize() && di.getPixelRaster().getHeight()==getYSize()){
					VoxelDataSourceVtkFiltersInterfaceParam params=createVtkFiltersParam();
					vtkFilters.doImport(arrayOfPixels, position, imagePositionsToUpdate, params);
					img.isInitialized=true;
	
					PixelRaster oldPixelRaster=di.getPixelRaster();
					// Replacing the raster with a stub frees the decompressed pixels; later reads
					// go through getOriginalPixelRaster. A stub is never wrapped again.
					if (deleteOriginal==true && !(oldPixelRaster instanceof MprPixelRasterStub)){
						//replace the original pixel raster by a stub
						di.setPixelRaster(new MprPixelRasterStub(this,
								di,
								oldPixelRaster.getBitsPerPixel(),
								oldPixelRaster.getDepth(),
								oldPixelRaster.getWidth(),
								oldPixelRaster.getHeight(),
								oldPixelRaster.getMinimumPixelValue(di.getDicomHeader()),
								oldPixelRaster.getMaximumPixelValue(di.getDicomHeader())));
	
					}
				}else{
					//pixel raster size differs from the volume size: not imported
					img.isInitialized=true;
				}
			}
		}catch (RemoteException e) {
			fireVtkConnectionProblemEvent(e);
		}
	}

	private VoxelDataSourceVtkFiltersInterfaceParam createVtkFiltersParam() {
		VoxelDataSourceVtkFiltersInterfaceParam params=new VoxelDataSourceVtkFiltersInterfaceParam();
		// The volume id combines study id and modality.
		params.setVolumeId(myDicomStudy.getId()+"-"+myDicomStudy.getModality());
		// Fusion is off by default; updateVtkPipeLine sets fusion params only when a target is
		// present.
		params.setFusionParams(null);
		params.setxSize(getXSize());
		params.setySize(getYSize());
		params.setzSize(getZSize());
		params.setDataSize(getDataSize());
		params.setBitsStored(getBitsStored());
		params.setSamplesPerPixel(getSamplesPerPixel());
		return params;
	}



	/**
	 * Unifies the image pixel values so that they have the same shift and slot.
	 * <br>It must be called before vtkFilters.doImport() method.
	 * <p>
	 * As the importation may not occur in the axial sequencer order, this method
	 * syncrhonizes this voxel data source shift and slot with the current image to import
	 * and the already imported images.
	 * 
	 * @param img
	 * @param dicomImage
	 * @return the array of pixels, adapted to the common slot and shift.
	 */
	private Object unifySlope(VoxelDataSourceDisplayedImage img, dicomImage dicomImage) {
		PixelRaster pixels=dicomImage.getPixelRaster();
		Object arrayOfPixels = pixels.getArrayOfPixels();

		if (pixels.getBitsPerPixel()== 16 ||
			    pixels.getBitsPerPixel() == 32) {
			// compute the common slope & shift only once
			if (slope0==null){

				// read all images rescale values
				minimumPixelValue=Integer.MAX_VALUE;
				maximumPixelValue=Integer.MIN_VALUE;

				List<dicomHeader> dicomHeaders = getDicomStudy().getPreloadedDicomHeaders();
				// Without preloaded headers, the headers of the loaded images are used, but only
				// once the first resolution is available; otherwise the fallback at the end
				// applies.
				if (dicomHeaders == null && getDicomStudy().isFirstResolutionAvailable()) {
					dicomHeaders = VectorUtilities.collect(getDicomStudy().getData(), new Operation<dicomImage, dicomHeader>() {
						@Override
						public dicomHeader perform(dicomImage object) {
							return object.getDicomHeader();
						}
					});
				}
				if (dicomHeaders!=null) {
					// key serie of the current image
					KeySerieGenerator keySerieGenerator = KeySerieGeneratorFactory.getInstance()
							.createKeySerieGenerator(getDicomStudy());
					KeySerieSequencer keySerie = keySerieGenerator.generateKey(img.getDicomHeader());

					double vss = Double.NEGATIVE_INFINITY;
					double vsi = Double.POSITIVE_INFINITY;
					
					double vsDefaultShift = Double.POSITIVE_INFINITY;
					double vsDefaultSlope = Double.POSITIVE_INFINITY;

					Float firstSlope = null;
					Float firstShift = null;
					boolean areShiftsEquals = true;
					boolean areSlopesEquals = true;
					for (dicomHeader dicomHeader : dicomHeaders) {
						// Only headers of the same key serie as the image being imported take
						// part, so other phases of a multi-phase study do not widen the range.
						if (!keySerie.equals(keySerieGenerator.generateKey(dicomHeader))) {
							continue;
						}
						// Rescale Slope
						String rescaleSlopeStr = dicomHeader.getTLV(2625619).getString().trim();
						// Rescale Intercept
						String rescaleShiftStr = dicomHeader.getTLV(2625618).getString().trim();
						// A header with neither slope nor intercept is skipped entirely; one with
						// only one of them uses slope 1 or intercept 0 for the missing one.
						if ((rescaleSlopeStr != null && !rescaleSlopeStr.isEmpty()) || (rescaleShiftStr != null && !rescaleShiftStr.isEmpty())) {
							try {
								float currentSlope = 1;
								if (rescaleSlopeStr != null && !rescaleSlopeStr.isEmpty()) {
									currentSlope = Float.parseFloat(rescaleSlopeStr);
								}
								float currentShift = 0;
								if (rescaleShiftStr != null && !rescaleShiftStr.isEmpty()) {
									currentShift = Float.parseFloat(rescaleShiftStr);
								} 
								if (firstSlope == null || firstShift == null) {
									firstSlope = currentSlope;
									firstShift = currentShift;
	
								} 
	
								// Float values are compared with != after auto-unboxing of
								// firstShift, so this is an exact numeric comparison, not a
								// reference comparison.
								if (areShiftsEquals && firstShift != currentShift) {
									areShiftsEquals = false;
								}
								if (areSlopesEquals && firstSlope != currentSlope) {
									areSlopesEquals = false;
								}
	
								// compute pixel values (largest / smallest image pixel value, pixel representation)
								dicomTLV largestImagePixelValueTLV = dicomHeader.findATLV(2621703);
								dicomTLV smallestImagePixelValueTLV = dicomHeader.findATLV(2621702);
								Object pixelRepresentation = dicomHeader.getTlvValue(2621699);
								if (largestImagePixelValueTLV!=null && smallestImagePixelValueTLV!=null &&
									    pixelRepresentation != null) {
									double vs;
									double vi;
									// Pixel representation 0 means unsigned; the largest/smallest
									// values are read accordingly before rescaling to real values.
									int pixelRepresentationValue=(Integer) pixelRepresentation;
									if (pixelRepresentationValue==0) {
										 vs = (int) largestImagePixelValueTLV.getShortsUnsigned() * currentSlope + currentShift;
                                    	 vi = (int) smallestImagePixelValueTLV.getShortsUnsigned() * currentSlope + currentShift;
									} else {
										 vs = (short) largestImagePixelValueTLV.getShortsSigned() * currentSlope + currentShift;
                                    	 vi = (short) smallestImagePixelValueTLV.getShortsSigned() * currentSlope + currentShift;
									}
									if (vs>vss) {
										vss=vs;
									}
									if (vi<vsi) {
										vsi=vi;
									}
								}
								if (currentSlope<vsDefaultSlope) {
									vsDefaultSlope=currentSlope;
								}
								if (currentShift<vsDefaultShift) {
									vsDefaultShift=currentShift;
								}
							} catch (NumberFormatException e) {
								LOGGER.error(e.getMessage(), e);
							}
						}
					}
					// compute shift & slope
					if (areShiftsEquals && firstShift != null) {
						// nominal case: all images have the same shift/slope
						shift0 = (double) firstShift;
						isSigned = (vsi < 0);
					} else if (vsi!=Double.POSITIVE_INFINITY &&
							   vss!=Double.NEGATIVE_INFINITY &&
							   vss-vsi>0) {
						// With differing intercepts, the smallest real value of the serie becomes
						// the new zero, so every converted raw value stays non-negative.
						shift0 = vsi;
						isSigned = (vsi < 0);
					} else if (vsDefaultShift!=Double.POSITIVE_INFINITY) {
						shift0 = vsDefaultShift;
						isSigned = dicomImage.getPixelRaster().isSigned();
					}
					if (areSlopesEquals && firstSlope != null) {
						slope0 = (double) firstSlope;
						isSigned = (vsi < 0);
					} else if (vsi!=Double.POSITIVE_INFINITY &&
							   vss!=Double.NEGATIVE_INFINITY &&
							   vss-vsi>0) {
						// compute 16bit default slope
						slope0 = (vss-vsi)/ (Math.pow(2, (pixels.getDepth()-1))-100) ; // leave an extra place to be able to shift up a little bit.
						isSigned = (vsi < 0);
					} else if (vsDefaultSlope!=Double.POSITIVE_INFINITY) {
						slope0 = vsDefaultSlope;
						isSigned = dicomImage.getPixelRaster().isSigned();
					}
				}
			}
			// Reached for 8-bit-like cases never, but for 16/32 bits when no header gave usable
			// rescale values: the first imported image then fixes the common scale for all later
			// ones.
			if (slope0==null || shift0==null){
				//first slice -> slope0/shift0 undefined -> use the slice slot + shift
				slope0=(double) dicomImage.getSlope();
				shift0=(double) dicomImage.getShift();

				isSigned=dicomImage.getPixelRaster().isSigned();
				System_Out_Display.addSaveMsg("Unify shift/slope to first image:"+shift0+" and "+slope0);
			}
			
			final double oldSlope=dicomImage.getSlope();
			final double oldShift=dicomImage.getShift();
			// Images already in the common scale are passed through unchanged; only their min and
			// max widen the global range.
			if (oldSlope!=slope0 || oldShift!=shift0){
				final int width=pixels.getWidth();
				final int height=pixels.getHeight();

				final PixelRaster newPixels;
				newPixels = PixelRaster.createImagePixels(width,height,pixels.getBitsPerPixel());


				for (int y=0; y<height; y++){
					for (int x=0; x<width; x++){
						double pixelValue=pixels.getPixel(x, y)*oldSlope+oldShift;						
						// Converts back to a raw value in the common scale: real =
						// raw*oldSlope+oldShift, then newRaw = (real-shift0)/slope0. Example: raw
						// 100 with slope 2, shift -1024 gives real -824; with shift0 -2048 and
						// slope0 1 it becomes 1224. The cast truncates toward zero, so fractional
						// results lose precision.
						int value=(int) ((pixelValue-shift0)/slope0);
						newPixels.setPixel(x, y, value);
					}
				}


				minimumPixelValue=Math.min(minimumPixelValue,(int) ((dicomImage.getMin()*oldSlope+oldShift-shift0)/slope0));
				maximumPixelValue=Math.max(maximumPixelValue,(int) ((dicomImage.getMax()*oldSlope+oldShift-shift0)/slope0));

				arrayOfPixels=newPixels.getArrayOfPixels();
			}else{
				minimumPixelValue=Math.min(minimumPixelValue,dicomImage.getMin());
				maximumPixelValue=Math.max(maximumPixelValue,dicomImage.getMax());
			}
		}

		return arrayOfPixels;
	}
	

	
	/**
	 *  Triggers the vtk pipe line after importation or fusion event.
	 *  @param fusionActivated true to also update the fusion reslice with the target voxel data
	 */
	public void updateVtkPipeLine(boolean fusionActivated) {
		synchronized (getProcessingServer().getLock()){
			try{
				VoxelDataSourceVtkFiltersInterfaceParam params=createVtkFiltersParam();
				ImageDataInterfaceAndInformation result = vtkFilters.updateVtkPipeLine(params);
				// Fusion runs only with a valid first result, a target and the caller asking for
				// it; otherwise the plain result is stored.
				if (result != null && result.getBounds()!=null && 
				    targetVoxelData!=null && fusionActivated ) {
					//fusion target image
					vtkImageDataInterface targetOutput=targetVoxelData.getOutput();
					double[] targetBounds=targetVoxelData.getBoundsArray();
					if (targetBounds != null) {
						// get Bounds of target image, then compute patient position bounds
						VoxelPosition3D targetLowerVoxelPosition = 
								new VoxelPosition3D (targetBounds[0], targetBounds[2], targetBounds[4]);
						VoxelPosition3D targetUpperVoxelPosition =
								new VoxelPosition3D (targetBounds[1], targetBounds[3], targetBounds[5]);
						PatientPosition3D targetLowerPatientPosition = 
								targetVoxelData.getPatientOrientation().computePatientPosition(targetLowerVoxelPosition);
						PatientPosition3D targetUpperPatientPosition =
								targetVoxelData.getPatientOrientation().computePatientPosition(targetUpperVoxelPosition);

						// do the same for fused image
						double[] fusionBounds = result.getBounds();
						VoxelPosition3D fusionLowerVoxelPosition =
								new VoxelPosition3D(fusionBounds[0], fusionBounds[2], fusionBounds[4]);
						VoxelPosition3D fusionUpperVoxelPosition =
								new VoxelPosition3D(fusionBounds[1], fusionBounds[3], fusionBounds[5]);
						PatientPosition3D fusionLowerPatientPosition =
								getPatientOrientation().computePatientPosition(fusionLowerVoxelPosition);
						PatientPosition3D fusionUpperPatientPosition =
								getPatientOrientation().computePatientPosition(fusionUpperVoxelPosition);

						// check if both positions are the same, otherwise log
						if (!fusionLowerPatientPosition.equalsApprox(targetLowerPatientPosition)) {
							MPR_LOGGER.info("patient positions of both series are not the same : "+fusionLowerPatientPosition+" and "+targetLowerPatientPosition);
						}
						if (!fusionUpperPatientPosition.equalsApprox(targetUpperPatientPosition)) {
							MPR_LOGGER.info("patient bounds of both series are not the same : "+fusionUpperPatientPosition+" and "+targetUpperPatientPosition);
						}
						
						// logging (in debug only)
						if(MPR_LOGGER.isDebugEnabled()){
							String modality = targetVoxelData.getDicomStudy().getModality();
							MPR_LOGGER.debug("VoxelDataSource: fusion target ("+modality+"): Spacing "+ArrayUtilities.toString(targetOutput.GetSpacing()));
							MPR_LOGGER.debug("VoxelDataSource: fusion target ("+modality+"): Origin "+ArrayUtilities.toString(targetOutput.GetOrigin()));
							MPR_LOGGER.debug("VoxelDataSource: fusion target ("+modality+"): Bounds "+ArrayUtilities.toString(targetOutput.GetBounds()));
							MPR_LOGGER.debug("VoxelDataSource: fusion target ("+modality+"): PatientPosition (lower bound):"+targetLowerPatientPosition);
							MPR_LOGGER.debug("VoxelDataSource: fusion target ("+modality+"): PatientPosition (upper bound):"+targetUpperPatientPosition);
							MPR_LOGGER.debug("VoxelDataSource: fusion target ("+modality+"): PixelResizeFactor "+targetVoxelData.getPixelSizeResizeFactor());
							
							String targetModality = getDicomStudy().getModality();
							MPR_LOGGER.debug("VoxelDataSource: fusioned data ("+targetModality+"): Dimensions "+ArrayUtilities.toString(result.getDimensions()));
							MPR_LOGGER.debug("VoxelDataSource: fusioned data ("+targetModality+"): Spacing "+ArrayUtilities.toString(result.getSpacing()));
							MPR_LOGGER.debug("VoxelDataSource: fusioned data ("+targetModality+"): Extent "+ArrayUtilities.toString(result.getWholeExtent()));
							MPR_LOGGER.debug("VoxelDataSource: fusioned data ("+targetModality+"): Bounds "+ArrayUtilities.toString(result.getBounds()));
							MPR_LOGGER.debug("VoxelDataSource: fusioned data ("+targetModality+"): PatientPosition  (lower bound)"+fusionLowerPatientPosition);
							MPR_LOGGER.debug("VoxelDataSource: fusioned data ("+targetModality+"): PatientPosition  (upper bound)"+fusionUpperPatientPosition);
							MPR_LOGGER.debug("VoxelDataSource: fusioned data ("+targetModality+"): PixelResizeFactor "+getPixelSizeResizeFactor());
						}
						
						// computes fused image voxel position
						VoxelPosition3D lower = getPatientOrientation().computeVoxelPosition3D(targetLowerPatientPosition);
						VoxelPosition3D upper = getPatientOrientation().computeVoxelPosition3D(targetUpperPatientPosition);
						PixelPosition3D lowerPixelPosition = computePixelPosition(lower);
						PixelPosition3D upperPixelPosition = computePixelPosition(upper);
						
						// Check if we have a force fusion action and handle it in that case
						double forcedFusionXOffset=0;
						double forcedFusionYOffset=0;
						double forcedFusionZOffset=0;
						// Forced fusion centres both volumes: the offset is the difference between
						// the midpoints of the target and fused extents on each axis.
						if(isForcedFusion){
							VoxelPosition3D lowerFusion = getPatientOrientation().computeVoxelPosition3D(fusionLowerPatientPosition);
							VoxelPosition3D upperFusion = getPatientOrientation().computeVoxelPosition3D(fusionUpperPatientPosition);
							PixelPosition3D lowerFusionPixelPosition = computePixelPosition(lowerFusion);
							PixelPosition3D upperFusionPixelPosition = computePixelPosition(upperFusion);
							double targetMiddleZ = ( upperPixelPosition.getZ() + lowerPixelPosition.getZ() ) / 2 ;
							double fusionMiddleZ = ( upperFusionPixelPosition.getZ() + lowerFusionPixelPosition.getZ() ) / 2 ;
							double targetMiddleY = ( upperPixelPosition.getY() + lowerPixelPosition.getY() ) / 2 ;
							double fusionMiddleY = ( upperFusionPixelPosition.getY() + lowerFusionPixelPosition.getY() ) / 2 ;
							double targetMiddleX = ( upperPixelPosition.getX() + lowerPixelPosition.getX() ) / 2 ;
							double fusionMiddleX = ( upperFusionPixelPosition.getX() + lowerFusionPixelPosition.getX() ) / 2 ;
							forcedFusionZOffset=targetMiddleZ-fusionMiddleZ;
							forcedFusionYOffset=targetMiddleY-fusionMiddleY;
							forcedFusionXOffset=targetMiddleX-fusionMiddleX;
						}
						
						VoxelDataSourceFusionVtkFiltersInterfaceParam fusionVtkFiltersParam = new VoxelDataSourceFusionVtkFiltersInterfaceParam();
						fusionVtkFiltersParam.setTargetInput(targetOutput);

						
						// Extent order is xmin, xmax, ymin, ymax, zmin, zmax, after subtracting
						// the forced and coregistration offsets and rounding to whole pixels.
						fusionVtkFiltersParam.setResliceOutputExtent(new int[] {
								(int) Math.round(lowerPixelPosition.getX() - forcedFusionXOffset - fusionOffsetX),
								(int) Math.round(upperPixelPosition.getX() - forcedFusionXOffset - fusionOffsetX),
								(int) Math.round(lowerPixelPosition.getY() - forcedFusionYOffset - fusionOffsetY),
								(int) Math.round(upperPixelPosition.getY() - forcedFusionYOffset - fusionOffsetY),
								(int) Math.round(lowerPixelPosition.getZ() - forcedFusionZOffset - fusionOffsetZ),
								(int) Math.round(upperPixelPosition.getZ() - forcedFusionZOffset - fusionOffsetZ)
								});
						
						MPR_LOGGER.info("VoxelDataSource: fusion reslice computed output extent: "+ArrayUtilities.toString(fusionVtkFiltersParam.getResliceOutputExtent()));
						MPR_LOGGER.info("VoxelDataSource: fusion reslice computed output origin: "+ArrayUtilities.toString(lower.getArray()));
						MPR_LOGGER.info("VaxelDataSource: fusion coregistration offsets: X="+fusionOffsetX+" Y="+fusionOffsetY+" Z="+fusionOffsetZ);
						MPR_LOGGER.info("VoxelDataSource: fusion reslice computed reslice axes origin: "+ArrayUtilities.toString(lower.multiply(-1).getArray()));

						int interpolationMode = MprImageWindowSliceFilterParam.computeInterpolationModeFromProperty("mprFusionInterpolationMode");
						fusionVtkFiltersParam.setResliceInterpolationMode(interpolationMode);

						// compute fusion image resize factor
						int[] resliceInputBounds = result.getWholeExtent();
						// Ratio of input extent to target voxel span per axis; a zero span gives
						// an infinite or NaN factor.
						double aSize = (resliceInputBounds[1]-resliceInputBounds[0])/(upper.getX()-lower.getX());
						double bSize = (resliceInputBounds[3]-resliceInputBounds[2])/(upper.getY()-lower.getY());
						double cSize = (resliceInputBounds[5]-resliceInputBounds[4])/(upper.getZ()-lower.getZ());
						fusionResizeFactor = new VoxelPosition3D(aSize, bSize, cSize);

						params.setFusionParams(fusionVtkFiltersParam);
						// The pipeline runs a second time with fusion params; the first run only
						// supplied the fused bounds.
						result=vtkFilters.updateVtkPipeLine(params);
					}
				}
				outputImageDataAndInformation=result;
			}catch (RemoteException e) {

				fireVtkConnectionProblemEvent(e);
			}
		}
	}


	/**
	 * Called after removing this MPR from a window layout.
	 * Deletes the vtk MPR graphic filters that will not be used anymore.
	 */
	@Override
	public void cleanMemory() {

			try {
				synchronized (getProcessingServer().getLock()){
					vtkFilters.cleanMemory();
				}
				
				// Fields are nulled after VTK cleanup, so most methods cannot be used after this
				// call.
				displayedImages=null;
				patientOrientation = null;
				myDicomStudy=null;
				pixelSizeManager=null;
			} catch (RemoteException e) {
				LOGGER.error(e.getMessage(), e);
			}


	}


	/**
	 * @see telvetro.om.image.mpr.VoxelData#getFirstResolutionImageCount()
	 */
	@Override
	public int getFirstResolutionImageCount() {
		if (downloadStrategy == null) {
			return getDisplayedImagesCount();
		}
		int progressMax = downloadStrategy.getFirstResolutionImageCount();
		// A non-positive count from the strategy falls back to the number of displayed images.
		if(progressMax>0){
			return progressMax; 
		}else{
			return getDisplayedImagesCount();
		}
	}

	
	
	/**
	 * Checks if the imported vtk dicomImages are sorted by they position along the azixlal axis.
	 * If not, swaps them in the displayed images and in VTK.
	 */
	private void reorderDisplayedImages(){

		// Runs only when the first resolution was not available at load time, since the images
		// then arrived unsorted.
		if(!areImagesSorted){
			List<dicomImage> dicomImagesToSort = new ArrayList<>();

			KeySerieGenerator keySerieGenerator = KeySerieGeneratorFactory.getInstance().createKeySerieGenerator(getDicomStudy());
			for (dicomImage di : getDicomStudy().data) {
				if (key == null || key.equals(keySerieGenerator.generateKey(di.getDicomHeader()))) {

					dicomImagesToSort.add(di);
				}
			}

			List<dicomImage> dicomImages=DicomUtilities.computeMprDicomImages(dicomImagesToSort);
			// Inverse the order of images from the base one
			Collections.reverse(dicomImages);

			List<int[]> swapPositions=new ArrayList<>();
			for (int i=0; i<dicomImages.size(); i++){
				int expectedImageNumber=dicomImages.get(i).getNumber();
				// Each misplaced image is swapped with a later one; earlier positions are already
				// final, so the search starts at i+1.
				if (i>=displayedImages.size() || displayedImages.get(i).studyImagePosition!=expectedImageNumber){
					//find the position of the image that should be at this position.

					int j=i+1;
					int foundPosition=-1;
					while (j<displayedImages.size() && foundPosition<0){
						if (displayedImages.get(j).studyImagePosition==expectedImageNumber){
							foundPosition=j;
						}

						j++;
					}
					if (foundPosition<0){
						System_Out_Display.addSaveError("VoxelDataSource.computeDisplayedImage: impossible to reorder images, missing image "+expectedImageNumber);
					}else{
						swapDisplayedImages(i, foundPosition);
						// Swaps are recorded in order, so VTK applies the same sequence to its
						// slices.
						swapPositions.add(new int[]{i,foundPosition});
					}
				}
			}
			VoxelDataSourceVtkFiltersInterfaceParam params=createVtkFiltersParam();
			//apply the swaps in VTK
			try {
				synchronized (getProcessingServer().getLock()) {
					vtkFilters.swapImages(swapPositions);
					vtkFilters.updateVtkPipeLine(params);
				}

			} catch (RemoteException e) {
				fireVtkConnectionProblemEvent(e);
			}
			// Marked sorted even if an image was missing, so reordering is attempted only once.
			areImagesSorted=true;
		}

	}

	private void swapDisplayedImages(final int position1, final int position2) {
		// Swaps are valid only before the first pipeline run and between imported slices.
		assert !isFirstImportationFinished;
		assert position1<displayedImages.size();
		assert position2<displayedImages.size();
		assert displayedImages.get(position1).isInitialized;
		assert displayedImages.get(position2).isInitialized;

		VoxelDataSourceDisplayedImage image=displayedImages.get(position1);
		displayedImages.set(position1, displayedImages.get(position2));
		displayedImages.set(position2, image);
	}

	
	
	@Override
	public boolean onImageDecompressed(dicomImage dicomImg, boolean deleteOriginal, OrthoWindowLayout layout){
		synchronized (imagesNotYetImported) {
			//Compute the study size once enough images are waiting (at most 10, none if the layout contains a native view).
			imagesNotYetImported.add(dicomImg);
			// Threshold: with a native view in the layout every image triggers the size
			// computation; otherwise up to min(zSize, 10) images are buffered first. Example:
			// zSize 4 means the size is computed on the 4th buffered image.
			if (imagesNotYetImported.size()>=((layout !=null && layout.containsNative()) ? 0 : Math.min(getZSize(), 10))) {
				Dimension realStudySize = computeRealStudySize(imagesNotYetImported);
				if (realStudySize == null) {
					// Returning false keeps the images in the buffer; they are imported on a later
					// call once the real size is known.
					return false;
				}
				setXSize(realStudySize.width);
				setYSize(realStudySize.height);
				studySizeComputed=true;
			}else if (!studySizeComputed) {
				return false;
			}
			for (dicomImage dicomImage1 : imagesNotYetImported) {
				int pos=findDisplayedImagePosition(dicomImage1.getNumber());
				if (pos>=0){
					VoxelDataSourceDisplayedImage img=displayedImages.get(pos);
					if (MprDebug.isMipCalibrationModeActive()) {
						PixelRaster.drawCalibrationCenter(getDicomStudy().getDicomImage(img.studyImagePosition).getPixelRaster(),Math.abs(pos-displayedImages.size()/2));
					}
					doImport(img, pos, deleteOriginal);
					downloadProgress++;
					// The first pipeline run is fired only once; continue skips the next-refresh
					// check so the same image does not also fire onNextDecompressionFinished.
					if (!isFirstImportationFinished && img.isUpdateVtkAfterThisImageLoad()) {
						//fire the first execution of the vtk pipeline, because we have enough images
						onFirstDecompressionFinished();
						continue;
					}
					// When the last image arrives, the final refresh is fired, or the first one if
					// no earlier image triggered it.
					if (areAllImagesTransfered()) {
						if (isFirstImportationFinished) {
							//fire the final execution of the vtk pipeline
							onNextDecompressionFinished();
							continue;
						}
						onFirstDecompressionFinished();
						continue;
					}
					// update the next decompression
					if (img.isUpdateVtkAfterThisImageLoad()){
						//fire the next execution of the vtk pipeline, because we have enough images for the next sagittal/coronal refresh
						onNextDecompressionFinished();
					}
				}
			}
			// Cleared only after all buffered images went through doImport; early returns above
			// keep them for the next call.
			imagesNotYetImported.clear();
			return isFirstImportationFinished;
		}
	}


	/**
	 * Fired when the ony-pass decompression has finished OR when one decompression tasks has completed, 
	 * but this method should be triggered only ONCE.
	 */
	public void onFirstDecompressionFinished(){
		// Guards the once-only rule: later calls return at once.
		if (isFirstImportationFinished)
			return;
		myDicomStudy.recomputeMprImages();
		reorderDisplayedImages();

		// The z size is recomputed after reordering, as duplicate positions may give fewer unique
		// slices.
		setZSize(getDisplayedImagesCount());
		DECOMPRESSION_LOGGER.info("First Decompression finished: VoxelDataSource: computed unique slices: "+getZSize());
		VoxelDataSourceVtkFiltersInterfaceParam params = createVtkFiltersParam();
		try{
			synchronized (getProcessingServer().getLock()){
				outputImageDataAndInformation=vtkFilters.onFirstDecompressionFinished(areAllImagesTransfered(), params);
			}
		}catch (RemoteException e) {
			fireVtkConnectionProblemEvent(e);
		}

		patientOrientation.onDecompressionFinished();
		// Set after the VTK call and orientation update, so listeners of the event see a finished
		// state.
		isFirstImportationFinished = true;
		getEventProducer().fireEvent(new PartialDecompressionFinishedEvent(
					this, 
					true, 
					areAllImagesTransfered()));
	}
	
	
	private void onNextDecompressionFinished(){
		// The next refresh needs the pipeline built by the first one.
		if (!isFirstImportationFinished)
			throw new IllegalStateException("VoxelDataSource.onNextDecompressionFinished: called before the first importation finished");
		myDicomStudy.recomputeMprImages();

		try {
			boolean areAllImagesTransfered = areAllImagesTransfered();
			if (areAllImagesTransfered) {
				DECOMPRESSION_LOGGER.info("VoxelDataSource.FinalDecompressionFinished");
			} else {
				DECOMPRESSION_LOGGER.info("VoxelDataSource.NextDecompressionFinished");
			}
			VoxelDataSourceVtkFiltersInterfaceParam params = createVtkFiltersParam();
			synchronized (getProcessingServer().getLock()){
				outputImageDataAndInformation=vtkFilters.onNextDecompressionFinished(areAllImagesTransfered, params);
			}

			if (areAllImagesTransfered) {
				DECOMPRESSION_LOGGER.info("VoxelDataSource.FinalDecompressionFinished: " + downloadProgress);
				getEventProducer().fireEvent(new PartialDecompressionFinishedEvent(
							this, 
							false, 
							true));
			} else {
				DECOMPRESSION_LOGGER.info("VoxelDataSource.NextDecompressionFinished: " + downloadProgress);
				getEventProducer().fireEvent(new PartialDecompressionFinishedEvent(
						this, 
						false, 
						false));
			}
		} catch (RemoteException e) {

			fireVtkConnectionProblemEvent(e);
		}
		
	}

	@Override
	public void onPixelSizeChanged(SpacePosition3D pixelSize){
		double minDimension = getPixelSizeResizeFactor();
		try {
			synchronized (getProcessingServer().getLock()){
				vtkFilters.onPixelSizeChanged(pixelSize.getArray(), minDimension);
			}
			// The pipeline includes fusion only after the first importation finished.
			updateVtkPipeLine(isFirstImportationFinished);
			patientOrientation.onPixelSizeChanged();
		} catch (RemoteException e) {

			fireVtkConnectionProblemEvent(e);
		}
	}

	@Override
	public void setFusionTargetVoxelData(VoxelData targetVoxelData) {
		this.targetVoxelData = targetVoxelData;
	}

	/**
	 * Retrieves the pixel raster of an imported image from VTK, converted back to the image's own slope and shift.
	 */
	@Override
	public synchronized PixelRaster getOriginalPixelRaster(dicomImage dicomImage1, int width, int height,
														   int bitsPerPixel) {

		int pos=findDisplayedImagePosition(dicomImage1.getNumber());
		VoxelDataSourceDisplayedImage displayedImage = pos >= 0 ? displayedImages.get(pos) : null;
		// Only imported images can be read back from VTK; others return null.
		if (displayedImage!=null && displayedImage.isInitialized) {

			// check if we already have the cached uncompressed pixel data
			PixelRaster cachedPixelRaster = pixelRasterCache.get(dicomImage1);
			// The cache is keyed by image and is not refreshed if the VTK data changes.
			if (cachedPixelRaster != null) {
				return cachedPixelRaster;
			}

			PixelRaster pixelRaster = PixelRaster.createImagePixels(width, height, bitsPerPixel);
			// send request to vtk
			try {
				Object scalarData;
				synchronized (getProcessingServer().getLock()){
					scalarData = vtkFilters.getScalarData(pos);
				}
				if(scalarData==null){
					throw new IllegalStateException("Impossible to retrieve slice data from VTK");
				}
				pixelRaster.setArrayOfPixels(scalarData,width,height);

			} catch (RemoteException e) {
				fireVtkConnectionProblemEvent(e);
				return null;
			}

			int imageShift = dicomImage1.getShift();
			float imageSlope = dicomImage1.getSlope();

			// Check if the dicomImage's shift and slope are the same as the local slope0 and shift0
			if (imageShift != shift0 || (imageSlope != slope0)) {
				for (int y=0; y<height; y++){
					for (int x=0; x<width; x++){
						// Inverse of the import conversion: the value stored in VTK is in the
						// common slope0/shift0 scale, so it is mapped back to real, then to this
						// image's own slope and shift. The cast truncates, so a round trip can
						// differ by one step.
						int value=(int) ((pixelRaster.getPixel(x, y)*slope0+shift0-imageShift)/imageSlope);
						pixelRaster.setPixel(x, y, value);
					}
				}
			}

			// store uncompressed pixel data in cache (handle cache size to 200 images so that we dispose of unused entries)
			if (pixelRasterCache.size() >= PIXEL_RASTER_CACHE_SIZE) {
				// remove first entry in map
				pixelRasterCache.remove(pixelRasterCache.keySet().iterator().next());
			}
			pixelRasterCache.put(dicomImage1, pixelRaster);
			return pixelRaster;
		}
		return null;
	}

	@Override
	public boolean isDicomImageImported(int position){
		VoxelDataSourceDisplayedImage displayedImage = findDisplayedImage(position);
		return displayedImage!=null && displayedImage.isInitialized;
	}


	@Override
	public boolean isVolumeInitialized() {
		return volumeInitialized;
	}
	


	@Override
	public void initVolumes(ProgressModel progressModel) throws RemoteException {


		StudyLayerObjects slo = (StudyLayerObjects)
				getDicomStudy().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
		List<MultiSliceObject> volumes = slo.getVolumes();
		int i=0;
		if (!volumes.isEmpty()) {
			progressModel.setRangeProperties(0,1,0,volumes.size(),false);
			for (MultiSliceObject volume: volumes) {
				progressModel.setMessage(Language.translateMessage("Initialisation of volume {0}/{1} ...",i,volumes.size()));
				progressModel.setValue(i+1);

				volumeDataSourceList.add(new VolumeDataSource(volume, this));	
				i++;
			}
			progressModel.setMessage(Language.translateMessage("{0} volumes initialized",i));
			progressModel.stop();
		}
		volumeInitialized=true;
		getEventProducer().fireEvent(new VolumeInitializedEvent(this));
	}


	

	public static class VolumeInitializedEvent extends Event<VoxelData>{


		private static final long serialVersionUID = 6497579672905890980L;

		private final VoxelData source;
		
		/**
		 * @param source {@link VoxelData} (the volume is initialized)
		 */
		public VolumeInitializedEvent(VoxelData source) {
			super(source);
			this.source=source;
		}

		
		@Override
		public VoxelData getSource() {
			return source;
		}

	}

	@Override
	public List<VolumeDataSource> getVolumeDataSourceList() {
		return volumeDataSourceList;
	}

	
	@Override
	public void updateFusionData(){
		//udpdate VTK
		updateVtkPipeLine(true);
	}


	@Override
	public synchronized IDownloadStrategy getDownloadStrategy() {
		// The strategy is created lazily; once all images are transferred, null is returned.
		if (downloadStrategy==null) {
			downloadStrategy=new VoxelDataSourceDownloadStrategy(this);
		}else if (areAllImagesTransfered()){
			return null;
		}
		return downloadStrategy;
	}

	@Override
	public int getDownloadProgress() {
		return downloadProgress;
	}

	
	 /**
	  * @param voxelPosition position in 3D representation (z is the slice select direction), see {@link Mpr3DRepresentation}
	  * @return the pixel value at the given position.
	  */
	@Override
	 public int getPixelValue(VoxelPosition3D voxelPosition) {
		 PixelPosition3D pixelPosition=computePixelPosition(voxelPosition);
		 // The pixel is read from the image's own raster, in its own scale, not from VTK.
		 dicomImage dicomImage = getDicomImageDisplayedAtPosition((int) pixelPosition.getZ());
		 int pixel=dicomImage.getPixelRaster().getPixel((int) pixelPosition.getX(), (int) pixelPosition.getY());
		 return pixel;
	 }

	@Override
	public vtkImageDataInterface getOutput() {
		return outputImageDataAndInformation.getOutput();
	}
	
	@Override
	public long getOutputModificationTimeStamp(){
		return outputImageDataAndInformation.getOutputModificationTimeStamp();
	}

	@Override
	public VoxelData getVoxelData() {
		return this;
	}

	/**
	 * Check that the study is loaded and computes the displayed list of objects if necessary.
	 * @see telvetro.om.image.mpr.VoxelData#getDisplayedImagesCount()
	 */
	@Override
	public int getDisplayedImagesCount() {
		// Displayed images are computed lazily when cleared or not yet built.
		if (displayedImages == null) {
			computeDisplayedImages(getDicomStudy());
		}
		return super.getDisplayedImagesCount();
	}

	/**
	 * Reduces the image and study size to the study target size, if any.
	 * @param dicomImage1 The image to modify
	 */
	private void modifyDicomImage(dicomImage dicomImage1){
		// No resizing without header, with target size -1, or for RT DOSE.
		if (dicomImage1.getDicomHeader() == null || 
			dicomImage1.getDicomHeader().isEmpty() || 
			myDicomStudy.getTargetSize() == -1 || 
			DicomUtilities.isRTDose(dicomImage1.getDicomHeader())) { // Do not modify resolution for RT DOSE

			return;
		}
		
		short targetSize = (short) myDicomStudy.getTargetSize();
		int width        = dicomImage1.getWidth();
		int height       = dicomImage1.getHeight();

		// The smaller ratio keeps the aspect ratio. Example: target 256 on 512x384 gives factor
		// 0.5 and 256x192.
		float factor=Math.min((float)targetSize/width, (float)targetSize/height);

		if (targetSize > 0 && targetSize < width && factor < 1) { // Sets the highest size (width/heigth)
			myDicomStudy.setOriginalXSize((short) width);
			myDicomStudy.setoriginalYSize((short) height);
			myDicomStudy.setXSize((short) (width*factor));
			myDicomStudy.setYSize((short) (height*factor));

		}
		
		// Columns
		short w = dicomImage1.getDicomHeader().getTLV(2621457).getShort();
		// Rows
		short h = dicomImage1.getDicomHeader().getTLV(2621456).getShort();
		//If images is smaller than targetSize don't modify it
		if (targetSize<w && targetSize<h){
			dicomImage1.getDicomHeader().modifyTLV(2621456, targetSize);
			dicomImage1.getDicomHeader().modifyTLV(2621457, targetSize);

			dicomImage1.fix();
		}
	}

	private void computeDisplayedImages(dicomStudy study) {
		
		KeySerieGenerator keySerieGenerator = KeySerieGeneratorFactory.getInstance().createKeySerieGenerator(study);
		ArrayList<VoxelDataSourceDisplayedImage> displayedImagesToSort = new ArrayList<>();
		List<dicomHeader> dicomHeaders = study.getPreloadedDicomHeaders();

		//keep the images of the current serie key
		for (int i = 0; i < getDicomStudy().data.size(); i++) {
			dicomImage di = getDicomStudy().data.get(i);
			modifyDicomImage(di);
			// Without preloaded headers or key every image is kept; the headers are indexed like
			// study data, so both lists must have the same order and size.
			if ((dicomHeaders == null || key == null) || (
					keySerieGenerator.generateKey(dicomHeaders.get(i)).equals(key))) {
				displayedImagesToSort.add(new VoxelDataSourceDisplayedImage(
								this, 
								di.getNumber(), 
								dicomHeaders == null ? di.getDicomHeader() : dicomHeaders.get(i)
							));
			}
		}

		// Order the images using key serie
		if (isMultiPhase(study) && study.getData().size()==displayedImagesToSort.size()) { //keep original order in multi phase
			displayedImages = displayedImagesToSort;
		} else if (dicomHeaders == null && !study.isFirstResolutionAvailable()) {
			// the headers of the images not decompressed yet are empty: every image is kept, and
			// reorderDisplayedImages sorts them after the first importation
			displayedImages = displayedImagesToSort;
		} else {
			displayedImages = DicomUtilities.computeMprDicomImages(displayedImagesToSort);
		}

		// Images are stored in reversed sort order; reorderDisplayedImages relies on the same
		// reversal.
		Collections.reverse(displayedImages);
		// Only with the first resolution are positions known now; otherwise reorderDisplayedImages
		// sorts after the first importation.
		if (study.isFirstResolutionAvailable()) {
			areImagesSorted = true;
		} else {
			areImagesSorted = false;
		}
	}

	
	/**
	 * @param dicomStudy1
	 * @return True if this mpr dataset contains more than one serie key. 
	 */
	private boolean isMultiPhase(dicomStudy dicomStudy1) {
		List<dicomHeader> dicomHeaders = dicomStudy1.getPreloadedDicomHeaders();
		KeySerieGenerator keySerieGenerator = KeySerieGeneratorFactory.getInstance().createKeySerieGenerator(dicomStudy1);
		Set<KeySerieSequencer> keys=new HashSet<>();
		if (dicomHeaders!=null) {
			for (dicomHeader dicomHeader : dicomHeaders) {
				keys.add(keySerieGenerator.generateKey(dicomHeader));
				// Stops at the second distinct key, since only more than one matters.
				if (keys.size()>1){
					//the mpr volume is multi phase
					break;
				}
			}
		}
		return keys.size()>1;
	}

	@Override
	public ArrayList<VoxelDataSourceDisplayedImage> getDisplayedImages() {
		// A copy is returned, so callers cannot reorder the internal list.
		return new ArrayList<>(displayedImages);
	}


	@Override
	public void computePixelSpacing() {

		dicomImage refDi = getOneDisplayedImage();
		
		if(refDi==null){
			LOGGER.error("Can't compute pixel spacing, could not getOneDisplayedImage");
			return;
		}
		
		// A state 2 reference image is replaced by the first displayed image.
		if (refDi.getState()==2) {
			refDi=getDicomImageDisplayedAtPosition(0);
		}
		// compute spacing
		float pixelSpacingX=refDi.getPixelSpacingX();
		float pixelSpacingY=refDi.getPixelSpacingY();
		Float slicesGap =refDi.computeDefaultZSpacing();
		float pixelSpacingZ=slicesGap==null ? 1 : slicesGap;
		
		float gapBetweenSlices=pixelSpacingZ;
		
		dicomImage[] totalDicomImage = new dicomImage[getDisplayedImagesCount()];
		for (int i=0;i<totalDicomImage.length;i++) {
			totalDicomImage[i]=getDicomImageDisplayedAtPosition(i);
		}
		// The default z spacing is overwritten by the gap computed over all displayed images.
		gapBetweenSlices=DicomUtilities.computeGapBetweenSlices(totalDicomImage,null,-1,true);
		pixelSizeManager.setPixelSize(new SpacePosition3D(pixelSpacingX,pixelSpacingY,gapBetweenSlices));
	}

	public void setFusionOffsetX(double offset) {
		this.fusionOffsetX=offset;
		
	}
	
	public void setFusionOffsetY(double offset) {
		this.fusionOffsetY=offset;
		
	}
	
	public void setFusionOffsetZ(double offset) {
		this.fusionOffsetZ=offset;
	}
	public void setForcedFusion(boolean isForced) {
		this.isForcedFusion=isForced;
	}


	

	public List<dicomImage> getImagesNotYetImported() {
		// The live buffer is returned; callers should lock on it as onImageDecompressed does.
		return this.imagesNotYetImported;
	}

}

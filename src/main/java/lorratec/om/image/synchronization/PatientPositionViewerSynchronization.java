package lorratec.om.image.synchronization;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.util.ArrayUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * This class allows movements of a viewer in the 3D space. 
 */
public class PatientPositionViewerSynchronization implements ImageSliceViewerSynchronization{

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
	
	/** The frozen position used as a base position. */
	private PatientPosition3D freezePoint = new PatientPosition3D (0f,0f,0f);
	/** The total cumulated adjustment to the freeze point. It is reset when the synchronization point is frozen.
	The final position is computed as {@link #freezePoint} + {@link #adjustmentCoordinates}*/
	private PatientPosition3D adjustmentCoordinates = new PatientPosition3D (0f,0f,0f);
	/** Frozen axes, per name. */
	private Map<String, PatientAxes> freezeAxes = new HashMap<String, PatientAxes>();
	/** Adjustments to the frozen axes, per name. The final axes are computed as freezeAxes * adjustmentAxes. */
	private Map<String, PatientAxes> adjustmentAxes = new HashMap<String, PatientAxes>();
	
	
	private final ImageSliceViewer imageSliceViewer;
	
	public PatientPositionViewerSynchronization(ImageSliceViewer aImageSliceViewer){
		this.imageSliceViewer = aImageSliceViewer;
	}
	
	/**
	 * @param dmm (with static type PatientPosition3D)
	 */
	public void adjustCoordinates (Point3D dmm) {
		// Offsets of any other Point3D type are ignored without notice.
		if (!(dmm instanceof PatientPosition3D)) {
			return;
		}
		// The stored offset is replaced, not added to, and the caller's object is kept without
		// copying.
		adjustmentCoordinates = (PatientPosition3D)dmm;
		
		if (LOGGER.isTraceEnabled()){
			// textes additionnels
			String extraDetailLog = "";
			ImageSliceViewerSynchronizationManager synchro = imageSliceViewer.getSynchro();
			// The result of this call is not used; only the log text below is built from the
			// viewer.
			synchro.toPatientPosition();
			PatientPosition3D focusPointPosition = imageSliceViewer.getFocusPoint();
			extraDetailLog += "(focuspoint ";
			if (focusPointPosition != null){
				extraDetailLog += focusPointPosition.toString();
			} 
			extraDetailLog += ", "+imageSliceViewer.getCurrentSlicePosition();
			extraDetailLog += ")";
			
			LOGGER.trace("### Synchro.adjustCoordinates: Viewer #"+imageSliceViewer.hashCode() +" new adjustment: "+ adjustmentCoordinates +", leaving position "+extraDetailLog+"\n" +
					"Base position:\n" +
					" - patient: "+freezePoint+"\n" +
					" - voxel  : "+imageSliceViewer.getDicomImages().get(0).computeImageVoxelPosition(freezePoint)+"\n" +
					"Final position:\n" +
					" - patient: "+toPatientPosition()+"\n" +
					" - voxel  : "+imageSliceViewer.getDicomImages().get(0).computeImageVoxelPosition(toPatientPosition())+"\n" +
					" - pixel  : "+toPixelPosition());
		}
	}

	public void adjustAxes(String name, PatientAxes axesAdjustment) {
		if (axesAdjustment != null) {
			// A copy is stored so later changes to the caller's object cannot alter this
			// adjustment; a null adjustment is ignored and the old entry stays.
			axesAdjustment = new PatientAxes(axesAdjustment);
			adjustmentAxes.put(name, axesAdjustment);
		}
		
	}

	public void adjustAllAxes(Map<String, PatientAxes> axesAdjustment) {
		for (String name : axesAdjustment.keySet()) {
			adjustAxes(name, axesAdjustment.get(name));
		}
	}

	public void freezeSynchronizationPoint() {
		// The base becomes the current final position, so the offset can be set to zero without
		// moving the viewer.
		freezePoint = toPatientPosition();
		adjustmentCoordinates = new PatientPosition3D (0f,0f,0f);
	}

	public void freezeAxes (Map<String, PatientAxes> axes) {
		// Every name passed in receives an identity adjustment, so right after freezing each total
		// equals its frozen axes; names not passed in are removed from both maps.
		freezeAxes.clear();
		for (String name : axes.keySet()) {
			final PatientAxes srcAxes = axes.get(name);
			// A null source axis is frozen as null, and getPatientAxes then returns null for that
			// name.
			final PatientAxes axesCopy = srcAxes==null?null:new PatientAxes(srcAxes);
			freezeAxes.put(name, axesCopy);
		}
		adjustmentAxes.clear();
		for (String name : axes.keySet()) {
			adjustmentAxes.put(name, new PatientAxes(Matrix.identityMatrix(4).getArrayReference()));
		}
	}
	
	public void resetAxes() {
		freezeAxes.clear();
		adjustmentAxes.clear();
	}

	/**
	 * @return a copy of the adjustment coordinates.
	 */
	public Point3D getAdjustmentCoordinates() {
		return new PatientPosition3D(this.adjustmentCoordinates);
	}
	
	/**
	 * 
	 * @return a copy of the freezePoint as a coordinate in patient space.
	 */
	public PatientPosition3D getFreezePoint(){
		return new PatientPosition3D(this.freezePoint);
	}
	/**
	 * 
	 * @return the adjustmentAxes if they have been set. Note that we are returning a copy so that it is not modified.
	 */
	public PatientAxes getAdjustmentAxes (String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		
		PatientAxes adjustmentAxes = this.adjustmentAxes.get(name);
		if (adjustmentAxes == null) {
			return null;
		}
		return new PatientAxes(adjustmentAxes);
	}
	
	/**
	 * 
	 * @return copies of the adjustments made to axes, an empty map if no axes adjustments exist.
	 */
	public Map<String, PatientAxes> getAllAdjustmentAxes() {
		Map<String, PatientAxes> patientAxes = new HashMap<String, PatientAxes>();
		for (String name : adjustmentAxes.keySet()) {
			patientAxes.put(name, getAdjustmentAxes(name));
		}
		return patientAxes;
	}
	
	/**
	 * 
	 * @return the actual position of the viewer in 3d space, i.e. the freeze point plus the adjustment coordinates.
	 */
	public PatientPosition3D toPatientPosition() {
		// Final position is base plus offset: base (10,0,5) with offset (2,-1,0) gives (12,-1,5).
		return this.freezePoint.plus(this.adjustmentCoordinates);
	}
	
	/**
	 * @param name the name of the orientation. 
	 * @return the total axe position, i.e. the adjustmentAxes combined with the freezeAxes for the image requested. 
	 */
	public PatientAxes getPatientAxes(String name) {
		// Returns null for an empty name or a name lacking either a frozen or an adjustment entry.
		if (freezeAxes == null ||  name == null || name.isEmpty()) {
			return null;
		}
			
		PatientAxes freezeAxes = this.freezeAxes.get(name);
		PatientAxes adjustmentAxes = this.adjustmentAxes.get(name);
		if (freezeAxes == null || adjustmentAxes == null) {
			return null;
		}
		// Total axes are frozen times adjustment, in that order; updateFrom(String, PatientAxes)
		// depends on this order.
		return new PatientAxes(freezeAxes.times(adjustmentAxes).getArrayReference());
	}
	
	/**
	 * 
	 * @return the total axes for every frozen orientation
	 */
	public Map<String, PatientAxes> getAllPatientAxes(){
		Map<String, PatientAxes> patientAxes = new HashMap<String, PatientAxes>();
		for (String name : freezeAxes.keySet()) {
			patientAxes.put(name, getPatientAxes(name));
		}
		return patientAxes;
	}
	
	/**
	 * @return synchronization as a coordinate in pixel space (space of the topmost image)
	 */
	public PixelPosition3D toPixelPosition() {
		PatientPosition3D patientPosition = freezePoint.plus(adjustmentCoordinates);
		// A zero base and zero offset are taken to mean no position yet, so a real position
		// exactly at the patient origin uses this fallback too.
		if (freezePoint.equals(new PatientPosition3D(0f, 0f, 0f)) 
			&& adjustmentCoordinates.equals(new PatientPosition3D(0f, 0f, 0f) )) {
			// Nothing frozen or adjusted yet: use the focus point, or else the centre of the first MPR image.
			PatientPosition3D focusPoint = imageSliceViewer.getFocusPoint();
			if (focusPoint != null){
				patientPosition = focusPoint;
			} else {
				dicomImage[] mprImages = imageSliceViewer.getBaseDisplayedStudy().getDicomStudy().getMprDicomImages();
				
				if (mprImages != null && mprImages.length > 0){
					dicomImage img = mprImages[0];
					// Half width and half height, at slice 0, of the first MPR image give its
					// in-plane centre.
					patientPosition = img.computePatientPosition(new VoxelPosition3D(img.getFinalWidth()/2, img.getFinalHeight()/2, 0));
				}
				
			}
			
		}
		return DicomUtilities.computePixelPosition3D(patientPosition, imageSliceViewer.getBaseDisplayedStudy().getDicomStudy());
	}
	
	/**
	 * Same as updateFrom(PixelPosition3D position, boolean keepXY) with keepXY false.
	 */
	@Override
	public void updateFrom(PixelPosition3D position) {
		updateFrom( position,  false);
	}
	
	/**
	 * update patient position from pixel position values. If keepXY then the in-plane coordinates
	 * of the current patient position are kept and only the slice coordinate comes from the image. 
	 * 
	 * 
	 * @param position
	 * @param keepXY
	 */
	public void updateFrom(PixelPosition3D position, boolean keepXY) {
		Vector<dicomImage> images = imageSliceViewer.getBaseDisplayedStudy().getDicomStudy().getImages();
		dicomImage[] mprImages = imageSliceViewer.getBaseDisplayedStudy().getDicomStudy().getMprDicomImages();
		// Pixel Z is cast to an index into the study's images, with any fraction truncated;
		// out-of-range indexes only mark the viewer out of range and leave the position as it was.
		int imagePosition = (int) position.getZ();
		
		if (imagePosition < images.size() && imagePosition >= 0) {
			dicomImage image = images.get(imagePosition);
			// Images that are not among the MPR images are ignored and the position does not
			// change.
			if (ArrayUtilities.contains(mprImages, image)) {
				PatientPosition3D newPatientPosition = image.computePatientPosition(
						new VoxelPosition3D(position.getX(), position.getY(), 0));
				if (keepXY){
					PatientPosition3D currentPostion = toPatientPosition();
					// keep the current coordinates lying in the plane of the image (coronal: X / Z, sagittal: Y / Z).
					if (image.getPatientAxes().isNearlyCoronal(25f)){
						newPatientPosition.setX(currentPostion.getX());
						newPatientPosition.setZ(currentPostion.getZ());
					} else if (image.getPatientAxes().isNearlySagittal(25f)){
						newPatientPosition.setY(currentPostion.getY());
						newPatientPosition.setZ(currentPostion.getZ());
					} else {
						// axial: keep X / Y. 
						newPatientPosition.setX(currentPostion.getX());
						newPatientPosition.setY(currentPostion.getY());
					}
				}
			
				updateFrom(newPatientPosition);
			} else if (LOGGER.isDebugEnabled()){
				LOGGER.debug("image not in Mpr images, ignore it. " + image.getNumber());
			}
			
		} else {
			this.imageSliceViewer.setSynchroOutOfRange(true);
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug("PixelPosition image out of range " +position);
			}
		} 
	}
	
	/**
	 * Update the position of this viewer in patient space
	 * @param position
	 */
	public void updateFrom (PatientPosition3D position) {
		// Stores the position as an offset from the current base, so toPatientPosition returns the
		// given position and the base is left as it was.
		adjustmentCoordinates = position.minus(freezePoint);
	}
	
	/**
	 * note: this method stores adjusted values: the new axes are axes = frozenAxes * adjustmentAxes
	 * <br>therefore ``adjustmentAxes = frozenAxes^-1 * axes``
	 * 
	 * @param name
	 * @param axes
	 */
	public void updateFrom(String name, PatientAxes axes) {
		if (name == null || name.isEmpty()) {
			return;
		}
		PatientAxes freezeAxes = this.freezeAxes.get(name);
		// A name that has not been frozen is ignored; axes must be frozen before they can be
		// updated.
		if (freezeAxes == null) {
			return;
		}
		// Since total = frozen × adjustment, the new adjustment is frozen⁻¹ × axes; the check
		// below confirms the product gives back the requested axes.
		adjustmentAxes.put(name, new PatientAxes(freezeAxes.inverse().times(axes).getArrayReference()));
		if (!getPatientAxes(name).equalsApprox(axes)) {
			throw new IllegalStateException("Internal problem in updateFrom");
		}
	}
	
	/**
	 * Update this image by moving its X coordinate 
	 */
	public void updateFromPixelX(int x){
		PixelPosition3D currentPixelPosition = toPixelPosition();
		currentPixelPosition.setX(x);
		updateFrom(currentPixelPosition);
	}
	
	/**
	 * Update this image by moving its Y coordinate 
	 */
	public void updateFromPixelY(int y){
		PixelPosition3D currentPixelPosition = toPixelPosition();
		currentPixelPosition.setY(y);
		updateFrom(currentPixelPosition);
	}

	/**
	 * Update this image by moving its Z coordinate 
	 * 
	 * If the current position is out of the scope of the displayed images (negative Z),
	 * the in-plane coordinates of the current position are kept. 
	 */
	public void updateFromPixelZ(int z){
		PixelPosition3D currentPixelPosition = toPixelPosition();
		boolean keepXY = false;
		// A negative pixel Z means the position lies outside the displayed images, so only the
		// slice is taken from the new Z and the current in-plane coordinates are kept.
		if (currentPixelPosition.getZ() < 0){
			keepXY= true;
			if (LOGGER.isTraceEnabled()){
				LOGGER.trace("PatientPositionViewerSynchronization: position out of scope, updating only Z coordinate");
			}
		}
		currentPixelPosition.setZ(z);
		updateFrom(currentPixelPosition, keepXY);
	}
	
	@Override
	public void copyPositionFrom(ImageSliceViewerSynchronization synchronization) {
		if (synchronization instanceof PatientPositionViewerSynchronization) {
			PatientPositionViewerSynchronization other = (PatientPositionViewerSynchronization) synchronization;
			// Both objects are shared with the other synchronization, not copied;
			// adjustCoordinates later replaces its field rather than changing the object.
			this.freezePoint = other.freezePoint;
			this.adjustmentCoordinates = other.adjustmentCoordinates;
			
		}
	}
}

/*
 * Wraps one viewer's synchronization object and forwards position, axes and adjustment calls to
 * it. It starts in basic mode; to3DMode swaps in a patient-position synchronization and carries
 * over the current patient position. After an update it checks whether the accelerator key of the
 * viewer's "freezeviewersync" action is held, and if so freezes the point or the axes so later
 * moves start from there. Unless isUpdating is set, updateFrom, updateFromPixelZ and
 * adjustCoordinates then report to the viewer through onViewerNavigated with a text reason built
 * from the isAdjusting flag and the input.
 */
package lorratec.om.image.synchronization;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.KeyEvent;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;

/**
 * This class allows switching between Basic and Patient viewer synchronization.
 */
public class ImageSliceViewerSynchronizationManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * The synchronization it is managing. It can be {@link lorratec.om.image.synchronization.BasicViewerSynchronization} or
	 * {@link lorratec.om.image.synchronization.PatientPositionViewerSynchronization}
	 */
	private ImageSliceViewerSynchronization synchronization;
	/**
	 * Set once a synchronization point has been frozen.
	 */
	private boolean firstSynchroDone = false;

	/** 
	 * Set while the viewer is being adjusted (setAdjusting).
	 */
	private boolean isAdjusting = false;

	private boolean isPropagating = false;

	/**
	 * While set, the updateFrom methods do not call onViewerNavigated. 
	 */
	private boolean isUpdating = false;
	
	/**
	 * The owning viewer. It supplies the actions and key state for the freeze check and the
	 * comparison mode, and it is told of each navigation.
	 */
	private final ImageSliceViewer imageSliceViewer;
	
	/**
	 * Create this class as a {@link lorratec.om.image.synchronization.BasicViewerSynchronization}.
	 * @param aImageSliceViewer
	 */
	public ImageSliceViewerSynchronizationManager(ImageSliceViewer aImageSliceViewer){
		this.imageSliceViewer = aImageSliceViewer;
		// Basic mode is the initial state; to3DMode is the only place that changes the mode, and
		// nothing here switches back.
		this.synchronization = new BasicViewerSynchronization();
	}
	
	public PixelPosition3D toPixelPosition() {
		return synchronization.toPixelPosition();
	}
	
	public PatientPosition3D toPatientPosition() {
		return synchronization.toPatientPosition();
	}
	
	public void updateFrom (PatientPosition3D position, boolean isAdjusting) {
		// The flag is stored before the update, so the reason text below reflects this call's drag
		// state.
		setAdjusting(isAdjusting);
		synchronization.updateFrom(position);
		// Freezing comes after the update, so the frozen point is the position just set; in
		// patient mode this moves freezePoint to freezePoint plus adjustment and zeroes the
		// adjustment.
		if (isKeyStrokePressed()){
			freezeSynchronizationPoint();
		}
		if (!isUpdating) {
			String reason = "updateFrom "+(isAdjusting?"(adjusting)":"")+" PatientPosition3D ["+position.toString()+"]";
			this.imageSliceViewer.onViewerNavigated(reason);
		}
	}

	/**
	 * Unlike the other updates, this leaves isAdjusting untouched, so the reason text shows
	 * whatever the previous call stored.
	 */
	public void updateFrom(PixelPosition3D position) {
		synchronization.updateFrom(position);
		if (isKeyStrokePressed()){
			freezeSynchronizationPoint();
		}
		if (!isUpdating) {
			String reason = "updateFrom "+(isAdjusting?"(adjusting)":"")+" PixelPosition3D ["+position.toString()+"]";
			this.imageSliceViewer.onViewerNavigated(reason);
		}
	}
	
	/**
	 * Update the orientation of an image from another image
	 * @param name
	 * @param axes
	 * @param isAdjusting
	 */
	public void updateFrom(String name, PatientAxes axes, boolean isAdjusting) {
		setAdjusting(isAdjusting);
		synchronization.updateFrom(name, axes);
		// With the key held, the axes just set become the frozen axes for every name, with
		// identity adjustments in patient mode.
		if (isKeyStrokePressed()){
			freezeAxes();
		}
		if (!isUpdating) {
			String reason = "updateFrom PatientAxes (" + (isAdjusting?"adjusting, ":"") + " " + name + ") "
					+ "PatientAxes [" + axes.toString() + "]";
			this.imageSliceViewer.onViewerNavigated(reason);
		}
	}
	
	/**
	 * Update this image by moving its Z coordinate 
	 * @param z
	 * @param isAdjusting
	 */
	public void updateFromPixelZ(int z, boolean isAdjusting){
		setAdjusting(isAdjusting);
		synchronization.updateFromPixelZ(z);
		if (isKeyStrokePressed()){
			freezeSynchronizationPoint();
		}
		if (!isUpdating) {
			String reason = "updateFromPixelZ " + (isAdjusting?"(adjusting)":"") + " Z [" + z + "]";
			this.imageSliceViewer.onViewerNavigated(reason);
		}
	}
	
	public boolean isFirstSynchroDone() {
		return firstSynchroDone;
	}

	public void adjustCoordinates (Point3D dmm, boolean adjusting) {
		// Without the freeze key, the offset is passed on. With the key held, dmm is never
		// applied; instead the current position is frozen, and an automatic comparison mode is
		// left for free mode first.
		if (!isKeyStrokePressed()){
			setAdjusting(adjusting);
			synchronization.adjustCoordinates(dmm);
		} else {
			// if keystroke is pressed, synchro to reference changes from mode:<AUTOMATIC> to mode:<FREE>. 
			
			int comparisonMode = imageSliceViewer.getComparisonMode();
			// Comparison modes 0 and 1 are kept; any other (automatic) mode switches to free mode.
			if ((comparisonMode != ImageSliceViewer.COMPARISON_NO)&&(comparisonMode != ImageSliceViewer.COMPARISON_FREE)){
				
				// loggue le cas. 
				if (LOGGER.isTraceEnabled()){
					Action freezeSyncAction = imageSliceViewer.getActions().getAction("freezeviewersync");
					int keyCode = freezeSyncAction.getAccelerator().getKeyCode();
					String comparisonModeStr = "";
					// Automatic modes other than these two leave the label empty in the trace
					// line.
					if (comparisonMode == ImageSliceViewer.COMPARISON_BED_POSITION){
						comparisonModeStr = "BED";
					} else if (comparisonMode == ImageSliceViewer.COMPARISON_ANATOMY){
						comparisonModeStr = "ANATOMY";
					} 
					LOGGER.trace(
							"Switching from Comparison Automatic ({}) to Comparison Free: KeyStroke was Pressed while navigating on {} viewer #{} "
							+ "associated with action '{}' / keyboard accelerator (Keycode '{}' = Char '{}') pressed.", 
							comparisonModeStr, imageSliceViewer.getViewerType(), this.imageSliceViewer.hashCode(), "freezeviewersync", keyCode, KeyEvent.getKeyText(keyCode));
				}
								
				// passe en free.
				imageSliceViewer.setWhishedComparisonMode(1);
				imageSliceViewer.doChangeApplicationDomain(3);
			}
			freezeSynchronizationPoint();
		}
		if (!isUpdating) {
			String reason = "adjustCoordinates " + (isAdjusting?"(adjusting)":"") + " Point3D [" + dmm.toString() + "]";
			this.imageSliceViewer.onViewerNavigated(reason);
		}
	}
	
	/**
	 * until next adjustment, will be applied to subsequent operations (translations, synchronization).
	 * @param name
	 * @param axesAdjustment
	 */
	public void adjustAxes(String name, PatientAxes axesAdjustment){
		// With the key held, the requested adjustment is discarded and the current total axes are
		// frozen instead.
		if (!isKeyStrokePressed()){
			synchronization.adjustAxes(name, axesAdjustment);
		} else {
			freezeAxes();
		}
	}
	
	/**
	 * until next adjustment, will be applied to subsequent operations (translations, synchronization).
	 * @param axesAdjustment
	 */	
	public void adjustAllAxes(Map<String, PatientAxes> axesAdjustment){
		if (!isKeyStrokePressed()){
			synchronization.adjustAllAxes(axesAdjustment);
		} else {
			freezeAxes();
		}
	}
	
	/**
	 * This is the only place firstSynchroDone becomes true; the freeze done inside to3DMode calls
	 * the synchronization directly and does not set it.
	 */
	public void freezeSynchronizationPoint() {
		synchronization.freezeSynchronizationPoint();
		firstSynchroDone = true;
	}
	
	public PatientPosition3D getFreezePoint() {
		return synchronization.getFreezePoint();
	}

	/**
	 * Unlike the private overload, this freezes the supplied map; in patient mode it replaces all
	 * frozen axes and resets each adjustment to the identity.
	 */
	public void freezeAxes(Map<String, PatientAxes> patientAxes) {
		synchronization.freezeAxes(patientAxes);
		
	}

	public Point3D getAdjustmentCoordinates() {
		return synchronization.getAdjustmentCoordinates();
	}

	public Map<String, PatientAxes> getAllAdjustmentAxes() {
		return synchronization.getAllAdjustmentAxes();
	}

	public PatientAxes getPatientAxes(String name) {
		return synchronization.getPatientAxes(name);
	}

	public Map<String, PatientAxes> getAllPatientAxes() {
		return synchronization.getAllPatientAxes();
	}

	public void to3DMode() {
		if (!is3DMode()) {
			// The position is read before the object is replaced. For example, (10,20,30) is
			// stored by updateFrom as adjustment (10,20,30) against a zero freeze point, and the
			// freeze then gives freeze point (10,20,30) and adjustment zero. The new instance
			// starts with no frozen axes.
			PatientPosition3D patientPosition = synchronization.toPatientPosition();
			synchronization = new PatientPositionViewerSynchronization(this.imageSliceViewer);
			synchronization.updateFrom(patientPosition);
			synchronization.freezeSynchronizationPoint();
		}
	}

	public boolean is3DMode() {
		return synchronization instanceof PatientPositionViewerSynchronization;
	}
	
	public boolean isAdjusting() {
		return isAdjusting;
	}

	public void setAdjusting(boolean isAdjusting) {
		this.isAdjusting = isAdjusting;
	}

	public boolean isPropagating() {
		return isPropagating;
	}

	public void setPropagating(boolean isPropagating) {
		this.isPropagating = isPropagating;
	}

	/**
	 * @param mgr
	 * @return True if this instance has the same mode as mgr, false otherwise.
	 */
	public boolean isCompatibleWith(ImageSliceViewerSynchronizationManager mgr) {
		// Only the runtime classes are compared, so two managers in the same mode are compatible
		// whatever their positions.
		return mgr.synchronization.getClass().equals(this.synchronization.getClass());
	}

	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}

	public boolean isUpdating() {
		return isUpdating;
	}
	
	private void freezeAxes(){
		// This re-freezes the current totals. In patient mode each name's freezeAxes times
		// adjustmentAxes becomes the new frozen axes, and its adjustment returns to identity.
		synchronization.freezeAxes(synchronization.getAllPatientAxes());
	}
	
	/**
	 * Indicates if freezeviewer keystroke is actually pressed
	 * @return True if freezeviewer keystroke is actually pressed, false otherwise. 
	 */
	private boolean isKeyStrokePressed(){
		// This stays false when the viewer, its actions, the action or its accelerator is absent,
		// so without a bound key nothing is ever frozen.
		boolean result = false;
		if (this.imageSliceViewer != null && imageSliceViewer.getActions() != null){
			Action freezeViewerSync  = imageSliceViewer.getActions().getAction("freezeviewersync");
			if (freezeViewerSync != null && freezeViewerSync.getAccelerator() != null){
				int keyCode = freezeViewerSync.getAccelerator().getKeyCode();
				result = imageSliceViewer.isKeyPressed(keyCode);
				if (result && LOGGER.isTraceEnabled()){
					LOGGER.trace(
							"KeyStroke Pressed on {} viewer #{} associated with action '{}' / keyboard accelerator (Keycode '{}' = Char '{}') pressed", 
							imageSliceViewer.getViewerType(), this.imageSliceViewer.hashCode(), "freezeviewersync", keyCode, KeyEvent.getKeyText(keyCode));
				}
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		// Plain-text form, with fields separated only by spaces.
		return this.toString(false);
	}
	public String toString(boolean formattedHTML) {
		StringBuilder sb = new StringBuilder();
		sb.append(is3DMode()?"PATIENT":"BASIC");
		sb.append(" Freeze: ");
		sb.append(this.getFreezePoint());
		// In HTML form each section is followed by a line break, and the axes become a bulleted
		// list.
		if (formattedHTML){
			sb.append("<br/>");
		}
		sb.append(" Adjust: ");
		sb.append(this.getAdjustmentCoordinates());
		if (formattedHTML){
			sb.append("<br/>");
		}
		sb.append(" Adj. axes: ");
		Map<String,PatientAxes> adjustmentAxes = this.getAllAdjustmentAxes();
		// A null or empty adjustment map prints as "none", for example "BASIC Freeze: … Adjust: …
		// Adj. axes: none".
		if (adjustmentAxes != null && adjustmentAxes.size()>0){
			if (formattedHTML){
				sb.append("<ul>");
				adjustmentAxes.forEach((name, patientAxes)->{
					sb.append("<li>");
					sb.append(name);
					sb.append("=");
					sb.append(patientAxes);
					sb.append("</li>");
				});
				sb.append("</ul>");				
			} else {
				sb.append(adjustmentAxes);
			}
		} else {
			sb.append("none");
		}
		return sb.toString();
	}
	
	
}

/*
 * Keeps the view type (axial, sagittal or coronal) fixed for the length of one adjusting
 * interaction. It registers itself on the filter's event producer when built. The first changed
 * axes in an interaction record the view type of the current axes, and later calls align new axes
 * to that stored type. An adjusting-changed event arriving while the filter is no longer adjusting
 * clears the stored type.
 */
package telvetro.om.image.mpr;

import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.events.IsAdjustingChangedEvent;
import telvetro.om.image.mpr.util.MprConstants;

public class MprImageOrientationConstantViewNavigationStrategy implements
		MprImageOrientationStrategy, IEventListener {
	private final MprImageWindowSliceFilter filter;
	private MprConstants.MprViewOrientation startingMprViewOrientation = null;

	public MprImageOrientationConstantViewNavigationStrategy(MprImageWindowSliceFilter filter) {
		this.filter = filter;
		filter.getEventProducer().addEventListener(this);
	}

	@Override
	public VoxelResliceAxes updateAxesToKeepOrientation(VoxelResliceAxes newAxes) {
		VoxelResliceAxes existingAxes = filter.getParam().getVoxelResliceAxes();
		if (existingAxes.getXAxe().equals(newAxes.getXAxe())
				&& existingAxes.getYAxe().equals(newAxes.getYAxe())) {
			return newAxes;
		} else {

			PatientOrientation patientOrientation = filter.getVoxelData().getPatientOrientation();

			// Computed from the existing axes, not the new ones, so a drag that tilts the normal
			// past another patient direction keeps its starting view.
			if (startingMprViewOrientation == null) {
				startingMprViewOrientation = MprImageOrientationBasicStrategy.computeViewOrientation(existingAxes, 
						patientOrientation);
			}
			
			VoxelResliceAxes orientedAxes = MprImageOrientationBasicStrategy.updateAxesToKeepOrientation(newAxes, startingMprViewOrientation,
					patientOrientation);

			VoxelResliceAxes flippedOrMirroredAxes = MprImageOrientationSmoothNavigationStrategy
					.computeClosestFlippedOrMirroredAxes(orientedAxes, existingAxes);

			return flippedOrMirroredAxes;
		}
	}

	@Override
	public void eventReceived(Event event) {
		// Reset the starting orientation once the filter stops adjusting
		if (event instanceof IsAdjustingChangedEvent && !filter.isAdjusting()) {
			startingMprViewOrientation = null;
		}
	}

}

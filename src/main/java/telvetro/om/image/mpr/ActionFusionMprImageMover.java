package telvetro.om.image.mpr;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import lorratec.awt.ImageIconManager;
import lorratec.om.image.ActionImage;
import lorratec.om.image.CorregistrationAction;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.util.Language;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.util.ScreenPosition2D;

/**
 * Mover action used for a MPR imaging fusion, to adjust a corregistration between different studies.
 */
public class ActionFusionMprImageMover extends ActionImage implements CorregistrationAction {
    /**
     * A reference on the image slice being processed
     */
    protected MprImageWindowSlice imageSlice;
    /**
     * A reference on the viewer containing the image slices
     */
    protected MprImageWindow viewer;
    /**
     * A reference on the model used to store the different transformation options of the corregistration between two
     * studies
     */
    protected FusionCorregistrationModel controller;
    /**
     * The patient position of the mouse cursor on the beginning of the drag action
     */
    protected PatientPosition3D startDragPatientPosition;
    /**
     * Flag indicating if a drag action is in progress
     */
    protected boolean adjusting = false;

    /**
     * Builds the action "mprFusionMover" used to adjust the corregistration between different studies
     */
    public ActionFusionMprImageMover() {
		// Registers the action under the name MprFusionMover; the tool name set below is used
		// separately.
		super("MprFusionMover");
		this.displayName = Language.translate("Mpr Fusion mover");
		super.setIconName("mover.gif");
        this.toolName = "mprFusionMover";
    }

    /**
     * Starts the movement
     *
     * @param is         The image slice on which the movement starts
     * @param mouseEvent The mouse event causing the movement
     */
    @Override
	public void start(final ImageSlice is, final MouseEvent mouseEvent) {
        boolean correctImageWind = false;
        // Only MPR windows are handled; in any other viewer adjusting stays false, so drag does
        // nothing.
        correctImageWind = is.getImageSliceViewer() instanceof MprImageWindow;
        if (!correctImageWind) {
            return;
        }
        // retrieve referencies
        setImageSlice(is);

        // Display Icon
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		final Image image = toolkit.getImage(ImageIconManager.getInstance().getIconPath("fusionMover.gif").getAbsolutePath());
        // Cursor hot spot at (10, 10)
		final Cursor c = toolkit.createCustomCursor(image, new Point(10, 10), "img");
        // set cursor appearance
        is.setCursor(c);

        // get the patient position of the mouse cursor at the beginning of the drag action
		final VoxelPosition3D startDragVoxelPosition = imageSlice.computeVoxelPosition(new ScreenPosition2D(mouseEvent.getPoint()));
		// The imageSlice and viewer used here were set by setImageSlice just above; if the slice
		// is not an MprImageWindowSlice they keep their earlier values or stay null.
		this.startDragPatientPosition = viewer.getCurrentVoxelData().getPatientOrientation().computePatientPosition(startDragVoxelPosition);

        // get the initial patient offset
        final PatientPosition3D initialPatientOffset = new PatientPosition3D(controller.getOffsetX(), controller
				.getOffsetY(), controller.getOffsetZ());
        // compute the offset from the initial patient coordinate of the cursor position position
        startDragPatientPosition = startDragPatientPosition.minus(initialPatientOffset);
        this.adjusting = true;
    }

    /**
     * Processes the movement (the drag action, with the left mouse button pressed)
     *
     * @param is         The image slice on which the action is performed
     * @param mouseEvent The mouse event causing the action
     */
    @Override
	public void drag(final ImageSlice is, final MouseEvent mouseEvent) {

        // use and move the mouse only if a drag action is in progress
        if (this.adjusting) {
            // compute the voxel position of the mouse cursor
            final VoxelPosition3D voxelPosition = imageSlice.computeVoxelPosition(new ScreenPosition2D(mouseEvent
													.getPoint()));

			final PatientPosition3D patientPosition = this.viewer.getCurrentVoxelData().getPatientOrientation().computePatientPosition(voxelPosition);
            // substract the offset of the starting drag point to the current coordinate
            final double offsetX = patientPosition.getX() - this.startDragPatientPosition.getX();
            final double offsetY = patientPosition.getY() - this.startDragPatientPosition.getY();
            final double offsetZ = patientPosition.getZ() - this.startDragPatientPosition.getZ();

            // set the new computed offset in the correspondant controller
            this.controller.setOffset((int) offsetX, (int) offsetY, (int) offsetZ);
        }
    }

    /**
     * Stops the movement
     *
     * @param mouseEvent The mouse event causing the movement
     * @param is         reference on the imageslice
     */
    @Override
	public void stop(final ImageSlice is, final MouseEvent mouseEvent) {
        is.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        this.adjusting = false;
    }

    @Override
	public void move(final ImageSlice is, final MouseEvent me) {
        // nothing to do
    }

    /**
     * Set all MPR image slice references
     *
     * @param is reference on the imageslice
     */
    protected void setImageSlice(final ImageSlice is) {
        if (is instanceof MprImageWindowSlice) {
            this.imageSlice = (MprImageWindowSlice) is;
            this.viewer = this.imageSlice.getMprImageWindow();
			this.controller = is.getImageSliceViewer().getFusionCorregistrationController();
        }
    }
}

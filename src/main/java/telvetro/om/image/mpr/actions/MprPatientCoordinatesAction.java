/*
 * Lets the user type a position into a dialog and moves the MPR focus point there. The dialog is
 * filled in with the window's current focus point. On OK the entry becomes a voxel position,
 * computed with the voxel data of the last clicked slice. A patient position goes through the
 * data's patient orientation, and a volume pixel position goes through computeVoxelPosition. The
 * result is passed to the window's focus point manager.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.util.Language;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.dialog.PatientCoordinatesDialog;

public class MprPatientCoordinatesAction extends MprImageWindowActions.MprImageWindowAction
{
	
    public MprPatientCoordinatesAction(MprImageWindow imageWindow)
    {
        super(imageWindow, "Enter patient coordinates", Language.translate("Enter patient coordinates"));
        // SHIFT_MASK with VK_T gives the shortcut Shift+T.
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.SHIFT_MASK));
    }

    public void actionPerformed(ActionEvent e)
    {
    	PatientCoordinatesDialog dlg = new PatientCoordinatesDialog(imageWindow);
    	dlg.setPatientPosition(imageWindow.getFocusPoint());
    	dlg.setVisible(true);
    	
    	if(dlg.getResultCode() == AbstractOkCancelDialog.RESULT_OK)
    	{
    		VoxelPosition3D focus;
    		MprImageWindowSlice slice = (MprImageWindowSlice)imageWindow.getLastClickedImageSlice();
    		if(dlg.isPatientPosition())
        		focus = slice.getFilter().getVoxelData().getPatientOrientation().computeVoxelPosition3D(dlg.getPatientPosition());
        	else
        	{	// volume position: Z is counted from the other end of the displayed images
	    		PixelPosition3D pp = dlg.getVolumePosition();
	    		// Example: with 100 displayed images, an entered Z of 0 becomes 99 and an entered
	    		// Z of 99 becomes 0.
	    		pp.setZ(slice.getFilter().getVoxelData().getDisplayedImagesCount() - pp.getZ() - 1);
	    		focus = slice.getFilter().getVoxelData().computeVoxelPosition(pp); 
        	}
    		slice.getMprImageWindow().getFocusPointManager().setFocusPoint(focus, false);
    	}
    }
}

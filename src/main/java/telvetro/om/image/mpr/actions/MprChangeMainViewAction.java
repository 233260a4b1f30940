/*
 * Toolbar action that makes one named slice the master of the orientation keeper of another named
 * slice, the main view, in a generic MPR workspace, then repeats the change on each linked viewer.
 * An instance only holds the two slice names and the orientation, which supplies its label and
 * icon. The static helpers do the work and need no instance.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.LanguageCommon;
import lorratec.util.StringUtilities;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class MprChangeMainViewAction extends MprImageWindowActions.MprImageWindowAction {
	private static final String ID_PREFIX = "mprChangeMainViewTo";
	private static final String NAME_TEMPLATE = LanguageCommon.translate("Switch main view to {0}");

	private MprConstants.MprViewOrientation orientation;
	private String sliceID;
	private String destinationSliceID;
	
	/**
	 * mainSlice names the destination (main view) slice and sliceId the slice that will drive it;
	 * sliceId is also appended to the prefix to form the action id.
	 */
	public MprChangeMainViewAction(MprImageWindow imageWindow, String mainSlice, String sliceId, MprConstants.MprViewOrientation orientation) {
		super(imageWindow, ID_PREFIX + sliceId, 
			StringUtilities.formatMessage(NAME_TEMPLATE, new String[]{orientation.getTranslatedName()}), orientation.getIconName());
		this.orientation = orientation;
		this.destinationSliceID = mainSlice;
		this.sliceID = sliceId;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		changeMainViewAllLinkedViewer(getMprImageWindow(), sliceID, destinationSliceID);
	}
	
	@Override
	public String getToolbarButtonName() {
		return orientation.getTranslatedName();
	}
	
	@Override
	public boolean isActionEnabled() {
		// Each link of the chain is null-checked before the cast. A missing link, a non-generic
		// workspace, an id other than 4ViewAsymR (compared ignoring case) or a missing slice
		// leaves the action disabled.
		if ((getMprImageWindow() != null) && (getMprImageWindow().getWorkspacesManager() != null) && (getMprImageWindow().getWorkspacesManager().getCurrentWorkspace() != null) && 
				(getMprImageWindow().getWorkspacesManager().getCurrentWorkspace() instanceof MprWorkspaceGeneric)) {
			MprWorkspaceGeneric workspace = (MprWorkspaceGeneric) getMprImageWindow().getWorkspacesManager().getCurrentWorkspace();
			if (!workspace.getId().equalsIgnoreCase("4ViewAsymR")) {
				return false;
			}
			return (workspace.getSliceByName(destinationSliceID) != null) && (workspace.getSliceByName(sliceID) != null);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns true only when the viewer is an MPR window in a generic workspace and both slices
	 * exist. The original slice then becomes master of the main slice's orientation keeper, and
	 * the main slice's zoom is reset and reapplied. A failed check changes nothing.
	 */
	public static boolean changeMainView(ImageSliceViewer viewer, String sliceId, String destSliceId) {
		if ((viewer != null) && (viewer instanceof MprImageWindow)) {
			MprImageWindow mpr = (MprImageWindow) viewer;
			if (mpr.getWorkspacesManager().getCurrentWorkspace() instanceof MprWorkspaceGeneric) {
				MprWorkspaceGeneric workspace = (MprWorkspaceGeneric) mpr.getWorkspacesManager().getCurrentWorkspace();
				MprImageWindowSlice mainSlice = workspace.getSliceByName(destSliceId);
				if (mainSlice != null) {
					MprImageWindowSlice originalSlice = workspace.getSliceByName(sliceId);
					if (originalSlice != null) {
						workspace.getOrientationKeeper(mainSlice, true).setMasterSlice(originalSlice);
						mainSlice.getParam().resetZoom();
						mainSlice.setZoomFactor();
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static void changeMainViewAllLinkedViewer(ImageSliceViewer viewer, String sliceId, String destSliceId) {
		boolean isOk = MprChangeMainViewAction.changeMainView(viewer, sliceId, destSliceId);
		if (isOk) {
			// Linked viewers are updated only after the first viewer succeeded, and their own
			// results are ignored, so a linked viewer lacking the slices is skipped.
			List<ImageSliceViewer> linkedViewers = viewer.getViewersForPropagation(true, false);
			for (ImageSliceViewer v : linkedViewers) {
				MprChangeMainViewAction.changeMainView(v, sliceId, destSliceId);
			}
		}
	}
}

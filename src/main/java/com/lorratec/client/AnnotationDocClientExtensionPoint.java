/*
 * Plugs the annotation feature into the host's extension hooks: the one action it contributes is
 * an annotate-image entry in the viewer context menu, and every other action hook returns null. It
 * exposes the shared annotation client singleton as its one freezable component and forwards reset
 * to it, while resetAndClearCache does nothing.
 */
package com.lorratec.client;

import com.lorratec.action.AnnotateImageAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.extention.FeatureExtensionPoint;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.previewer.PreviewFrame;

public class AnnotationDocClientExtensionPoint implements FeatureExtensionPoint {

    @Override
    public List<Action> getBrowserActions(BorneGUI bg) {
        return null;
    }

    @Override
    public List<Action> getBrowserContextMenuActions(BorneGUI bg) {
        return null;
    }

    @Override
    public List<Action> getBrowserTableActions(BorneGUI gb, BrowserTableObject element) {
        return null;
    }

    @Override
    public List<Action> getViewerActions(ImageSliceViewer isv) {
        return null;
    }

    @Override
    public boolean isMfuOpenInBothPatients(Collection<BrowserPatient> browserPatients) {
        return false;
    }
    
    @Override
    public List<Action> getViewerContextMenuActions(ImageSliceViewer isv) {
        List<Action> actions = new ArrayList<Action>();
        // A new action is bound to the given viewer on each call, so each viewer's menu annotates
        // its own image.
        actions.add(new AnnotateImageAction(isv));
        return actions;
    }

    @Override
    public List<Action> getViewerStatusActions(ImageSliceViewer isv) {
        return null;
    }

    @Override
    public List<Action> getPreviewerActions(PreviewFrame previewer) {
        return null;
    }

	@Override
	public List<Freezable> getFreezableComponents() {
        List<Freezable> freezableComponents = new ArrayList<Freezable>();
        
        // getInstance creates the client lazily on first use, so freezing and resetting here act
        // on that one shared client.
        freezableComponents.add(AnnotationDocClient.getInstance());
        
        return freezableComponents;
	}

	@Override
	public void reset() {
		// The client's reset saves window bounds, disposes the window and drops the loaded model.
		AnnotationDocClient.getInstance().reset();
	}

	@Override
	public void resetAndClearCache() {
	}
    
}

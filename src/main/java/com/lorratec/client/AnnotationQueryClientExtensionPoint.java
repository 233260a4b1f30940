/*
 * Hooks the annotation query feature into the host's feature extension point. getBrowserActions is
 * the only hook that returns actions: one query-loading action built for the given browser GUI.
 * The other action hooks return null, and isMfuOpenInBothPatients always returns false. The shared
 * AnnotationQueryClient is the sole freezable component, reset is forwarded to it, and
 * resetAndClearCache does nothing.
 */
package com.lorratec.client;

import com.lorratec.action.LoadAnnotationQueryFromBrowserAction;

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

public class AnnotationQueryClientExtensionPoint implements FeatureExtensionPoint
{

    @Override
    public List<Action> getBrowserActions(BorneGUI bg)
    {
        // A new list and action are built on every call, so each browser GUI gets its own action
        // bound to it.
        List<Action> actions = new ArrayList<Action>();
        actions.add(new LoadAnnotationQueryFromBrowserAction(bg));
        return actions;
    }

    @Override
    public List<Action> getBrowserContextMenuActions(BorneGUI bg)
    {
        return null;
    }

    @Override
    public List<Action> getBrowserTableActions(BorneGUI gb, BrowserTableObject element)
    {
        return null;
    }

    @Override
    public List<Action> getViewerActions(ImageSliceViewer isv)
    {
        return null;
    }

    @Override
    public List<Action> getViewerContextMenuActions(ImageSliceViewer isv)
    {
        return null;
    }

    @Override
    public List<Action> getViewerStatusActions(ImageSliceViewer isv)
    {
        return null;
    }

    @Override
    public List<Action> getPreviewerActions(PreviewFrame previewer)
    {
        return null;
    }

    @Override
    public boolean isMfuOpenInBothPatients(Collection<BrowserPatient> browserPatients)
    {
        return false;
    }

    @Override
    public List<Freezable> getFreezableComponents()
    {
        List<Freezable> freezableComponents = new ArrayList<Freezable>();
        // Registers the client singleton, whose getFrozenState returns null.
        freezableComponents.add(AnnotationQueryClient.getInstance());
        return freezableComponents;
    }

    @Override
    public void reset()
    {
        AnnotationQueryClient.getInstance().reset();
    }

    @Override
    public void resetAndClearCache()
    {
    }

}

/*
 * Hooks the measure tracker feature into the host's feature extension point. Each action hook
 * builds a new list of new action instances bound to the given browser, viewer, previewer or table
 * element. The shared MeasureTrackerClient is registered as the freezable component, and both
 * reset and resetAndClearCache are forwarded to it. isMfuOpenInBothPatients asks that client
 * whether each of exactly two patients has a working tracker.
 */
package com.lorratec.client;

import com.lorratec.action.AddAllToMeasureTrackerAction;
import com.lorratec.action.AddSUVToMeasureTrackerAction;
import com.lorratec.action.AddSUVToMeasureTrackerFromViewerActionGroup;
import com.lorratec.action.AddToMeasureTrackerAction;
import com.lorratec.action.AddToMeasureTrackerFromViewerActionGroup;
import com.lorratec.action.DeleteMeasureTrackerFromBrowserActionGroup;
import com.lorratec.action.LoadMeasureTrackerForPatient;
import com.lorratec.action.LoadMeasureTrackerFromBrowserActionGroup;
import com.lorratec.action.LoadMeasureTrackerFromPreviewerActionGroup;
import com.lorratec.action.LoadMeasureTrackerFromViewerActionGroup;
import com.lorratec.action.LoadMeasureTrackerFromViewerStatusAction;
import com.lorratec.action.MeasureTrackerActionUtilities;
import com.lorratec.model.MeasureTrackerDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.db.Patient;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.extention.FeatureExtensionPoint;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.previewer.PreviewFrame;

public class MeasureTrackerClientExtensionPoint implements FeatureExtensionPoint
{

    public List<Action> getBrowserActions(BorneGUI bg)
    {
        List<Action> actions = new ArrayList<Action>();
        // The browser toolbar gets both the load and delete groups, while its context menu below
        // only gets the load group.
        actions.add(new LoadMeasureTrackerFromBrowserActionGroup(bg));
        actions.add(new DeleteMeasureTrackerFromBrowserActionGroup(bg));
        return actions;
    }

    public List<Action> getBrowserContextMenuActions(BorneGUI bg)
    {
        List<Action> actions = new ArrayList<Action>();
        actions.add(new LoadMeasureTrackerFromBrowserActionGroup(bg));
        return actions;
    }

    public List<Action> getViewerActions(ImageSliceViewer isv)
    {
        // The viewer toolbar gets six actions. The context menu below repeats the first four and
        // leaves out the two SUV actions.
        List<Action> actions = new ArrayList<Action>();
        actions.add(new LoadMeasureTrackerFromViewerActionGroup(isv));
        actions.add(new AddToMeasureTrackerAction(isv));
        actions.add(new AddToMeasureTrackerFromViewerActionGroup(isv));
        actions.add(new AddAllToMeasureTrackerAction(isv));
        actions.add(new AddSUVToMeasureTrackerAction(isv));
        actions.add(new AddSUVToMeasureTrackerFromViewerActionGroup(isv));
        return actions;
    }

    public List<Action> getViewerContextMenuActions(ImageSliceViewer isv)
    {
        List<Action> actions = new ArrayList<Action>();
        actions.add(new LoadMeasureTrackerFromViewerActionGroup(isv));
        actions.add(new AddToMeasureTrackerAction(isv));
        actions.add(new AddToMeasureTrackerFromViewerActionGroup(isv));
        actions.add(new AddAllToMeasureTrackerAction(isv));
        return actions;
    }

    @Override
    public List<Action> getViewerStatusActions(ImageSliceViewer isv)
    {
        List<Action> actions = new ArrayList<Action>();
        actions.add(new LoadMeasureTrackerFromViewerStatusAction(isv));
        return actions;
    }

    @Override
    public List<Action> getPreviewerActions(PreviewFrame previewer)
    {
        List<Action> actions = new ArrayList<Action>();
        actions.add(new LoadMeasureTrackerFromPreviewerActionGroup(previewer));
        return actions;
    }

    @Override
    public List<Action> getBrowserTableActions(BorneGUI gb, BrowserTableObject element)
    {
        List<Action> actions = new ArrayList<Action>();
        // One action per table row, bound to both the GUI and the clicked element.
        actions.add(new LoadMeasureTrackerForPatient(gb, element));
        return actions;
    }

    @Override
    public List<Freezable> getFreezableComponents()
    {
        List<Freezable> freezables = new ArrayList<Freezable>();
        freezables.add(MeasureTrackerClient.getInstance());
        return freezables;
    }

    @Override
    public void reset()
    {
        MeasureTrackerClient.getInstance().reset();
    }

    @Override
    public void resetAndClearCache()
    {
        // Unlike reset, this forwards to the client's own cache-clearing reset.
        MeasureTrackerClient.getInstance().resetAndClearCache();
    }

    @Override
    public boolean isMfuOpenInBothPatients(Collection<BrowserPatient> browserPatients)
    {
        // Any collection that does not hold exactly two patients returns false at once, with no
        // tracker lookups. For example, one or three open patients give false.
        if (browserPatients.size() != 2)
        {
            return false;
        }
        // Which patient counts as first follows the collection's iteration order; the result does
        // not depend on it, since both must match.
        Iterator<BrowserPatient> browserPatientIterator = browserPatients.iterator();
        BrowserPatient browserPatient1 = browserPatientIterator.next();
        BrowserPatient browserPatient2 = browserPatientIterator.next();
        Patient patient1 = browserPatient1.getPatient();
        Patient patient2 = browserPatient2.getPatient();

        MeasureTrackerDataModel modelPatient1;
        MeasureTrackerDataModel modelPatient2;
        // Reused for both patients but recomputed before each lookup, so each patient is queried
        // on the server resolved for its own browser entry.
        String serverName;

        // Patient1
        serverName = MeasureTrackerActionUtilities.getServerNameForBrowserPatient(browserPatient1);
        // The lookup uses the current user's id, the patient, a true flag and that server name. A
        // null result counts as no working tracker.
        modelPatient1 = MeasureTrackerClient.getInstance().getWorkingMeasureTrackerForPatient(thisLorratecApplication.getCurrentUserInstance().getId(), patient1, true, serverName);
        // Patient2
        serverName = MeasureTrackerActionUtilities.getServerNameForBrowserPatient(browserPatient2);
        modelPatient2 = MeasureTrackerClient.getInstance().getWorkingMeasureTrackerForPatient(thisLorratecApplication.getCurrentUserInstance().getId(), patient2, true, serverName);

        // True only when both lookups return a model. For example, a tracker for the first patient
        // alone still gives false.
        return (modelPatient1 != null && modelPatient2 != null);
    }
}

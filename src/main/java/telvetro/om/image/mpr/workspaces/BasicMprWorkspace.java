/*
 * Supplies shared behaviour for MPR workspaces. It tracks the current slice of the attached MPR
 * window, rebroadcasts each change as a working-panel event on its own event producer, and copies
 * MIP settings between the window parameters and the working panel in both directions. Many hooks
 * return fixed defaults: null icon, accelerators and strategy, with axes locked and hidden.
 * setMprWindow has to come before getNavigationActor or the fusion callback, because both read the
 * stored window.
 */
package telvetro.om.image.mpr.workspaces;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.NavigationActor;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.events.CurrentSliceChangedEvent;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprMipParams;
import telvetro.om.image.mpr.actors.MprNavigationActor;
import telvetro.om.image.mpr.actors.MprScrollbarNavigationActor;
import telvetro.om.image.mpr.events.WorkingPanelChangedEvent;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.workspaces.generic.GenericMprController;
import telvetro.om.image.mpr.workspaces.generic.MprControlPanel;

public abstract class BasicMprWorkspace implements MprWorkspace, IWorkspaceWithWorkingPanel {


    /**
     * Stays null until setGroupName is called.
     */
    protected String groupName = null;
    /**
     * Carries the WorkingPanelChangedEvent fired from setCurrentSlice, along with any other events
     * this workspace publishes.
     */
    DefaultEventProducer eventProducer = new DefaultEventProducer();

    @Override
    public IEventProducer getEventProducer() {
        return eventProducer;
    }


    /**
     * @return true by default
     */
    @Override
    public boolean isReconstructionEnabledOnWorkingPanel(){
    	return true;
    }

    /**
     * Looks for any generic controller that already wraps a fusion panel, not only this one, so at
     * most one fusion controller is added however often this is called. It reads controlPanel,
     * which this class never assigns.
     */
    @Override
    public void addFusionControlPanelInMainPanel(DefaultFusionControlPanel panel) {
        boolean found = false;
        for (MprControlPanel.MprController c : controlPanel.getControllerList()) {
            if (c instanceof GenericMprController && ((GenericMprController) c).getComponent() instanceof DefaultFusionControlPanel) {
                found = true;
                break;
            }
        }
        if (!found) {
            controlPanel.addController(new GenericMprController(panel, "FUSION"), "FUS");
            // Revalidates so the layout picks up the controller just added.
            controlPanel.revalidate();
        }
    }

    protected MprImageWindowSlice currentSlice;

    /**
     * Stores the slice before firing, so a listener that calls getCurrentSliceId during the event
     * already sees the new slice.
     */
    protected void setCurrentSlice(MprImageWindowSlice currentSlice) {
        this.currentSlice = currentSlice;
        getEventProducer().fireEvent(new WorkingPanelChangedEvent(this, currentSlice));
    }

    @Override
    public boolean isFilteringEnable() {
        return true;
    }

    protected MprImageWindow mprWindow;
    protected MprControlPanel controlPanel;
    protected boolean rotationAdjustmentModeActive = false;

    @Override
    public void setMprWindow(MprImageWindow mprWindow) {
        // Registers the listener only when the window actually changes, so setting the same window
        // twice does not deliver each slice change twice.
        if (this.mprWindow != mprWindow) {
            this.mprWindow = mprWindow;
            mprWindow.getEventProducer().addEventListener(new IEventListener() {
                @Override
                public void eventReceived(Event event) {
                    if (event instanceof CurrentSliceChangedEvent) {
                        // Turns every current-slice change of the window into a
                        // WorkingPanelChangedEvent from this workspace.
                        setCurrentSlice((MprImageWindowSlice) ((CurrentSliceChangedEvent) event).getCurrentSlice());
                    }
                }
            });
        }
    }

    /**
     * Copies MIP settings from the window parameters into the slice's filter; a null slice is
     * ignored. Background computation is copied only when the parameter is non-null, otherwise the
     * slice keeps its own value.
     */
    protected void updateMipParams(ImageWindowParam iwp, MprImageWindowSlice slice) {
        if (slice != null) {
            MprMipParams mipParams = slice.getCurrentFilter().getParam().getMipParams();
            mipParams.setMipMethod(iwp.getMprMipMethod());
            if (iwp.isMprMipBackgroundComputation() != null) {
                mipParams.setBackgroundComputation(iwp.isMprMipBackgroundComputation());
            }
            // The MIP size is applied only when whole-body is off. For example, with whole-body
            // true and a size of 20, the slice gets whole-body set and keeps its previous size.
            if (iwp.isMprMipWholeBody()) {
                mipParams.setWholeBody(iwp.isMprMipWholeBody());
            } else {
                mipParams.setWholeBody(false);
                mipParams.setMipSize(iwp.getMprMipSize());
            }
        }
    }

    @Override
    public void updateImageWindowParams(ImageWindowParam params) {
        if (getWorkingPanel() != null) {
            MprMipParams mipParams = getWorkingPanel().getCurrentFilter().getParam().getMipParams();
            if (mipParams != null && params != null) {
                params.setMprMipMethod(mipParams.getMipMethod());
                params.setMprMipBackgroundComputation(mipParams.isBackgroundComputation());
                if (mipParams.isWholeBody()) {
                    params.setMprMipWholeBody(true);
                } else {
                    // Like the forward copy, the size is written only when whole-body is off, so
                    // params keeps its old size otherwise.
                    params.setMprMipWholeBody(false);
                    params.setMprMipSize(mipParams.getMipSize());
                }
            }
        }
    }

    @Override
    public void updateFromImageWindowParam(ImageWindowParam params) {
        // Every panel gets the general parameters, but the MIP settings go to the working panel
        // alone.
        for (MprImageWindowSlice panel : getPanels()) {
            panel.updateFromImageWindowParam(params);
        }
        updateMipParams(params, getWorkingPanel());
    }

    @Override
    public void updateFromImageWindowParam(dicomStudy ds, ImageWindowParam params) {
        for (MprImageWindowSlice panel : getPanels()) {
            panel.updateFromImageWindowParam(ds, params);
        }
        updateMipParams(params, getWorkingPanel());
    }

    @Override
    public void updateCurrentFromImageWindowParam(ImageWindowParam iwp) {
        for (MprImageWindowSlice panel : getPanels()) {
            panel.updateCurrentFromImageWindowParam(iwp);
        }
        updateMipParams(iwp, getWorkingPanel());
    }

    @Override
    public String getCurrentSliceId() {
        // Returns null until a CurrentSliceChangedEvent or a subclass has set a slice.
        if (currentSlice != null) {
            return currentSlice.getMprId();
        } else {
            return null;
        }
    }

    @Override
    public List<MprImageWindowSlice> getMprImageWindowSlices() {
        // Returns a new empty list on each call; changing it has no effect on the workspace.
        return new ArrayList<MprImageWindowSlice>();
    }

    @Override
    public void initAxeListeners(IEventListener axesEventListener) {
        if (this instanceof IWorkspaceWithWorkingPanel) {
            MprImageWindowSlice panel = ((IWorkspaceWithWorkingPanel) this).getWorkingPanel();
            // Attaches the listener to the working panel only; nothing is registered if there is
            // none.
            if (panel != null) {
                panel.getEventProducer().addEventListener(axesEventListener);
            }
        }
    }

    @Override
    public void onFirstFusionDecompressionFinished() {
        // Defers the switch to the Swing event thread, and reads mprWindow when it runs rather
        // than when it is queued.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ImageSliceViewer viewer = mprWindow;
                DisplayedStudyList displayedStudies = viewer.getDisplayedStudies();
                DisplayedStudy suvDS = viewer.getBestSUVDisplayedStudy();
                // Switches only when studies are displayed and a best SUV study exists; otherwise
                // the current study is left as it is.
                if (displayedStudies != null && !displayedStudies.isEmpty() && suvDS != null) {
                    viewer.setCurrentDisplayedStudy(suvDS);
                }
            }
        });
    }
    
    /**
     * Default axis handling ignores the setters: axes always report locked and never shown.
     */
    @Override
    public void setLockAxes(boolean lockAxes) {};
    @Override
    public void setShowAxes(boolean showAxes) {};
    @Override
    public boolean isLockAxesSet() {return true;};
    @Override
    public boolean isShowAxesSet() {return false;};

    @Override
    public boolean isRotationAdjustmentActive() {
        return rotationAdjustmentModeActive;
    }

    /**
     * No-op here, so rotationAdjustmentModeActive stays false unless a subclass changes it.
     */
    @Override
    public void activateRotationAdjustment(boolean rotationAdjustmentMode) {
    };

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public KeyStroke getDefaultSwitchAccelerator() {
        return null;
    }

    @Override
    public KeyStroke getDefaultOpenAccelerator() {
        return null;
    }

    @Override
    public MprWindowPropagationStrategy getPropagationStrategy(MprImageWindow mprWindow) {
        return null;
    }

    /**
     * Slice IDs are hidden until setMprSliceIdVissible(true) is called.
     */
    protected boolean isSliceIDVisible = false;

    @Override
    public boolean isMprSliceIdVisible() {
        return isSliceIDVisible;
    }

    @Override
    public void setMprSliceIdVissible(boolean isVisible) {
        isSliceIDVisible = isVisible;
    }

    @Override
    public MprControlPanel getControlPanel() {
        return controlPanel;
    }

    /**
     * Builds a new actor on each call, choosing the scrollbar variant when the window's parameters
     * ask for MPR scroll bars.
     */
    public NavigationActor getNavigationActor() {
        boolean useScrollbarNavigation = mprWindow.getImageWindowParam().isMprScrollBar();
        return useScrollbarNavigation ? new MprScrollbarNavigationActor() : new MprNavigationActor();
    }

    @Override
    public MprControlPanel.MprController addPanelToToolPanel(JComponent panel, String title) {
        return addPanelToToolPanel(panel);
    }

}

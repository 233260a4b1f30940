package lorratec.om.image.freezeworkspace;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.freezeworkspace.events.FreezeWorkspaceChangeStatusEvent;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.event.WeakEventListener;

/**
 * Singleton that captures component states on freeze and restores them on unfreeze. getInstance
 * has no synchronization, so it assumes a single thread, normally the UI thread.
 */
public class FreezeWorkspaceManager {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FREEZE_WORKSPACE);
    private static final String FREEZE_PERMISSION_PROPERTY_NAME = "saveWorkspacePermission";
    private static FreezeWorkspaceManager theInstance;

    private boolean isFreeze;
    private IEventProducer eventProducer;
    private List<FrozenStateRestorable> frozenStates;
    private IEventListener listener;
    private List<Freezable> externalComponents = new ArrayList<>();

    private FreezeWorkspaceManager() {
        eventProducer = new DefaultEventProducer();
        frozenStates = new ArrayList<>();
        // Kept in a field because it is registered only through a weak wrapper. Without a strong
        // reference it could be collected and stop resetting on MomoOpenEvent.
        listener = new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof momo.MomoOpenEvent) {
                    FreezeWorkspaceManager.this.reset();
                }
            }
        };
        ClientSessionManager.getEventProducer().addEventListener(new WeakEventListener(listener));
    }

    public static FreezeWorkspaceManager getInstance() {
        if (theInstance == null) {
            theInstance = new FreezeWorkspaceManager();
        }
        return theInstance;
    }

    public IEventProducer getEventProducer() {
        return eventProducer;
    }

    public boolean isFreeze() {
        return isFreeze;
    }

    /**
     * Order matters here. Any previous freeze is discarded before the user is asked, so cancelling
     * the dialog after a reset leaves nothing frozen.
     */
    public void freeze(JFrame frame) {
        if (!canFreezeCurrentWorkspace()) {
            return;
        }
        //Reset to be sure that we start from a clean environment
        if (isFreeze) {
            reset();
        }

        //Ask confirmation before modifying workspace
        if (!checkIfTheUseWantToContinue(frame)) {
            return;
        }

        LOGGER.info("Save current workspace");
        // The status event fires before states are captured, so listeners already see the frozen
        // state while capture runs.
        isFreeze = true;
        eventProducer.fireEvent(new FreezeWorkspaceChangeStatusEvent(this, isFreeze));

        //Load frozen states and close unnecessary open elements
        loadFrozenStates();
        // Passing false means the filmer is always closed during a freeze.
        closeAllOpenElement(false);
        LOGGER.info(dumpStates());
    }

    public void unfreeze() {
        //Cannot try to unfreeze without permission
        if (!checkIfUserHasPermission()) {
            return;
        }

        //Cannot try to unfreeze while not freeze
        if (!isFreeze) {
            return;
        }

        // The flag is cleared first and reset runs in finally, so the manager is always left
        // unfrozen even if restoring throws. A failure in one state is logged and the remaining
        // states are still restored.
        isFreeze = false;
        try {
            LOGGER.info("Restore saved workspace");
            // Open elements are closed before restoring so that restored viewers do not coexist
            // with those opened while frozen. Here the user may keep the filmer.
            closeAllOpenElement(true);
            for (FrozenStateRestorable fsr : frozenStates) {
                if (fsr != null) {
                    try {
                        fsr.restoreFrozenState();
                    } catch (Throwable e) {
                        LOGGER.error("Problem while restoring frozen state", e);
                    }
                }
            }
            eventProducer.fireEvent(new FreezeWorkspaceChangeStatusEvent(this, isFreeze));
        } finally {
            reset();
        }
    }

    /**
     * Only asks when a filmer is open or measures have unsaved changes; otherwise proceeds without
     * a dialog.
     */
    private boolean checkIfTheUseWantToContinue(JFrame frame) {
        boolean result = true;

        boolean shouldAsk = FilmerWindow.getOpenInstance() != null;
        shouldAsk |= MeasureManager.getInstance().checkModifications();

        if (shouldAsk) {
            String title = Language.translate("Warning");
            String msg = Language.translate("If you decide to continue, current filmer(s) and unsaved measures will be lost!");

            result = LorratecDialog.okCancelDialog(title, msg, frame != null ? frame : thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_WARNING);
        }

        return result;
    }

    /**
     * States are captured in a fixed order and restored in that same order: reference browser,
     * measurement trackers, history comparison, previewers, viewers, then external components.
     */
    private void loadFrozenStates() {
        addPotentialFreezable(ViewerManager.getReferenceBrowser());

        //Handling of multiple measurement trackers
        List<Freezable> measureTrackerFreezables = MeasureTrackerClientUtilities.getFreezableComponents();
        if (measureTrackerFreezables != null && !measureTrackerFreezables.isEmpty()) {
            for (Freezable freezable : measureTrackerFreezables) {
                addPotentialFreezable(freezable);
            }
        }
      
        addPotentialFreezable(HistoryComparisonManager.getInstance());
        for (PreviewFrame pf : PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames()) {
            addPotentialFreezable(pf);
        }

        //Retrieve freezable object from currently opened viewers
        for (Viewer v : ViewerManager.getViewerList()) {
            addPotentialFreezable(v);
        }

        for (Freezable freezable : externalComponents)
        {
        	addPotentialFreezable(freezable);
        }
    }

    /**
     * Objects that are not Freezable, null objects, and null states are ignored.
     */
    private void addPotentialFreezable(Object obj) {
        //Retrieve freezable object from provided object
        if (obj instanceof Freezable) {
            FrozenStateRestorable fsr = ((Freezable) obj).getFrozenState();
            if (fsr != null) {
                frozenStates.add(fsr);
            }
        }
    }

    /**
     * Trackers are reset first, then viewers, previewers, the filmer and external components are
     * closed. External components are closed on both freeze and unfreeze.
     */
    private void closeAllOpenElement(boolean allowKeepingFilmer) {
        LOGGER.info("Close all viewers, previewer, filmer, ...");

        //Must close all open elements (Viewers, Filmer, Previewer, ...)
        //Do not close filmer if the user asked to keep it
        MeasureTrackerClientUtilities.reset();
        for (Viewer v : ViewerManager.getViewerList()) {
            v.finish(true);
        }
        PreviewFramesManager.getInstance().removeAllPreviewers();
        if (FilmerWindow.getOpenInstance() != null) {
        	//Current filmer is open and we don't ask if we must keep it or not, or the user choose not to
        	if(!allowKeepingFilmer || !LorratecDialog.yesNoDialog(Language.translate("The filmer is currently opened"), Language.translate("The filmer is currently opened") +".\n"+ Language.translate("Do you want to keep it after unfreezing the workspace?"), FilmerWindow.getOpenInstance(), LorratecDialog.ICON_WARNING))
        	{
        		//We close the filmer. We dispose it instead of using finish to prevent the showup of verification dialog
	            FilmerWindow.getOpenInstance().dispose();
            }
        }
        for (Freezable freezable : externalComponents)
        {
        	freezable.close();
        }
    }

    /**
     * Also fires a status event, so a reset called from unfreeze fires a second unfrozen event.
     */
    public void reset() {
        isFreeze = false;
        LOGGER.info("Reset internal state");
        frozenStates.clear();
        eventProducer.fireEvent(new FreezeWorkspaceChangeStatusEvent(this, isFreeze));
    }

    private String dumpStates() {
        StringBuilder sb = new StringBuilder();
        sb.append("Dumping frozen states (").append(frozenStates.size()).append(")\n");
        for (FrozenStateRestorable fsr : frozenStates) {
            sb.append(fsr.dumpState()).append("\n");
        }
        return sb.toString();
    }

    public boolean checkIfUserHasPermission() {
        // Permission defaults to true when the property is not set.
        return thisLorratecApplication.getBooleanProperty(FREEZE_PERMISSION_PROPERTY_NAME, true);
    }
    /**
     * Checks viewer state and preferences to see if workspace can be frozen
     * - Mammo is currently not supported
     * - Permission is granted
     *
     * @return <code>true</code> if workspace can be frozen, <code>false</code> otherwise
     */
    public boolean canFreezeCurrentWorkspace() {
        boolean result = true;

        //Property state defines if the user can freeze the workspace
        result &= checkIfUserHasPermission();

        //Verify that the current workspace can be freezed
        //It basically checks each viewer (only one in Mammo case)
        for (Viewer v : ViewerManager.getViewerList()) {
            // Only ImageSliceViewers are checked. A single mammo-mode viewer blocks freezing for
            // the whole workspace.
            if (!(v instanceof ImageSliceViewer)) {
                continue;
            }

            //Cast structure to reason on ImageSliceViewer functionnality
            ImageSliceViewer isv = (ImageSliceViewer) v;

            //Mammo image detected, freezing isn't supported for current structure
            if (isv.getImageWindowParam() != null && isv.getImageWindowParam().getMode() == ViewerMode.MAMMO) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Components are never removed, and duplicates or nulls are not checked. A null component
     * would fail when closeAllOpenElement calls close.
     */
    public void addExternalComponent(Freezable freezable)
    {
    	externalComponents.add(freezable);
    }
}

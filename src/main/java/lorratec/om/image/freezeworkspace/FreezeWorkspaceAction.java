/*
 * Toolbar toggle and reset action for the workspace freeze feature. Both read their state from the
 * FreezeWorkspaceManager singleton and re-evaluate their UI on its status events. Each listener
 * registered in a constructor is removed again in cleanMemory.
 */
package lorratec.om.image.freezeworkspace;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ToggleAction;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.freezeworkspace.events.FreezeWorkspaceChangeStatusEvent;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class FreezeWorkspaceAction extends ToggleAction implements IEventListener {
    public static final String ID = "FreezeWorkspace";

    public JFrame relatedFrame;
    /**
     * The same wrapper object is registered in the constructor and removed in cleanMemory, so it
     * is kept in a field rather than recreated.
     */
    private final WeakEventListener weakEventListener;

    public FreezeWorkspaceAction(JFrame relatedFrame) {
        super(ID, Language.translate("Freeze workspace"), "save_workspace.png");
        weakEventListener = new WeakEventListener(this);
        // The selected state shows unfreeze wording, since selected means the workspace is frozen.
        setSelectedLayout(Language.translate("Unfreeze workspace"), Language.translate("Unfreeze workspace"));
        setUseNewGenerationIcon(true);
        this.relatedFrame = relatedFrame;
        FreezeWorkspaceManager.getInstance().getEventProducer().addEventListener(weakEventListener);
        ViewerManager.getEventProducer().addEventListener(weakEventListener);
    }

    @Override
    public void cleanMemory() {
        FreezeWorkspaceManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
        ViewerManager.getEventProducer().removeEventListener(weakEventListener);
    }

    /**
     * Returns <code>true</code> if workspace is freeze or <code>false</code> otherwise.
     */
    @Override
    public boolean getValue() {
        // Selection is not stored here but read from the manager, so the toggle reflects the
        // manager's actual freeze state.
        return FreezeWorkspaceManager.getInstance().isFreeze();
    }

    @Override
    public String getToolbarButtonName() {
        return getValue() ? Language.translate("Unfreeze") : Language.translate("Freeze");
    }

    @Override
    public void setValue(boolean newValue) {
        // freeze does nothing when the workspace cannot be frozen or the user cancels the warning.
        // unfreeze does nothing without permission or when not frozen. The resulting state can
        // therefore differ from newValue, and getValue reads it back from the manager.
        if (newValue) {
            FreezeWorkspaceManager.getInstance().freeze(relatedFrame);
        } else {
            FreezeWorkspaceManager.getInstance().unfreeze();
        }

        onValueChanged();
    }

    /**
     * Receives an event from the registered event producers.
     * Only logic to reevaluate UI
     */
    @Override
    public void eventReceived(Event event) {
        // Viewer add and remove events matter because canFreezeCurrentWorkspace, which drives the
        // enabled state, inspects the open viewers.
        if (event instanceof FreezeWorkspaceChangeStatusEvent
                || event instanceof ViewerManager.NewViewerEvent
                || event instanceof ViewerManager.RemoveViewerEvent) {
            onValueChanged();
        }
    }

    /**
     * Valid check to authorize user to freeze workspace
     */
    @Override
    public boolean isValid() {
        // The toggle and the reset action require the same condition: tmr.isTmrHE plus the
        // permission property, which defaults to true when unset.
        return tmr.isTmrHE() && FreezeWorkspaceManager.getInstance().checkIfUserHasPermission();
    }

    @Override
    public boolean isActionEnabled() {
        // Enabled only when permission is granted and no open slice viewer is in MAMMO mode.
        return FreezeWorkspaceManager.getInstance().canFreezeCurrentWorkspace();
    }

    /**
     * @return True if icon used by this action isn't a 3D icon
     */
    @Override
    public boolean isUsingNewGenerationIcon() {
        return true;
    }

    /**
     * Resets the frozen workspace after the user's confirmation
     */
    public static class FreezeWorkspaceResetAction extends Action implements IEventListener {
        public static final String ID = "FreezeWorkspaceReset";

        public JFrame relatedFrame;
        private final WeakEventListener weakEventListener;

        public FreezeWorkspaceResetAction(JFrame relatedFrame) {
            super(ID, Language.translate("Reset freeze workspace"));
            weakEventListener = new WeakEventListener(this);
            this.relatedFrame = relatedFrame;
            FreezeWorkspaceManager.getInstance().getEventProducer().addEventListener(weakEventListener);
        }

        @Override
        public void cleanMemory() {
            FreezeWorkspaceManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
        }

        @Override
        public boolean isToolbarable() {
            return false;
        }

        @Override
        public boolean isActionEnabled() {
            // Reset only makes sense while a frozen workspace exists.
            return FreezeWorkspaceManager.getInstance().isFreeze();
        }

        @Override
        public boolean isValid() {
            return tmr.isTmrHE() && FreezeWorkspaceManager.getInstance().checkIfUserHasPermission();
        }

        @Override
        public String getToolbarButtonName() {
            return Language.translate("Reset");
        }

        /**
         * Invoked when an action occurs.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            String title = Language.translate("Warning");
            String msg = Language.translate("If you decide to continue, you will lost the previously saved workspace!");
            String ok = Language.translate("OK");
            String cancel = Language.translate("Cancel");
            // Falls back to the application's reference frame when no frame was given. Only a
            // result of 0 resets; every other result leaves the frozen workspace untouched.
            int result = LorratecDialog.dialog(title, msg, ok, cancel, relatedFrame != null ? relatedFrame : thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_WARNING);
            if (result == 0) {
                // reset discards the saved states without restoring them and fires a status event,
                // which makes this action re-evaluate its enabled state.
                FreezeWorkspaceManager.getInstance().reset();
            }
        }

        @Override
        public void eventReceived(Event event) {
            // Viewer events are not handled here, because enablement depends only on the freeze
            // flag.
            if (event instanceof FreezeWorkspaceChangeStatusEvent) {
                reevaluateEnabledAction();
            }
        }

        /**
         * @return True if icon used by this action isn't a 3D icon
         */
        @Override
        public boolean isUsingNewGenerationIcon() {
            return true;
        }
    }
}

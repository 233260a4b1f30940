/*
 * Base for commands that a DMManager runs through performCommand. Each command carries a priority,
 * an optional synchronisation object, a listener and cancel flags. isCanceled and isCancelable
 * combine the command's own flags with an optional delegate ICancelMonitor, so either source can
 * report cancellation.
 */
package lorratec.entity.tmr.commands;

import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.util.ICancelMonitor;

/**
 * @class DMManagerCommand
 *
 *
 */
public abstract class DMManagerCommand implements ICancelMonitor {

    /**
     * @param listener the listener to set
     */
    public void setListener(DMManager.DMManagerCommandListener listener) {
        this.listener = listener;
    }
    /**
     * Stays PRIORITY_UNSET until setPriority is called.
     */
    private CommandPriority priority = CommandPriority.PRIORITY_UNSET;
    private Object syncObj;
    private DMManager.DMManagerCommandListener listener;
    private boolean isCanceled, isCancelable;
    /**
     * Optional delegate that can be null; it is consulted only when non-null.
     */
    ICancelMonitor cancelMonitor;

    public DMManagerCommand(Object syncObj) {
        this.syncObj = syncObj;
    }

    public DMManagerCommand() {
        syncObj = null;
    }

    public void setPriority(CommandPriority priority) {
        this.priority = priority;
    }

    public CommandPriority getPriority() {
        return priority;
    }

    public Object getSynchronisationObject() {
        return syncObj;
    }

    public abstract void performCommand(DMManager dm);

    @Override
    public String toString() {
        return this.getClass().getName();
    }

    public DMManager.DMManagerCommandListener getListener() {
        return this.listener;
    }

    public void cancel(DMManager dmm) {
        // Sets only the command's own flag; the delegate monitor is not touched.
        isCanceled = true;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        isCancelable = cancelable;
    }

    @Override
    public boolean isCanceled() {
        // True if either source says so. For example, a command whose own flag is false still
        // reports cancelled once its delegate is cancelled.
        return isCanceled || (cancelMonitor != null && cancelMonitor.isCanceled());
    }

    @Override
    public boolean isCancelable() {
        return isCancelable || (cancelMonitor != null && cancelMonitor.isCancelable());
    }

    public ICancelMonitor getCancelMonitor() {
        // Returns the command itself, not the delegate field, so callers get the combined answer.
        return this;
    }

    public void setCancelMonitor(ICancelMonitor cancelMonitor) {
        this.cancelMonitor = cancelMonitor;
    }

    public void setSynchronisationObject(Object syncObject) {
        this.syncObj = syncObject;
    }

    public boolean isTmrWorkTimeUpdateRequired() {
        // Subclasses may override this to return false.
        return true;
    }
}

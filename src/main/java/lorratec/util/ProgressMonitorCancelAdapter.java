/*
 * Presents a ProgressMonitor as an ICancelMonitor: it always reports cancelable, ignores
 * setCancelable, and reads its canceled state from the monitor.
 */
package lorratec.util;

import javax.swing.ProgressMonitor;

/**
 * ICancelMonitor adapter for ProgressMonitor
 *
 */
public class ProgressMonitorCancelAdapter implements ICancelMonitor {

    private final ProgressMonitor monitor;

    public ProgressMonitorCancelAdapter(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public boolean isCancelable() {
        return true;
    }

    public void setCancelable(boolean cancelable) {
        //empty implementation...
    }

    public boolean isCanceled() {
        return monitor.isCanceled();
    }
}

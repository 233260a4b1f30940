/*
 * Mirrors a ProgressModel in a Swing ProgressMonitor that has no parent component. Every model
 * change copies the message, range and value into the monitor, pushes a cancel made in the monitor
 * back into the model, and closes the monitor once the model has stopped.
 */
package lorratec.util;

import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class adapts a ProgressModel to a (Swing) ProgressMonitor.
 *
 */
public class ProgressModelProgressMonitorAdapter extends ProgressMonitor {

    private ProgressModel model;

    /**
     * Creates a ProgressModelProgressMonitorAdapter instance
     *
     * @param model The ProgressModel to be adapted
     */
    public ProgressModelProgressMonitorAdapter(ProgressModel model) {
        super(null, "", "", 0, 100);
        this.model = model;
        model.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                setNote(model.getMessage());
                setMinimum(model.getMinimum());
                setMaximum(model.getMaximum());
                setProgress(model.getValue());
                if (isCanceled() && !model.isCanceled()) {
                    model.setCanceled(true);
                }
                if (model.isStopped()) {
                    close();
                }
            }
        });
        // Marks the model as cancelable, since the monitor's dialog offers a cancel action.
        model.setCancelable(true);
    }

    public boolean isCanceled() {
        // The adapter counts as canceled when either the monitor or the model has been canceled.
        return super.isCanceled() || model.isCanceled();
    }
}

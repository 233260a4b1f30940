/*
 * Keeps a ProgressMonitor in step with this range model: each change sets the monitor's progress
 * to value plus extent. For example, a value of 40 with an extent of 10 reports 50.
 */
package lorratec.util;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is an adaptor for using a {@link ProgressMonitor} as a {@link javax.swing.BoundedRangeModel}.
 * <p/>
 *
 */
public class ProgressMonitorBoundedRangeAdaptor extends DefaultBoundedRangeModel {

    public ProgressMonitorBoundedRangeAdaptor(ProgressMonitor monitor) {
        setProgressMonitor(monitor);
        // This constructor copies the monitor's range into the model. The five-argument
        // constructor goes the other way, copying the model's range and progress into the monitor.
        setMinimum(monitor.getMinimum());
        setMaximum(monitor.getMaximum());
    }

    public ProgressMonitorBoundedRangeAdaptor(ProgressMonitor monitor, int value, int extent, int min, int max) {
        super(value, extent, min, max);

        setProgressMonitor(monitor);
        monitor.setMinimum(getMinimum());
        monitor.setMaximum(getMaximum());
        monitor.setProgress(getValue() + getExtent());
    }

    public void setProgressMonitor(final ProgressMonitor monitor) {
        addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (monitor != null) {
                    monitor.setProgress(getValue() + getExtent());
                }
            }
        });
    }
}

package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * DicomStore sets the value from its send thread; the monitor (a Swing dialog owned by the browser, hidden in EPR
 * mode) is driven on the event thread, so that a failure there is no failure of the send.
 */
class ProgressMonitorProgressModelAdaptorTest {

	@Test
	void aValueSetOffTheEventThreadReachesTheMonitorOnTheEventThread() throws Exception {
		List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
		// Only value 2 is recorded, with whether setProgress ran on the event thread.
		ProgressMonitor monitor = new ProgressMonitor(null, "Sending", "", 0, 3) {
			@Override
			public void setProgress(int nv) {
				if (nv == 2)
					onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
		};
		ProgressMonitorProgressModelAdaptor model = new ProgressMonitorProgressModelAdaptor(monitor);

		// setValue is called from the test thread, which is not the event thread.
		model.setValue(2);
		// The empty task waits until the events queued before it have run, so the list is
		// complete.
		SwingUtilities.invokeAndWait(() -> { });

		// An empty list would mean the value never reached the monitor.
		assertFalse(onEventThread.isEmpty());
		assertFalse(onEventThread.contains(false));
	}
}

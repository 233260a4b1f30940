/*
 * Builds a one-row table that describes the republishing task singleton for an online info view
 * listed under "System". Each call to getTableModel reads the task's file name, interval, last run
 * times and status afresh. getColumnWidth gives one width per column, in the same order as the
 * headers.
 */
package lorratec.generic.onlineinfo.items.scheduledtasks;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.entity.tms.scheduledtasks.RepublishingScheduledTask;
import lorratec.entity.tms.scheduledtasks.ScheduledTaskStatus;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.util.VectorUtilities;

/**
 * Shows the scheduled tasks of the TM-Publisher (the republication task): its configuration, its
 * interval and the times and result of its last run.
 */
public class ScheduledTasksOnlineInfo implements IOnlineInfo {

	/**
	 * Used by format for both time columns, with a 24-hour clock and seconds.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Override
	public Vector<String> getPath() {
		return VectorUtilities.newVector("System");
	}

	@Override
	public String getName() {
		return "Scheduled tasks";
	}

	@Override
	public TableModel getTableModel() {
		DefaultTableModel result = new DefaultReadOnlyTableModel(new String[] { "Task", "Configuration", "Interval (ms)", "Last start", "Last end",
				"Last status" }, 0);
		RepublishingScheduledTask task = RepublishingScheduledTask.getInstance();
		ScheduledTaskStatus status = task.getLastStatus();
		// A missing time or status becomes an empty cell rather than the text "null".
		result.addRow(new String[] { "Republishing", task.getFilename(), String.valueOf(task.getExecutionInterval()), format(task.getLastExecutionStartTime()),
				format(task.getLastExecutionEndTime()), status == null ? "" : status.getDisplayedMessage() });
		return result;
	}

	private static String format(LocalDateTime time) {
		return time == null ? "" : FORMAT.format(time);
	}

	@Override
	public int[] getColumnWidth() {
		// The widths follow the header order, so 250 goes to Configuration and the two 130 values
		// go to the last start and last end times.
		return new int[] { 100, 250, 80, 130, 130, 80 };
	}
}

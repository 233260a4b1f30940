package com.lorratec.watchdog.client;

import com.lorratec.watchdog.model.ContextId;
import com.lorratec.watchdog.model.EventCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Shortcuts to report to the watchdog the end of a task (daily action, storage check...).
 */
public final class WatchdogManagerHelper {

	/** Context value for a yes. */
	public static final String TRUE_FLAG = "true";

	/** Context value for a no. */
	public static final String FALSE_FLAG = "false";

	private static final String SUCCESS = "success";

	private static final String ERROR = "error";

	private WatchdogManagerHelper() {
	}

	/**
	 * Reports that a task completed.
	 *
	 * @param manager the watchdog manager
	 * @param taskType the kind of task, e.g. "daily_action"
	 * @param taskId the task within its kind
	 * @param message a text about the result, may be null
	 */
	public static void notifyTaskCompleted(final WatchdogManager manager, final String taskType, final String taskId,
			final String message) {
		// The status is always "success" here; a null message is passed on as it is.
		manager.postEvent(EventCode.TASK_STATUS.getCodeString(), message, taskContext(taskType, taskId, SUCCESS));
	}

	/**
	 * Reports that a task failed.
	 *
	 * @param manager the watchdog manager
	 * @param taskType the kind of task, e.g. "daily_action"
	 * @param taskId the task within its kind
	 * @param error the error text
	 */
	public static void notifyTaskFailed(final WatchdogManager manager, final String taskType, final String taskId,
			final String error) {
		// No exception is given, so the context of this event has no "exception" key.
		notifyTaskFailed(manager, taskType, taskId, error, null);
	}

	/**
	 * Reports that a task failed with an exception.
	 *
	 * @param manager the watchdog manager
	 * @param taskType the kind of task, e.g. "daily_action"
	 * @param taskId the task within its kind
	 * @param error the error text
	 * @param cause the exception, may be null
	 */
	public static void notifyTaskFailed(final WatchdogManager manager, final String taskType, final String taskId,
			final String error, final Throwable cause) {
		final Map<String, String> context = taskContext(taskType, taskId, ERROR);
		// The exception text goes in as one more key, after the task type, id and status.
		// Throwable.toString() gives the class name and message, not the stack trace.
		if (cause != null) {
			context.put(ContextId.EXCEPTION.getId(), cause.toString());
		}
		manager.postEvent(EventCode.TASK_STATUS.getCodeString(), error, context);
	}

	/**
	 * Each call builds a new mutable map, so notifyTaskFailed can add keys to it. A null task id
	 * leaves the key out. The task type is put in even when null.
	 */
	private static Map<String, String> taskContext(final String taskType, final String taskId, final String status) {
		final Map<String, String> context = new HashMap<>();
		context.put(ContextId.TASK_TYPE.getId(), taskType);
		if (taskId != null) {
			context.put(ContextId.TASK_ID.getId(), taskId);
		}
		context.put(ContextId.STATUS.getId(), status);
		return context;
	}
}

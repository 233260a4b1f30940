package com.lorratec.watchdog.model;

/**
 * Codes of the events sent to the watchdog service.
 */
public enum EventCode {
	/** An audit message was sent, or could not be sent, to the audit server. */
	AUDIT_LOG("audit_log"),
	/** Free and total space of a disk. */
	DISK_SPACE("disk_space"),
	/** Whether another entity could be reached. */
	ENTITY_REACHED("entity_reached"),
	/** Description (version, system) of an entity. */
	ENTITY_UPDATE_INFOS("entity_update_infos"),
	/** Size and file count of a folder. */
	FOLDER_SIZE("folder_size"),
	/** Memory used by the process. */
	MEMORY_MONITORING("memory_monitoring"),
	/** Result of a ping. */
	PING("ping"),
	/** Whether a process runs. */
	PROCESS_RUNNING("process_running"),
	/** Number of running threads. */
	THREADS_MONITORING("threads_monitoring"),
	/** A task (daily action, check...) completed or failed. */
	TASK_STATUS("task_status");

	/**
	 * This string is what the service receives as the code; WatchdogManagerHelper posts
	 * TASK_STATUS through it. Changing it changes the event code on the wire.
	 */
	private final String codeString;

	EventCode(final String codeString) {
		this.codeString = codeString;
	}

	/**
	 * @return the code sent to the watchdog service.
	 */
	public String getCodeString() {
		return codeString;
	}
}

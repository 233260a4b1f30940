package com.lorratec.watchdog.model;

/**
 * Keys of the context values that go with a watchdog event.
 */
public enum ContextId {
	AUDIT_SERVER("audit_server"),
	DISK("disk"),
	ENTITY("entity"),
	EXISTING("existing"),
	FILES_COUNT("files_count"),
	FILES_COUNT_MAX("files_count_max"),
	FOLDER("folder"),
	FOLDER_SIZE("folder_size"),
	FOLDER_SIZE_MAX("folder_size_max"),
	FREE_SPACE("free_space"),
	IP("ip"),
	MEMORY_SIZE("memory_size"),
	MEMORY_SIZE_MAX("memory_size_max"),
	PROCESS("process"),
	STATUS("status"),
	THREAD_COUNT("thread_count"),
	THREAD_COUNT_MAX("thread_count_max"),
	TOTAL_SPACE("total_space"),
	/** Kind of a task, e.g. "daily_action". */
	TASK_TYPE("task_type"),
	/** Name of a task within its kind. */
	TASK_ID("task_id"),
	/** Text of the exception that made a task fail. */
	EXCEPTION("exception");

	/**
	 * This string, not the constant name, is the key in the context map. Changing it changes the
	 * key of every value built with this constant.
	 */
	private final String id;

	ContextId(final String id) {
		this.id = id;
	}

	/**
	 * @return the key of the value in the event context.
	 */
	public String getId() {
		return id;
	}
}

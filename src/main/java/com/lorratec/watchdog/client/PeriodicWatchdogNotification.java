package com.lorratec.watchdog.client;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.model.Event;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;

/**
 * A notification that the {@link WatchdogManager} runs at a fixed period once the watchdog is
 * enabled: each run sends the events that {@link #generateEvents()} builds.
 */
public abstract class PeriodicWatchdogNotification {

	/**
	 * Shared with subclasses, whose generateEvents runs on the watchdog thread. A RuntimeException
	 * thrown there is logged by the manager, and later runs go on.
	 */
	protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private final String name;

	/**
	 * The first run comes one period after scheduling. A period under one millisecond is run every
	 * millisecond.
	 */
	private final Duration period;

	private final String description;

	/**
	 * @param name the name of the notification, used in the logs
	 * @param period the time between two runs
	 * @param description what the notification reports
	 */
	protected PeriodicWatchdogNotification(final String name, final Duration period, final String description) {
		this.name = name;
		this.period = period;
		this.description = description;
	}

	/**
	 * @return the events to send for this run; never null.
	 */
	protected abstract List<Event> generateEvents();

	public String getName() {
		return name;
	}

	public Duration getPeriod() {
		return period;
	}

	public String getDescription() {
		return description;
	}
}

package com.lorratec.watchdog.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.model.Event;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Sends the events of this entity to the watchdog service (the URL of the "watchdog.service"
 * setting). Events are posted as a JSON list to {@code <service>/events}, at once or gathered
 * during the sending delay. Until {@link #initialize} is called, or after
 * {@link #initializedDisabled()}, events are dropped.
 */
public final class WatchdogManager {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final WatchdogManager INSTANCE = new WatchdogManager();

	private static final String EVENTS_PATH = "/events";

	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Guarded by this; filled only while a sending delay gathers events.
	 */
	private final List<Event> pendingEvents = new ArrayList<>();

	private final List<PeriodicWatchdogNotification> periodicNotifications = new ArrayList<>();

	private volatile boolean enabled;

	private String serviceUrl;

	private String entityId;

	private String entityName;

	private String version;

	private Duration sendingDelay = Duration.ZERO;

	private String hostname;

	private HttpClient httpClient;

	private ScheduledExecutorService scheduler;

	private ScheduledFuture<?> pendingFlush;

	private WatchdogManager() {
	}

	public static WatchdogManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Enables the watchdog.
	 *
	 * @param serviceUrl URL of the watchdog service
	 * @param entityId id of this entity
	 * @param entityName name of this entity
	 * @param version version of this program
	 * @param sendingDelay time during which events are gathered before being sent; zero sends each event at once
	 */
	public synchronized void initialize(final String serviceUrl, final String entityId, final String entityName,
			final String version, final Duration sendingDelay) {
		this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
		this.entityId = entityId;
		this.entityName = entityName;
		this.version = version;
		// A null or negative delay is zero: each event is sent at once.
		this.sendingDelay = sendingDelay == null || sendingDelay.isNegative() ? Duration.ZERO : sendingDelay;
		try {
			this.hostname = InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException e) {
			LOGGER.warn("Watchdog: cannot get the host name", e);
			// The events then carry no host name.
			this.hostname = null;
		}
		this.httpClient = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();
		if (scheduler == null) {
			// Created once and kept across initialize calls. One daemon thread: sends run one
			// after another and do not keep the JVM running.
			scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
				final Thread thread = new Thread(runnable, "watchdog-client");
				thread.setDaemon(true);
				return thread;
			});
		}
		enabled = true;
		for (final PeriodicWatchdogNotification notification : periodicNotifications) {
			schedule(notification);
		}
		LOGGER.info("Watchdog enabled, events sent to {}", this.serviceUrl);
	}

	/**
	 * Disables the watchdog: the events posted from now on are dropped.
	 */
	public synchronized void initializedDisabled() {
		enabled = false;
		pendingEvents.clear();
		if (scheduler != null) {
			// shutdownNow cancels the periodic runs and the waiting flush, and interrupts a send
			// under way. A later initialize builds a new scheduler.
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	/**
	 * @return true when the events are sent to a watchdog service.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Posts an event of this entity, sent after the sending delay.
	 *
	 * @param eventCode the code of the event
	 * @param description a text about the event
	 * @param context the values that go with the event
	 */
	public void postEvent(final String eventCode, final String description, final Map<String, String> context) {
		postEvent(eventCode, description, context, false);
	}

	/**
	 * Posts an event of this entity.
	 *
	 * @param eventCode the code of the event
	 * @param description a text about the event
	 * @param context the values that go with the event
	 * @param sendImmediately true to send it without waiting for the sending delay
	 */
	public void postEvent(final String eventCode, final String description, final Map<String, String> context,
			final boolean sendImmediately) {
		// Read without the lock, since enabled is volatile, to skip building the event. queue
		// checks again under the lock, as a disable may come in between.
		if (!enabled) {
			return;
		}
		final Event event = new Event();
		event.setEntityId(entityId);
		event.setEntityName(entityName);
		event.setHostname(hostname);
		event.setVersion(version);
		event.setOsName(System.getProperty("os.name"));
		event.setOsArch(System.getProperty("os.arch"));
		event.setEventCode(eventCode);
		event.setDescription(description);
		event.setContext(context);
		queue(Collections.singletonList(event), sendImmediately);
	}

	/**
	 * Runs a notification at its period once the watchdog is enabled.
	 *
	 * @param notification the notification
	 */
	public synchronized void addPeriodicNotification(final PeriodicWatchdogNotification notification) {
		periodicNotifications.add(notification);
		if (enabled) {
			schedule(notification);
		}
	}

	private void schedule(final PeriodicWatchdogNotification notification) {
		// scheduleAtFixedRate refuses a period of 0, so the period is at least 1 ms.
		final long periodMs = Math.max(1L, notification.getPeriod().toMillis());
		scheduler.scheduleAtFixedRate(() -> {
			// Caught because an exception thrown out of the task would cancel all its later runs.
			try {
				final List<Event> events = notification.generateEvents();
				if (events != null && !events.isEmpty()) {
					// Periodic events are sent at once, never gathered.
					queue(events, true);
				}
			} catch (final RuntimeException e) {
				LOGGER.warn("Watchdog notification {} failed", notification.getName(), e);
			}
		}, periodMs, periodMs, TimeUnit.MILLISECONDS);
	}

	private synchronized void queue(final List<Event> events, final boolean sendImmediately) {
		// scheduler is null after a disable, so nothing is queued then.
		if (!enabled || scheduler == null) {
			return;
		}
		if (sendImmediately || sendingDelay.isZero()) {
			// Copied so the caller's list may change after queueing.
			final List<Event> toSend = new ArrayList<>(events);
			scheduler.execute(() -> send(toSend));
			return;
		}
		pendingEvents.addAll(events);
		// One flush per gathering window, counted from its first event: with a 10 s delay, events
		// posted at 0 s and 8 s are both sent at 10 s. A cancelled future counts as done, so a
		// re-enabled manager schedules a new flush.
		if (pendingFlush == null || pendingFlush.isDone()) {
			pendingFlush = scheduler.schedule(this::flush, sendingDelay.toMillis(), TimeUnit.MILLISECONDS);
		}
	}

	private void flush() {
		final List<Event> toSend;
		// The batch is taken under the lock and sent outside it, so posting events is not blocked
		// by the HTTP call.
		synchronized (this) {
			toSend = new ArrayList<>(pendingEvents);
			pendingEvents.clear();
		}
		if (!toSend.isEmpty()) {
			send(toSend);
		}
	}

	private void send(final List<Event> events) {
		try {
			final HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl + EVENTS_PATH))
					.timeout(REQUEST_TIMEOUT)
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(events)))
					.build();
			final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			// Any status outside 200-299 is logged; the events are not sent again.
			if (response.statusCode() / 100 != 2) {
				LOGGER.warn("Watchdog service answered {} to {} event(s)", response.statusCode(), events.size());
			}
		} catch (final JsonProcessingException e) {
			LOGGER.error("Watchdog: cannot write the events", e);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag, so shutdownNow can end the thread.
			Thread.currentThread().interrupt();
		} catch (final Exception e) {
			// Only the exception text is logged, without its stack trace; the events are dropped.
			LOGGER.warn("Watchdog: cannot send {} event(s) to {}: {}", events.size(), serviceUrl, e.toString());
		}
	}
}

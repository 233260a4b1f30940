package lorratec.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.entity.tmaa.log.ProcessedFilterLogItem4_00;
import lorratec.entity.tmaa.log.ProcessedFilterLogItems;
import lorratec.entity.tmaa.log.ProcessedFilterLogReader;
import lorratec.entity.tmaa.log.ProcessedFilterLogWriter;
import lorratec.util.DateUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * The filter instances that are ready to be processed. The thread "FilterInstanceProcessingQueue" hands them, the
 * highest priority first and then in their order of arrival, to the FilterInstanceThreadPoolExecutor, as soon as a
 * thread of the pool is free, their retry time is reached and they don't clash with the instances in process. An
 * instance whose processing must be retried comes back to the queue; the others are written to the log of the
 * processed filters.
 */
public class FilterInstanceProcessingQueue implements FilterListManagerOnlineInfo.IFilterListProvider, IEventListener {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/** Number of processed filter instances kept in memory for the TMAAC */
	private static final int MAX_PROCESSED_ITEMS = 1000;
	/** Longest wait before the queue is examined again (a retry time may be reached meanwhile) */
	private static final long WAIT_MILLIS = 5000;

	private static FilterInstanceProcessingQueue uniqueInstance;

	private final List<FilterInstance> queue = new ArrayList<FilterInstance>();
	private final ProcessedFilterLogItems processedItems = new ProcessedFilterLogItems(MAX_PROCESSED_ITEMS);
	private FilterInstanceThreadPoolExecutor executor;
	private Thread thread;
	/**
	 * Volatile because the processing thread reads it while start and stop write it.
	 */
	private volatile boolean running;

	private FilterInstanceProcessingQueue() {
		// The last processed instances are read from the log file, so they are listed before any
		// new processing.
		ProcessedFilterLogReader reader = ProcessedFilterLogReader.getUniqueInstance();
		reader.refresh();
		processedItems.fill(reader);
	}

	public static synchronized FilterInstanceProcessingQueue getUniqueInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new FilterInstanceProcessingQueue();
		}
		return uniqueInstance;
	}

	/**
	 * Starts the processing thread and its pool.
	 * 
	 * @param trafficLight the traffic light of the worklist, or null when there is no worklist
	 * @param daemon whether the processing thread is a daemon thread
	 */
	public synchronized void start(tmaa.TrafficLight trafficLight, boolean daemon) {
		// A second start is ignored. After stop, start builds a new pool and thread.
		if (running) {
			return;
		}
		executor = new FilterInstanceThreadPoolExecutor(trafficLight);
		// The listener is registered before any task is submitted, so no finish event is missed.
		executor.getEventProducer().addEventListener(this);
		// Set before the thread starts, or processQueue would leave its loop at once.
		running = true;
		thread = new Thread("FilterInstanceProcessingQueue") {
			@Override
			public void run() {
				processQueue();
			}
		};
		thread.setDaemon(daemon);
		thread.start();
	}

	/**
	 * Stops handing instances to the pool; the instances in process are finished.
	 */
	public synchronized void stop() {
		if (!running) {
			return;
		}
		// Cleared before the wake-up, so the woken thread sees it and stops now instead of after
		// up to 5 s.
		running = false;
		synchronized (queue) {
			queue.notifyAll();
		}
		// Queued instances stay in the queue; only the pool is shut down.
		executor.shutdown();
	}

	public void add(FilterInstance filterInstance) {
		synchronized (queue) {
			// An instance already queued (by equals) is not added twice. The wake-up happens
			// either way, so a new or retried instance is examined at once.
			if (!queue.contains(filterInstance)) {
				queue.add(filterInstance);
			}
			queue.notifyAll();
		}
	}

	public void remove(FilterInstance filterInstance) {
		synchronized (queue) {
			queue.remove(filterInstance);
		}
	}

	/**
	 * The priority of a queued instance changed: the queue is examined again.
	 */
	public void priorityChanged(FilterInstance filterInstance) {
		synchronized (queue) {
			queue.notifyAll();
		}
	}

	/**
	 * @return the queued instances and those in process
	 */
	@Override
	public Vector<FilterInstance> getFilterInstances() {
		Vector<FilterInstance> result;
		synchronized (queue) {
			result = new Vector<FilterInstance>(queue);
		}
		// Null before the first start; only the queued instances are listed then.
		if (executor != null) {
			result.addAll(executor.getFilterInstanceInProgress());
		}
		return result;
	}

	public int getFilterInstancesCount() {
		return getFilterInstances().size();
	}

	/**
	 * @return the last processed filter instances, the most recent last
	 */
	public List<ProcessedFilterLogItem4_00> getProcessedFilterLogItems() {
		synchronized (processedItems) {
			return new ArrayList<ProcessedFilterLogItem4_00>(processedItems.getItems());
		}
	}

	private void processQueue() {
		while (running) {
			FilterInstance next = null;
			synchronized (queue) {
				// Selection runs under the queue lock, so add and remove cannot change the queue
				// meanwhile.
				next = takeNext();
				if (next == null) {
					try {
						// The wait releases the lock. It ends on add, priorityChanged, a finished
						// task or stop, or after WAIT_MILLIS, when a retry time may have been
						// reached.
						queue.wait(WAIT_MILLIS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			// Running is tested again, since stop may have come during the wait; nothing is handed
			// to the pool after stop.
			if (next != null && running) {
				next.setStatus(FilterInstanceStatus.GO);
				// the executor records the instance after submitting it: holding its lock keeps the task
				// (onTaskBegin is synchronized) from finishing before it is recorded, else it stays "in progress"
				synchronized (executor) {
					executor.addFilterInstanceToProcess(next);
				}
			}
		}
	}

	/**
	 * @return the first instance that may be processed now, removed from the queue, or null
	 */
	private FilterInstance takeNext() {
		// A full pool gives null; the finish event of a task wakes the thread again.
		if (executor.getNbTaskInProgress() >= executor.getMaximumPoolSize()) {
			return null;
		}
		List<FilterInstance> ordered = new ArrayList<FilterInstance>(queue);
		// Sorting a copy leaves the queue in arrival order. List.sort is stable, so with ordinals
		// 1, 3, 3 for A, B, C the order is B, C, A.
		ordered.sort(Comparator.comparingInt((FilterInstance f) -> f.getPriority().getOrdinal()).reversed());
		Calendar now = Calendar.getInstance();
		for (FilterInstance filterInstance : ordered) {
			Calendar doNotProcessBefore = filterInstance.getDoNotProcessBefore();
			// An instance due exactly now counts as due. One that is not due or clashes is
			// skipped, and a lower priority may go first.
			if ((doNotProcessBefore == null || !doNotProcessBefore.after(now)) && executor.checkIfFilterInstanceCanBeProcessed(filterInstance)) {
				queue.remove(filterInstance);
				return filterInstance;
			}
		}
		return null;
	}

	@Override
	public void eventReceived(Event event) {
		if (event instanceof FilterInstanceThreadPoolExecutor.FilterInstanceTaskFinishEvent) {
			FilterInstanceThreadPoolExecutor.FilterInstanceTaskFinishEvent finish = (FilterInstanceThreadPoolExecutor.FilterInstanceTaskFinishEvent) event;
			FilterInstance filterInstance = finish.getFilterInstance();
			// A retried instance goes back through add, which wakes the thread.
			if (finish.getFilterInstanceProcessingResult().isRetryNeeded()) {
				add(filterInstance);
			} else {
				logProcessed(filterInstance);
				// A pool thread is free and a clash may be over, so the queue is examined again.
				synchronized (queue) {
					queue.notifyAll();
				}
			}
		}
	}

	private void logProcessed(FilterInstance filterInstance) {
		String acquisitionDate = filterInstance.getAcquisitionDateAsStandardString();
		ProcessedFilterLogItem4_00 item = new ProcessedFilterLogItem4_00(filterInstance.getSpecific(), filterInstance.getFilterName(),
				filterInstance.getNumberOfAssociatedStudies(), filterInstance.getMaxNumberOfExaminations(), String.valueOf(filterInstance.getRemoteStatus()),
				acquisitionDate != null ? DateUtilities.dateStringToCalendar(acquisitionDate) : Calendar.getInstance(), filterInstance.getRecipients(),
				Calendar.getInstance(), filterInstance.getManager().getGeneratedDocId(), filterInstance.getSeriesIUID());
		// written to the log file before it is listed, so that a listed item is also in the file
		try {
			ProcessedFilterLogWriter.getUniqueInstance().log(item);
		} catch (IOException e) {
			LOGGER.error("Cannot log the processed filter instance " + filterInstance, e);
		}
		synchronized (processedItems) {
			processedItems.addItem(item);
		}
	}
}

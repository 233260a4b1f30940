package lorratec.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

/**
 * <p>
 * This Thread Pool Executor is used to run the filter instance processing in a separate thread.
 * </p>
 *
 */
public class FilterInstanceThreadPoolExecutor extends ThreadPoolExecutor {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final String MAX_NUMBER_THREAD_PROPERTY_NAME = "maxNumberOfThreadInPool";
	private static final int MAX_NUMBER_THREAD_DEFAULT_VALUE = 1;

	private IEventProducer eventProducer;
	/**
	 * Storage of processing filter instances for examining parallel
	 * processing clash between filter instances
	 */
	private Vector<FilterInstance> processingFilterInstances;
	/**
	 * The traffic light used to manage the traffic
	 */
	private tmaa.TrafficLight trafficLight;

	/**
	 * <p>
	 * Creates an instance of FilterInstanceThreadPoolExecutor with configured number of threads
	 * (property 'maxNumberOfThreadInPool').
	 * The number of threads is limited to the number of available cores.
	 */
	public FilterInstanceThreadPoolExecutor(tmaa.TrafficLight trafficLight) {
		// Core and maximum size are equal, so the pool is fixed; the 10 second keep-alive only
		// applies if core threads are allowed to time out. The priority queue orders waiting tasks
		// through ComparableFutureTask.
		super(getMaxNumberOfThread(), getMaxNumberOfThread(), 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
				new FilterInstanceThreadFactory());
		System_Out_Display.addSaveMsg("[FilterInstanceThreadPoolExecutor] Initialization of the FilterInstanceThreadPoolExecutor with a maximum of "
				+ this.getCorePoolSize() + " thread(s)");
		this.trafficLight = trafficLight;
		this.eventProducer = new DefaultEventProducer();
		this.processingFilterInstances = new Vector<FilterInstance>();
	}

	/**
	 * Wraps tasks in ComparableFutureTask so the PriorityBlockingQueue can order them; a plain
	 * FutureTask is not Comparable and the queue would throw ClassCastException.
	 */
	protected <T> RunnableFuture<T> newTaskForValue(Runnable runnable, T value) {
		return new ComparableFutureTask<T>(runnable, value);
	}

	protected static class ComparableFutureTask<T> extends FutureTask<T> implements Comparable<ComparableFutureTask<T>> {
		private Object object;

		public ComparableFutureTask(Runnable runnable, T result) {
			super(runnable, result);
			this.object = runnable;
		}

		/**
		 * Delegates to the wrapped runnables when both are of the same Comparable class; otherwise
		 * tasks rank equal and the queue gives no order guarantee among them.
		 */
		public int compareTo(ComparableFutureTask<T> o) {
			if (this == o) {
				return 0;
			}
			if (o == null) {
				return -1;
			}

			if (object != null && o.object != null) {
				if (object.getClass().equals(o.object.getClass())) {
					if (object instanceof Comparable) {
						return ((Comparable) object).compareTo(o.object);
					}
				}
			}
			return 0;
		}
	}

	public IEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * <p>
	 * Find the maximum number of threads that can be created, knowing the number of cores available and the configurated property
	 * 'maxNumberOfThreadInPool'
	 * 
	 * @return The maximum number of threads on the computer
	 */
	private static int getMaxNumberOfThread() {
		// The property is capped by the core count, e.g. a setting of 8 on a 4 core machine yields
		// 4; the default of 1 keeps processing serial.
		int maxNumberOfThread = thisLorratecApplication.getIntProperty(MAX_NUMBER_THREAD_PROPERTY_NAME, MAX_NUMBER_THREAD_DEFAULT_VALUE);
		int numberOfCores = Runtime.getRuntime().availableProcessors();
		if (maxNumberOfThread > numberOfCores) {
			maxNumberOfThread = numberOfCores;
		}
		return maxNumberOfThread;
	}

	/**
	 * <p>
	 * Creates new task for priority with the given filter instance (in parameter), and add this task into the executor of this
	 * FilterInstanceThreadPoolExecutor.
	 * 
	 * @param filterInstance The current filter instance that needs to be processed
	 */
	public void addFilterInstanceToProcess(FilterInstance filterInstance) {
		if (filterInstance == null) {
			throw new IllegalArgumentException("The provided FilterInstance cannot be null");
		}
		if (LOGGER.isDebugEnabled()) {
			System_Out_Display.addSaveMsg("[FilterInstanceThreadPoolExecutor:" + Thread.currentThread().getName()
					+ "] Adding the following FilterInstance to the pool to execute : " + filterInstance.getSpecific());
		}

		FilterInstanceProcessingQueueElement runnable = new FilterInstanceProcessingQueueElement(filterInstance, trafficLight, this);
		RunnableFuture<Object> futureTask = newTaskForValue(runnable, null);
		// The instance is recorded only after submission; if execute rejects the task it throws
		// and nothing is recorded.
		super.execute(futureTask);
		processingFilterInstances.add(filterInstance);
	}

	/**
	 * <p>
	 * Checks whether or not {@code currentFilterInst} filter instance (in parameter) can be processed in the same time that all the
	 * other processing filter instances in the processingFilterInstances list.
	 * </p>
	 * <p>
	 * Here is the list for documents that cannot be processed in the same time :
	 * <ul>
	 * <li>filter instances using the JPEG 2000 compression cannot be processed in parallel with each other</li>
	 * <li>all filter instances using the same input file(s) will need to be processed in the same thread</li>
	 * </ul>
	 * A filter instance with a missing input file cannot be processed either.
	 * 
	 * @param currentFilterInst the current filter instance that requires to know if it can be processed.
	 * @return True if the filter instance can be processed. False otherwise.
	 * @throws IllegalArgumentException if the filter instance is null.
	 */
	public boolean checkIfFilterInstanceCanBeProcessed(FilterInstance currentFilterInst) {
		boolean doNotProcess = false;
		// With a single thread there is no parallel work to clash with, so every instance is
		// accepted without inspecting files.
		if (getMaxNumberOfThread() > 1) {
			if (currentFilterInst == null) {
				throw new IllegalArgumentException("The provided FilterInstance cannot be null");
			}

			final List<File> files = currentFilterInst.getAssociatedExaminationsFiles();
			// a missing file may already have been deleted by another filter instance
			for (File currentFile : files) {
				if (!currentFile.exists()) {
					doNotProcess = true;
					break;
				}
			}

			List<FilterInstance> copyProcessingFilterInstances;
			int idCompressionJPEG2000;
			// work on a copy taken under lock
			synchronized (this.processingFilterInstances) {
				copyProcessingFilterInstances = new ArrayList<FilterInstance>(this.processingFilterInstances);
				// MIN_VALUE marks the JPEG 2000 id as unknown; if the lookup fails the JPEG 2000
				// rule is skipped and only file clashes are checked.
				idCompressionJPEG2000 = Integer.MIN_VALUE;
			}
			try {
				idCompressionJPEG2000 = Correspondancies.getIFromCompressionVersion("JPEG 2000");
			} catch (LorratecDBException ex) {
				System_Out_Display.addSaveError(ex);
			}

			final int currentFilterInstCompVer = currentFilterInst.getManager().getCompression().getCompressionVersion();

			// An instance compared with itself would clash on its own files, so callers must ask
			// before the instance is added to the processing list.
			for (FilterInstance otherFilterInst : copyProcessingFilterInstances) {
				// JPEG 2000 compression cannot run in parallel
				if (idCompressionJPEG2000 != Integer.MIN_VALUE && currentFilterInstCompVer == idCompressionJPEG2000) {
					if (otherFilterInst.getManager().getCompression().getCompressionVersion() == idCompressionJPEG2000) {
						doNotProcess = true;
						break;
					}
				}

				// handle potential clashes with other filter instances that are already in process
				for (File f : otherFilterInst.getAssociatedExaminationsFiles()) {
					for (File ffi : files) {
						if (ffi.equals(f)) {
							doNotProcess = true;
							break;
						}
					}
					if (doNotProcess) {
						break;
					}
				}

				if (doNotProcess) {
					break;
				}
			}
		}
		return !doNotProcess;
	}

	/**
	 * <p>
	 * Informs the listeners that the task on a filter instance has been started.
	 * 
	 * @param filterInstance The filter instance
	 */
	synchronized void onTaskBegin(FilterInstance filterInstance) {
		if (LOGGER.isDebugEnabled()) {
			System_Out_Display.addSaveMsg("[FilterInstanceThreadPoolExecutor:" + Thread.currentThread().getName()
					+ "] Start processing document " + filterInstance.getSpecific());
		}
		eventProducer.fireEvent(new FilterInstanceTaskBeginEvent(this, filterInstance));
	}

	/**
	 * <p>
	 * Informs the listeners that the task on a filter instance is finished. In additon, the filter instance will be removed from
	 * the processingFilterInstances list.
	 * 
	 * @param filterInstance The filter instance
	 * @param result The information about the processing done
	 */
	void onTaskFinish(FilterInstance filterInstance, FilterInstanceProcessingResult result) {
		if (LOGGER.isDebugEnabled()) {
			System_Out_Display.addSaveMsg("[FilterInstanceThreadPoolExecutor:" + Thread.currentThread().getName()
					+ "] End processing document " + filterInstance.getSpecific());
		}
		// Removal happens before the finish event so listeners see the count already decremented.
		synchronized (this.processingFilterInstances) {
			this.processingFilterInstances.remove(filterInstance);
		}
		eventProducer.fireEvent(new FilterInstanceTaskFinishEvent(this, filterInstance, result));
	}

	/**
	 * @return The total number of task still in progress processing filter instances
	 */
	public int getNbTaskInProgress() {
		// Reads the size without the lock the other methods take; the Vector's own synchronization
		// keeps the read consistent.
		return this.processingFilterInstances.size();
	}

	/**
	 * @return The list of the processing filter instances
	 */
	public synchronized Vector<FilterInstance> getFilterInstanceInProgress() {
		// Returns a copy so callers can iterate while tasks finish and remove entries.
		Vector<FilterInstance> result = new Vector<FilterInstance>();
		result.addAll(processingFilterInstances);
		return result;
	}

	/**
	 * <p>
	 * The event thrown before starting a filter instance processing
	 * 
	 */
	public static class FilterInstanceTaskBeginEvent extends Event {
		private FilterInstance filterInstance;

		public FilterInstanceTaskBeginEvent(Object source, FilterInstance filterInstance) {
			super(source);
			this.filterInstance = filterInstance;
		}

		public FilterInstance getFilterInstance() {
			return filterInstance;
		}
	}

	/**
	 * <p>
	 * The event thrown after a filter instance processing
	 * 
	 */
	public static class FilterInstanceTaskFinishEvent extends FilterInstanceTaskBeginEvent {
		/**
		 * Extends the begin event, so listeners testing for FilterInstanceTaskBeginEvent also
		 * receive finish events.
		 */
		private FilterInstanceProcessingResult result;

		public FilterInstanceTaskFinishEvent(Object source, FilterInstance filterInstance, FilterInstanceProcessingResult result) {
			super(source, filterInstance);
			this.result = result;
		}

		public FilterInstanceProcessingResult getFilterInstanceProcessingResult() {
			return result;
		}
	}

}

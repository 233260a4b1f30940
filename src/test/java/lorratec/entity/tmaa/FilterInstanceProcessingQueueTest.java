/*
 * Starts the process-wide queue singleton once for the class, with one pool thread and its sysinfo
 * path in a temporary folder. Each test feeds it RecordingManager doubles, which note their
 * processing in a shared list. To make ordering visible, a held LOW-priority blocker occupies the
 * only thread while the instances under test are queued, and is then released. Tests cover a
 * forced send processed and logged, priority then arrival order, the retry time, a retried
 * instance logged once, and a logged item read back with its document id and series UID. waitFor
 * polls every 20 ms for up to ten seconds.
 */
package lorratec.entity.tmaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.tmaa.log.ProcessedFilterLog;
import lorratec.entity.tmaa.log.ProcessedFilterLogItem4_00;
import lorratec.entity.tmaa.log.ProcessedFilterLogReader;
import lorratec.entity.tmaa.log.ProcessedFilterLogWriter;
import lorratec.generic.thisLorratecApplication;

/**
 * The auto-archiving queue of the TMAA, started as tmaa does (start(trafficLight, daemon)): ready filter instances go
 * to the single-thread FilterInstanceThreadPoolExecutor, the highest priority first, not before their retry time; an
 * instance whose processing asks for a retry comes back, the others are written to the processed filters log.
 */
class FilterInstanceProcessingQueueTest {

	/**
	 * Upper bound for every wait, including how long a held double blocks the pool thread.
	 */
	private static final long TIMEOUT_MILLIS = 10000;

	/**
	 * Static, because the queue and its log are created once for all tests.
	 */
	@TempDir
	static Path sysInfo;

	private static FilterInstanceProcessingQueue queue;

	/** Order in which the test doubles were processed (their specifics) */
	private static final List<String> processed = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Test double of the document handling: records the processing, may hold it until released, and asks for a
	 * retry the given number of times.
	 */
	static class RecordingManager extends FilterInstanceManager {
		/**
		 * Counted down on the first processing, telling holdPool the pool thread is busy with this
		 * double.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		/**
		 * Count 1 when held, so processing blocks until the test counts it down; count 0 lets
		 * processing return at once.
		 */
		final CountDownLatch release;
		/**
		 * Synchronized because the pool thread appends while the test thread reads.
		 */
		final List<Long> processingTimes = Collections.synchronizedList(new ArrayList<Long>());
		private int retriesLeft;

		RecordingManager(String specific, FilterPriority priority, int retries, boolean held) {
			super(new Filter());
			getFilterInstance().setSpecific(specific);
			getFilterInstance().setPriority(priority);
			retriesLeft = retries;
			release = new CountDownLatch(held ? 1 : 0);
		}

		@Override
		public boolean processFilterInstance() {
			processingTimes.add(System.currentTimeMillis());
			processed.add(getSpecific());
			started.countDown();
			try {
				// Bounded by TIMEOUT_MILLIS so a double that is never released cannot hold the
				// pool thread indefinitely.
				release.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
			// Returns true, asking for a retry, while retriesLeft is positive, and decrements each
			// pass: with retries 1, the first pass returns true and the second false.
			return retriesLeft-- > 0;
		}
	}

	@BeforeAll
	static void startQueue() {
		// Set before getUniqueInstance, so the properties are in place when the queue is first
		// obtained.
		thisLorratecApplication.setProperty("localSysInfoPath", sysInfo.toString());
		thisLorratecApplication.setProperty("maxNumberOfThreadInPool", "1");
		queue = FilterInstanceProcessingQueue.getUniqueInstance();
		// Started with a null traffic light and as a daemon.
		queue.start(null, true);
	}

	@AfterAll
	static void stopQueue() {
		queue.stop();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (!condition.getAsBoolean()) {
			// Once the deadline passes, fails the test naming the awaited condition.
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static long loggedCount(String specific) {
		// The log is shared by every test, so items are told apart by their specific.
		return queue.getProcessedFilterLogItems().stream().filter(item -> specific.equals(item.getDicomSpecific())).count();
	}

	/** Holds the only thread of the pool until released, so that the next instances wait in the queue together */
	private static RecordingManager holdPool(String specific) throws InterruptedException {
		// LOW priority, no retry, held until released.
		RecordingManager blocker = new RecordingManager(specific, FilterPriority.LOW, 0, true);
		queue.add(blocker.getFilterInstance());
		// Returns only once the pool thread is inside the blocker, so instances added next pile up
		// in the queue.
		assertTrue(blocker.started.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS), "blocker not processed");
		return blocker;
	}

	@Test
	void aForcedSendIsProcessedAndLogged() throws Exception {
		// A filter file with a single tab-separated COMMAND DELETE line, which processing turns
		// into DELETED status.
		Path filterFile = Files.writeString(sysInfo.resolve("delete.filter"), "COMMAND\tDELETE\n");
		FilterInstanceManager manager = new FilterInstanceManager(new Filter(filterFile.toString()));
		FilterInstance instance = manager.getFilterInstance();
		instance.setSpecific("forced-send");
		instance.addRecipient("dr.house");

		// as the TMAAC's "send now" does (FilterDispatcher): the instance becomes ready and goes to the queue
		instance.setSendForced(true);

		// Processing happens on the pool thread, so the test polls for the log item.
		waitFor("the processed log item", () -> loggedCount("forced-send") == 1);
		assertEquals(FilterInstanceRemoteStatus.DELETED, instance.getRemoteStatus());
		ProcessedFilterLogItem4_00 item = queue.getProcessedFilterLogItems().stream()
				.filter(i -> "forced-send".equals(i.getDicomSpecific())).findFirst().get();
		assertEquals(String.valueOf(FilterInstanceRemoteStatus.DELETED), item.getStatus());
		String log = Files.readString(Path.of(ProcessedFilterLog.getLogFilePath()));
		// In the log file the specific appears between exclamation marks.
		assertTrue(log.contains("!forced-send!"), log);
		// Once processed without a retry, the instance no longer appears in the queue.
		assertFalse(queue.getFilterInstances().contains(instance));
	}

	@Test
	void highestPriorityFirstThenOrderOfArrival() throws Exception {
		RecordingManager blocker = holdPool("prio-blocker");
		RecordingManager low1 = new RecordingManager("prio-low1", FilterPriority.LOW, 0, false);
		RecordingManager high1 = new RecordingManager("prio-high1", FilterPriority.HIGH, 0, false);
		RecordingManager medium = new RecordingManager("prio-medium", FilterPriority.MEDIUM, 0, false);
		RecordingManager high2 = new RecordingManager("prio-high2", FilterPriority.HIGH, 0, false);
		for (RecordingManager m : new RecordingManager[] { low1, high1, medium, high2 }) {
			queue.add(m.getFilterInstance());
		}
		// Cleared after the adds, so only the order after release is compared.
		processed.clear();
		// Releasing the blocker frees the thread while all four instances are waiting.
		blocker.release.countDown();

		waitFor("the four instances", () -> processed.size() == 4);
		// HIGH before MEDIUM before LOW, and equal priorities keep arrival order: high1 before
		// high2.
		assertEquals(List.of("prio-high1", "prio-high2", "prio-medium", "prio-low1"), processed);
	}

	@Test
	void noInstanceIsProcessedBeforeItsRetryTime() throws Exception {
		RecordingManager blocker = holdPool("later-blocker");
		RecordingManager later = new RecordingManager("later-high", FilterPriority.HIGH, 0, false);
		Calendar notBefore = Calendar.getInstance();
		// The HIGH instance becomes due 800 ms from now.
		notBefore.add(Calendar.MILLISECOND, 800);
		later.getFilterInstance().setDoNotProcessBefore(notBefore);
		RecordingManager now = new RecordingManager("later-low", FilterPriority.LOW, 0, false);
		// Though higher in priority, the later instance is not yet due, so the LOW one must come
		// first.
		queue.add(later.getFilterInstance());
		queue.add(now.getFilterInstance());
		processed.clear();
		blocker.release.countDown();

		waitFor("the delayed instance", () -> processed.size() == 2);
		assertEquals(List.of("later-low", "later-high"), processed);
		// The recorded start time must not precede the retry time.
		assertTrue(later.processingTimes.get(0) >= notBefore.getTimeInMillis(), "processed before its retry time");
	}

	@Test
	void aRetryComesBackAndOnlyTheFinalPassIsLogged() throws Exception {
		// One retry means two processing passes.
		RecordingManager retried = new RecordingManager("retried", FilterPriority.MEDIUM, 1, false);
		queue.add(retried.getFilterInstance());

		waitFor("the second pass", () -> retried.processingTimes.size() == 2);
		// the single pool thread logs before it takes the next instance: once this one is logged, so is "retried"
		queue.add(new RecordingManager("retried-next", FilterPriority.MEDIUM, 0, false).getFilterInstance());
		// The single pool thread takes this instance only after finishing "retried", so its log
		// item marks the earlier one as logged.
		waitFor("the next instance's log item", () -> loggedCount("retried-next") == 1);
		assertEquals(1, loggedCount("retried"));
		String log = Files.readString(Path.of(ProcessedFilterLog.getLogFilePath()));
		// split with limit -1 keeps trailing empty strings, so the number of pieces minus one
		// equals the number of occurrences.
		assertEquals(1, log.split("!retried!", -1).length - 1, log);
	}

	@Test
	void aLoggedItemIsReadBackWithItsDocIdAndSeriesIuid() throws Exception {
		// Written through the log writer directly, without the queue.
		ProcessedFilterLogWriter.getUniqueInstance().log(new ProcessedFilterLogItem4_00("read-back", "ct", 1, 1, "SENT",
				Calendar.getInstance(), new String[] { "dr.house" }, Calendar.getInstance(), "A.hos.1.fr.hospital.S.1", "1.2.3.4"));
		ProcessedFilterLogReader reader = ProcessedFilterLogReader.getUniqueInstance();
		// refresh rereads the log, so the newly written item becomes readable.
		reader.refresh();
		ProcessedFilterLogItem4_00 item = null;
		// Scans every item and keeps the last one whose specific matches.
		for (int i = 0; i < reader.getNumberOfLoggedItems(); i++) {
			if ("read-back".equals(reader.getItem(i).getDicomSpecific())) {
				item = reader.getItem(i);
			}
		}
		assertEquals("A.hos.1.fr.hospital.S.1", item.getDocId());
		assertEquals("1.2.3.4", item.getSeriesIUID());
	}
}

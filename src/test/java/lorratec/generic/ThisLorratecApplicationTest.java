/*
 * Four threads wait on one latch, are released together, and each draws 500 unique numbers into a
 * concurrent set. The test passes only if none of the 2000 values repeats.
 */
package lorratec.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The unique numbers (ids of documents, sessions, transfers) stay unique when several threads ask for one at once.
 */
class ThisLorratecApplicationTest {

	@Test
	void uniqueNumbersOfConcurrentThreadsDiffer(@TempDir Path dir) throws Exception {
		thisLorratecApplication.setProperty("localBasePath", dir.toString());
		Set<Long> numbers = ConcurrentHashMap.newKeySet();
		// A single latch makes all threads begin drawing at the same moment, which raises the
		// chance of overlapping calls.
		CountDownLatch start = new CountDownLatch(1);
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				try {
					start.await();
				} catch (InterruptedException e) {
					return;
				}
				for (int i = 0; i < 500; i++) {
					numbers.add(thisLorratecApplication.getUniqueNumber());
				}
			});
			threads[t].start();
		}
		start.countDown();
		for (Thread thread : threads) {
			thread.join();
		}

		// The set absorbs duplicates, so any collision leaves its size below 4 × 500 = 2000.
		assertEquals(threads.length * 500, numbers.size());
	}
}

package lorratec.db.search.lucene.update;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import lorratec.db.search.lucene.IndexBuilder;
import lorratec.db.search.lucene.IndexManager;
import lorratec.entity.tms.dailyactions.DailyActionManager;

/**
 * Buffers the elements (by elI) whose index documents must be rebuilt, so that many changes of the
 * same element are indexed once. The buffer is emptied by flush, called by the background updater
 * or by a caller that needs the index up to date at once.
 */
public class BufferedIndexUpdater {

	private static final Logger LUCENE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LUCENE);

	/**
	 * Created on first use under the class lock of getInstance.
	 */
	private static BufferedIndexUpdater instance = null;

	/** elIs waiting for indexation, each once, in arrival order. */
	private final Set<Integer> pendingElIs = new LinkedHashSet<>();

	/** Only one flush indexes at a time. */
	private final Object flushLock = new Object();

	private BufferedIndexUpdater() {
	}

	public static synchronized BufferedIndexUpdater getInstance() {
		if (instance == null) {
			instance = new BufferedIndexUpdater();
		}
		return instance;
	}

	public void addElI(int elI) {
		synchronized (pendingElIs) {
			pendingElIs.add(elI);
		}
	}

	/**
	 * A null collection adds nothing.
	 */
	public void addElIs(Collection<Integer> elIs) {
		if (elIs == null) {
			return;
		}
		synchronized (pendingElIs) {
			pendingElIs.addAll(elIs);
		}
	}

	/**
	 * Rebuilds the index documents of every buffered element, by slices of the maximum number of
	 * elements of one index operation. Elements added meanwhile wait for the next flush.
	 */
	public void flush() {
		// The lock order is flushLock, then pendingElIs. The adders take pendingElIs alone, so
		// they never wait for an indexing in progress.
		synchronized (flushLock) {
			List<Integer> elIs;
			synchronized (pendingElIs) {
				if (pendingElIs.isEmpty()) {
					return;
				}
				// Copied and cleared under the lock, so the elIs added while indexing runs stay
				// for the next flush.
				elIs = new ArrayList<>(pendingElIs);
				pendingElIs.clear();
			}
			try {
				// Math.max keeps a zero or negative maximum from looping forever. Example: 2500
				// elIs with a maximum of 1000 give slices of 1000, 1000 and 500.
				int sliceSize = Math.max(1, IndexManager.getInstance().getMaxNumberOfElIInOneOperation());
				IndexBuilder builder = new IndexBuilder(DailyActionManager.getLorratecSQL());
				for (int start = 0; start < elIs.size(); start += sliceSize) {
					List<Integer> slice = elIs.subList(start, Math.min(elIs.size(), start + sliceSize));
					// The slice is a view of elIs, so the builder gets its own copy.
					builder.updateIndexesFromElIs(new ArrayList<>(slice), null, true);
				}
				if (LUCENE_LOGGER.isDebugEnabled()) {
					LUCENE_LOGGER.debug("BufferedIndexUpdater: " + elIs.size() + " element(s) indexed");
				}
			} catch (IOException e) {
				// The elements are put back, to be indexed on the next flush.
				LUCENE_LOGGER.error("BufferedIndexUpdater: impossible to open the Lucene index, " + elIs.size() + " element(s) kept for later", e);
				// Every elI of this flush is put back, including those of slices already indexed.
				// The set merges them with the ones added meanwhile.
				addElIs(elIs);
			}
		}
	}
}

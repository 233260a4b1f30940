// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.TileScheduler: computes the tiles of an
// operation on worker threads.
package javax.media.jai;

import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Computes several tiles at once on a pool of daemon threads, running at the priority set with
 * setPriority. A worker that needs tiles of a source computes them itself, so workers never wait on
 * the pool.
 */
public class TileScheduler {

	private final List<Thread> threads = new ArrayList<>();
	private final ThreadLocal<Boolean> isWorker = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private ExecutorService pool;
	private int priority = Thread.NORM_PRIORITY;

	TileScheduler() {
	}

	/** Sets the priority of the worker threads, those running and those started later. */
	public synchronized void setPriority(int priority) {
		if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
			throw new IllegalArgumentException("JAI: thread priority out of range: " + priority);
		}
		this.priority = priority;
		for (Thread t : threads) {
			t.setPriority(priority);
		}
	}

	private synchronized ExecutorService getPool() {
		if (pool == null) {
			ThreadFactory factory = r -> {
				Thread t = new Thread(() -> {
					isWorker.set(Boolean.TRUE);
					r.run();
				}, "JAI tile worker");
				t.setDaemon(true);
				synchronized (TileScheduler.this) {
					t.setPriority(priority);
					threads.add(t);
				}
				return t;
			};
			// The worker count is fixed at the processor count in this stub; JAI's TileScheduler
			// lets it be changed with setParallelism.
			pool = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()), factory);
		}
		return pool;
	}

	/**
	 * Computes the tiles given as {tileX, tileY} pairs of image, in parallel unless called from a
	 * worker or for a single tile.
	 */
	Raster[] computeTiles(PlanarImage image, int[][] tiles) {
		Raster[] result = new Raster[tiles.length];
		if (tiles.length < 2 || isWorker.get()) {
			for (int i = 0; i < tiles.length; i++) {
				result[i] = image.getTile(tiles[i][0], tiles[i][1]);
			}
			return result;
		}
		List<Future<Raster>> futures = new ArrayList<>();
		for (int[] tile : tiles) {
			Callable<Raster> task = () -> image.getTile(tile[0], tile[1]);
			futures.add(getPool().submit(task));
		}
		for (int i = 0; i < tiles.length; i++) {
			try {
				result[i] = futures.get(i).get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("JAI: interrupted while computing tiles", e);
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new IllegalStateException(cause);
			}
		}
		return result;
	}
}

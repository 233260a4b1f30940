/*
 * Names each thread it creates "Thread #n", counting from 1 with a static counter that all
 * instances of this factory share.
 */
package lorratec.entity.tmaa;

import java.util.concurrent.ThreadFactory;

public class FilterInstanceThreadFactory implements ThreadFactory {
	public static int threadId = 1;

	// Produces particular thread name
	public Thread newThread(Runnable r) {
		Thread th = new Thread(r);
		th.setName("Thread #" + threadId);
		threadId++;
		return th;
	}
}

/*
 * Stand-in for util.concurrent.PriorityManageableBlockingQueue, an outside concurrency utility that
 * no registry serves here: a first-in first-out blocking queue whose queued elements can be moved
 * to its head, so that they are taken next.
 */
package util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Blocking FIFO queue in which waiting elements can be given the highest priority.
 */
public class PriorityManageableBlockingQueue<E> extends LinkedBlockingDeque<E> {

	private static final long serialVersionUID = 1L;

	/** Chooses the elements to move to the head of the queue. */
	public interface PriorityCondition<E> {

		/** @return true for an element that must be taken before the others */
		boolean test(E element);
	}

	/**
	 * Moves every queued element that meets the condition to the head of the queue, keeping their
	 * order among themselves.
	 *
	 * @throws InterruptedException if interrupted while putting an element back
	 */
	public void putOnTopOfQueue(PriorityCondition<E> condition) throws InterruptedException {
		List<E> selected = new ArrayList<>();
		for (E element : this) {
			if (condition.test(element)) {
				selected.add(element);
			}
		}
		for (int i = selected.size() - 1; i >= 0; i--) {
			// an element taken meanwhile by a consumer is not put back
			if (removeFirstOccurrence(selected.get(i))) {
				putFirst(selected.get(i));
			}
		}
	}
}

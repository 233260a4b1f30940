/*
 * Remembers for 30 seconds which elements were recently retrieved at series or study level, so
 * that shouldAskUser can return false for an element already covered by such a retrieval. Each
 * synchronized method first calls cleanup to drop expired entries, then reads or appends to the
 * shared list. Only ElMM instances are recorded or matched: adding null or another header type
 * does nothing, and asking about one returns true.
 */
package lorratec.momo;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import lorratec.db.ElMM;
import lorratec.db.basicElHeader;

public class MomoOfflineRetrieveOptimizer
{
	private static final int EXPIRATION_IN_SECONDS = 30;
	
	private List<RetrievedElement> elements = new ArrayList<RetrievedElement>();
	
	public void cleanup()
	{
		List<RetrievedElement> toRemove = new ArrayList<RetrievedElement>();
		for (RetrievedElement el : elements)
		{
			// An entry expires once its timestamp plus 30 seconds is strictly before now: added at
			// 10:00:00, it is kept at a check at 10:00:30 and dropped at 10:00:31.
			if (el.getTimestamp().plus(EXPIRATION_IN_SECONDS, ChronoUnit.SECONDS).isBefore(LocalDateTime.now()))
			{
				toRemove.add(el);
			}
		}
		// Expired entries are collected during the loop and removed afterwards, because removing
		// from an ArrayList while iterating it with for-each throws
		// ConcurrentModificationException.
		elements.removeAll(toRemove);
	}
	
	public synchronized boolean shouldAskUser(basicElHeader element)
	{
		cleanup();
		if (element != null && element instanceof ElMM)
		{
			for (RetrievedElement el : elements)
			{
				if (el.isMatching((ElMM)element))
				{
					return false;
				}
			}
		}
		return true;
	}

	public synchronized void addElementSeriesLevel(basicElHeader element)
	{
		cleanup();
		if (element != null && element instanceof ElMM)
		{
			RetrievedElement el = new RetrievedElement((ElMM)element, RetrieveMode.SERIES);
			elements.add(el);
		}
	}

	public synchronized void addElementStudyLevel(basicElHeader element)
	{
		cleanup();
		if (element != null && element instanceof ElMM)
		{
			RetrievedElement el = new RetrievedElement((ElMM)element, RetrieveMode.STUDY);
			elements.add(el);
		}
	}
	
	public enum RetrieveMode
	{
		SERIES,
		STUDY
	}

	private static class RetrievedElement
	{
		private ElMM element;
		private RetrieveMode mode;
		private LocalDateTime timestamp;
		
		public RetrievedElement(ElMM elmm, RetrieveMode mode)
		{
			this.element = elmm;
			this.mode = mode;
			this.timestamp = LocalDateTime.now();
		}
		
		public LocalDateTime getTimestamp()
		{
			return timestamp;
		}
		
		/**
		 * A SERIES entry matches only an element equal to the stored one, while a STUDY entry
		 * matches any element whose study identifier is the same study.
		 */
		public boolean isMatching(ElMM el)
		{
			if (mode == RetrieveMode.SERIES)
			{
				return element.equals(el);
			}
			else
			{
				return element.getStudyIdentifier().isSameStudy(el.getStudyIdentifier());
			}
		}
	}
}

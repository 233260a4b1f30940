/*
 * Keeps an ordered list of displayed studies and announces each addition and removal through its
 * own event producer, so listeners registered on getEventProducer can follow the list's contents.
 * Readers get an unmodifiable view through getList or iteration. Studies can also be looked up by
 * index or by the id of their DICOM study.
 */
package lorratec.om.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

public class DisplayedStudyList implements Iterable<DisplayedStudy> {

	/**
	 * Carries the study just appended; it is fired after the list already contains it.
	 */
	public static class NewDisplayedStudyEvent extends Event {

		private final DisplayedStudy displayedStudy;

		public NewDisplayedStudyEvent(final DisplayedStudy displayedStudy,
				final DisplayedStudyList displayedStudyList) {
			super(displayedStudyList);
			this.displayedStudy = displayedStudy;
		}

		public DisplayedStudy getDisplayedStudy() {
			return this.displayedStudy;
		}

		/**
		 * Narrows the source to the list that fired the event, which the constructor passed to
		 * super.
		 */
		@Override
		public DisplayedStudyList getSource() {
			return (DisplayedStudyList) super.getSource();
		}

	}

	public static class RemovedDisplayedStudyEvent extends Event {

		private final DisplayedStudy displayedStudy;

		public RemovedDisplayedStudyEvent(final DisplayedStudy displayedStudy,
				final DisplayedStudyList displayedStudyList) {
			super(displayedStudyList);
			this.displayedStudy = displayedStudy;
		}

		public DisplayedStudy getDisplayedStudy() {
			return this.displayedStudy;
		}

		@Override
		public DisplayedStudyList getSource() {
			return (DisplayedStudyList) super.getSource();
		}

	}

	private List<DisplayedStudy> displayedStudies = new ArrayList<>();

	private final DefaultEventProducer eventProducer = new DefaultEventProducer();

	public DisplayedStudyList(final DisplayedStudy study) {
		this.add(study);
	}

	public DisplayedStudyList() {

	}

	public boolean isEmpty() {
		return this.displayedStudies.isEmpty();
	}

	public void add(final DisplayedStudy study) {
		this.displayedStudies.add(study);
		this.getEventProducer().fireEvent(new NewDisplayedStudyEvent(study, this));
	}

	public void remove(final DisplayedStudy study) {
		this.displayedStudies.remove(study);
		this.getEventProducer().fireEvent(new RemovedDisplayedStudyEvent(study, this));
	}

	@Override
	public Iterator<DisplayedStudy> iterator() {
		// Iterates the unmodifiable view, so calling remove on the iterator throws
		// UnsupportedOperationException; changes must go through add or remove to fire their
		// events.
		return this.getList().iterator();
	}

	public List<DisplayedStudy> getList() {
		return Collections.unmodifiableList(this.displayedStudies);
	}

	public DisplayedStudy getDisplayedStudy(final dicomStudy ds) {
		DisplayedStudy dispStudy = null;
		// A null study yields null. Otherwise the first study whose DICOM study id matches ds's
		// id, ignoring case, is returned, and studies without a DICOM study are skipped.
		if (ds != null)
			for (final DisplayedStudy element : this.displayedStudies) {
				dispStudy = element;
				if ((dispStudy.getDicomStudy() != null) && dispStudy.getDicomStudy().getId().equalsIgnoreCase(ds.getId()))
					return dispStudy;
			}
		return null;
	}

	public DefaultEventProducer getEventProducer() {
		return this.eventProducer;
	}

	public DisplayedStudy get(final int i) {
		return this.displayedStudies.get(i);
	}

	public int size() {
		return this.displayedStudies.size();
	}

	public void clear() {
		// Removes from the front one at a time, so every study gets its own removal event.
		while (!this.isEmpty())
			this.remove(this.get(0));
	}

	@Override
	public DisplayedStudyList clone() {
		// The copy gets a fresh event producer, so listeners of this list are not carried over; a
		// study whose clone throws is logged and left out of the copy.
		final DisplayedStudyList clone = new DisplayedStudyList();
		for (final DisplayedStudy displayedStudy : this.displayedStudies)
			try {
				clone.add(displayedStudy.clone());
			} catch (final CloneNotSupportedException e) {
				System_Out_Display.addSaveError(e);
			}
		return clone;
	}

}

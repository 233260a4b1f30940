/*
 * Stand-in for dcm4che3 (org.dcm4che3.data.Sequence), the DICOM toolkit that no registry serves
 * here. The items of a sequence (SQ) element; each item is a nested data set that takes its
 * character set from the data set holding the sequence.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Items of a sequence element, made by {@link Attributes#newSequence(int, int)}.
 */
public class Sequence extends ArrayList<Attributes> {

	private static final long serialVersionUID = 1L;

	private final transient Attributes parent;

	private final int tag;

	Sequence(Attributes parent, int tag, int initialCapacity) {
		super(initialCapacity);
		this.parent = parent;
		this.tag = tag;
	}

	/** @return the tag of the sequence element */
	public int tag() {
		return tag;
	}

	/** Appends an item and links it to the data set holding the sequence. */
	@Override
	public boolean add(Attributes item) {
		item.setParent(parent);
		return super.add(item);
	}
}

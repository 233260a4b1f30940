/*
 * Stand-in for dcm4che3 (org.dcm4che3.data.Fragments), the DICOM toolkit that no registry serves
 * here. The items of encapsulated (compressed) pixel data: item 0 is the basic offset table, the
 * others hold the compressed frames.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Items of an element of undefined length that is not a sequence (encapsulated pixel data).
 */
public class Fragments extends ArrayList<byte[]> {

	/**
	 * Items are byte arrays only in this stub; dcm4che3 fragments may also hold bulk data
	 * references.
	 */
	private static final long serialVersionUID = 1L;

	private final VR vr;

	public Fragments(VR vr, int initialCapacity) {
		super(initialCapacity);
		this.vr = vr;
	}

	/** @return the VR of the element, OB or OW */
	public VR vr() {
		return vr;
	}
}

package com.lorratec.core.measure.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.geometry.PatientPosition3D;
import vtk.vtkImageData;

/**
 * Measure of a volume given by a segmentation mask. The mask itself is not streamed: it is stored
 * as a DICOM segmentation when the measure is saved. Point 1 is the reference point of the volume
 * label, the following points are the contour of the mask on the reference slice.
 */
public class VolumeWithMaskDataModel extends VolumeDataModel implements MeasureDataModelWithData {
	private static final long serialVersionUID = 1L;

	private static final String SERIAL_TAG_NAME = "VolumeWithMaskDataModel";

	/**
	 * Transient, so default serialization skips it as well: a deserialised model holds no mask
	 * until setVolumeMask is called.
	 */
	private transient vtkImageData volumeMask;
	private PatientPosition3D referencePosition;

	/**
	 * @param isSaved whether the measure comes from the storage (false for a measure being drawn)
	 */
	public VolumeWithMaskDataModel(boolean isSaved) {
		super(isSaved, MeasureType.VOLUME_MASK);
	}

	/**
	 * @return the mask, null when it was not loaded
	 */
	public vtkImageData getVolumeMask() {
		return volumeMask;
	}

	public void setVolumeMask(vtkImageData volumeMask) {
		this.volumeMask = volumeMask;
	}

	/**
	 * @return the position the volume label points at
	 */
	public PatientPosition3D getReferencePosition() {
		return referencePosition;
	}

	public void setReferencePosition(PatientPosition3D referencePosition) {
		this.referencePosition = referencePosition;
	}

	@Override
	public void copy(MeasureDataModel other) {
		super.copy(other);
		if (other instanceof VolumeWithMaskDataModel) {
			VolumeWithMaskDataModel source = (VolumeWithMaskDataModel) other;
			// The mask is shared, not copied, so both models use the same vtkImageData. The
			// position is copied, so moving one model's reference point leaves the other's alone.
			volumeMask = source.volumeMask;
			referencePosition = source.referencePosition != null ? source.referencePosition.copy() : null;
		}
	}

	@Override
	public void writeOos(ObjectOutputStream oos) throws IOException {
		// The parent block comes first. fillFromOIS reads in the same order, so the two methods
		// must change together.
		super.writeOos(oos);
		// The start and end tags frame this block. Their names must match those that fillFromOIS
		// seeks.
		oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
		oos.writeObject(referencePosition);
		oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
	}

	@Override
	public void fillFromOIS(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		super.fillFromOIS(ois);
		final String endTag = "e" + SERIAL_TAG_NAME;
		TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
		try {
			referencePosition = (PatientPosition3D) TMSerialiser.getNextObject(ois, endTag);
			// Reads up to the end tag of this block, so the next reader starts after it.
			TMSerialiser.seek(ois, endTag);
		} catch (TMSerialiser.EndTAGException e) {
			// an older block: the remaining fields keep their values
		}
	}
}

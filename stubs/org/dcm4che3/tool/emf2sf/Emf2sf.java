/*
 * Stand-in for dcm4che3 (org.dcm4che3.tool.emf2sf.Emf2sf), the DICOM toolkit that no registry
 * serves here. Splits an enhanced multi-frame CT, MR or PET image into single-frame CT, MR or PET
 * images: each frame gets the common attributes, the contents of the shared and of its own
 * per-frame functional groups, its own pixel data, SOP Instance UID and instance number, and a
 * new Series Instance UID common to all frames.
 */
package org.dcm4che3.tool.emf2sf;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;

/**
 * Enhanced multi-frame to single-frame converter.
 */
public class Emf2sf {

	private static final Map<String, String> SINGLE_FRAME_CLASS = Map.of(
			UID.EnhancedCTImageStorage, UID.CTImageStorage,
			UID.EnhancedMRImageStorage, UID.MRImageStorage,
			UID.EnhancedPETImageStorage, UID.PositronEmissionTomographyImageStorage);

	private File outputDirectory;

	/** @param outputDirectory where the single-frame files go; by default beside the source file */
	public void setOutputDirectory(File outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	/**
	 * Writes one file per frame, named after the source file: "name-0001.dcm", "name-0002.dcm"...
	 *
	 * @return the number of single-frame files written
	 * @throws IOException when the file cannot be read or written, or is not an enhanced CT, MR or
	 *             PET image whose frames can be separated
	 */
	public int extract(File file) throws IOException {
		Attributes dataset;
		String tsuid;
		try (DicomInputStream dis = new DicomInputStream(file)) {
			dataset = dis.readDataset();
			tsuid = dis.getTransferSyntax();
		}
		String singleFrameClass = SINGLE_FRAME_CLASS.get(dataset.getString(Tag.SOPClassUID));
		if (singleFrameClass == null) {
			throw new IOException(file + ": not an enhanced CT, MR or PET image (SOP class " + dataset.getString(Tag.SOPClassUID) + ")");
		}
		int frames = dataset.getInt(Tag.NumberOfFrames, 1);
		Sequence shared = dataset.getSequence(Tag.SharedFunctionalGroupsSequence);
		Sequence perFrame = dataset.getSequence(Tag.PerFrameFunctionalGroupsSequence);
		if (perFrame == null || perFrame.size() < frames) {
			throw new IOException(file + ": " + frames + " frames but " + (perFrame == null ? 0 : perFrame.size()) + " per-frame functional groups");
		}
		Object pixelData = dataset.getValue(Tag.PixelData);
		VR pixelVR = dataset.getVR(Tag.PixelData);
		int frameLength = dataset.getInt(Tag.Rows, 0) * dataset.getInt(Tag.Columns, 0) * dataset.getInt(Tag.SamplesPerPixel, 1)
				* (dataset.getInt(Tag.BitsAllocated, 8) / 8);
		if (pixelData instanceof Fragments ? ((Fragments) pixelData).size() != frames + 1
				: !(pixelData instanceof byte[]) || frameLength == 0 || ((byte[]) pixelData).length < frames * frameLength) {
			throw new IOException(file + ": pixel data cannot be split into " + frames + " frames");
		}

		Attributes common = new Attributes(dataset);
		for (int tag : new int[] { Tag.PixelData, Tag.NumberOfFrames, Tag.FrameIncrementPointer, Tag.SharedFunctionalGroupsSequence,
				Tag.PerFrameFunctionalGroupsSequence }) {
			common.remove(tag);
		}
		common.setString(Tag.SOPClassUID, VR.UI, singleFrameClass);
		common.setString(Tag.SeriesInstanceUID, VR.UI, derivedUID(dataset.getString(Tag.SeriesInstanceUID, UIDUtils.createUID()), 0));
		String instanceUID = dataset.getString(Tag.SOPInstanceUID, UIDUtils.createUID());
		String name = file.getName().replaceFirst("(?i)\\.dcm$", "");
		File directory = outputDirectory != null ? outputDirectory : file.getAbsoluteFile().getParentFile();

		for (int frame = 0; frame < frames; frame++) {
			Attributes single = new Attributes(common);
			if (shared != null && !shared.isEmpty()) {
				addFunctionalGroups(single, shared.get(0));
			}
			addFunctionalGroups(single, perFrame.get(frame));
			String[] frameType = single.getStrings(Tag.FrameType);
			if (frameType != null) {
				single.setString(Tag.ImageType, VR.CS, frameType);
				single.remove(Tag.FrameType);
			}
			single.setString(Tag.SOPInstanceUID, VR.UI, derivedUID(instanceUID, frame + 1));
			single.setInt(Tag.InstanceNumber, VR.IS, frame + 1);
			if (pixelData instanceof Fragments) {
				Fragments fragments = new Fragments(pixelVR, 2);
				fragments.add(new byte[0]);
				fragments.add(((Fragments) pixelData).get(frame + 1));
				single.setValue(Tag.PixelData, pixelVR, fragments);
			} else {
				single.setBytes(Tag.PixelData, pixelVR, Arrays.copyOfRange((byte[]) pixelData, frame * frameLength, (frame + 1) * frameLength));
			}
			File out = new File(directory, String.format("%s-%04d.dcm", name, frame + 1));
			try (DicomOutputStream dos = new DicomOutputStream(out)) {
				dos.writeDataset(single.createFileMetaInformation(tsuid), single);
			}
		}
		return frames;
	}

	/**
	 * Moves the contents of each functional group macro into the data set; the Referenced Image
	 * group is itself the attribute of the single-frame image and is copied whole.
	 */
	private static void addFunctionalGroups(Attributes dst, Attributes groups) {
		for (int tag : groups.tags()) {
			Sequence group = groups.getSequence(tag);
			if (tag == Tag.ReferencedImageSequence) {
				dst.setValue(tag, VR.SQ, group);
			} else if (group != null && !group.isEmpty()) {
				dst.addAll(group.get(0));
			}
		}
	}

	/** @return uid.suffix, or a UUID-derived UID (2.25) named by it when that is longer than 64 characters */
	private static String derivedUID(String uid, int suffix) {
		String derived = uid + "." + suffix;
		if (derived.length() <= 64) {
			return derived;
		}
		UUID uuid = UUID.nameUUIDFromBytes(derived.getBytes(StandardCharsets.US_ASCII));
		byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b);
	}
}

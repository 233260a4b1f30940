/*
 * Stand-in for dcm4che3 (org.dcm4che3.io.DicomInputStream), the DICOM toolkit that no registry
 * serves here. Reads DICOM Part 10 files (preamble, "DICM", file meta information, then the data
 * set in the transfer syntax it names) and bare data sets whose syntax is guessed from the first
 * element. Sequences and items of defined or undefined length and encapsulated pixel data are
 * read; a stream that is not DICOM is refused with an IOException when opened.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Input stream of DICOM data elements.
 */
public class DicomInputStream extends FilterInputStream {

	private String tsuid;

	private boolean explicitVR;

	private boolean bigEndian;

	private boolean hasFileMetaInformation;

	private Attributes fileMetaInformation;

	/** Bytes read so far, to find the end of items and sequences of defined length. */
	private long position;

	/** Opens a file and checks that it holds DICOM. */
	public DicomInputStream(File file) throws IOException {
		this(new FileInputStream(file), file);
	}

	private DicomInputStream(FileInputStream in, File file) throws IOException {
		super(new BufferedInputStream(in));
		try {
			guessTransferSyntax();
		} catch (IOException e) {
			in.close();
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	/** Reads a bare data set coded in the given transfer syntax. */
	private DicomInputStream(InputStream in, String tsuid) throws IOException {
		super(in.markSupported() ? in : new BufferedInputStream(in));
		switchTransferSyntax(tsuid);
	}

	public String getTransferSyntax() {
		return tsuid;
	}

	private void switchTransferSyntax(String tsuid) {
		this.tsuid = tsuid;
		explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
		bigEndian = UID.ExplicitVRBigEndian.equals(tsuid);
		if (UID.DeflatedExplicitVRLittleEndian.equals(tsuid)) {
			in = new BufferedInputStream(new InflaterInputStream(in, new Inflater(true)));
		}
	}

	/**
	 * A Part 10 file has "DICM" after its 128 byte preamble. Otherwise the first element must be
	 * of group 0002, 0004 or 0008; its byte order gives the endianness, a valid VR code after the
	 * tag an explicit VR syntax.
	 */
	private void guessTransferSyntax() throws IOException {
		byte[] b = new byte[132];
		in.mark(132);
		int n = 0;
		for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0;) {
			n += r;
		}
		if (n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
			hasFileMetaInformation = true;
			position = 132;
			switchTransferSyntax(UID.ExplicitVRLittleEndian);
			return;
		}
		in.reset();
		if (n < 8) {
			throw new IOException("Not a DICOM stream");
		}
		int groupLE = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
		int groupBE = (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
		boolean explicit = VR.valueOf((b[4] & 0xFF) << 8 | (b[5] & 0xFF)) != null;
		if (isFirstGroup(groupLE)) {
			switchTransferSyntax(explicit ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian);
		} else if (isFirstGroup(groupBE) && explicit) {
			switchTransferSyntax(UID.ExplicitVRBigEndian);
		} else {
			throw new IOException("Not a DICOM stream");
		}
	}

	private static boolean isFirstGroup(int group) {
		return group == 0x0002 || group == 0x0004 || group == 0x0008;
	}

	/**
	 * Reads the file meta information group (explicit VR little endian) and switches to the
	 * transfer syntax it names.
	 *
	 * @return the file meta information, or null when the stream has no preamble
	 */
	public Attributes readFileMetaInformation() throws IOException {
		if (!hasFileMetaInformation) {
			return null;
		}
		if (fileMetaInformation != null) {
			return fileMetaInformation;
		}
		Attributes fmi = new Attributes();
		while (true) {
			in.mark(2);
			int lo = in.read();
			int hi = in.read();
			in.reset();
			if (lo < 0 || hi < 0 || (lo | hi << 8) != 0x0002) {
				break;
			}
			readElement(fmi);
		}
		String ts = fmi.getString(Tag.TransferSyntaxUID);
		if (ts == null) {
			throw new IOException("Missing Transfer Syntax UID in the file meta information");
		}
		fileMetaInformation = fmi;
		switchTransferSyntax(ts);
		return fmi;
	}

	/** Reads the data set up to the end of the stream (file meta information first if not read yet). */
	public Attributes readDataset() throws IOException {
		readFileMetaInformation();
		Attributes attrs = new Attributes();
		while (true) {
			in.mark(1);
			int c = in.read();
			if (c < 0) {
				return attrs;
			}
			in.reset();
			if (!readElement(attrs)) {
				return attrs;
			}
		}
	}

	/** @return false when a delimitation item was read instead of an element */
	private boolean readElement(Attributes attrs) throws IOException {
		int tag = readTag();
		if (tag == Tag.ItemDelimitationItem || tag == Tag.SequenceDelimitationItem) {
			readInt();
			return false;
		}
		VR vr;
		int len;
		if (explicitVR) {
			int code = readUnsignedShortBE();
			vr = VR.valueOf(code);
			// An unknown VR code throws in this stub; in dcm4che3 the element is read as UN.
			if (vr == null) {
				throw new IOException("Unknown VR code 0x" + Integer.toHexString(code) + " for " + Attributes.tagString(tag));
			}
			if (vr.headerLength() == 8) {
				len = readShort();
			} else {
				readShort();
				len = readInt();
			}
		} else {
			len = readInt();
			vr = implicitVR(tag);
		}
		if (vr == VR.SQ || (len == -1 && (vr == VR.UN || !explicitVR))) {
			boolean wasExplicit = explicitVR;
			boolean wasBigEndian = bigEndian;
			if (vr == VR.UN) {
				// an unknown element of undefined length holds a sequence coded implicit VR little endian
				explicitVR = false;
				bigEndian = false;
			}
			readSequence(attrs.newSequence(tag, 4), len);
			explicitVR = wasExplicit;
			bigEndian = wasBigEndian;
		} else if (len == -1) {
			readFragments(attrs, tag, vr);
		} else {
			byte[] value = readBytes(len);
			if (!explicitVR && vr == VR.UN && len >= 8 && isItemStart(value)) {
				DicomInputStream nested = new DicomInputStream(new ByteArrayInputStream(value), UID.ImplicitVRLittleEndian);
				nested.readSequence(attrs.newSequence(tag, 4), len);
			} else {
				attrs.setBytes(tag, vr, toLittleEndian(vr, value));
			}
		}
		return true;
	}

	private static boolean isItemStart(byte[] v) {
		return (v[0] & 0xFF) == 0xFE && (v[1] & 0xFF) == 0xFF && v[2] == 0 && (v[3] & 0xFF) == 0xE0;
	}

	private void readSequence(Sequence seq, int len) throws IOException {
		long end = position + (len & 0xFFFFFFFFL);
		while (len == -1 || position < end) {
			int tag = readTag();
			int itemLength = readInt();
			if (tag == Tag.SequenceDelimitationItem) {
				return;
			}
			if (tag != Tag.Item) {
				throw new IOException("Expected an item in " + Attributes.tagString(seq.tag()) + ", found " + Attributes.tagString(tag));
			}
			Attributes item = new Attributes();
			seq.add(item);
			long itemEnd = position + (itemLength & 0xFFFFFFFFL);
			while ((itemLength == -1 || position < itemEnd) && readElement(item)) {
				// each pass reads one element of the item
			}
		}
	}

	private void readFragments(Attributes attrs, int tag, VR vr) throws IOException {
		Fragments fragments = new Fragments(vr, 8);
		while (true) {
			int itemTag = readTag();
			int len = readInt();
			if (itemTag == Tag.SequenceDelimitationItem) {
				break;
			}
			if (itemTag != Tag.Item) {
				throw new IOException("Expected a fragment item in " + Attributes.tagString(tag) + ", found " + Attributes.tagString(itemTag));
			}
			fragments.add(readBytes(len));
		}
		attrs.setValue(tag, vr, fragments);
	}

	/** Values are kept little endian: in a big endian syntax each binary unit is reversed. */
	private byte[] toLittleEndian(VR vr, byte[] value) {
		// dcm4che3 keeps values in the stream's byte order and marks the data set big endian; this
		// stub always swaps binary units to little endian.
		int unit = vr.unitSize();
		if (bigEndian && unit > 1) {
			for (int i = 0; i + unit <= value.length; i += unit) {
				for (int j = 0; j < unit / 2; j++) {
					byte t = value[i + j];
					value[i + j] = value[i + unit - 1 - j];
					value[i + unit - 1 - j] = t;
				}
			}
		}
		return value;
	}

	/** VRs of the elements whose value must be decoded when read in implicit VR; others are UN. */
	private static VR implicitVR(int tag) {
		// In this stub, tags not listed here read as UN, so their values stay raw bytes; dcm4che3
		// takes the VR of every known tag from its element dictionary.
		if ((tag & 0xFFFF) == 0) {
			return VR.UL;
		}
		switch (tag) {
		case Tag.SamplesPerPixel:
		case Tag.PlanarConfiguration:
		case Tag.Rows:
		case Tag.Columns:
		case Tag.BitsAllocated:
		case Tag.BitsStored:
		case Tag.HighBit:
		case Tag.PixelRepresentation:
			return VR.US;
		case Tag.PixelData:
			return VR.OW;
		case Tag.FrameIncrementPointer:
		case Tag.DimensionIndexPointer:
		case Tag.FunctionalGroupPointer:
			return VR.AT;
		case Tag.NumberOfFrames:
		case Tag.InstanceNumber:
		case Tag.SeriesNumber:
			return VR.IS;
		case Tag.PixelSpacing:
		case Tag.SliceThickness:
		case Tag.ImagePositionPatient:
		case Tag.ImageOrientationPatient:
			return VR.DS;
		case Tag.DimensionIndexValues:
		case Tag.InStackPositionNumber:
			return VR.UL;
		case Tag.TransferSyntaxUID:
		case Tag.MediaStorageSOPClassUID:
		case Tag.MediaStorageSOPInstanceUID:
		case Tag.SOPClassUID:
		case Tag.SOPInstanceUID:
		case Tag.StudyInstanceUID:
		case Tag.SeriesInstanceUID:
		case Tag.ReferencedSOPClassUID:
		case Tag.ReferencedSOPInstanceUID:
			return VR.UI;
		case Tag.SpecificCharacterSet:
		case Tag.ImageType:
		case Tag.FrameType:
		case Tag.Modality:
		case Tag.PhotometricInterpretation:
			return VR.CS;
		default:
			return VR.UN;
		}
	}

	private int readTag() throws IOException {
		int group = readShort();
		return group << 16 | readShort();
	}

	private int readUnsignedShortBE() throws IOException {
		byte[] b = readBytes(2);
		return (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
	}

	private int readShort() throws IOException {
		byte[] b = readBytes(2);
		return bigEndian ? (b[0] & 0xFF) << 8 | (b[1] & 0xFF) : (b[1] & 0xFF) << 8 | (b[0] & 0xFF);
	}

	private int readInt() throws IOException {
		int first = readShort();
		int second = readShort();
		return bigEndian ? first << 16 | second : second << 16 | first;
	}

	private byte[] readBytes(int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid value length " + (len & 0xFFFFFFFFL));
		}
		byte[] b = new byte[len];
		int n = 0;
		while (n < len) {
			int r = in.read(b, n, len - n);
			if (r < 0) {
				throw new EOFException("Unexpected end of DICOM stream after " + (position + n) + " bytes");
			}
			n += r;
		}
		position += len;
		return b;
	}
}

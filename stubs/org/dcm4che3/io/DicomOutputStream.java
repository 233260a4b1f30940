/*
 * Stand-in for dcm4che3 (org.dcm4che3.io.DicomOutputStream), the DICOM toolkit that no registry
 * serves here. Writes DICOM Part 10 files: 128 byte preamble, "DICM", the file meta information
 * group (explicit VR little endian, with its group length), then the data set in the transfer
 * syntax named by the file meta information: implicit or explicit VR little endian, deflated
 * explicit VR little endian, or explicit VR big endian (every other syntax codes its data set as
 * explicit VR little endian).
 */
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Output stream of DICOM data elements.
 */
public class DicomOutputStream extends FilterOutputStream {

	private static final byte[] DICM = { 'D', 'I', 'C', 'M' };

	private boolean explicitVR;

	private boolean bigEndian;

	private DeflaterOutputStream deflater;

	private final byte[] header = new byte[12];

	/**
	 * @param out stream to write to
	 * @param tsuid transfer syntax of what is written before any file meta information
	 */
	public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
		super(out);
		switchTransferSyntax(tsuid);
	}

	/** Writes a file, in explicit VR little endian until file meta information names another syntax. */
	public DicomOutputStream(File file) throws IOException {
		this(new BufferedOutputStream(new FileOutputStream(file)), UID.ExplicitVRLittleEndian);
	}

	private void switchTransferSyntax(String tsuid) {
		explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
		bigEndian = UID.ExplicitVRBigEndian.equals(tsuid);
		if (UID.DeflatedExplicitVRLittleEndian.equals(tsuid) && deflater == null) {
			deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			out = deflater;
		}
	}

	/**
	 * Writes preamble, "DICM" and the file meta information group, then switches to the transfer
	 * syntax it names.
	 */
	public void writeFileMetaInformation(Attributes fmi) throws IOException {
		ByteArrayOutputStream group = new ByteArrayOutputStream();
		DicomOutputStream groupOut = new DicomOutputStream(group, UID.ExplicitVRLittleEndian);
		fmi.writeTo(groupOut);
		groupOut.flush();
		// The preamble is always 128 zero bytes here, whereas dcm4che3 writes the preamble given
		// with setPreamble in their place.
		write(new byte[128]);
		write(DICM);
		boolean wasExplicit = explicitVR;
		boolean wasBigEndian = bigEndian;
		explicitVR = true;
		bigEndian = false;
		int length = group.size();
		writeAttribute(Tag.FileMetaInformationGroupLength, VR.UL,
				new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
		group.writeTo(out);
		explicitVR = wasExplicit;
		bigEndian = wasBigEndian;
		switchTransferSyntax(fmi.getString(Tag.TransferSyntaxUID));
	}

	/**
	 * @param fmi file meta information, or null to write the data set alone
	 * @param dataset the data set
	 */
	public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
		if (fmi != null) {
			writeFileMetaInformation(fmi);
		}
		dataset.writeTo(this);
	}

	/**
	 * Writes an element header. Items and delimitation items (group FFFE) take no VR; a length of
	 * -1 is the undefined length. A value too long for the 16 bit length field of its VR is
	 * written as UN.
	 */
	public void writeHeader(int tag, VR vr, int len) throws IOException {
		putShort(header, 0, tag >>> 16);
		putShort(header, 2, tag);
		int headerLength = 8;
		if ((tag >>> 16) != 0xFFFE && explicitVR) {
			if ((len & 0xFFFF0000) != 0 && vr.headerLength() == 8) {
				vr = VR.UN;
			}
			header[4] = (byte) (vr.code() >> 8);
			header[5] = (byte) vr.code();
			if (vr.headerLength() == 8) {
				putShort(header, 6, len);
			} else {
				header[6] = 0;
				header[7] = 0;
				putInt(header, 8, len);
				headerLength = 12;
			}
		} else {
			putInt(header, 4, len);
		}
		out.write(header, 0, headerLength);
	}

	/**
	 * Writes an element: header and value padded to even length; binary values, held little
	 * endian, are swapped in a big endian syntax.
	 */
	public void writeAttribute(int tag, VR vr, byte[] value) throws IOException {
		int padded = (value.length + 1) & ~1;
		writeHeader(tag, vr, padded);
		int unit = vr == null ? 1 : vr.unitSize();
		if (bigEndian && unit > 1) {
			byte[] swapped = new byte[value.length];
			for (int i = 0; i + unit <= value.length; i += unit) {
				for (int j = 0; j < unit; j++) {
					swapped[i + j] = value[i + unit - 1 - j];
				}
			}
			value = swapped;
		}
		out.write(value);
		if (padded != value.length) {
			out.write(vr == null ? 0 : vr.paddingByte());
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/** Completes the stream: ends the deflated data of a deflated syntax and pushes out buffered bytes. */
	public void finish() throws IOException {
		if (deflater != null) {
			deflater.finish();
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		finish();
		super.close();
	}

	private void putShort(byte[] b, int off, int v) {
		if (bigEndian) {
			b[off] = (byte) (v >> 8);
			b[off + 1] = (byte) v;
		} else {
			b[off] = (byte) v;
			b[off + 1] = (byte) (v >> 8);
		}
	}

	private void putInt(byte[] b, int off, int v) {
		if (bigEndian) {
			putShort(b, off, v >>> 16);
			putShort(b, off + 2, v);
		} else {
			putShort(b, off, v);
			putShort(b, off + 2, v >>> 16);
		}
	}
}

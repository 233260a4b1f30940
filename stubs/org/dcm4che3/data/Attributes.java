/*
 * Stand-in for dcm4che3 (org.dcm4che3.data.Attributes), the DICOM toolkit that no registry serves
 * here. A DICOM data set: tagged values kept in tag order, with nested sequences, the conversions
 * between text, numbers and the coded bytes of each VR, and the file meta information of a Part 10
 * file. Coded binary values are held little endian; DicomOutputStream swaps them for big endian.
 */
package org.dcm4che3.data;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.dcm4che3.io.DicomOutputStream;

/**
 * A DICOM data set.
 */
public class Attributes {

	/** Implementation class UID written in the file meta information: a UUID-derived UID (2.25) named after this stand-in. */
	private static final String IMPLEMENTATION_CLASS_UID = "2.25."
			+ uuidToDecimal(UUID.nameUUIDFromBytes("org.dcm4che3 stand-in".getBytes(StandardCharsets.US_ASCII)));

	private static final String IMPLEMENTATION_VERSION_NAME = "DCM4CHE3_STANDIN";

	/** Value and VR of one element. */
	private static final class Element {
		final VR vr;
		final Object value;

		Element(VR vr, Object value) {
			this.vr = vr;
			this.value = value;
		}
	}

	/** Elements in ascending tag order; tags compare unsigned, so group 0xFFFE sorts last. */
	private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);

	private Attributes parent;

	public Attributes() {
	}

	/**
	 * @param initialCapacity expected number of elements; the tag-ordered map grows as needed, so
	 *            the hint only documents the caller's intent
	 */
	public Attributes(int initialCapacity) {
		// The argument is ignored in this stub; dcm4che3 sizes its element storage with it.
		this();
	}

	/** Deep copy of another data set (sequences are copied item by item). */
	public Attributes(Attributes other) {
		addAll(other);
	}

	void setParent(Attributes parent) {
		this.parent = parent;
	}

	/** @return the tags of the elements, in ascending order */
	public int[] tags() {
		int[] tags = new int[elements.size()];
		int i = 0;
		for (Integer tag : elements.keySet()) {
			tags[i++] = tag;
		}
		return tags;
	}

	/** @return true when the element exists and its value is not empty */
	public boolean containsValue(int tag) {
		Element el = elements.get(tag);
		if (el == null || el.value == null) {
			return false;
		}
		if (el.value instanceof byte[]) {
			return ((byte[]) el.value).length > 0;
		}
		if (el.value instanceof String[]) {
			return ((String[]) el.value).length > 0 && !((String[]) el.value)[0].isEmpty();
		}
		if (el.value instanceof int[]) {
			return ((int[]) el.value).length > 0;
		}
		return !((List<?>) el.value).isEmpty();
	}

	public VR getVR(int tag) {
		Element el = elements.get(tag);
		return el == null ? null : el.vr;
	}

	/** @return the stored value: byte[], String[], int[], Sequence or Fragments, or null */
	public Object getValue(int tag) {
		Element el = elements.get(tag);
		return el == null ? null : el.value;
	}

	public Object remove(int tag) {
		Element el = elements.remove(tag);
		return el == null ? null : el.value;
	}

	/** @return the sequence of the tag, or null when the element is absent or not a sequence */
	public Sequence getSequence(int tag) {
		Object value = getValue(tag);
		return value instanceof Sequence ? (Sequence) value : null;
	}

	public String getString(int tag) {
		return getString(tag, null);
	}

	/** @return the first value as text, or defVal when the element is absent or empty */
	public String getString(int tag, String defVal) {
		String[] values = getStrings(tag);
		return values == null || values.length == 0 ? defVal : values[0];
	}

	/** @return all values as text, or null when the element is absent or holds items */
	public String[] getStrings(int tag) {
		Element el = elements.get(tag);
		if (el == null || el.value instanceof List) {
			return null;
		}
		return decodeStrings(el.vr, el.value, charset());
	}

	/** @return the first value as a number, or defVal when the element is absent or empty */
	public int getInt(int tag, int defVal) {
		Element el = elements.get(tag);
		if (el == null || el.value instanceof List) {
			return defVal;
		}
		int[] values = decodeInts(el.vr, el.value, charset());
		return values.length == 0 ? defVal : values[0];
	}

	/** Sets the value as coded bytes (text bytes for text VRs, little endian for binary VRs); null means empty. */
	public Object setBytes(int tag, VR vr, byte[] value) {
		return put(tag, vr, value == null ? new byte[0] : value);
	}

	/** Sets text values; for binary VRs each value is parsed as a number (or a hex tag for AT). */
	public Object setString(int tag, VR vr, String... values) {
		String[] copy = new String[values == null ? 0 : values.length];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = values[i] == null ? "" : values[i];
		}
		if (copy.length == 1 && copy[0].isEmpty()) {
			copy = new String[0];
		}
		return put(tag, vr, copy);
	}

	/** Sets numeric values; for text VRs (IS, DS...) they are kept as decimal text. */
	public Object setInt(int tag, VR vr, int... values) {
		return put(tag, vr, values == null ? new int[0] : values.clone());
	}

	/** Sets a date (DA: yyyyMMdd), a time (TM: HHmmss.SSS) or a date and time (DT). */
	public Object setDate(int tag, VR vr, Date date) {
		String pattern = vr == VR.DA ? "yyyyMMdd" : vr == VR.TM ? "HHmmss.SSS" : "yyyyMMddHHmmss.SSS";
		return setString(tag, vr, date == null ? null : new SimpleDateFormat(pattern).format(date));
	}

	/**
	 * Sets a value of any kind: byte[] (coded bytes), String or String[], int[], short[] (coded
	 * little endian), Sequence items or Fragments; null means empty.
	 */
	public Object setValue(int tag, VR vr, Object value) {
		if (value == null) {
			return setBytes(tag, vr, null);
		}
		if (value instanceof String) {
			return setString(tag, vr, (String) value);
		}
		if (value instanceof short[]) {
			short[] shorts = (short[]) value;
			ByteBuffer buf = ByteBuffer.allocate(shorts.length * 2).order(ByteOrder.LITTLE_ENDIAN);
			buf.asShortBuffer().put(shorts);
			return put(tag, vr, buf.array());
		}
		if (value instanceof Sequence) {
			Sequence seq = newSequence(tag, ((Sequence) value).size());
			for (Attributes item : (Sequence) value) {
				seq.add(new Attributes(item));
			}
			return seq;
		}
		if (value instanceof byte[] || value instanceof String[] || value instanceof int[] || value instanceof Fragments) {
			return put(tag, vr, value);
		}
		throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName() + " for " + tagString(tag));
	}

	/** Creates an empty sequence element (replacing any value of the tag) and returns it. */
	public Sequence newSequence(int tag, int initialCapacity) {
		Sequence seq = new Sequence(this, tag, initialCapacity);
		elements.put(tag, new Element(VR.SQ, seq));
		return seq;
	}

	/** Copies every element of the other data set into this one, replacing elements of the same tag. */
	public void addAll(Attributes other) {
		for (Map.Entry<Integer, Element> e : other.elements.entrySet()) {
			Element el = e.getValue();
			if (el.value instanceof Sequence) {
				Sequence seq = newSequence(e.getKey(), ((Sequence) el.value).size());
				for (Attributes item : (Sequence) el.value) {
					seq.add(new Attributes(item));
				}
			} else if (el.value instanceof Fragments) {
				Fragments frags = new Fragments(((Fragments) el.value).vr(), ((Fragments) el.value).size());
				frags.addAll((Fragments) el.value);
				elements.put(e.getKey(), new Element(el.vr, frags));
			} else {
				elements.put(e.getKey(), el);
			}
		}
	}

	/**
	 * Makes the file meta information of a Part 10 file holding this data set.
	 *
	 * @param tsuid transfer syntax of the data set in the file
	 * @throws IllegalArgumentException when SOPInstanceUID, SOPClassUID or the transfer syntax is missing
	 */
	public Attributes createFileMetaInformation(String tsuid) {
		String iuid = getString(Tag.SOPInstanceUID);
		String cuid = getString(Tag.SOPClassUID);
		if (iuid == null || iuid.isEmpty()) {
			throw new IllegalArgumentException("Missing SOP Instance UID");
		}
		if (cuid == null || cuid.isEmpty()) {
			throw new IllegalArgumentException("Missing SOP Class UID");
		}
		if (tsuid == null || tsuid.isEmpty()) {
			throw new IllegalArgumentException("Missing Transfer Syntax UID");
		}
		Attributes fmi = new Attributes(6);
		fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		fmi.setString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
		fmi.setString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
		return fmi;
	}

	/**
	 * Writes the elements (group lengths excepted) in tag order; sequences and encapsulated pixel
	 * data are written with undefined length and delimitation items.
	 */
	public void writeTo(DicomOutputStream dos) throws IOException {
		Charset cs = charset();
		for (Map.Entry<Integer, Element> e : elements.entrySet()) {
			int tag = e.getKey();
			Element el = e.getValue();
			if ((tag & 0xFFFF) == 0) {
				continue;
			}
			if (el.value instanceof Sequence) {
				dos.writeHeader(tag, VR.SQ, -1);
				for (Attributes item : (Sequence) el.value) {
					dos.writeHeader(Tag.Item, null, -1);
					item.writeTo(dos);
					dos.writeHeader(Tag.ItemDelimitationItem, null, 0);
				}
				dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
			} else if (el.value instanceof Fragments) {
				dos.writeHeader(tag, el.vr, -1);
				for (byte[] fragment : (Fragments) el.value) {
					dos.writeAttribute(Tag.Item, null, fragment);
				}
				dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
			} else {
				dos.writeAttribute(tag, el.vr, encode(el.vr, el.value, cs));
			}
		}
	}

	/** @return one line per element, "(gggg,eeee) VR [values]", items indented with '>' */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendTo(sb, "");
		return sb.toString();
	}

	private void appendTo(StringBuilder sb, String prefix) {
		for (Map.Entry<Integer, Element> e : elements.entrySet()) {
			Element el = e.getValue();
			sb.append(prefix).append(tagString(e.getKey())).append(' ').append(el.vr).append(' ');
			if (el.value instanceof Sequence) {
				Sequence seq = (Sequence) el.value;
				sb.append(seq.size()).append(" item(s)\n");
				for (Attributes item : seq) {
					item.appendTo(sb, prefix + ">");
				}
			} else if (el.value instanceof Fragments) {
				sb.append(((Fragments) el.value).size()).append(" fragment(s)\n");
			} else {
				byte[] coded = encode(el.vr, el.value, charset());
				String text = coded.length > 256 ? "" : String.join("\\", decodeStrings(el.vr, el.value, charset()));
				sb.append('#').append(coded.length).append(" [").append(text.length() > 64 ? text.substring(0, 64) + "..." : text).append("]\n");
			}
		}
	}

	/** @return "(gggg,eeee)" */
	public static String tagString(int tag) {
		return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
	}

	private Object put(int tag, VR vr, Object value) {
		Element old = elements.put(tag, new Element(vr, value));
		return old == null ? null : old.value;
	}

	/** Character set named by Specific Character Set here or in an enclosing data set; Latin-1 keeps unnamed bytes as they are. */
	private Charset charset() {
		// Only one listed term's character set is used and ISO 2022 escape sequences are not
		// followed, unlike dcm4che3, which switches character sets at escape sequences within a
		// value.
		for (Attributes a = this; a != null; a = a.parent) {
			String[] names = a.getStringsNoCharset(Tag.SpecificCharacterSet);
			if (names != null) {
				for (String name : names) {
					Charset cs = charsetOf(name);
					if (cs != null) {
						return cs;
					}
				}
				break;
			}
		}
		return StandardCharsets.ISO_8859_1;
	}

	private String[] getStringsNoCharset(int tag) {
		Element el = elements.get(tag);
		return el == null || el.value instanceof List ? null : decodeStrings(el.vr, el.value, StandardCharsets.US_ASCII);
	}

	private static Charset charsetOf(String term) {
		switch (term.trim()) {
		case "ISO_IR 192":
			return StandardCharsets.UTF_8;
		case "ISO_IR 100":
		case "ISO 2022 IR 100":
			return StandardCharsets.ISO_8859_1;
		case "ISO_IR 101":
		case "ISO 2022 IR 101":
			return Charset.forName("ISO-8859-2");
		case "ISO_IR 109":
		case "ISO 2022 IR 109":
			return Charset.forName("ISO-8859-3");
		case "ISO_IR 110":
		case "ISO 2022 IR 110":
			return Charset.forName("ISO-8859-4");
		case "ISO_IR 144":
		case "ISO 2022 IR 144":
			return Charset.forName("ISO-8859-5");
		case "ISO_IR 127":
		case "ISO 2022 IR 127":
			return Charset.forName("ISO-8859-6");
		case "ISO_IR 126":
		case "ISO 2022 IR 126":
			return Charset.forName("ISO-8859-7");
		case "ISO_IR 138":
		case "ISO 2022 IR 138":
			return Charset.forName("ISO-8859-8");
		case "ISO_IR 148":
		case "ISO 2022 IR 148":
			return Charset.forName("ISO-8859-9");
		case "ISO_IR 166":
		case "ISO 2022 IR 166":
			return Charset.forName("TIS-620");
		case "GB18030":
			return Charset.forName("GB18030");
		case "GBK":
			return Charset.forName("GBK");
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- value conversions

	static byte[] encode(VR vr, Object value, Charset cs) {
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		if (vr.isStringType() || vr == VR.UN) {
			String[] strings = value instanceof String[] ? (String[]) value : toStrings(vr, (int[]) value);
			return String.join("\\", strings).getBytes(vr == VR.UI ? StandardCharsets.US_ASCII : cs);
		}
		int count = value instanceof String[] ? ((String[]) value).length : ((int[]) value).length;
		int unit = Math.max(1, vr.unitSize());
		ByteBuffer buf = ByteBuffer.allocate(count * (vr == VR.AT ? 4 : unit)).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			if (vr == VR.AT) {
				int tag = value instanceof int[] ? ((int[]) value)[i] : (int) Long.parseLong(((String[]) value)[i].trim(), 16);
				buf.putShort((short) (tag >>> 16)).putShort((short) tag);
			} else if (vr.kind == VR.Kind.FLOAT) {
				double d = value instanceof int[] ? ((int[]) value)[i] : Double.parseDouble(((String[]) value)[i].trim());
				if (unit == 4) {
					buf.putFloat((float) d);
				} else {
					buf.putDouble(d);
				}
			} else {
				long l = value instanceof int[] ? ((int[]) value)[i] : Long.parseLong(((String[]) value)[i].trim());
				if (unit == 1) {
					buf.put((byte) l);
				} else if (unit == 2) {
					buf.putShort((short) l);
				} else if (unit == 4) {
					buf.putInt((int) l);
				} else {
					buf.putLong(l);
				}
			}
		}
		return buf.array();
	}

	private static String[] toStrings(VR vr, int[] ints) {
		String[] strings = new String[ints.length];
		for (int i = 0; i < ints.length; i++) {
			strings[i] = vr == VR.AT ? String.format("%08X", ints[i]) : Integer.toString(ints[i]);
		}
		return strings;
	}

	static String[] decodeStrings(VR vr, Object value, Charset cs) {
		if (value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof int[]) {
			return toStrings(vr, (int[]) value);
		}
		byte[] b = (byte[]) value;
		if (vr.isStringType() || vr == VR.UN) {
			int end = b.length;
			while (end > 0 && (b[end - 1] == 0 || b[end - 1] == ' ')) {
				end--;
			}
			if (end == 0) {
				return new String[0];
			}
			String text = new String(b, 0, end, vr == VR.UI ? StandardCharsets.US_ASCII : cs);
			if (vr.kind == VR.Kind.SINGLE_TEXT) {
				return new String[] { text };
			}
			String[] parts = text.split("\\\\", -1);
			for (int i = 0; i < parts.length; i++) {
				parts[i] = parts[i].trim();
			}
			return parts;
		}
		ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int unit = vr == VR.AT ? 4 : Math.max(1, vr.unitSize());
		String[] strings = new String[b.length / unit];
		for (int i = 0; i < strings.length; i++) {
			if (vr == VR.AT) {
				strings[i] = String.format("%04X%04X", buf.getShort() & 0xFFFF, buf.getShort() & 0xFFFF);
			} else if (vr.kind == VR.Kind.FLOAT) {
				strings[i] = unit == 4 ? Float.toString(buf.getFloat()) : Double.toString(buf.getDouble());
			} else {
				strings[i] = Long.toString(readInteger(buf, unit, vr.kind == VR.Kind.SIGNED));
			}
		}
		return strings;
	}

	private static long readInteger(ByteBuffer buf, int unit, boolean signed) {
		switch (unit) {
		case 1:
			return signed ? buf.get() : buf.get() & 0xFF;
		case 2:
			return signed ? buf.getShort() : buf.getShort() & 0xFFFF;
		case 4:
			return signed ? buf.getInt() : buf.getInt() & 0xFFFFFFFFL;
		default:
			return buf.getLong();
		}
	}

	static int[] decodeInts(VR vr, Object value, Charset cs) {
		if (value instanceof int[]) {
			return (int[]) value;
		}
		if (value instanceof byte[] && !(vr.isStringType() || vr == VR.UN)) {
			byte[] b = (byte[]) value;
			ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			int unit = vr == VR.AT ? 4 : Math.max(1, vr.unitSize());
			int[] ints = new int[b.length / unit];
			for (int i = 0; i < ints.length; i++) {
				if (vr == VR.AT) {
					ints[i] = (buf.getShort() << 16) | (buf.getShort() & 0xFFFF);
				} else if (vr.kind == VR.Kind.FLOAT) {
					ints[i] = (int) (unit == 4 ? buf.getFloat() : buf.getDouble());
				} else {
					ints[i] = (int) readInteger(buf, unit, vr.kind == VR.Kind.SIGNED);
				}
			}
			return ints;
		}
		String[] strings = decodeStrings(vr, value, cs);
		List<Integer> ints = new ArrayList<>();
		for (String s : strings) {
			if (!s.isEmpty()) {
				ints.add(vr == VR.AT ? (int) Long.parseLong(s, 16) : vr == VR.DS ? (int) Double.parseDouble(s) : Integer.parseInt(s));
			}
		}
		return ints.stream().mapToInt(Integer::intValue).toArray();
	}

	private static String uuidToDecimal(UUID uuid) {
		byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		return new BigInteger(1, b).toString();
	}
}

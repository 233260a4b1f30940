/*
 * Converts drawn overlay objects to and from DICOM tag-length-value elements. When writing,
 * buildStructContourItem turns a completed object's points into patient coordinates and assembles
 * a contour item. The first element of that item is the referenced-image sequence built by
 * buildStructContourImageSequence. When reading, initStructFromHeader and initCurvesFromHeader
 * choose the concrete object type from the header, bind it to a dicomImage of the study, then add
 * the decoded points, complete the object and disable it. The object field is shared: a
 * constructor or an init method sets it, and getComplexObject reads it back cast to ComplexObject.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.VoxelPosition3D;

public class DicomObjectSerializer {
	Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);
	private SerializableComplexObject object = null;

	/**
	 * Curve value representation codes accepted by initCurvePoints; any other code makes it throw.
	 */
	private static final int UNSIGN_SHORT_REPR = 0, FLOAT_DOUB_REPR = 3, SIGN_LONG_REPR = 4;

	public DicomObjectSerializer() {
	}

	public DicomObjectSerializer(SerializableComplexObject drawing) {
		object = drawing;
	}

	/**
	 * Casts the held object; returns null if no object was given or created yet, and throws
	 * ClassCastException if the object is not a ComplexObject.
	 */
	public ComplexObject getComplexObject() {
		return (ComplexObject) object;
	}

	public Vector<dicomTLV> buildStructContourItem() {
		// An incomplete object yields null rather than a partial item.
		if (!getComplexObject().isComplete()) {
			return null;
		}
		Vector<dicomTLV> elem = new Vector<dicomTLV>();
		dicomTLV t = buildStructContourImageSequence();
		dicomHeader.addATLV(t, elem);
		t = new dicomTLV();
		// Tags are formed as group times 0x10000 plus element, which puts the group in the high 16
		// bits, e.g. 0x3006 and 0x0042 give 0x30060042. Elements are appended in a fixed order
		// after the image sequence.
		t.createFromString(0x3006 * 0x10000 + 0x0042, object.getTypeOfDataStruct());
		t.makeItEven();
		dicomHeader.addATLV(t, elem);
		t = new dicomTLV();
		List<BasicObjectPoint> points = object.getPoints();
		// The point count is written as a decimal string, e.g. "4".
		t.createFromString(0x3006 * 0x10000 + 0x0046, String.valueOf(points.size()));
		t.makeItEven();
		dicomHeader.addATLV(t, elem);
		t = new dicomTLV();
		StringBuilder sb = new StringBuilder();
		for (BasicObjectPoint bop : points) {
			ImagePoint ip = bop.getParams().getImagePoint();
			// Each point is mapped from its image position to patient coordinates through the
			// image it was drawn on, which may differ from point to point.
			PatientPosition3D patientPosition3D = bop.getDicomImage().computePatientPosition(ip);

			double x = patientPosition3D.getX();
			double y = patientPosition3D.getY();
			double z = patientPosition3D.getZ();

			// X and y are rounded to two decimals: 12.345 becomes Math.round(1234.5) = 1235, then
			// 12.35. Z is appended unrounded as a double.
			float coord = (float) ((int) Math.round(x * 100)) / 100;
			// A backslash separates every value, but none leads the string, so two points give
			// x1\y1\z1\x2\y2\z2.
			if (sb.length() > 0) {
				sb.append("\\");
			}
			sb.append(String.valueOf(coord));
			sb.append("\\");
			coord = (float) ((int) Math.round(y * 100)) / 100;
			sb.append(String.valueOf(coord));
			sb.append("\\");
			sb.append(z);
		}
		t.createFromString(0x3006 * 0x10000 + 0x0050, sb.toString());
		t.makeItEven();
		dicomHeader.addATLV(t, elem);
		t = new dicomTLV();
		// The contour number comes from the object's overlay parameters.
		t.createFromString(0x3006 * 0x10000 + 0x0048,
				String.valueOf(getComplexObject().getObjectOverlayParams().getNumber()));
		t.makeItEven();
		dicomHeader.addATLV(t, elem);
		return elem;
	}

	public dicomTLV buildStructContourImageSequence() {
		// The sequence element has an empty value; its content is the single item stored in
		// relatedTLV.
		dicomTLV res = new dicomTLV(0x3006 * 0x10000 + 0x0016, new byte[] {});
		res.relatedTLV = new Vector<Vector<dicomTLV>>();
		Vector<dicomTLV> elem = new Vector<dicomTLV>();
		// The image header must contain this element, because a null lookup makes imt.getString()
		// throw; its string is copied into the new item under another tag.
		dicomTLV t = getComplexObject().getDicomImage().getDicomHeader().getTLV(0x0008 * 0x10000 + 0x0016);
		dicomTLV imt = t;
		t = new dicomTLV();
		t.createFromString(0x0008 * 0x10000 + 0x1150, imt.getString());
		t.trailWithNull();
		dicomHeader.addATLV(t, elem);
		String im = getComplexObject().getDicomImage().getUID();
		t = new dicomTLV();
		t.createFromString(0x0008 * 0x10000 + 0x1155, im);
		t.trailWithNull();
		dicomHeader.addATLV(t, elem);
		res.relatedTLV.add(elem);
		return res;
	}

	public boolean initStructFromHeader(String type, List<dicomTLV> objData, MultiSliceObject msobj) {

		// The object field is replaced before any other check, so it holds the new, empty object
		// even when this method later returns false. An unknown type leaves the field untouched
		// and returns false.
		switch (type) {
		case "POINT":
			object = new ComplexObjectPoint();
			break;
		case "OPEN_PLANAR":
			object = new ComplexObjectPolylineCurve(false);
			break;
		case "CLOSED_PLANAR":
			object = new ComplexObjectPolylineCurve(true);
			break;
		default:
			return false;
		}

		boolean imagePresent = true;

		try {
			// The contour must reference an image sequence; without one, nothing is read.
			dicomTLV tlv = dicomTLV.findATLVInSequenceItem(0x3006 * 0x10000 + 0x0016, (Vector) objData); // image
																											// sequence
																											// item
			if (tlv == null) {
				return false;
			}
			boolean initFromCoordinatesWorked = true;
			// Only group 0x3006 entries are examined. A data entry decides the result and ends the
			// method when its points cannot be placed. A number entry is applied only if it comes
			// before such a failure. With no data entry, true is returned and no points are added.
			for (dicomTLV anObjData : objData) {
				tlv = anObjData;
				if (tlv.getGroup() == 0x3006) {

					if (tlv.getSubGroup() == dicomTLV.getTagSubGroup((0x3006 * 0x10000 + 0x0050))) { // contour data points
						imagePresent = initStructPoints(LayerUtilities.decodeString(tlv.getString(), LayerUtilities.TYPE_FLOAT), msobj);
						if (!imagePresent) {
							initFromCoordinatesWorked = false;
							return imagePresent;
						}
					} else if (tlv.getSubGroup() == dicomTLV.getTagSubGroup((0x3006 * 0x10000 + 0x0048))) { // contour
																											// number
						getComplexObject().setNumber(tlv.getInt());
					}
				}
			}
			return imagePresent;
		} catch (Throwable e) {
			LOGGER.error("ObjectOverlay.initFromHeader exception: " + e, e);
			imagePresent = false;
		}
		return imagePresent;
	}

	/**
	 * Converts each x,y pair, read as millimetres, to pixels of the object's current image and
	 * ignores z. A count not divisible by three adds nothing, and errors are printed and
	 * swallowed.
	 */
	private void initStructPoints(Vector points) {
		if (points == null) {
			return;
		}
		if (points.size() % 3 != 0) {
			return;
		}
		try {
			for (int i = 0; i < points.size(); i += 3) {
				float x = (Float) points.elementAt(i);
				float y = (Float) points.elementAt(i + 1);
				ImagePoint pixels = getComplexObject().getDicomImage()
						.convertMmToPixels(new SpacePosition2D(x, y));
				object.addBasicObjects(pixels);
			}
			object.onComplete();
			object.getComplexObject().setEnabled(false);
		} catch (Throwable e) {
			System.out.println("ObjectOverlay.setSliceObjectPoints: " + e.getMessage());
		}
	}

	/**
	 * 
	 * @param points
	 * @param msobj
	 * @return boolean : true if the object is applied to an image, false it is out of view
	 */
	private boolean initStructPoints(Vector points, MultiSliceObject msobj) {
		if (points == null) {
			return false;
		}
		// Points come as flat x,y,z triples, so a count that is not a multiple of three is
		// rejected. An empty vector passes this check, and elementAt(0) then throws out of this
		// method.
		if (points.size() % 3 != 0) {
			return false;
		}
		float x = (Float) points.elementAt(0);
		float y = (Float) points.elementAt(1);
		float z = (Float) points.elementAt(2);
		// Only the first point chooses the target image: the study image closest to it in patient
		// space. All later points are projected onto that same image.
		PatientPosition3D patientPosition3D = new PatientPosition3D(x, y, z);
		
		StudyLayerObjects sl = msobj.getStudyLayer();
		if (sl == null) {
			return false;
		}
		dicomStudy ds = sl.getStudyLayerList().getDicomStudy();
		if (ds == null) {
			return false;
		}
		dicomImage di = ds.getClosestDicomImage(patientPosition3D);
		if (di == null) {
			LOGGER.error(
					"Cannot find images to which the STRUCT ({} - {}) points, position of the first point {}, frame of reference UID {}", msobj.getName(),
					msobj.getNumber(), patientPosition3D, ds.getRefFrameInstanceUID());
			return false;
		}
		// The object is bound to the image and disabled before any point is added, so if a later
		// point fails, it stays bound with only the points added so far.
		getComplexObject().setReference(new ObjectReferences(di), msobj);
		getComplexObject().setEnabled(false);
		int i = 0;
		try {
			for (; i < points.size(); i += 3) {
				x = (Float) points.elementAt(i);
				y = (Float) points.elementAt(i + 1);
				z = (Float) points.elementAt(i + 2);
				// Each triple becomes a voxel position of the chosen image, kept in full,
				// including its z index.
				VoxelPosition3D voxelPosition3D = di.computeImageVoxelPosition(new PatientPosition3D(x, y, z));
				ImagePoint imgPoint = new ImagePoint().newPoint(voxelPosition3D.getX(),voxelPosition3D.getY(),voxelPosition3D.getZ());				
				object.addBasicObjects(imgPoint);
			}
			object.onComplete();
			object.getComplexObject().setEnabled(false);
			return true;
		} catch (Throwable e) {
			LOGGER.error("ObjectOverlay.setSliceObjectPoints: " + e.getMessage(),e);
			return false;
		}
	}

	public void initCurvesFromHeader(dicomImage di, MultiSliceObject msobj, List<dicomTLV> curveData) throws Exception {
		if (di == null) {
			return;
		}
		// A missing mandatory element removes the currently held object and returns without
		// throwing, while a wrong value throws instead. The dimension count must be exactly 2.
		dicomTLV t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x5000 * 0x10000 + 0x0005),
				(Vector) curveData);
		if (t == null) {
			getComplexObject().removeMe();
			return;
		}
		int temp = t.getShort();
		if (temp != 2) {
			throw new Exception("ObjectCurve.fillDataFromHeader: Number of curve dimensions is " + temp);
		}
		t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x5000 * 0x10000 + 0x0010), (Vector) curveData);
		if (t == null) {
			getComplexObject().removeMe();
			return;
		}
		temp = t.getShort();
		t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x5000 * 0x10000 + 0x0020), (Vector) curveData);
		// Curve type: an absent element or ROI gives a closed polyline and POLY an open one,
		// compared after trimming; anything else throws. The new object replaces the field, so
		// later removeMe calls act on it.
		if (t == null) {
			object = new ComplexObjectPolylineCurve(true);
		} else {

			String curveType = t.getString();
			if ("ROI".equals(curveType.trim())) {
				object = new ComplexObjectPolylineCurve(true);
			} else if ("POLY".equals(curveType.trim())) {
				object = new ComplexObjectPolylineCurve(false);
			} else {
				throw new Exception("ObjectCurve.fillDataFromHeader: Type of curve is " + curveType);
			}
		}
		getComplexObject().setReference(new ObjectReferences(di), msobj);
		getComplexObject().setEnabled(false);

		// The name element is optional and, when present, renames the owning multi-slice object.
		t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x5000 * 0x10000 + 0x0022), (Vector) curveData);
		if (t != null) {
			getComplexObject().getMultiSliceObject().setName(t.getString());
		}

		t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x5000 * 0x10000 + 0x0103), (Vector) curveData);
		if (t == null) {
			getComplexObject().removeMe();
			return;
		}
		// This value selects how initCurvePoints decodes the raw data bytes.
		int valueRepr = t.getShort();
		t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x5000 * 0x10000 + 0x3000), (Vector) curveData);
		if (t == null) {
			getComplexObject().removeMe();
			return;
		}
		initCurvePoints(t.getValue(), valueRepr);
	}

	private void initCurvePoints(byte[] curveData, int valueRepr) throws Exception {

		// Each point takes 16 bytes, two 8-byte values in little-endian order: every byte's bits
		// are prepended, so the first byte ends up lowest. E.g. bytes 00 00 00 00 00 00 F0 3F give
		// 0x3FF0000000000000, which is 1.0. A length that is not a whole number of points makes
		// the reads run past the array and throw.
		if (valueRepr == FLOAT_DOUB_REPR) {
			int offset = 0;
			for (int j = 0; j < curveData.length; j += 16) {
				Double[] curvePoint = new Double[2];

				for (int k = 0; k < 2; ++k) {
					StringBuilder bits = new StringBuilder(64);
					for (int l = 0; l < 8; ++l) {
						StringBuilder byteBits = new StringBuilder(Integer.toBinaryString(curveData[offset] & 0xff));
						while (byteBits.length() < 8) {
							byteBits.insert(0, "0");
						}
						bits.insert(0, byteBits.toString());
						offset++;
					}
					curvePoint[k] = Double.longBitsToDouble(Long.parseUnsignedLong(bits.toString(), 2));
				}
				object.addBasicObjects(
						new ImagePoint(curvePoint[0].doubleValue(), curvePoint[1].doubleValue()));
			}
		} else if (valueRepr == SIGN_LONG_REPR) {
			// Same 16-byte little-endian layout, read as two signed 64-bit integers.
			int offset = 0;
			for (int j = 0; j < curveData.length; j += 16) {
				Long[] curvePoint = new Long[2];

				for (int k = 0; k < 2; ++k) {
					StringBuilder bits = new StringBuilder(64);
					for (int l = 0; l < 8; ++l) {
						StringBuilder byteBits = new StringBuilder(Integer.toBinaryString(curveData[offset] & 0xff));
						while (byteBits.length() < 8) {
							byteBits.insert(0, "0");
						}
						bits.insert(0, byteBits.toString());
						offset++;
					}
					// Long.parseUnsignedLong in base 2 keeps the 64-bit pattern, so a set top bit
					// gives a negative signed value.
					curvePoint[k] = Long.parseUnsignedLong(bits.toString(), 2);
				}
				object.addBasicObjects(new ImagePoint(curvePoint[0].longValue(), curvePoint[1].longValue()));
			}
		} else {
			// Codes other than the three known ones throw; only code 0 reaches the unsigned-short
			// layout.
			if (valueRepr != UNSIGN_SHORT_REPR) {
				throw new Exception("ObjectCurve.fillPoints: value representation is " + valueRepr);
			}
			int offset = 0;
			for (int j = 0; j < curveData.length; j += 4) {
				Integer[] curvePoint = new Integer[2];

				for (int k = 0; k < 2; ++k) {
					// Unsigned shorts are combined with the first byte as the low byte, e.g.
					// bytes 0x01 0x02 give 513; four bytes per point.
					int low = curveData[(offset++)] & 0xFF;
					int high = curveData[(offset++)] & 0xFF;
					int value = low | high << 8;
					curvePoint[k] = Integer.valueOf(value);
				}
				float x = curvePoint[0].floatValue();
				float y = curvePoint[1].floatValue();
				object.addBasicObjects(new ImagePoint(x, y));
			}
		}
		// All three layouts end the same way: the object is completed, then disabled.
		object.onComplete();
		object.getComplexObject().setEnabled(false);
	}

	/**
	 * returns true if the object should be created on this image, otherwise false
	 * 
	 * @param tlvIn
	 * @param msobj
	 * @return
	 */
	private boolean initStructImageFromHeader(dicomTLV tlvIn, MultiSliceObject msobj) {
		// Looks for the study image whose own instance UID matches the one referenced in the first
		// item of the sequence, comparing trimmed strings. A missing study, item or match gives
		// false, and errors are logged and also give false.
		if ((tlvIn == null) || (msobj == null)) {
			return false;
		}
		StudyLayerObjects sl = msobj.getStudyLayer();
		if (sl == null) {
			return false;
		}
		dicomStudy ds = sl.getStudyLayerList().getDicomStudy();
		if (ds == null) {
			return false;
		}
		try {
			Vector tempRel = tlvIn.getRelatedTLV();
			String uid = null;
			dicomTLV tlv = dicomTLV.findATLVInSequenceItem(0x0008 * 0x10000 + 0x1155, (Vector) tempRel.elementAt(0)); // Referenced
																														// SOP
																														// Instance
																														// UID
			if (tlv == null) {
				return false;
			}
			uid = tlv.getString().trim();
			// Images are scanned in order, and the first match wins.
			for (int i = 0; i < ds.data.size(); i++) {
				dicomImage di = ds.data.get(i);
				tlv = di.getDicomHeader().getTLV(0x0008 * 0x10000 + 0x0018); // SOP Instance UID
				if (uid.equals(tlv.getString().trim())) {
					getComplexObject().setReference(new ObjectReferences(di), msobj);
					getComplexObject().setEnabled(false);
					return true;
				}
			}
		} catch (Throwable e) {
			LOGGER.error("ObjectOverlay.setObjectImageFromHeader: " + e.getMessage(),e);
		}
		return false;
	}
}

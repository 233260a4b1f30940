package lorratec.om.image.layer.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.RTPlan;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.rt.dosesummation.DoseSummationBeam;

/**
 * A dose plane without Referenced RT Plan Sequence restricts no fraction group: the prescribed dose
 * sums every group of the plan.
 */
class DoseSummationTest {

	private static dicomTLV text(int tag, String value) {
		dicomTLV tlv = new dicomTLV();
		tlv.createFromString(tag, value);
		return tlv;
	}

	private static dicomTLV sequence(int tag, Vector<dicomTLV> item) {
		dicomTLV tlv = new dicomTLV();
		tlv.createFromString(tag, "", "SQ");
		tlv.relatedTLV = new Vector<>();
		tlv.relatedTLV.add(item);
		return tlv;
	}

	@Test
	void doseWithoutReferencedPlanSumsEveryFractionGroup() {
		Vector<dicomTLV> beam = new Vector<>();
		beam.add(text(0x300A0084, "1.5")); // Beam Dose
		beam.add(text(0x300C0006, "1")); // Referenced Beam Number
		Vector<dicomTLV> fractionGroup = new Vector<>();
		fractionGroup.add(text(0x300A0071, "1")); // Fraction Group Number
		fractionGroup.add(text(0x300A0078, "2")); // Number of Fractions Planned
		fractionGroup.add(text(0x300A0080, "1")); // Number of Beams
		fractionGroup.add(sequence(0x300C0004, beam)); // Referenced Beam Sequence
		dicomHeader planHeader = new dicomHeader();
		planHeader.addATLV(sequence(0x300A0070, fractionGroup)); // Fraction Group Sequence
		RTPlan plan = new RTPlan(null, "plan");
		plan.setDicomHeader(planHeader);
		StudyLayerDosePlane dosePlane = new StudyLayerDosePlane(null, "dose");
		dosePlane.setDicomHeader(new dicomHeader());

		assertEquals(3f, new DoseSummationBeam(dosePlane, plan).computePrescribedDose(), 1e-6);
	}
}

package com.lorratec.core.measure.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * An ROI drawn in the viewer asks the kind its measure imposes while its values are being set:
 * none is imposed before a value is marked master, the marked one after.
 */
class MeasureDataModelMasterTest {

	@Test
	void roiImposesOnlyTheValueMarkedMaster() {
		MeasureDataModel roi = new MeasureDataModel(false);
		assertEquals(MeasureValueType.GENERIC, roi.getMasterValueType());
		// The last argument marks the value master; false leaves the kind GENERIC.
		roi.addValue("26.0", "", MeasureValueType.ROI_MIN, "", false);
		assertEquals(MeasureValueType.GENERIC, roi.getMasterValueType());
		// This value is marked master, so ROI_MEAN becomes the imposed kind.
		roi.addValue("55.0", "", MeasureValueType.ROI_MEAN, "", true);
		assertEquals(MeasureValueType.ROI_MEAN, roi.getMasterValueType());
	}
}

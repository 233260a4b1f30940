package com.lorratec.action;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The viewer's measure follow-up actions without a browser (tmrhe in the DICOM-dir viewer mode of
 * the EPR link, OPENDICOMFOLDER): not connected, so disabled.
 */
class LoadMeasureTrackerFromViewerWithoutBrowserTest {

	@Test
	void disabledWithoutBrowser() {
		// With a null browser, both the status action and the action group must stay disabled.
		assertFalse(new LoadMeasureTrackerFromViewerStatusAction(null).isActionEnabled());
		assertFalse(new LoadMeasureTrackerFromViewerActionGroup(null).isActionEnabled());
	}
}

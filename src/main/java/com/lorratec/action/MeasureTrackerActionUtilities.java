package com.lorratec.action;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserPatient;

/**
 * Class MeasureTrackerActionUtilities handling util methods
 * 
 */
public class MeasureTrackerActionUtilities {

	/**
	 * Check if at least one of the data models is available for applying Measure
	 * Tracker scenario
	 * 
	 * @param documents
	 *            the documents
	 * @return true, if successful
	 */
	public static boolean checkMeasureTrackerAvailability(List<basicElHeader> documents) {

		// A null or empty list means not available.
		if (CollectionUtils.isEmpty(documents)) {
			return false;
		}

		for (basicElHeader document : documents) {
			// Null entries are skipped, but each header's patient is assumed non-null.
			if (document != null && document.getPatient().isMfuAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieve elements from a browser patient object
	 * 
	 * @param browserPatient
	 *            the browser patient
	 * @return the elements from browser patient object
	 */
	public static List<basicElHeader> getElementsFromBrowserPatient(BrowserPatient browserPatient) {
		// Always returns a list, which is empty for a null patient.
		final List<basicElHeader> elements = new ArrayList<basicElHeader>();
		if (browserPatient != null) {
			for (BrowserElement element : browserPatient.getElements()) {
				// Browser elements without an underlying element are left out.
				if (element != null && element.getElement() != null) {
					elements.add(element.getElement());
				}
			}
		}
		return elements;
	}

	/**
	 * Retrieve server name for a browser patient object
	 * 
	 * @param browserPatient
	 *            the browser patient
	 * @return the server name for browser patient
	 */
	public static String getServerNameForBrowserPatient(BrowserPatient browserPatient) {
		// Null when the patient is null, has no elements, or its first element is empty.
		String serverName = null;
		if (browserPatient != null) {
			final List<BrowserElement> elements = browserPatient.getElements();
			if (!CollectionUtils.isEmpty(elements) && elements.get(0).getElement() != null) {
				// Only the first element decides the server; the other elements are not checked.
				serverName = elements.get(0).getElement().getContainerTms();
			}
		}
		return serverName;
	}
}

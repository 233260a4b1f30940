/*
 * Wraps a DicomSendInfo as a propagation destination so the DICOM store channel can receive it
 * through the common send signature.
 */
package com.lorratec.dicom.propation.destination;

import lorratec.om.image.DicomSendInfo;

public class DestinationDicomSendInfo implements PropagationDestination<DicomSendInfo> {

	private DicomSendInfo destination;

	public DestinationDicomSendInfo(DicomSendInfo destination) {
		this.destination = destination;

	}

	@Override
	public DicomSendInfo getDestination() {
		return destination;
	}

}

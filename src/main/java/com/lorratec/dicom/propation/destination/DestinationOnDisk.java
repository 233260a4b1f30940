/*
 * Wraps a target File as a propagation destination; the disk channel casts the value returned here
 * to File.
 */
package com.lorratec.dicom.propation.destination;

import java.io.File;

public class DestinationOnDisk   implements PropagationDestination<File> {

	private File destination;

	public DestinationOnDisk(File destination) {
		this.destination = destination;
	}

	@Override
	public File getDestination() {
		return destination;
	}


	


}

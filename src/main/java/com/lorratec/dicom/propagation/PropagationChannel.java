package com.lorratec.dicom.propagation;

import com.lorratec.dicom.builders.DicomBuilder;
import com.lorratec.dicom.propation.destination.PropagationDestination;

import java.io.File;

import javax.swing.JFrame;

public abstract class PropagationChannel {

	/**
	 * Shared root for temporary DICOM files, built from the working directory as
	 * "<user.dir>/temp/dicom/". It is resolved once, when the class loads.
	 */
	protected static File rootFolder = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "temp" + System.getProperty("file.separator") + "dicom" + System.getProperty("file.separator"));

	/**
	 * Permet de stocker le dicombuilder dans une destination précise
	 * @param dicombuilder
	 * @param destination
	 * @param parent
	 */
	public abstract boolean send(DicomBuilder dicombuilder, PropagationDestination destination, JFrame parent);
	
}

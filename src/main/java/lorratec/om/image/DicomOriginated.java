package lorratec.om.image;

import java.util.List;

import lorratec.db.ElMM;

/**
 * Hook to DICOM originated elements
 */
public interface DicomOriginated<ELEMENT_TYPE extends DicomInstance>
	extends DemographicElement {
	/**
	 * returns the list of DicomInstance contained in M/S/I hierachy
	 */
	public List<ELEMENT_TYPE> getData();

	/**
	 * returns : # slices based on measured data
	 */
	public short getNbSlices();
	
	/**
	 * Sets the number of slices
	 */
	public boolean setNbSlices(int i);

	public String getModality();
	
	public void setModality(String modality);

	public DicomCompressor getCompressor();
	
	/**
	 * Called after insertion in DicomQueue to signal that the StudylView can be 
	 * safely built
	 */
	public void finish();

	/** 
	 * @return ElMM
	 */
	public ElMM getElMM();
	
	/**
	 * Adds a recipient of Dicom spy processes (getters on the Dicom structures).
	 */
	public void addDicomStudySpy(dicomStudySpy dss);
	public void removeDicomStudySpy(dicomStudySpy dss);
	/**
	 * Signals that the Dicom study spies are stopped
	 */
	public void dicomStudySpiesStopped();
	/**
	 * checks integrity
	 */
	public boolean isCorrupted();

	public void createDicomNumbersAndUids(String dicomRoot);
	
	/**
	 * Used by the saver as the fallback series UID when no forced one is given; may be null.
	 */
	public String getSeriesInstanceUID();

	public String getStudyInstanceUID();

	/**
	 * puts the slice in the frame
	 * @return true if successfully added
	 */
	boolean addThisSliceToStudy(DicomInstance inst, int dicomNumbersNumber);

	boolean addThisSliceToStudy(DicomInstance inst, int abscissa, boolean b);

	public DicomInstance getInstanceAt(int intValue);
	public void fillBlankPicture();

	InstanceDisplayLayout getInstanceDisplayLayout(DicomInstance inst);

	/**
	 * Clears the instantiated version
	 * 
	 * @return true if deleted
	 */
	boolean clearInstantiateVersion();
	
	/**
	 * @return the original number of files to be imported.
	 */
	public int getOriginalNbFiles();

	/**
	 * Save the original number of files to be imported.
	 * @param originalNbFiles
	 */
	public void setOriginalNbFiles(int originalNbFiles);

	public String getStatus();

	public void setStatus(String status);


}

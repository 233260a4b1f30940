/*
 * Contract for an element's header: its identity and descriptive text, its patient and owning
 * DocMM, image and size details, and a settable URL and instantiation flag.
 */
package lorratec.db;

import lorratec.dicom.PhotometricInterpretation;

/**
 * Header of an element
 *
 */
public interface ElHeader
{

	public PhotometricInterpretation getPhotometricInterpretation();

	public void setInstantiated(boolean b);

	public Patient getPatient();
	
	public long getFinalBlobSize();

	public long getDicomHeaderSize();
	
	public String getId();

	public String getName();

	public String getDescription();

	public String getExamType();

	public DocMM getDmRef();
	
	public byte getCompressionVersion();


	public String getUrl();

	public void setUrl(String url);

}

/*
 * Assembles a DICOM object in memory: buildDicom first creates new series and SOP instance UIDs,
 * then fills the file meta attributes, writes the standard dataset modules, lets the subclass add
 * its own fields through buildSpecificDicomFields, and finally stores the pixel bytes. Most header
 * values are copied as raw bytes from the header of the first image of the study given to
 * setDicomStudy. Subclasses supply the SOP class, the modality, the specific fields and the pixel
 * source. setDicomStudy and setPixelDataAcquisitor must both be called before buildDicom, or the
 * steps that read the header, study or pixel source fail with a NullPointerException.
 */
package com.lorratec.dicom.builders;

import com.lorratec.dicom.acquisitors.PixelDataAcquisitor;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Calendar;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;

public abstract class DicomBuilder {

	/**
	 * These escape codes colour the debug log blocks: a purple heading, yellow values, and a reset
	 * at the end so that later terminal output keeps its normal colour.
	 */
	public static final String ANSI_RESET 	= "\u001B[0m";
	public static final String ANSI_PURPLE 	= "\u001B[35m";
	public static final String ANSI_CYAN 	= "\u001B[36m";
	public static final String ANSI_YELLOW 	= "\u001B[33m";

	/**
	 * The logger
	 */
	private final static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM);

	/**
	 * Attributes part of the 'fileMeta' informations
	 */
	private Attributes fileMetaInformations;

	/**
	 * Attributes of the dataset
	 */
	private Attributes dataset ;

	/** Source of the image pixel data */
	private PixelDataAcquisitor dataAcquisitor;

	/**
	 * Set by setDicomStudy; buildGeneralImageModule reads its compression type to choose the
	 * LossyImageCompression value.
	 */
	protected dicomStudy currentDicomStudy;
	
	/**
	 * Header of image 0 of the current study; every getTVLFromBuilderParam and
	 * getIntFromBuilderParam call reads from it.
	 */
	protected dicomHeader dicomHeader;

	/**
	 * Filled by generateNewInstancesUID at the start of buildDicom; calling a module method before
	 * that leaves it null, and buildGeneralSeriesModule then throws on getBytes().
	 */
	protected String newSeriesInstanceUID;
	
	/**
	 * Shared by the file meta (MediaStorageSOPInstanceUID) and the dataset (SOPInstanceUID), so
	 * both carry the same value within one build.
	 */
	protected String newSOPInstanceUID;

	// Current date and time, split on the space
	private static String[] currentDate ;

	// Computed once, when the class is loaded
	static {
		// The timestamp is taken once, when the class is loaded, so every object built in the same
		// JVM gets the same study and creation date and time; index 0 of the split is the date
		// part and index 1 the time part.
		Calendar cal = new Calendar.Builder().build();
		cal.setTimeInMillis(System.currentTimeMillis()); 
		currentDate = DateUtilities.formatDateAndHours(cal, false).split(" ");
	}
	
	public DicomBuilder() { 
		// Initial capacity of six matches the six meta elements written in
		// generateFileMetaInformations.
		setFileMetaInformations( new Attributes(6) );

		setDataset( new Attributes() ) ;  
	}

	public void buildDicom() {
  
		if (LOGGER.isDebugEnabled())           LOGGER.debug("Starting building of Dicom File .... ");
 
		// UIDs must exist before the meta and dataset steps, which both read them.
		generateNewInstancesUID();
 
		generateFileMetaInformations();
   
		generateDataSet(); 
		
		// Runs after the common modules, so a subclass can add tags or overwrite any value they
		// wrote, since setting a tag again replaces it.
		buildSpecificDicomFields(); 
 
		// Pixel data comes last and is taken from the acquisitor at this moment, so any input
		// given through setDataInput must be set before buildDicom.
		writePixelsData();
 
		if (LOGGER.isDebugEnabled()) 	LOGGER.debug("Building done.");
	}

	/**
	 * Construct the file MetaInformations
	 */
	private void generateFileMetaInformations() { 

		// The two bytes 0x00 0x01 are the value the DICOM standard defines for the File Meta
		// Information Version.
		getFileMetaInformations().setBytes( Tag.FileMetaInformationVersion,                  VR.OB , new byte[]{ 0, 1 });
		// The same subclass value is written again as SOPClassUID in buildSOPCommonModule, which
		// keeps the meta header and the dataset in agreement.
		getFileMetaInformations().setString( Tag.MediaStorageSOPClassUID,                    VR.UI , getMediaStorageSOPClassUID());
		getFileMetaInformations().setString( Tag.MediaStorageSOPInstanceUID,                 VR.UI , newSOPInstanceUID);
		// Goes through the public getter, so a subclass that overrides getTransferSyntax changes
		// the declared syntax here.
		getFileMetaInformations().setString( Tag.TransferSyntaxUID,                          VR.UI , getTransferSyntax());
		getFileMetaInformations().setString( Tag.ImplementationClassUID,                     VR.UI , DicomUtilities.getImplementationClassUid()); 		 
		getFileMetaInformations().setString( Tag.ImplementationVersionName,                  VR.SH , DicomUtilities.getImplementationVersionName()); 		 
		
		if (LOGGER.isDebugEnabled()) LOGGER.debug (ANSI_PURPLE +"\nFile MetaInformations : "+ANSI_YELLOW+"\n"					
				+"\tFileMetaInformationVersion ({})\n"
				+"\tMediaStorageSOPClassUID ({})\n"
				+"\tMediaStorageSOPInstanceUID  ({})\n"
				+"\tTransferSyntaxUID  ({})\n"
				+"\tImplementationClassUID ({})\n"
				+"\tImplementationVersionName ({})\n"
				+ANSI_RESET,  
				getFileMetaInformations().getString (Tag.FileMetaInformationVersion),
				getFileMetaInformations().getString (Tag.MediaStorageSOPClassUID),
				getFileMetaInformations().getString (Tag.MediaStorageSOPInstanceUID),
				getFileMetaInformations().getString (Tag.TransferSyntaxUID),
				getFileMetaInformations().getString (Tag.ImplementationClassUID),
				getFileMetaInformations().getString (Tag.ImplementationVersionName)) ;
	} 
	
	private void writePixelsData() {   

		// Whatever byte value the acquisitor returns is stored as OB without any check against
		// Rows, Columns or BitsAllocated.
		getDataset().setValue( Tag.PixelData,      VR.OB  ,dataAcquisitor.fetchPixelDataFromAcquisitor());    
	}

	/** 
	 * @param data input passed to the pixel data acquisitor
	 */
	public void setDataInput(Object data) {
		// Any exception, including the NullPointerException raised when no acquisitor is set, is
		// only logged; the caller is not told, and a later buildDicom still runs and writes
		// whatever the acquisitor returns.
		try {
			dataAcquisitor.setInputOfAcquisitor(data);
		} catch (Exception e) {
			LOGGER.error("something serious happends when trying to set Input Of Acquisitor ",e);
		} 
	}

	/**
	 * Generate a new Dataset descriing the dicom header parameters to write
	 */
	public void generateDataSet() {

		// Each module reads UIDs created by generateNewInstancesUID; when this method is called on
		// its own instead of through buildDicom, those UIDs are null or left over from an earlier
		// build.
		buildPatientModule();

		buildGeneralStudyModule();

		buildGeneralSeriesModule();

		buildEnhancedGeneralEquipmentModule();

		buildGeneralImageModule();

		buildImagePixelModule();

		buildSOPCommonModule(); 
	}

	public void buildPatientModule() {
		
		// Header values are converted with String.getBytes(), which uses the platform default
		// charset, and are stored as raw bytes, so SpecificCharacterSet does not affect how they
		// are encoded.
		getDataset().setBytes( Tag.PatientName,                              VR.PN , getTVLFromBuilderParam(Tag.PatientName));
		getDataset().setBytes( Tag.PatientID,                                VR.LO , getTVLFromBuilderParam(Tag.PatientID));
		getDataset().setBytes( Tag.PatientBirthDate,                         VR.DA , getTVLFromBuilderParam(Tag.PatientBirthDate)); // Date of birth
		getDataset().setBytes( Tag.PatientSex,                               VR.CS , getTVLFromBuilderParam(Tag.PatientSex));
		 
		if (LOGGER.isDebugEnabled()) LOGGER.debug(ANSI_PURPLE +"\nPatient module :"+ANSI_YELLOW+" \n"					
				+"\tPatientName ({})\n"
				+"\tPatientID ({})\n"
				+"\tPatientBirthDate  ({})\n"
				+"\tPatientSex  ({})\n"
				+ANSI_RESET,  
				getDataset().getString( Tag.PatientName),
				getDataset().getString( Tag.PatientID),
				getDataset().getString( Tag.PatientBirthDate),
				getDataset().getString( Tag.PatientSex) 
				);
 
	}

	public void buildGeneralStudyModule() {
		
		getDataset().setBytes( Tag.StudyInstanceUID,                         VR.UI , getTVLFromBuilderParam(Tag.StudyInstanceUID));
		// Hyphens are removed from the date part so that a form like YYYY-MM-DD becomes the
		// digits-only YYYYMMDD form of the DA type; the time part is stored unchanged.
		getDataset().setString( Tag.StudyDate,                               VR.DA , currentDate[0].replace("-",""));
		getDataset().setString( Tag.StudyTime,                               VR.TM , currentDate[1]);
		getDataset().setBytes( Tag.StudyID,                                  VR.SH , getTVLFromBuilderParam(Tag.StudyID));
		getDataset().setBytes( Tag.AccessionNumber,                          VR.SH , getTVLFromBuilderParam(Tag.AccessionNumber));

		getDataset().setBytes( Tag.ReferringPhysicianName,                   VR.PN , getTVLFromBuilderParam(Tag.ReferringPhysicianName));
	
		if (LOGGER.isDebugEnabled()) LOGGER.debug (ANSI_PURPLE +"\nGeneral Study module :"+ANSI_YELLOW+" \n"					
				+"\tStudyInstanceUID ({})\n"
				+"\tStudyDate ({})\n"
				+"\tStudyTime  ({})\n"
				+"\tStudyID  ({})\n"
				+"\tAccessionNumber  ({})\n"
				+ANSI_RESET,  
				getDataset().getString (Tag.StudyInstanceUID),
				getDataset().getString ( Tag.StudyDate),
				getDataset().getString ( Tag.StudyTime),
				getDataset().getString ( Tag.StudyID),
				getDataset().getString ( Tag.AccessionNumber) 
				) ;
	}
	
	public void buildGeneralSeriesModule() {

		// Global parameters of modality image in Series
		getDataset().setBytes( Tag.Modality,                                 VR.CS ,getModality().getBytes()); // The type of acquisition machine

		getDataset().setBytes( Tag.SeriesInstanceUID,                        VR.UI , newSeriesInstanceUID.getBytes());
		// Every series built here gets the same fixed SeriesNumber, whatever the source study
		// holds.
		getDataset().setInt( Tag.SeriesNumber,                               VR.IS , 66999);

		if (LOGGER.isDebugEnabled()) LOGGER.debug (ANSI_PURPLE +"\nGenerale Serie module :"+ANSI_YELLOW+"\n"					
				+"\tModality ({})\n"
				+"\tSeriesInstanceUID ({})\n"
				+"\tSeriesNumber ({})\n"
				+ANSI_RESET,
				getDataset().getString(Tag.Modality), 
				getDataset().getString (Tag.SeriesInstanceUID), 
				getDataset().getString (Tag.SeriesNumber)) ; 
	}
	
	public void buildEnhancedGeneralEquipmentModule() {
		
		getDataset().setBytes( Tag.Manufacturer,                             VR.LO , getTVLFromBuilderParam(Tag.Manufacturer));
		getDataset().setBytes( Tag.ManufacturerModelName,                    VR.LO , getTVLFromBuilderParam(Tag.ManufacturerModelName));
		getDataset().setBytes( Tag.DeviceSerialNumber,                       VR.LO , getTVLFromBuilderParam(Tag.DeviceSerialNumber));
		// The version comes from the running application, not from the source header, so the
		// equipment module mixes the source device with this software.
		getDataset().setString ( Tag.SoftwareVersions,                       VR.LO , thisLorratecApplication.getVersionNumber());
		
		if (LOGGER.isDebugEnabled()) LOGGER.debug (ANSI_PURPLE +"\nEnhanced General Equipment module :"+ANSI_YELLOW+" \n"					
				+"\tManufacturer ({})\n" 
				+"\tManufacturerModelName ({})\n"
				+"\tDeviceSerialNumber  ({})\n"
				+"\tSoftwareVersions  ({})\n"
				+ANSI_RESET,  
				getDataset().getString( Tag.Manufacturer),
				getDataset().getString( Tag.ManufacturerModelName),
				getDataset().getString( Tag.DeviceSerialNumber),
				getDataset().getString( Tag.SoftwareVersions) 
				); 
	}
	
	public void buildGeneralImageModule() {
		
		// A fixed InstanceNumber, written the same for every built object.
		getDataset().setInt( Tag.InstanceNumber,                                VR.IS , 42);	
		getDataset().setBytes( Tag.ContentDate,                                  VR.DA , getTVLFromBuilderParam(Tag.ContentDate));
		getDataset().setBytes( Tag.ContentTime,                                  VR.TM , getTVLFromBuilderParam(Tag.ContentTime));
		getDataset().setBytes( Tag.ImageType,                                    VR.CS , getTVLFromBuilderParam(Tag.ImageType));
		// Only a compression type of 2 gives "00"; any other value, including 0, gives "01".
		getDataset().setString( Tag.LossyImageCompression,                       VR.CS , currentDicomStudy.getCompressionType() == 2 ? "00" : "01");

		if (LOGGER.isDebugEnabled()) LOGGER.debug (ANSI_PURPLE +"\nGeneral Image module :"+ANSI_YELLOW+" \n"					
				+"\tInstanceNumber ({})\n"  
				+"\tContentDate ({})\n"
				+"\tContentTime  ({})\n"
				+"\tImageType  ({})\n"
				+"\tLossyImageCompression  ({})\n"
				+ANSI_RESET,  
				getDataset().getString( Tag.InstanceNumber),  
				getDataset().getString( Tag.ContentDate),
				getDataset().getString( Tag.ContentTime),
				getDataset().getString( Tag.ImageType),
				getDataset().getString( Tag.LossyImageCompression) 
				); 

	}
	
	public void buildImagePixelModule() {
		
		// Each value is trimmed and parsed, so a header string of " 512 " becomes 512, while an
		// empty or non-numeric value throws NumberFormatException and stops the build.
		getDataset().setInt( Tag.SamplesPerPixel,                            VR.US , getIntFromBuilderParam(Tag.SamplesPerPixel));
		getDataset().setBytes( Tag.PhotometricInterpretation,                VR.CS , getTVLFromBuilderParam(Tag.PhotometricInterpretation));
		getDataset().setInt( Tag.Rows,                                       VR.US , getIntFromBuilderParam(Tag.Rows));

		getDataset().setInt( Tag.Columns,                                    VR.US , getIntFromBuilderParam(Tag.Columns));
		getDataset().setInt( Tag.BitsAllocated,                              VR.US , getIntFromBuilderParam(Tag.BitsAllocated));

		getDataset().setInt( Tag.BitsStored,                                 VR.US , getIntFromBuilderParam(Tag.BitsStored));
		getDataset().setInt( Tag.HighBit,                                    VR.US , getIntFromBuilderParam(Tag.HighBit));
		getDataset().setInt( Tag.PixelRepresentation,                        VR.US , getIntFromBuilderParam(Tag.PixelRepresentation));
		
		if (LOGGER.isDebugEnabled()) LOGGER.debug (ANSI_PURPLE +"\nImage Pixel module :"+ANSI_YELLOW+" \n"					
				+"\tSamplesPerPixel ({})\n"
				+"\tPhotometricInterpretation ({})\n"
				+"\tRows  ({})\n"
				+"\tColumns  ({})\n"
				+"\tBitsAllocated ({})\n"
				+"\tBitsStored ({})\n"
				+"\tHighBit ({})\n"
				+"\tPixelRepresentation ({})\n"
				+ANSI_RESET,  
				getDataset().getString( Tag.SamplesPerPixel),
				getDataset().getString( Tag.PhotometricInterpretation),
				getDataset().getString( Tag.Rows),
				getDataset().getString( Tag.Columns),
				getDataset().getString( Tag.BitsAllocated),
				getDataset().getString( Tag.BitsStored),
				getDataset().getString( Tag.HighBit),
				getDataset().getString( Tag.PixelRepresentation) 
				); 

		// TODO : Tag.PixelSpacing . Quid of that ?
		// TODO : Tag.PlanarConfiguration . Quid of that ?
	}
	
	public void buildSOPCommonModule() {  
		
		// Uses the same subclass SOP class as MediaStorageSOPClassUID in the file meta.
		getDataset().setBytes( Tag.SOPClassUID,                              VR.UI , getMediaStorageSOPClassUID().getBytes());
		getDataset().setBytes( Tag.SOPInstanceUID,                           VR.UI , newSOPInstanceUID.getBytes());

		getDataset().setBytes( Tag.SOPInstanceUID,                           VR.UI , newSOPInstanceUID.getBytes());
		// Copied as given from the source header.
		getDataset().setBytes( Tag.SpecificCharacterSet,                     VR.CS , getTVLFromBuilderParam(Tag.SpecificCharacterSet));

		// Uses the same class-load timestamp as StudyDate and StudyTime, so creation and study
		// date and time are always equal.
		getDataset().setString( Tag.InstanceCreationDate,                    VR.DA , currentDate[0].replace("-",""));
		getDataset().setString( Tag.InstanceCreationTime,                    VR.TM , currentDate[1]);
		
		if (LOGGER.isDebugEnabled()) LOGGER.debug (ANSI_PURPLE +"\nSOP common module :"+ANSI_YELLOW+" \n"					
				+"\tSOPClassUID ({})\n"
				+"\tSOPInstanceUID ({})\n"
				+"\tSpecificCharacterSet  ({})\n"
				+"\tInstanceCreationDate  ({})\n"
				+"\tInstanceCreationTime ({})\n"
				+ANSI_RESET,  
				getDataset().getString( Tag.SOPClassUID),
				getDataset().getString( Tag.SOPInstanceUID),
				getDataset().getString( Tag.SpecificCharacterSet),
				getDataset().getString( Tag.InstanceCreationDate),
				getDataset().getString( Tag.InstanceCreationTime)
				); 
	} 

	/**
	 * Generate the series and SOP instance UIDs of the new instance
	 */
	private void generateNewInstancesUID() { 
		// The series UID is derived from the source StudyInstanceUID and the SOP UID from that
		// series UID with index 0, so the new object stays in the source study and gets a new
		// series.
		newSeriesInstanceUID = DicomUtilities.getNewSeriesInstanceUID(new String(getTVLFromBuilderParam(Tag.StudyInstanceUID))); 
		newSOPInstanceUID = DicomUtilities.getNewObjectInstanceUID(newSeriesInstanceUID, 0 );

		if (LOGGER.isDebugEnabled()) LOGGER.debug("New series instance UID generated : {}"  ,newSeriesInstanceUID );
		if (LOGGER.isDebugEnabled()) LOGGER.debug("New SOP instance UID generated {}" ,newSOPInstanceUID ); 

	} 

	/**
	 * Returns the whole slice list when start and end are both -1, the view subList(start, end)
	 * when 0 < end <= size and start < end, and null otherwise or for a null study; for example
	 * (2, 5) on ten slices gives slices 2, 3 and 4, and (5, 5) gives null. A negative start with
	 * start < end, such as (-1, 3), reaches subList and throws IndexOutOfBoundsException.
	 */
	public static List<dicomImage> getSliceImpactedBySegmentation(int start, int end, DicomOriginated<dicomImage> dicomstudy) {

		if(dicomstudy != null) {
			
			if(start == end && end == -1) {
				return dicomstudy.getData();
			}

			if(start < end && end <= dicomstudy.getData().size()) {
				return dicomstudy.getData().subList(start, end);
			}
		}
		return null;
	}

	/**
	 * Abstract method for specific fields to build
	 */
	abstract void buildSpecificDicomFields();

	/**
	 * Method describing the sop class of the file
	 * @return
	 */
	abstract String getMediaStorageSOPClassUID();

	/**
	 * Method describing the modality of the generated dicom
	 * @return
	 */
	abstract public String getModality();
		
	/**
	 * @param tagNumber
	 * @return tag as String byte
	 */
	public byte[] getTVLFromBuilderParam( int tagNumber ) {
		// Takes the string value of the header element for this tag and returns its bytes in the
		// platform default charset; the header must already be set by setDicomStudy.
		return dicomHeader.getTLV(tagNumber).getValueAsString().getBytes();
	}

	private int getIntFromBuilderParam( int tagNumber ) {
		return Integer.parseInt(dicomHeader.getTLV(tagNumber).getValueAsString().trim());
	}

	/**
	 * Get the current transferSyntax  
	 * @return
	 */
	public String getTransferSyntax() {
		// The default is Explicit VR Little Endian; this value goes into the TransferSyntaxUID
		// meta element.
		return UID.ExplicitVRLittleEndian ;
	}

	public Attributes getFileMetaInformations() {
		return fileMetaInformations;
	}

	public Attributes getDataset() {
		return dataset;
	}

	public PixelDataAcquisitor getDataAcquisitor() {
		return dataAcquisitor;
	}

	/**
	 * @param attributes
	 */
	private void setDataset(Attributes attributes) {
		this.dataset = attributes;
	}

	/**
	 * @param dicomstudyArg
	 */
	public void setDicomStudy(dicomStudy dicomstudyArg) {
		currentDicomStudy = dicomstudyArg;
		// Only image 0 supplies the header, so every header-derived value in the built object
		// comes from the first image of the study.
		dicomHeader = currentDicomStudy.getDicomImage(0).getDicomHeader();
	}

	/**
	 * @param dataAcquisitor
	 */
	protected void setPixelDataAcquisitor(PixelDataAcquisitor dataAcquisitor) {
		// Must be called before buildDicom and before setDataInput, since both use the acquisitor
		// without a null check.
		this.dataAcquisitor = dataAcquisitor;
	}

	/**
	 * @param fileMetaInformations
	 */
	public void setFileMetaInformations(Attributes fileMetaInformations) {
		this.fileMetaInformations = fileMetaInformations;
	}

	@Override
	public String toString() {
		// Calls the subclass getModality and dumps the current dataset, so the output shows
		// whatever modules have been built so far.
		return "\t\t\t\tDicomBuilder for "+getModality() + "\n" + getDataset().toString() ;
	}

} /// End of DicomBuilder

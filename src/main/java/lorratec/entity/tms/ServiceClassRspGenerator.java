package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.TmRequest;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.enums.PacsLoggerSubCategory;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.service.InvalidDicomResultCondition;
import lorratec.service.RemoteMomoWallet;
import lorratec.util.DateUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

/**
 * The <code>ServiceClassRspGenerator</code> is an abstract class that will be used to generate
 * the response to a request (cfind, cget, etc.)
 * Static utilities functions are also included.
 *
 */
public abstract class ServiceClassRspGenerator{

	public static final int STATUS_BUSY =0;
	public static final int STATUS_DONE =1;
	public static final int STATUS_ABORTED =2;

    /**
     * Property to enable the remote DICOM query/retrieve search.
     */
    public static final String QR_REMOTE_SEARCH_ONOFF_PROPERTY_NAME = "dicom.qr.remoteSearch";
    /** Default value for the remote search activation. */
    public static final boolean QR_REMOTE_SEARCH_ONOFF_DEFAULT_VALUE = false ;
    /**
     * Optional property to specify the remote servers where the queries must
     * be sent.
     */
    public static final String QR_REMOTE_SEARCH_FILTER_PROPERTY_NAME = "dicom.qr.remoteSearch.servers";
    /** Default value is null. */
    public static final String QR_REMOTE_SEARCH_FILTER_DEFAULT_VALUE = null ;

	/** Logger used for Qr.*/
	private static final Logger LOGGER_DICOM_QR = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_QR, PacsLoggerSubCategory.PACS_DICOM_QR );


	private int status = STATUS_BUSY;
	String requestFile;

	/**
	 * Creates a new instance of <code>ServiceClassRspGenerator</code>
	 * @param requestFile name of the file containing the original request
	 */
	public ServiceClassRspGenerator(String requestFile) {
		this.requestFile = requestFile;
    initClassUids();
    if (momoWallet == null) {
      momoWallet = new RemoteMomoWallet("admin login");
    }
	}

  private static final Hashtable modalityToClassUID = initClassUids();
  /**
   * Shared by all generators; the constructor creates it lazily, without synchronization.
   */
  static RemoteMomoWallet momoWallet;

  private static Hashtable<String,String> initClassUids()
  {
    Hashtable<String,String> table = new Hashtable<String,String>();

    table.put("CR", "1.2.840.10008.5.1.4.1.1.1"); // CR image
    table.put("CT", "1.2.840.10008.5.1.4.1.1.2"); // CT image
    table.put("MR", "1.2.840.10008.5.1.4.1.1.4"); // MR image
    table.put("NM", "1.2.840.10008.5.1.4.1.1.20"); // NM image
    table.put("US", "1.2.840.10008.5.1.4.1.1.6.1"); // US image
    table.put("OT", "1.2.840.10008.5.1.4.1.1.7"); // Secondary capture
    table.put("PT", "1.2.840.10008.5.1.4.1.1.128"); // PET image

		table.put("XA", "1.2.840.10008.5.1.4.1.1.12.1"); // XA_image
		table.put("RF", "1.2.840.10008.5.1.4.1.1.12.2"); // RF_Fluoroscopy_image
		table.put("RTIMAGE", "1.2.840.10008.5.1.4.1.1.481.1"); // RTImage
		table.put("RTDOSE", "1.2.840.10008.5.1.4.1.1.481.2"); // RTDose
		table.put("RTSTRUCT", "1.2.840.10008.5.1.4.1.1.481.3"); // RTStructureSet
		table.put("RTPLAN", "1.2.840.10008.5.1.4.1.1.481.5"); // RTPlan
		table.put("DX", "1.2.840.10008.5.1.4.1.1.1.1"); // Digital_X-Ray
		table.put("MG", "1.2.840.10008.5.1.4.1.1.1.2"); // Digital Mammography
		table.put("PR", "1.2.840.10008.5.1.4.1.1.11.1"); // PR presentation state
		table.put("SR", "1.2.840.10008.5.1.4.1.1.88.11"); // SR


    return table;
  }


	/**
	 * Returns true for an empty string, so an empty value counts as no criterion.
	 */
	public static boolean isOnlyStars(String value) {
		for (int c = 0; c < value.length();c++) {
			if (value.charAt(c) != '*') {
				return false;
			}
		}
		return true;
	}

	/**
	 * returns a TmRequest to be used to fill the response to a cqfind.
	 * @param requestKeys dicomHeader
	 * @return a TM request
	 */
	protected TmRequest createTMRequest(dicomHeader requestKeys)
	{
	    TmRequest request= new TmRequest();
	    request.setMatchingAny(false);
		// 1000 is the answer cap; it drops to 100 below when no criterion was added.
		request.setMaxNumberOfAnswers(1000);
		List<dicomTLV> tlvs = requestKeys.getTlvs();
		for (int i = 0; i < tlvs.size(); i++)
		{
			dicomTLV t = tlvs.get(i);
			// Empty values and lone "*" wildcards add no criterion.
			if (t.getValue().length == 0 || "*".equals(t.getValue()))
			{
				continue;
			}
			String value = t.getString();
			if (isOnlyStars(value)) {
				continue;
			}
			switch (t.getTag()) {
				case 0x00080008: //(0008,0008) image type
					addCriteriaToTMRequest(request, 27, value);
					break;
				case 0x00080016: //(0008,0016) SOP class UID
					addCriteriaToTMRequest(request, 29, value);
					break;
				case 0x00080018: //(0008,0018) SOP instance UID
					addCriteriaToTMRequest(request, 28, value);
					break;
				case 0x00080020: //(0008,0020) study date
					{
						// The study time is looked for only after the study date in the tag list.
						int j=i+1;
						//search for the study time (0008,0030) to also search in the given time range
						while (j < tlvs.size())
						{
							dicomTLV t2 = tlvs.get(j);
							if (t2.getTag() != 0x00080030)
							{
								j++;
								continue;
							}
							String time = t2.getString();
							if (!time.isEmpty()) {
								 List<String> tokensList= StringUtilities.getTokensList(time, "-", false);
								 if (tokensList.size()==2) { // range
									 // A range from 000000 to 235959, or from 000000 to 000000,
									 // means the whole day, so only the date is used.
									 if ((tokensList.get(0).startsWith("000000") &&
										   tokensList.get(1).startsWith("235959")
											) ||
										   (tokensList.get(0).startsWith("000000") &&
										   tokensList.get(1).startsWith("000000"))
										) {
										// whole day, no time restriction
									} else {
										// Example: date 20200101 with time "0800-1200" becomes
										// "20200101" + formattedHour("0800") + "-20200101" +
										// formattedHour("1200").
										// For a date range, each end receives its own hour.
										int dash = value.indexOf('-');
										String fromDate = dash < 0 ? value : value.substring(0, dash);
										String toDate = dash < 0 ? value : value.substring(dash + 1);
										value = (fromDate.isEmpty() ? "" : fromDate + DateUtilities.formattedHour(tokensList.get(0))) + "-" + (toDate.isEmpty() ? "" : toDate + DateUtilities.formattedHour(tokensList.get(1)));
									}
								 } else {
							    	 value += time;
								 }
							}
							break;
						}
						// Study date and acquisition datetime both map to criterion type 4.
						addDateTimeCriteriaToTMRequest(request, 4, value);
						break;
					}
				case 0x0008002A: //(0008,002A) acquisition datetime
					addDateTimeCriteriaToTMRequest(request, 4, value);
					break;
				case 0x00080050: //(0008,0050) accession number
					addCriteriaToTMRequest(request, 5, value);
					break;
				case 0x00080060: //(0008,0060) modality
					addCriteriaToTMRequest(request, 10, value);
					break;
				case 0x00080061: //(0008,0061) modalities in study
					// Modality and modalities in study both map to criterion type 10.
					addCriteriaToTMRequest(request, 10, value);
					break;
				case 0x00081030: //(0008,1030) study description
					addCriteriaToTMRequest(request, 24, value);
					break;
				case 0x0008103E: //(0008,103E) series description
					addCriteriaToTMRequest(request, 26, value);
					break;
				case 0x00081050: //(0008,1050) performing physician
					addCriteriaToTMRequest(request, 21, value);
					break;
				case 0x00081090: //(0008,1090) manufacturer model name
					addCriteriaToTMRequest(request, 22, value);
					break;
				case 0x00100010: //(0010,0010) patient name
					addCriteriaToTMRequest(request, 1, value);
					break;
				case 0x00100020: //(0010,0020) patient id
					addCriteriaToTMRequest(request, 2, value);
					break;
				case 0x00100030: //(0010,0030) patient birth date
					addDateTimeCriteriaToTMRequest(request, 3, value);
					break;
				case 0x0020000D: //(0020,000D) study instance UID
					addCriteriaToTMRequest(request, 23, value);
					break;
				case 0x0020000E: //(0020,000E) series instance UID
					addCriteriaToTMRequest(request, 25, value);
					break;
				case 0x00200010: //(0020,0010) study id
					addCriteriaToTMRequest(request, 60, value);
					break;
				case 0x00200013: //(0020,0013) instance number
					addCriteriaToTMRequest(request, 30, value);
					break;
				case 0x00321032: //(0032,1032) requesting physician
					addCriteriaToTMRequest(request, 12, value);
					break;
		  		default:
		  			break;
			}
		}
		request.setSortCriterion(1);
		request.setSortDirection(1);

		if (request.getCriterias().isEmpty())
		{
		  LOGGER_DICOM_QR.info("request without criteria. Setting limit to 100 instead of 1000.");
		  request.setMaxNumberOfAnswers(100);
		}

		return request;
	}

	private void addCriteriaToTMRequest(TmRequest request, int type, String value)
	{
        request.addCriteria(type,
							  false, null,
							  value,null);
	}

	private void addDateTimeCriteriaToTMRequest(TmRequest request, int type, String value)
	{
		// A backslash separates several values; each one becomes its own criterion.
		String[] tokens = StringUtilities.getTokens(value, "\\", false);
		for (String token : tokens)
		{
			String[] criteria = getDateTimeCriteriaForTMRequest(token);			
			request.addCriteria(type,
					   false, criteria[0],
					   criteria[1], criteria[2]);
		}
	}
	
	/**
	 * Returns {from, exact, to}; the unused slots stay null. "A-B" gives from and to, "-B" only
	 * to, "A-" only from, and "A" only exact.
	 */
	public static String[] getDateTimeCriteriaForTMRequest(String dateTime)
	{
		// Returning the "-" delimiters as tokens is what tells "A-" apart from "-B".
		String[] keyList = StringUtilities.getTokens(dateTime, "-", true);
		String[] requestCriteria = new String[3];
		
		if (keyList.length==3)
		{
			String from = keyList[0];
			String to = keyList[2];
			requestCriteria[0] = convertDicomDateToDBDate(from);
			requestCriteria[2] = convertDicomDateToDBDate(to);
		}
		else if (keyList.length==2)
		{
			if ("-".equals(keyList[0]))
			{
				String to = keyList[1];
				requestCriteria[2] = convertDicomDateToDBDate(to);
			}
			else if ("-".equals(keyList[1]))
			{
				String from = keyList[0];
				requestCriteria[0] = convertDicomDateToDBDate(from);
			}
		}
		else if (keyList.length==1)
		{
			requestCriteria[1] = convertDicomDateToDBDate(dateTime);
		}

		return requestCriteria;
	}

	private static String convertDicomDateToDBDate(String dicomDate)
	{
		// Needs at least 8 characters. Example: "20200101123045" becomes "2020-01-01 12:30:45*",
		// and "20200101" becomes "2020-01-01*".
		String dbDate = dicomDate.substring(0 ,4)+"-"+dicomDate.substring(4 ,6)+"-"+dicomDate.substring(6 ,8);
		if (dicomDate.length() >= 12)
		{
			dbDate += " "+dicomDate.substring(8 ,10)+":"+dicomDate.substring(10 ,12);
			if (dicomDate.length() >= 14)
			{
				dbDate += ":"+dicomDate.substring(12 ,14);
			}
		}
		// The trailing "*" makes the value a prefix match, so a date alone matches any time that
		// day.
		dbDate +="*";
		return dbDate;
	}

	/**
	 * Gets the results corresponding to requestKeys through a transaction manager search.
	 * If the requestKeys don't fullfill any criteria, only 100 results will be returned.
	 * @param requestKeys dicomHeader
	 * @return the result of a tm request as a List of DocMM
	 * @throws lorratec.entity.tms.ServiceClassRspGenerator.ServiceClassRspException
	 */
	public List<DocMM> performTMRequest(dicomHeader requestKeys)
	    throws ServiceClassRspException
	{

	   // Any failure, including a missing database, is logged and rethrown as a
	   // ServiceClassRspException without the cause.
	   try  {
	      TmRequest request = createTMRequest(requestKeys);

              if ((DBmaintenance.getInstance() == null) || (DBmaintenance.getInstance().getLorratecSQL() == null) ) {
				throw new NoDBconnectionException();
			  }

                        CFindTmsSearch cFindTmsSearch = new CFindTmsSearch(request, thisLorratecApplication.getBooleanProperty(QR_REMOTE_SEARCH_ONOFF_PROPERTY_NAME, QR_REMOTE_SEARCH_ONOFF_DEFAULT_VALUE),
                            momoWallet);
                        cFindTmsSearch.setRemoteServersFilter(thisLorratecApplication.getProperties(QR_REMOTE_SEARCH_FILTER_PROPERTY_NAME, QR_REMOTE_SEARCH_FILTER_DEFAULT_VALUE));
                        cFindTmsSearch.perform();
                        List<DocMM> res = cFindTmsSearch.getSearchResults();
			for (DocMM docMM : res)
			{
				//replace the 2D elements by dicomStudy copies
				List<basicElHeader> elementsVector = new ArrayList<basicElHeader>(docMM.getElementsVector());
				docMM.removeAllElements();
				for (basicElHeader basicElHeader1 : elementsVector)
				{
					if (basicElHeader1 instanceof El2D)
					{
						dicomStudy study = new dicomStudy();
						study.copyFrom(basicElHeader1);
						docMM.addElement(study);
					}
					else
					{
						docMM.addElement(basicElHeader1);
					}
				}
			}
			// Results judged invalid by InvalidDicomResultCondition are removed before return.
			VectorUtilities.removeIf(res, new InvalidDicomResultCondition());
			return res;
	  }
	  catch (Throwable t) {
	      LOGGER_DICOM_QR.error("Error performing tmRequest: " + requestKeys, t);
	  }

	  throw new ServiceClassRspException();
    }

    /**
     * Removes the ':' separators from a datetime string. If the string has more than two
     * '.' separated parts, the parts are joined and only the '.' after the third part is kept.
     */
    public static String convertDateTimeBackwards(String datetime)
    {
		String temp = "";
		StringTokenizer st = new StringTokenizer(datetime, ".");
		if (st.countTokens() > 2)
		{
			for (int i=0; st.hasMoreTokens() ; i++)
			{
				temp += st.nextToken();
				if (i == 2)
				{
					temp +=".";
				}
			}
		}
		else
		{
			temp = datetime;
		}
		String result = "";
		st = new StringTokenizer(temp, ":");
		while (st.hasMoreTokens())
		{
			// Drops every ':', so "12:30:45" becomes "123045".
			result += st.nextToken();
		}
		return result;
    }

	/**
	 * This method creates a <code>dicomHeader</code> from a <code>ElMM</code> element
	 * @param elMM the <code>ElMM</code> from which we must create the <code>dicomHeader</code>
	 * @return a <code>dicomHeader</code> that should contain all information stored by the <code>ElMM</code>, or null if it is no <code>IModality</code>
	 */
	public static dicomHeader createDicomFromDBHeader( ElMM elMM )
	{
		// Non-modality elements yield null, so callers must handle a missing header.
		if ( !(elMM instanceof IModality) ) return null;
		IModality diOr = (IModality)elMM;

		dicomHeader dicomHeader = new dicomHeader();

		Patient patient = elMM.getPatient();
		if (patient != null)
		{
			dicomHeader.addTextTLV(0x00100010, patient.getName()); //(0010,0010) patient name
			if ((patient.getPersonIdentifiers() != null) && !patient.getPersonIdentifiers().getAllIdentifiers().isEmpty())
			{
				dicomHeader.writePersonIdentifiers(patient.getPersonIdentifiers());
			}
			if ((patient.getSex() != null) && (patient.getSex() != Person.PersonSex.UNKNOWN ))
			{
				dicomHeader.addTextTLV(0x00100040, patient.getSex().getDicomEquivalent()); //(0010,0040) patient sex
			}
			if (patient.getBirthDate() != null)
			{
				dicomHeader.addTextTLV(0x00100030, util_2.getDicomStringFromDateCalendar(patient.getBirthDate(), 0)); //(0010,0030) patient birth date
			}
		}
		dicomHeader.addTextTLV(0x00080050, elMM.getExamIndex()); //(0008,0050) accession number

		dicomHeader.addTextTLV(0x00200020, elMM.getExamOrientation()); //(0020,0020) patient orientation

		dicomHeader.addTextTLV(0x00180015, elMM.getExamType()); //(0018,0015) body part examined

		dicomHeader.addTextTLV(0x00080060, diOr.getModality()); //(0008,0060) modality

		String acqDate = util_2.getDicomStringFromDateCalendar(elMM.getAcquisitionDate(), 0);
		dicomHeader.addTextTLV(0x00080022, acqDate); //(0008,0022) acquisition date
		dicomHeader.addTextTLV(0x00080020, acqDate); //(0008,0020) study date
		dicomHeader.addTextTLV(0x00080021, acqDate); //(0008,0021) series date
		dicomHeader.addTextTLV(0x00080023, acqDate); //(0008,0023) content date
		String acqTime = util_2.getDicomStringFromTimeCalendar(elMM.getAcquisitionDate(), 0);
		dicomHeader.addTextTLV(0x00080032, acqTime); //(0008,0032) acquisition time
		dicomHeader.addTextTLV(0x00080030, acqTime); //(0008,0030) study time
		dicomHeader.addTextTLV(0x00080031, acqTime); //(0008,0031) series time
		dicomHeader.addTextTLV(0x00080033, acqTime); //(0008,0033) content time

		if (elMM.getOrderingPhysician() != null)
		{
			dicomHeader.addTextTLV(0x00321032, elMM.getOrderingPhysician().getName()); //(0032,1032) requesting physician
			dicomHeader.addTextTLV(0x00080090, elMM.getOrderingPhysician().getName()); //(0008,0090) referring physician
		}
		if (elMM.getPerformingPhysician() != null)
		{
			  dicomHeader.addTextTLV(0x00081050, elMM.getPerformingPhysician().getName()); //(0008,1050) performing physician
		}

		dicomHeader.addTextTLV(0x00081090, elMM.getManufacturerModelName()); //(0008,1090) manufacturer model name


		dicomHeader.addTextTLV(0x0020000D, elMM.getStudyInstanceUID()); //STUDY_INSTANCE_UID
		dicomHeader.addTextTLV(0x00081030, elMM.getStudyDescription()); //STUDY_DESCRIPTION

		dicomHeader.addTextTLV(0x0020000E, elMM.getSeriesInstanceUID()); //SERIES_INSTANCE_UID
		dicomHeader.addTextTLV(0x0008103E, elMM.getSeriesDescription()); //SERIES_DESCRIPTION

		dicomHeader.addTextTLV(0x00080008, elMM.getImageType()); //(0008,0008) image type

		dicomHeader.addTextTLV(0x30060024, elMM.getRefFrameInstanceUID()); //(3006,0024) referenced frame of reference UID
		dicomHeader.addUidTLV(0x00080016, getClassUID(diOr.getModality())); //CLASS_UID
		dicomHeader.addTextTLV(0x00200010, elMM.getDicomStudyId()); //(0020,0010) study id

	  if ( elMM instanceof El2D ) {
	    dicomTLV t = new dicomTLV();
	    t.createFromShort(0x00280010, ((El2D)elMM).getYSize()); //(0028,0010) rows
	    dicomHeader.addATLV( t );

	    t = new dicomTLV();
	    t.createFromShort(0x00280011, ((El2D)elMM).getXSize()); //(0028,0011) columns
	    dicomHeader.addATLV( t );

	    t = new dicomTLV();
	    // Bits allocated is always 16, whatever the stored element holds.
	    t.createFromShort(0x00280100, (short)16); //(0028,0100) bits allocated
	    dicomHeader.addATLV( t );

	    dicomHeader.addTextTLV( 0x00280008, "1" ); //(0028,0008) number of frames
	  }

		return dicomHeader;
	}

        private static String getClassUID(String modality) {
          // An unknown modality falls back to Secondary Capture; a null modality throws.
          String mod = (String)modalityToClassUID.get(modality.trim().toUpperCase());
          if (mod == null) {
            mod ="1.2.840.10008.5.1.4.1.1.7"; //SC secondary capture
          }
          return mod;
        }

	public abstract boolean generateResponse() throws ServiceClassRspException;

	/**
	 * An <code>Exception</code> thrown by a cservice. It can for example be thrown by treatRequest() or generateResponse().
	 */
	public static class ServiceClassRspException extends Exception
	{
		/**
		 * Creates a new instance of <code>ServiceClassRspException</code> without detail message.
		 */
		public ServiceClassRspException()
		{

		}

		/**
		 * Constructs an instance of <code>ServiceClassRspException</code> with the specified detail message and cause.
		 * @param msg the detail message.
		 */
		public ServiceClassRspException(String msg, Throwable t)
		{
			super(msg, t);
		}

		/**
		 * Constructs an instance of <code>ServiceClassRspException</code> with the specified detail message.
		 * @param msg the detail message.
		 */
		public ServiceClassRspException(String msg)
		{
			super(msg);

		}
		public ServiceClassRspException(Throwable t)
		{
			  super(t);
		}
	}

	/**
	 * The abort exception is thrown when a request for abortion has been received
	 */
	public static class AbortException extends ServiceClassRspException
	{

	}

	/**
	 * Checks if an abortion event has been generated. If so, throws an AbortException
	 * @throws lorratec.entity.tms.ServiceClassRspGenerator.AbortException abort request has been generated
	 */
	protected final void checkAborted()
	    throws ServiceClassRspException
	{
		// Only effective if setStatus(STATUS_ABORTED) is called from another thread and treatment
		// code calls this between steps; status is not volatile.
		if (status == STATUS_ABORTED)
		{
     LOGGER_DICOM_QR.error("abort " + requestFile);
			throw (new AbortException());
		}
	}

	/**
	 * Returns the current status of the command.
	 * @return current status
	 */
	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}

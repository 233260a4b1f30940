/*
 * Extends the base worklist entry with a technician, a manufacturer model, a report date and time,
 * a report status, a site and a report flag. Of these, only the technician and the manufacturer
 * model are added to what the entry writes into a DICOM header and to its key/value disk dump.
 * dumpOnDisk writes named pairs through ConfigurationFile. readFromDumpedDiskVersion reads them
 * back through a listener called once per property, so each name written needs a matching case in
 * the reader's switch.
 */
package lorratec.worklist;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.generic.ConfigurationFile;
import lorratec.om.image.dicomHeader;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

/****************************************************************************************************
 * this class allows inheritance to add some specific data to more classic Worklist
 * (technician, manufacturer model, report information, site)
 ****************************************************************************************************/
public class WkObjectExtended extends WkObject
{
  private final static Logger   LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  
  private static final String PROPERTY_TECHNICIAN       = "TECHNICIAN";
  private static final String PROPERTY_MANUFACTURER_MODEL    = "MANUFACTURER_MODEL";
	/**
	 * Both stay null unless set, read from a dump or built through the emptyFields path; the
	 * header step skips them when null or blank.
	 */
	private String                       technician       = null;
	private String                       manufacturerModel    = null;
  /**
   * These four report and site fields are only held and exposed here: neither modifyDicomHeader
   * nor the dump below reads or writes them.
   */
  private Calendar                     reportDateTime   = null;
  private String                       reportStatus     = null;
  private String                       site             = null;
  private boolean                      report           = false;
  
	/**
	 * Passes false, so technician and manufacturerModel stay null.
	 */
	public  WkObjectExtended()
	{
	  this(false);
	}
	
	/**
	 * With emptyFields true, technician and manufacturerModel start as empty strings instead of
	 * null, in step with the same flag handed to the base constructor.
	 */
	private WkObjectExtended(boolean emptyFields)
	{
	  super(emptyFields);
	  if (emptyFields)
	  {
	    this.technician = "";
	    this.manufacturerModel = "";
	  }
	}

	/**
	 * @return String
	 */
	public String getTechnician()
	{
		return technician;
	}

	/**
	 * @return String
	 */
	public String getManufacturerModel()
	{
		return manufacturerModel;
	}

	/**
	 * @param string
	 */
	public void setTechnician(String string)
	{
		technician = string;
	}

	/**
	 * @param string
	 */
	public void setManufacturerModel(String string)
	{
		manufacturerModel = string;
	}

  public Calendar getReportDateTime() 
  {
    return reportDateTime;
  }

  public void setReportDateTime(Calendar reportDateTime) 
  {
    this.reportDateTime = reportDateTime;
  }


  public String getReportStatus() 
  {
    return reportStatus;
  }


  public void setReportStatus(String reportStatus) 
  {
    this.reportStatus = reportStatus;
  }


  public String getSite() 
  {
    return site;
  }


  public void setSite(String site) 
  {
    this.site = site;
  }


  public boolean isReport() 
  {
    return report;
  }


  public void setReport(boolean report) 
  {
    this.report = report;
  }

	@Override
	public boolean modifyDicomHeader(
		dicomHeader dhh, boolean overwriteImageStudyIUIDWithWorklist)
	{
		// The parent always runs first, so its header changes happen whatever these two fields
		// hold.
		boolean parentModifDone = super.modifyDicomHeader(dhh, overwriteImageStudyIUIDWithWorklist);
		boolean modifDone = false;
		
		// trim() makes a value of only spaces count as empty, so "   " leaves the header as the
		// parent left it.
		if ((manufacturerModel!= null) && (!manufacturerModel.trim().isEmpty()))
		{
		  // The |= operator does not short-circuit, so the technician write below still runs after
		  // a successful model write.
		  modifDone |= modifyDicomHeaderWithString(dhh, 0x81090, manufacturerModel,true);
		}
		
		if ((technician!= null) && (!technician.trim().isEmpty()))
		{
		  modifDone |= modifyDicomHeaderWithString(dhh, 0x81070, technician,true);
		}
		// True when the parent or at least one of these fields modified the header.
		return modifDone || parentModifDone;
	}
	
	/*******************************************************************************************
   * write the current worklist in a disk file
   * @param filePathName file to write data
   * @return true in case of success, false else
   ********************************************************************************************/
  @Override
  public boolean dumpOnDisk(File filePathName) 
  {
    try
    {
      ConfigurationFile config = new ConfigurationFile(filePathName);
      // Holds 28 name/value pairs in exactly 56 slots. Adding a property needs a larger array, or
      // the extra store throws ArrayIndexOutOfBoundsException, which the catch below turns into a
      // false return.
      String properties[] = new String[56];
      int i = 0;
      properties[i++] = "ACCESSION NUMBER";properties[i++] = getAccessionNumber();
      properties[i++] = "COMMAND";         properties[i++] = "" + getCommand();
      properties[i++] = "DESCRIPTION";     properties[i++] = getDescription();
      properties[i++] = "EXAM STATION AET";properties[i++] = getExamStationAET();
      properties[i++] = "EXAM TYPE";       properties[i++] = getExamType();
      properties[i++] = "MODALITY";        properties[i++] = getModality();
      // Booleans are written as "true"/"false" text; the reader turns them back with
      // Boolean.valueOf or, for the VIP status, by comparing against "false".
      properties[i++] = "MUST ANONYMISE";  properties[i++] = "" + mustAnonymisePatientInfo();
      properties[i++] = "ORIENTATION";     properties[i++] = getExamOrientation();
      properties[i++] = "OVERWRITE DICOM VALUES";properties[i++] = "" + getOverwriteDicomValues();
      properties[i++] = "PATIENT BIRTH DATE";    properties[i++] = getPatientBirthdate();
      properties[i++] = "PATIENT ID";      properties[i++] = getPatientId();
      properties[i++] = "GLOBAL PATIENT ID";      properties[i++] = getOtherPatientId();
      properties[i++] = "PATIENT NAME";    properties[i++] = getPatientName();
      properties[i++] = "PATIENT SEX";     properties[i++] = getSex();
      properties[i++] = "PATIENT WEIGHT";  properties[i++] = getPatientWeight();
      properties[i++] = "PATIENT VIP STATUS";  properties[i++] = getVipStatus()?  "true" : "false";
      // Physicians are joined with ";" and split on ";" when read back, so a name containing ";"
      // returns as two entries; a null list is written as the empty string.
      properties[i++] = "REFERRING PHYSICIANS";    properties[i++]="" + ( (getReferringPhysicians()!=null) ? VectorUtilities.toString(getReferringPhysicians(), ";") : "");
      properties[i++] = "PERFORMING PHYSICIANS";    properties[i++] = getPerformingPhysician();
      properties[i++] = "SERIES DESCRIPTION";    properties[i++] = getSeriesDescription();
      properties[i++] = "SERIES ID";     properties[i++] = getSeriesID();
      // Written as a DICOM date-time string and read back through setStudyDateAndTime(String).
      properties[i++] = "STUDY DATE AND TIME";  properties[i++] = util_2.getDicomStringFromDateAndTimeCalendar(getStudyDateAndTime(), 0);
      properties[i++] = "STUDY UID";     properties[i++] = getStudyUID();
      properties[i++] = PROPERTY_TECHNICIAN;    properties[i++] = technician;
      // A null technician or model stays null.
      properties[i++] = PROPERTY_MANUFACTURER_MODEL;    properties[i++] = manufacturerModel;
      properties[i++] = "ADMISSION_ID";         properties[i++] = getAdmissionId();
      properties[i++] = "PATIENT HEIGHT";  properties[i++] = getPatientHeight();
      properties[i++] = "PATIENT BIRTH PLACE";  properties[i++] = getPatientBirthPlace();
      properties[i++] = "REFERRING PHYSICIAN MEDICAL NUMBER";  properties[i++] = getReferringPhysicianMedicalNumber();
      // save receives the flat array in name, value, name, value order.
      config.save(properties);
      return true;
    }
    catch (Throwable t)
    {
      LOGGER.error("Impossible to save into file [" + filePathName
          + "], current worklist " + this, t);
      // Any failure, including one thrown by a getter, is logged with this entry's toString and
      // reported as false instead of thrown.
      return false;
    }
  }
  
  /**
   * read the worklist data from a file written by dumpOnDisk
   * @param filePathName
   * @throws IOException
   */
  @Override
  public void readFromDumpedDiskVersion(String filePathName) throws IOException
  {
    File filePath = new File(filePathName);
    try
    {
      ConfigurationFile config = new ConfigurationFile(filePath);
      config.load(new ConfigurationFileCommon.IConfigurationFileListener()
      {
        @Override
        public boolean onPropertyDefinition(Property property) 
        {
          // Names are upper-cased before the switch, so "Patient Id" in the file matches "PATIENT
          // ID"; values are used exactly as read.
          String name = property.getName().toUpperCase();
          String value = property.getValue();
          switch (name)
          {
          case "ACCESSION NUMBER":
            setAccessionNumber(value);
            break;
          case "COMMAND":  
            // A non-numeric COMMAND value makes parseInt throw NumberFormatException.
            setCommand(Integer.parseInt(value));
            break;
          case "DESCRIPTION":  
            setDescription(value);
            break;
          case "EXAM STATION AET":
            setExamStationAET(value);
            break;
          case "EXAM TYPE":  
            setExamType(value);
            break;
          case "MODALITY": 
            setModality(value);
            break;
          case "MUST ANONYMISE":
            setMustAnonymisePatientInfo(Boolean.valueOf(value));
            break;
          case "ORIENTATION":
            setExamOrientation(value);
            break;
          case "OVERWRITE DICOM VALUES":
            setOverwriteDicomValues(Boolean.valueOf(value));
            break;
          case "PATIENT BIRTH DATE":
            setPatientBirthdate(value);
            break;
          case "PATIENT ID": 
            setPatientId(value);
            break;
          case "GLOBAL PATIENT ID": 
            setOtherPatientId(value);
            break;
          case "PATIENT NAME": 
            setPatientName(value);
            break;
          case "PATIENT SEX":
            setPatientSex(value);
            break;
          case "PATIENT WEIGHT":
            setPatientWeight(value);
            break;
          case "PATIENT BIRTH PLACE":
            setPatientBirthPlace(value);
            break;
          case "PATIENT VIP STATUS":
            // Only a null value or the exact text "false" reads as false. For example, "FALSE" or
            // "no" set the VIP status to true, while dumpOnDisk itself only writes "true" or
            // "false".
            setVipStatus(value != null && !"false".equals(value));
            break;
          case "REFERRING PHYSICIANS":
            setReferringPhysicians(StringUtilities.getTokensList(value, ";"));
            break;
          case "PERFORMING PHYSICIANS":
            setPerformingPhysician(value);
            break;
          case "SERIES DESCRIPTION": 
            setSeriesDescription(value);
            break;
          case "SERIES ID":  
            setSeriesID(value);
            break;
          case "STUDY DATE AND TIME": 
            setStudyDateAndTime(value);
            break;
          case "STUDY UID":  
            setStudyUID(value);
            break;
          case "ADMISSION_ID":  
            setAdmissionId(value);
            break;
          case "PATIENT HEIGHT":  
            setPatientHeight(value);
            break;
          // The two extended fields are assigned directly rather than through their setters.
          case PROPERTY_TECHNICIAN:   
            technician=value;
            break;
          case PROPERTY_MANUFACTURER_MODEL: 
            manufacturerModel=value;
            break;
          case "REFERRING PHYSICIAN MEDICAL NUMBER":
            setReferringPhysicianMedicalNumber(value);
            break;
          // An unknown name is logged and the listener returns false, while each known name
          // returns true below.
          default:
            LOGGER.error(
                "WkObjectExtended.readFromDumpedDiskVersion: unknown property [" + name + "]");
            return false;
          }
          return true;
        }
      });
    }
    catch (Throwable t)
    {
      LOGGER.error("Reading WkObject dumped in file [" + filePathName + "]", t);
      // An IOException passes through unchanged; anything else is rethrown as a new IOException
      // carrying only its toString text.
      if (t instanceof IOException)
      {
        throw (IOException)t;
      }
      else
      {
        throw new IOException(t.toString());
      }
    }
  }
}

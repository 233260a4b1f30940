package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Doctor;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.util_2;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.worklist.WkObject;

/**
 * abstracte classe for all the medical objects that are part of the serie.
 * DicomHeader is present. For instance : dicomImage.
 *
 */

public abstract class DicomInstance implements Serializable,IProperties 
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private static final long serialVersionUID = 1L;
	/** the image is in state OK if nothing happens and it could exportable. */
	public static final int OK = 0;
	/** the image state is PROGRESS in case of the image is downloaded. */
	public static final int PROGRESS = 1;
	/** the image state is in PSEUDO if the image is downloaded and could be displayed but picture is no exportable. */
	public static final int PSEUDO = 2;
	/** the image state is in ERROR if the image is invalid. */
	public static final int ERROR = 3;
	/** the remark is set to NOT_DOWNLOADED_YET if the object is not a the workstation yet. */
	public static final String REMARK_NOT_DOWNLOADED_YET = "Not downloaded yet";
	/** the remaerk is set to OUT_OF_RANGE if the images is smaller or larger than the video frame. */
	public static final String REMARK_OUT_OF_RANGE = "Out of range";
	/** the remark is set to ERRONOUS_IMAGE in case of a problem during query/download. */
	public static final String ERRONOUS_IMAGE = "Erroneous image";
	/** the remark is set to REMARK_VIDEO_BUFFERING in case of a Video in buffering state. */
	public static final String REMARK_VIDEO_BUFFERING = "Waiting for video buffering";

	/** the DicomInstance could be in 4 states: OK, PROGRESS, PSEUDO, ERROR. */
	private int state = PROGRESS ;
	/** represent the instance number of the image. */
	public int number = 0 ;
	/** selected or not. */

	private boolean selected = false;

	/** access to for the DicomHeader. */
	public dicomHeader dh = new dicomHeader() ;
	/** different possible text which could be indicated when the state is in PROGRESS .*/
	protected String remark = Language.translate(REMARK_NOT_DOWNLOADED_YET);
	/** represent unique resource for the DicomObject. */
	private String uid = null;

	private String indexingName;

	public String toString() { return "#imgs=" + number; }

	/**
	* @return the DicomHeader
	*/

	public dicomHeader getDicomHeader(){return dh;}
	public int getNumber() {return number;}

	public int getState() {return state;}
	/**
	 * No check is made that the value is one of OK, PROGRESS, PSEUDO or ERROR.
	 */
	public void setState(int state){this.state = state;}

	public String getUID() {
		// falls back on the SOP instance UID of the header
		return uid != null? uid: dh.getTLV(0x00080018).getString();
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	/**
	 * choose the remark.
	 * @param remark
	 */
	public void setRemark( String remark ){ this.remark = remark ; }
	/**
	 * send the values of the remark.
	 *
	 * @return The remark as a String.
	 */
	public String getRemark(){return remark; }

	/**
	 *
	 * @return the category of the object : for instance to "objects" for DICOM
	 */

	 public String getCategory( )
	 {
		 return "objects" ;
	 }

	 public Object getPropertyValue(int [] propertyDescription,int position)throws PropertiesException
	 {
		 // When the whole path has been consumed, the instance itself is the value.
		 if (position == propertyDescription.length) return this ;
		 switch(propertyDescription[position])
		 {
			case 128: return getCategory() ;
			case 100: return getNumber() ;
			// 131 gives the number plus one, while 100 gives the stored number unchanged.
			case 131: return getNumber()+1 ;
			// 129 passes the rest of the path to the header, starting at the next position.
			case 129: return dh.getPropertyValue(propertyDescription,position+1);
			case 167: return getIndexingName();
			// An unknown code throws instead of returning null.
			default:throw new PropertiesException(this,propertyDescription) ;
		 }
	 }

	 public void setDicomHeader(dicomHeader d)
	 {
		 this.dh = d ;
	 }

	 public DicomInstance clone(DicomInstance newDi)
	 {
		 // Only the header is cloned into newDi. The state, number, selection, remark, uid and
		 // indexingName are not copied.
		 newDi.setDicomHeader((dicomHeader)dh.clone()) ;
		return newDi ;
	 }

	 public boolean isSelected()
	 {
		 return selected;
	 }

	 public void setSelected( boolean s)
	 {
		 selected = s;
	}

    public void updateDICOMHeader ( DicomOriginated ds  )
    {
        WkObject wko = new WkObject();
        wko.setOverwriteDicomValues(true);
        try {

            Patient patient = ds.getElMM().getPatient();
            // Without a patient the header is left untouched.
            if (patient == null)
                return;
            wko.setPatientName( patient.getName() );
            wko.setPersonIdentifiers ( patient.getPersonIdentifiers() ) ;
            // The birth date and sex are passed only when they are known.
            if ( patient.getBirthDate() != null )
            	wko.setPatientBirthdate(util_2.getShortStringFromDateCalendar(patient.getBirthDate(),0));
            if  ( patient.getSex() != Person.PersonSex.UNKNOWN)
                wko.setPatientSex( patient.getSex () ); 
            wko.setModality(ds.getModality());
            wko.setAccessionNumber( ds.getElMM().getExamIndex() ) ;
            wko.setStudyUID(ds.getStudyInstanceUID());
            wko.setSeriesUID(ds.getSeriesInstanceUID());

            wko.setStudyDateAndTime ( util_2.getDicomStringFromDateCalendar( ds.getElMM().getAcquisitionDate(), 0 ) );
            wko.setDescription ( ds.getElMM().getStudyDescription());
            wko.setSeriesDescription ( ds.getElMM().getSeriesDescription() );
            wko.setExamType( ds.getElMM().getExamType() );

            // The cast assumes the source is an ElMM. Otherwise a ClassCastException is thrown,
            // which is caught and logged below.
            Doctor doctor = ((ElMM)ds).getOrderingPhysician();
            // Referring physicians are set only for dicomStudy or ElObjects sources, while the
            // performing physician below is set for any source.
            if( (null != doctor) && ( (ds instanceof dicomStudy) || (ds instanceof ElObjects) ) )
            {
                String doctorName = doctor.getName();
                // A blank or null name becomes an empty string before it is split on commas.
                wko.setReferringPhysicians(StringUtilities.getTokensList(StringUtils.isNotBlank(doctorName) ? doctorName : "", ","));
            }
            doctor = ((ElMM)ds).getPerformingPhysician();
            if(null != doctor)
            {
                String doctorName = doctor.getName();
                wko.setPerformingPhysician(StringUtils.isNotBlank(doctorName) ? doctorName : "");
            }
            wko.modifyDicomHeader(getDicomHeader(), true);
            // This runs after modifyDicomHeader, so the report doctor overrides 0x00081050. It
            // applies only when the report status is 4 or 5, and the performing name is preferred
            // over the plain name.
            if(ds.getElMM().getReportDoctor()!=null && (ds.getElMM().getReportStatus()==4 || ds.getElMM().getReportStatus()==5)){
                if(ds.getElMM().getReportDoctor().getPerformingName()!=null){                    
                   getDicomHeader().modifyTLV( 0x00081050 , ds.getElMM().getReportDoctor().getPerformingName() );
                 } else if (ds.getElMM().getReportDoctor().getName() != null)
                     getDicomHeader().modifyTLV( 0x00081050 , ds.getElMM().getReportDoctor().getName() );
            }
        } catch (Throwable e) {
            // Every Throwable is logged and swallowed, so the header may be left partly updated.
            LOGGER.error("Failed to modify Dicom Header of study "+ds.getStudyInstanceUID(), e);
        }
    }

	 public DicomInstanceSaver getDicomSaver() {
		 return new DicomInstanceSaver(this);
	 }
	 
	 public boolean isDecompressionFinished()
	 {
		 // Returns true by default, and subclasses may override it.
		 return true;
	 }
	 
	 public abstract void finish();
	 
	 public String getIndexingName() {
		 return indexingName;
	 }

	 public void setIndexingName(String indexingName) {
		 this.indexingName = indexingName;
	 }
}

package lorratec.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.Person;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.om.MedicalFile;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.ReadDicomAndCompress;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomImage;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.Archivable;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;

public class FilterInstance extends DefaultEventProducer implements Serializable,Cloneable {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final long serialVersionUID = 87654321;
	
	public static class FilterInstanceStatusChanged extends Event {

		public FilterInstanceStatusChanged(FilterInstance s) {
			super(s);
		}
		
		public FilterInstance getFilterInstance() {
			return (FilterInstance) getSource();
		}
		
	}
	
	public static class FilterInstanceRemoteStatusChanged extends Event {

		public FilterInstanceRemoteStatusChanged(FilterInstance s) {
			super(s);
		}
		
		public FilterInstance getFilterInstance() {
			return (FilterInstance) getSource();
		}
		
	}
	
	public static class FilterInstanceSendForcedChanged extends Event {

		public FilterInstanceSendForcedChanged(FilterInstance s) {
			super(s);
		}
		
		public FilterInstance getFilterInstance() {
			return (FilterInstance) getSource();
		}		
	}
	
	public interface IFilterSynchronisationExtention {
		public FilterInstanceSynchronizationStatus mustWait(FilterInstance fi);
		public void start();
		public void onHandled(FilterInstance fi);
	}
	
	public static final int DEFAULT_MAX_NUMBER_OF_ASSOCIATED_DICOM_FILES = Integer.MAX_VALUE;
	public static final String DEFAULT_SPECIFIC = "No specific (yet)";

	private static int numberOfInstancesBuilt = 0;
	private int uniqueIdentifier = 0;
	private boolean noStudyAssociatedYet = true;
	/** Transient association because we suppose that a series of exam file is sent once so after the first send is successful, it means the file does no more exist */
	private transient List<MedicalFile> associatedStudies = new Vector<>();
	private transient File endFile = null;
	private Filter filter = new Filter();
	private String specific = DEFAULT_SPECIFIC;	

	private final List<String> recipients = new Vector<>();
	
	private FilterInstanceStatus status = FilterInstanceStatus.WAIT;
	private FilterInstanceRemoteStatus remoteStatus = FilterInstanceRemoteStatus.TREATMENT;

	private int maxNumberOfDicomFiles = DEFAULT_MAX_NUMBER_OF_ASSOCIATED_DICOM_FILES;

	private FilterPriority priority = FilterPriority.MEDIUM;
	private Calendar acquisitionDate=null;

	/** Corresponding WorkListObject. Used for to get essential tags/informations for the DICOM Header */
	private WkObject worklistObject = null;

	private transient boolean sendForced = false;
	
	private List<String> conditionalReceiversList = null;
	
	/** The cached patient's name */
	private String cachedPatientName = null;
	/** The cached patient's id */
	private String cachedPatientId = null;
	/** The cached patient's other id */
	private String cachedOtherPatientId = null;
	private Person.PersonSex cachedPatientSex = null;
	private String cachedAccessionNumber = null;
	/** The cached seriesdate */
	private Calendar cachedSeriesDate = null;
	/** The cached studydate */
	private Calendar cachedStudyDate = null;
	/** The cached study's description */
	private String cachedStudyDescription = null;
	private String cachedModality = null;
	private int cachedNumberOfAssociatedStudies = 0;
	private String cachedDicomStudyDate = null;
	private String cachedDicomPatientDOB = null;
	
	private String cachedReferringPhysician = null;
	private String cachedRoom = null;
	
	private boolean cachedMultiFrame = false;
	private String cachedSeriesIUID;
	private String cachedStudyIUID;
	private transient PersonIdentifiers cachedPersonIdentifiers;

	private transient boolean advancedSerialization = true;
	
	private transient FilterInstanceManager manager = null;
	
	/** The filter instance will not be processed before this date */
	private transient Calendar doNotProcessBefore = null;
	
	/**
	 * The static counter is not synchronized, so concurrent construction can hand out the same
	 * identifier twice.
	 */
	public FilterInstance() {
		uniqueIdentifier = numberOfInstancesBuilt++;
	}
	
	public FilterInstance(int uniqueId) {
		uniqueIdentifier = uniqueId;
	}
	
	/** True if both Filter Instances have the same unique identifier */
	public boolean sameAs(FilterInstance that) {
		// Identity rests only on the unique identifier, not on the content. Instances built with
		// an explicit id can therefore match instances counted by the default constructor.
		return that != null && (uniqueIdentifier == that.uniqueIdentifier);
	}
	
	public int getUniqueIdentifier() {
		return uniqueIdentifier;
	}
	
	public void setAcquisitionDate(String acquisitionDateAsString) {
		if ((acquisitionDateAsString == null)
				|| ("".equals(acquisitionDateAsString))
				|| (!DateUtilities.isValidDate(acquisitionDateAsString)))
			throw new IllegalArgumentException("Illegal acquisition date: " + acquisitionDateAsString);
		
		acquisitionDate = DateUtilities.dateStringToCalendar(acquisitionDateAsString);
	}
	
	public String getAcquisitionDateAsStandardString() {
		return (acquisitionDate != null)? DateUtilities.calendarToStandardDateAndTimeFormat(acquisitionDate): null;
	}


	public boolean isWorklistCheckNeeded() {
		return filter.isWorklistCheck();
	}

	/**
	 * Certain site may use a different strategy for the WorkListCheck that allows to pass it
	 * without matching any object in the worklist
	 */
	public boolean isWorklistCheckPassNeeded() {
		return filter.isWorklistCheckPass();
	}

	public boolean isMPPSCheckNeeded() {
		return filter.isMppsCheck();
	}

	public boolean isDoseStoreDicomHeader() {
		return filter.isDoseStoreDicomHeader();
	}
		
	/** If this Filter Instance is waiting for something to have happened (like a MPPS), return the type of synchronization to wait for, if not
	 * return NO_SYNCHRONIZATION
	 */
	public FilterInstanceSynchronizationStatus getWaitingStatus() {
		// With a worklist check required and no pass-through allowed, the instance waits until a
		// worklist object is set, and no extension is asked.
		if(isWorklistCheckNeeded() && !isWorklistCheckPassNeeded() && getWkObject()==null)
			return FilterInstanceSynchronizationStatus.WAIT;

		List<Extension> extentions = ExtensionManager.getExtensions(IFilterSynchronisationExtention.class.getName(), IFilterSynchronisationExtention.class);
		FilterInstanceSynchronizationStatus wait = FilterInstanceSynchronizationStatus.NO_SYNCHRONIZATION;
		for(Extension extention: extentions) {
			IFilterSynchronisationExtention ext = (IFilterSynchronisationExtention) extention;
			// The strongest wait wins: the status with the highest priority is kept. mustWait is
			// called a second time when it wins, so an extension should return the same answer for
			// the same instance.
			if(ext.mustWait(this).getPriority()>wait.getPriority())
				wait = ext.mustWait(this);
		}
		return wait;
	}

	public void setPriority(FilterPriority newPriority) {
		priority = newPriority;
	}
	
	public FilterPriority getPriority() {
		return priority;
	}
		
	public void associateNewStudy(MedicalFile study) {
		// if it's the first study associated to the Filter Instance, check if the Filter Instance gave more information necessary
		// to further treatments (receiver for sending, etc.)
		if ((study instanceof dicomFile) && (noStudyAssociatedYet)) {
			dicomFile dicomFileToAdd = (dicomFile) study;
			noStudyAssociatedYet = false;
			parseNumberOfSlicesIfNecessary(dicomFileToAdd);
			parseReceiversIfNecessary(dicomFileToAdd);
			updatePriorityIfNecessary(dicomFileToAdd);
		}
		
		// Files arriving after the maximum is reached, or after a multi-frame first file, are
		// dropped silently. The cache is rebuilt from index 0, so only the first file's values are
		// cached.
		if ((study!=null) && (!isMaxNumberOfExaminationReached())) {
			if (associatedStudies == null)
				associatedStudies = new Vector<>();
			associatedStudies.add(study);
			updateCachedValues();
		}
	}
	
	public void associateEndFile(File endFile) {
		this.endFile = endFile;
	}
	
	public void removeStudy(MedicalFile study) {
		for (int i = 0; i < getNumberOfAssociatedStudies(); i++)
    		if (getStudy(i).equals(study)){
    			associatedStudies.remove(i);
    			updateCachedValues();
    		}			
	}
	
	public int getNumberOfAssociatedStudies() {
		// After deserialization the transient list is null, and the count falls back to the value
		// cached when the instance was written.
		return (associatedStudies == null)? cachedNumberOfAssociatedStudies: associatedStudies.size();
	}
	
	/** Return the Dicom File indexed by the parameter index. Indexes are based on arrivals. ie the first DICOM File to arrive has index = 0, the second to arrive has index = 1,...
	 * WARNING! DO NOT use to get DICOM File at a certain index based on the content of a series of DICOM Files. This method just picks up the DICOM File ARRIVED at the index passed in parameter.
	 */
	public MedicalFile getStudy(int index) {
		int available = (associatedStudies == null)? 0: associatedStudies.size();
		if ((index < 0) || (index >= available))
			throw new IndexOutOfBoundsException("Illegal index: " + index + " - Number of available studies: " + available);

		return associatedStudies.get(index);
	}

	/** Return the associated Exam files, sorted according to the presentation context.
	*/
	public MedicalFile[] getSortedExamFiles(PresentationDocumentCtx presentationDocumentCtx) {
		MedicalFile[] result = new MedicalFile[getNumberOfAssociatedStudies()];

		// Without a context, or with DO_NOT_SORT, the default DICOM sort is used. Otherwise files
		// are ordered by location, and the order is reversed for DECREASING.
		List sortedFile = (presentationDocumentCtx == null || presentationDocumentCtx.getSortByLocation() ==  Filter.SortByLocation.DO_NOT_SORT ?
				ReadDicomAndCompress.sortThisDFileVector(associatedStudies) :
				sortByLocation(associatedStudies));
		if (presentationDocumentCtx != null && presentationDocumentCtx.getSortByLocation() == Filter.SortByLocation.DECREASING)
			Collections.reverse(sortedFile);

		for (int i = 0; i < result.length; i++)
				result[i] = (MedicalFile) sortedFile.get(i);
		return result;
	}

	/** Sorts medical files using dicom location when possible
	 */
	@SuppressWarnings("unchecked")
	private List<MedicalFile> sortByLocation(List<MedicalFile> medicalFiles) {
		// Files that cannot give a location are kept in arrival order and appended after the
		// sorted ones.
		List<DicomUtilities.DicomSortElementProvider> toSort = new ArrayList<>();
		List<MedicalFile> notToSort = new ArrayList<>();
		for(MedicalFile medicalFile: medicalFiles) {
			if(medicalFile instanceof DicomUtilities.DicomSortElementProvider) {
				toSort.add((DicomUtilities.DicomSortElementProvider) medicalFile);
			} else {
				notToSort.add(medicalFile);
			}
		}
		List<DicomUtilities.DicomSortElementProvider> sorted = DicomUtilities.sortByLocation(toSort);
		List<MedicalFile> result = new Vector<>(sorted.size()+notToSort.size());
		for(DicomUtilities.DicomSortElementProvider e: sorted) 
			result.add((MedicalFile) e);
		result.addAll(notToSort);
		return result;		
	}
	
	/** Return all Exam corresponding to this Filter Instance. */
	public List<MedicalFile> getAssociatedExaminations() {
		return associatedStudies;
	}

	/** Return the corresponding DICOM Files. Return value is guaranteed not to be null. */
	public List<File> getAssociatedExaminationsFiles() {
		// A file shared by several exams appears once in the result.
		List<File> result = new Vector<>();
		for(MedicalFile medFile: associatedStudies) {
			result.addAll(medFile.getListAssociatedFile());
		}
		VectorUtilities.removeDoubleEntries(result);
		return result;
}

	/** Set the Dicom Files corresponding to this Filter Instance. */
	public void setAssociatedExaminations(List<? extends MedicalFile> newDicomFilesToAssociate) {
		if (associatedStudies == null)
			associatedStudies = new Vector<>();
		else
			associatedStudies.clear();
			
		for (MedicalFile aNewDicomFilesToAssociate : newDicomFilesToAssociate) 
			associatedStudies.add(aNewDicomFilesToAssociate);

		updateCachedValues();
		
		// Priority is only rechecked against the first file. The receivers and the slice count are
		// not parsed again here.
		if (getNumberOfAssociatedStudies() > 0)
			updatePriorityIfNecessary(getStudy(0));
	}

	/** Force the number of Dicom File to be exactly as the current number. If you have received the key DICOM
	 * slice and want to force the display of the presentation view if it has not arrived yet, call this method, 
	 * for example. 
	 */
	public void dontExpectMoreExamFiles() {
		// From now on, associateNewStudy accepts no more files, because the current count equals
		// the maximum. If the count is still zero, the limit is zero and nothing can be added.
		maxNumberOfDicomFiles = getNumberOfAssociatedStudies();
	}
	
	/** True if the Filter Instance can't associate any new Dicom File.
	 * Overrides by MULTI_FRAME */
	public boolean isMaxNumberOfExaminationReached() {
		// The Integer.MAX_VALUE default means there is no limit. A multi-frame first file always
		// counts as full.
		return (	(maxNumberOfDicomFiles != DEFAULT_MAX_NUMBER_OF_ASSOCIATED_DICOM_FILES)
				&&	(getNumberOfAssociatedStudies() == maxNumberOfDicomFiles) )
				||	(cachedMultiFrame);			
	}
	/** Set the maximum number of associated Dicom Files. Default is DEFAULT_MAX_NUMBER_OF_ASSOCIATED_DICOM_FILES */
	public void setMaxNumberOfExaminations(int maxNumberOfDicomFilesToAssociate) {
		if (maxNumberOfDicomFilesToAssociate <= 0)
			throw new IllegalArgumentException("Illegal name for 'maximum number of DICOM files to associate': " + maxNumberOfDicomFilesToAssociate);
		
		maxNumberOfDicomFiles = maxNumberOfDicomFilesToAssociate;
	}
	
	public int getMaxNumberOfExaminations() {
		return maxNumberOfDicomFiles;
	}

	public void addRecipient(String newRecipient) {
		if (!isLegalRecipient(newRecipient))
			throw new IllegalArgumentException("Illegal recipient: " + newRecipient);
		
		VectorUtilities.addElementUnique(recipients, newRecipient);		
		// Adding any legal recipient moves a WAITING_FOR_RECIPIENTS instance to READY.
		if (getRemoteStatus().equals(FilterInstanceRemoteStatus.WAITING_FOR_RECIPIENTS))
			setRemoteStatus(FilterInstanceRemoteStatus.READY);
	}
	
	/** Check a recipient legality: it must be neither null nor empty.
	 */
	boolean isLegalRecipient(String newRecipient) {
		return (newRecipient != null) && (!"".equals(newRecipient));
	}
	
	public void removeRecipient(int index) {
		if (!isLegalRecipientIndex(index))
			throw new IndexOutOfBoundsException("Illegal recipient index: " + index + " - Current number of recipients: " + getNumberOfRecipients());
		
		recipients.remove(index);
	}

	private boolean isLegalRecipientIndex(int index) {
		return (index >= 0) && (index < getNumberOfRecipients());
	}
	
	public int getNumberOfRecipients() {
		return recipients.size();
	}
	
	public boolean hasAPrioriRecipients() {
		// Conditional receivers on the filter count as recipients even before any condition has
		// been evaluated.
		return (!recipients.isEmpty())
			|| (!getFilter().conditionalReceivers.isEmpty());
	}

	public String getRecipient(int index) {
		if (!isLegalRecipientIndex(index))
			throw new IndexOutOfBoundsException("Illegal recipient index: " + index + " - Current number of recipients: " + getNumberOfRecipients());
		
		return recipients.get(index);
	}
	
	public String[] getRecipients() {
		String[] result = new String[getNumberOfRecipients()];
		for (int i = 0; i < result.length; i++)
			result[i] = getRecipient(i);
		
		return result;
	}

	public boolean hasRecipient() {
		return getNumberOfRecipients() != 0;
	}
	
	public String getRecipientsAsString(String separator) {
		String result = "";
		for (int i = 0; i < getNumberOfRecipients(); i++)
			result +=getRecipient(i) + ((i != getNumberOfRecipients() - 1)? separator: "");
		return result;
	}

	/** Add possible conditional receivers from the user-defined filter to this Filter Instance's
	 * list of receivers using the specified Dicom File to check on condition.<br>
	 * Note that conditional receivers are stored as vector of couples where the Receivers
	 * (as a string) is the couple's first object, and the Archivable condition is the
	 * couple's second object.
	 * @param ds the Dicom Structure to use during the Archivable's interface execution.
	 * @param df the Dicom File to use during the Archivable's interface execution.
	 */
	void addConditionalRecipients(ElMM ds, dicomFile df) {
		// The recipient strings may hold several names split by ',' or ';'. Each token is added
		// unique, but unlike setConditionalReceivers, tokens are not trimmed.
		for (int i = 0; i < getFilter().conditionalReceivers.size(); i++) {
			couple damnAnotherCrappyCouple = (couple) getFilter().conditionalReceivers.elementAt(i);
			String recipient = (String) damnAnotherCrappyCouple.getFirst();
			
			if (((Archivable) damnAnotherCrappyCouple.getSecond()).isToBeArchived(ds, null, df)) {
				StringTokenizer st = new StringTokenizer(recipient, ",;");
				while (st.hasMoreTokens()){
				    VectorUtilities.addElementUnique(recipients, st.nextToken());
				}
			}
		}
	}

	public void setSpecific(String newSpecific) {		
		if (!isLegalSpecific(newSpecific))
			throw new IllegalArgumentException("Illegal specific: " + newSpecific);
		
		specific = newSpecific;
	}
	
	private boolean isLegalSpecific(String specificToTest) {
		return specificToTest != null;
	}
	
	public String getSpecific() {
		return specific;
	}

	/**
	 * @return the specific prior any modification
	 */
	public String getOriginalSpecific() {
		// The suffix "[[...]]" is removed only when it ends the string and "[[" is not at index 0.
		// For example, "abc[[x]]" gives "abc", while "[[x]]" is returned unchanged.
		String originalSpecific = specific;
		int delimStart = originalSpecific.indexOf("[[");
		int delimEnd = originalSpecific.lastIndexOf("]]");
		
		if((delimStart > 0) && (delimEnd > 0) && (delimEnd > delimStart) && (delimEnd == originalSpecific.length() - "]]".length()))
			originalSpecific = originalSpecific.substring(0, delimStart);
		
		return originalSpecific;
	}
	
	/** @return the modified specific, only if modified(at the end of the specific)
	 */
	public String getModifiedSpecific() {
		// This uses the last "[[" so only the final bracketed part is returned. For example,
		// "a[[x]][[y]]" gives "y". Without a closing suffix, the whole specific is returned.
		String lastSpecific = specific;
		int delimStart = lastSpecific.lastIndexOf("[[");
		int delimEnd = lastSpecific.lastIndexOf("]]");
		
		if((delimStart > 0) && (delimEnd > 0) && (delimEnd > delimStart) && (delimEnd == lastSpecific.length() - "]]".length()))
			lastSpecific = lastSpecific.substring(delimStart + "[[".length(), delimEnd);
		
		return lastSpecific;
	}
	
	
	
	public String getPatientName () {
        return cachedPatientName;
    }

	/** Return the patient's id. From there, a Patient can search the Patient Database */
	public String getPatientId() {
		return cachedPatientId;
	}

	/** Return the second patient's id. From there, a Patient can search the Patient Database */
	public String getOtherPatientId() {
		return cachedOtherPatientId;
	}

	/** Send back the cached identifiers
	 * @return the identifiers
	 */
	public PersonIdentifiers getPersonIdentifiers() {
		return cachedPersonIdentifiers;
	}

    public Person.PersonSex getPatientSex() {
       return cachedPatientSex;
    }

	public String getAccessionNumber() {
		return cachedAccessionNumber;
	}

    public Calendar getSeriesDate() {
        return cachedSeriesDate;
    }

    public Calendar getStudyDate() {
        return cachedStudyDate;
    }

    public String getStudyDescription() {
       return cachedStudyDescription;
    }

	public String getSeriesIUID() {
		return cachedSeriesIUID;
	}

	public String getStudyIUID() {
		return cachedStudyIUID;
	}
	
	/** Set the filter reference for this filter instance.
	 * Note that even if the filter reference change it !does not actually change its
	 * corresponding the final recipients: therefore do not be surprised if the filter
	 * and the final recipients mismatches ! */
	public void setFilter(Filter newFilter) {
		// The current recipients are kept; only the conditional receiver display list is rebuilt
		// from the new filter.
		if (newFilter == null)
			throw new IllegalArgumentException("Illegal filter: " + newFilter);
		filter = newFilter;
		setConditionalReceivers(filter.getConditionalReceiversList());
	}

	/** Set the conditional receivers checks coming from the filter
	 */
	private void setConditionalReceivers(Vector conditionalReceiversGroups) {
		// An empty or null group list leaves any earlier conditional receiver list in place.
		if(conditionalReceiversGroups == null || conditionalReceiversGroups.isEmpty())
			return;//nothing to do

		conditionalReceiversList = new Vector<>();
		for(int i=0; i< conditionalReceiversGroups.size(); i++) {
			StringTokenizer st = new StringTokenizer((String)conditionalReceiversGroups.elementAt(i), ",;");
			while (st.hasMoreTokens()){
			    VectorUtilities.addElementUnique(conditionalReceiversList, st.nextToken().trim());
			}
		}
	}

	public Filter getFilter() {
			return filter;
	}
	
	public String getFilterName() {
		return filter.getFilterName();
	}
	
	public void setStatus(FilterInstanceStatus newStatus) {
		
		if(status!=newStatus) {
			status = newStatus;
			fireEvent(new FilterInstanceStatusChanged(this));
		}
		
	}
	
	public FilterInstanceStatus getStatus() {
			return status;
	}
	
	public void setRemoteStatus(FilterInstanceRemoteStatus newRemoteStatus) {
		if(remoteStatus!=newRemoteStatus) {
			remoteStatus = newRemoteStatus;
			fireEvent(new FilterInstanceRemoteStatusChanged(this));
		}
	}
	
	public FilterInstanceRemoteStatus getRemoteStatus() {
		return remoteStatus;
	}

	public boolean isSendForced() {
		return sendForced;
	}
	public void setSendForced(boolean sendForced) {
		this.sendForced = sendForced;
		fireEvent(new FilterInstanceSendForcedChanged(this));
	}

	public void setWkObject(WkObject newWorkListObject) {
		worklistObject = newWorkListObject;
	}
	
	public WkObject getWkObject() {
		return worklistObject;
	}
	
	@Override
	public String toString() {
		String result =
			  "FilterInstance#" + uniqueIdentifier + " - Name: " + getFilterName() + " - Specific: " + getSpecific() + " - SeriesIUID: " + getSeriesIUID() + " - StudyIUID: " + getStudyIUID() 
			+ ((associatedStudies != null) && (associatedStudies.size() >= 1)? " - First image [" + associatedStudies.get(0) + "]": "")
		    + " - Priority: " + priority + " - Size: " + ((associatedStudies != null)? associatedStudies.size(): 0) 
		    + " - Status: " + getStatus() + " - Receivers: ";
		
		if(recipients != null){
			for(String recipient: recipients) {
				result = result + recipient + " ";
			}
		}
		result = result + " - OBJECT ID: ";
		result = result + super.toString();
		if(getDoNotProcessBefore() != null) {
			result = result  + " - Process Time: ";
			result = result + new SimpleDateFormat().format(getDoNotProcessBefore().getTime());
		}
		return result;
	}

	/** In certain context, the Filter Instance may parse the Dicom File's tag indicated by the
	 * Filter to check if more recipients must be added. Meant to be called once.
	 */
	private void parseReceiversIfNecessary(dicomFile dicomFileToParse) {
		if (getFilter().parseReceivers) {
			String receiversAsString = dicomFileToParse.getDicomFileManager().findATLV(getFilter().receiversDicomGroup, getFilter().receiverDicomSubGroup).getString();

			// An empty tag leaves the first file unparsed, so the receivers are looked for again
			// on the next DICOM file.
			if ("".equals(receiversAsString)) {
				//then the receiver list is still empty
				//wait for the next dicom
				noStudyAssociatedYet = true;
			} else {
				// Tokens are split on spaces and '^'. The first receiversParsingOffset tokens are
				// skipped and the rest are lowercased. For example, "X Y^bob" with an offset of 2
				// adds "bob". If there are fewer tokens than the offset, nothing is added.
				StringTokenizer tokenizer = new StringTokenizer(receiversAsString, " ^");
				
				if (tokenizer.countTokens() >= getFilter().receiversParsingOffset) {
					for (int i = 0; i < getFilter().receiversParsingOffset; i++)
						tokenizer.nextToken(); // we skip them
					
    				while (tokenizer.hasMoreTokens())
    					VectorUtilities.addElementUnique(recipients, tokenizer.nextToken().toLowerCase());
    				}
		   }
		}
	}
	
	/** In certain context, the Filter Instance may parse the Dicom File's tag indicated by the
	 * Filter to check if the number of Dicom File to associate is modified. Meant to be called once.
	 */
	private void parseNumberOfSlicesIfNecessary(dicomFile dicomFileToParse) {
		if (getFilter().parseNumberOfSlices) {
			if (dicomFileToParse.getDicomFileManager() == null)
				return;
			
			String numberOfSlicesAsString = dicomFileToParse.getDicomFileManager().findATLV(getFilter().numberOfSlicesDicomGroup, getFilter().numberOfSlicesDicomSubgroup).getString();
			// An empty tag removes any limit and asks for the next file to be parsed.
			if ("".equals(numberOfSlicesAsString)) {
				maxNumberOfDicomFiles = DEFAULT_MAX_NUMBER_OF_ASSOCIATED_DICOM_FILES;
				noStudyAssociatedYet = true;
			} else {
				StringTokenizer tokenizer = new StringTokenizer(numberOfSlicesAsString, " ");
				
				// If the token count equals the offset exactly, the nextToken after the skips
				// throws NoSuchElementException. A token that is not a number throws
				// NumberFormatException.
				if (tokenizer.countTokens() >= getFilter().numberOfSlicesParsingOffset) {
					for (int i = 0; i < getFilter().numberOfSlicesParsingOffset; i++)
						tokenizer.nextToken(); // We skip them
						
					maxNumberOfDicomFiles = Integer.parseInt(tokenizer.nextToken().trim());
				}
			}
		}		
	}

	/** If the Filter is configured, modify the current priority according to the filter configuration */ 
	private void updatePriorityIfNecessary(MedicalFile referenceExamFile) {
		if (getFilter() != null)
			if ((getFilter().hasConditionalPriority()) && (referenceExamFile instanceof dicomFile)){
				dicomFile referenceDicomFile = (dicomFile) referenceExamFile;
				dicomFileManager associatedDicomFileManager = referenceDicomFile.getDicomFileManager();
				
				dicomImage di = DicomImageFactory.getInstance().getDicomImage(
						associatedDicomFileManager.getWidth(), associatedDicomFileManager.getHeight(), associatedDicomFileManager.getDepth());
				di.setDicomHeader(associatedDicomFileManager.getDicomHeader());
				// The priority is only lowered to MEDIUM when the check fails; it is never raised
				// here.
				if(!getFilter().priorityCheck.isToBeArchived(null,di))
					priority = FilterPriority.MEDIUM;
			}
	}

	/** Return the unified Series Instance UID of the corresponding Filter Instance.
	 * A result equals to null mean there are no associated Dicom File
	 * A result equals to "" mean there are associated Dicom Files with different Series Instance UIDs. Which actually cancel the "unified" aspect.
	 * Otherwise, returned value is a legitimate Series Instance UID */
	public String getUnifiedSeriesIUID() {
		String result = null;
		dicomFile currentDicomFile;
		
		for (int i = 0; i < getNumberOfAssociatedStudies(); i++) {
			if (getStudy(i) instanceof dicomFile){
				currentDicomFile = (dicomFile) getStudy(i);
				
				// The result is null when there are no DICOM files, the common UID when all agree,
				// and "" once any UID differs. The "" is never replaced afterwards.
				if (result == null)
					result = currentDicomFile.getSeriesInstanceUID();
				else
					if (!"".equals(result) && !result.equals(currentDicomFile.getSeriesInstanceUID()))
						result = "";
			}
		}
		
		return result;
	}

	/** Compute the number of associated image for this Filter Instance. */
	public int getNumberOfAssociatedImages() {
		int result = 0;

		for (int i = 0; i < getNumberOfAssociatedStudies(); i++){
			// DICOM images count their frames, and non-image modalities and non-DICOM files count
			// 1 each. For example, two images with 10 frames each plus one report give 21.
			if ((getStudy(i) instanceof dicomFile) && (!DicomUtilities.isNonImageModality(getStudy(i).getModality())))
				result = result + ((dicomFile) getStudy(i)).getNumberOfFrames();
			else
				result++;
		}

		return result;
	}

	/** Return how many Dicom File this Filter Instance must associated. Could a String to be human readable. Result is "??" if no theorical maximum number of Dicom File to associate exists */
	public String getMaxNumberOfExamFilesAsString() {
		return (maxNumberOfDicomFiles == DEFAULT_MAX_NUMBER_OF_ASSOCIATED_DICOM_FILES)? "??": ("" + maxNumberOfDicomFiles);
	}

	/** Return true if all associated Exam Files are DICOM Files */
	public boolean areAllAssociatedExamFilesDicom() {
		for (int i = 0; i < getNumberOfAssociatedStudies(); i++)
			if (!(getStudy(i) instanceof dicomFile))
				return false;			
		
		return true;
	}

	/** Remove the given recipients from the current list */
	public void removeRecipients(Vector recipientsToRemove) {
		if (recipientsToRemove == null)
			return;
		
		String currentRecipientToRemove;
		for (int i = 0; i < recipientsToRemove.size(); i++) {
			currentRecipientToRemove = (String) recipientsToRemove.elementAt(i);		
			// Removing inside the index loop shifts the list. Each name is added unique, though,
			// so at most one entry matches.
			for (int j = 0; j < recipients.size(); j++)
				if (currentRecipientToRemove.equals(recipients.get(j)))
					removeRecipient(j);
		}
	}

	public void removeRecipients(String[] recipientsToRemove) {
		if (recipientsToRemove == null)
			return;
		
		for (String currentRecipientToRemove : recipientsToRemove)
			for (int j = 0; j < recipients.size(); j++)
				if (currentRecipientToRemove != null && currentRecipientToRemove.equals(recipients.get(j)))
					removeRecipient(j);
	}

	/** Add the given recipients to the current list */
	public void addRecipients(String[] recipientsToAdd) {
		if (recipientsToAdd == null)
			return;
		
		for (String currentRecipient : recipientsToAdd)
			if (currentRecipient != null)
				addRecipient(currentRecipient);
	}
	
	/** Return all conditional recipients if any, or null otherwise */
	public List getConditionalRecipientsForDisplay() {
		return conditionalReceiversList;
	}

	public String getCachedModality() {
		return cachedModality;
	}

    public String getCachedDicomStudyDate() {
        return cachedDicomStudyDate;
    }

    public String getCachedDicomPatientDOB() {
		return cachedDicomPatientDOB;
	}

	public String getCachedReferringPhysician() {
		return cachedReferringPhysician;
	}

	public String getCachedRoom() {
		return cachedRoom;
	}

	private void updateCachedValues() {
		// The cachedOtherPatientId and cachedRoom values are not reset here, so they keep their
		// old values once the list becomes empty.
		cachedPatientName = null;
		cachedPatientId = null;
		cachedPatientSex = null;
		cachedAccessionNumber = null;
		cachedSeriesDate = null;
		cachedStudyDate = null;
		cachedStudyDescription = null;
		cachedModality = null;
		cachedDicomStudyDate = null;
		cachedDicomPatientDOB = null;
		cachedReferringPhysician = null;
		cachedMultiFrame = false;
		cachedSeriesIUID = null;
		cachedStudyIUID = null;
		cachedPersonIdentifiers = null;

		cachedNumberOfAssociatedStudies = associatedStudies.size();
		if (cachedNumberOfAssociatedStudies > 0) {
			MedicalFile study = getStudy(0);
            cachedPatientName = study.getPatientName();
			cachedPatientId = study.getPatientId();
			cachedOtherPatientId = study.getPersonIdentifiers().getOtherPatientIdValue();
            cachedPatientSex = study.getPatientSex();
			cachedAccessionNumber = study.getAccessionNumber();
            cachedSeriesDate = study.getSeriesDateAndTime();
            cachedStudyDate = study.getStudyDateAndTime();
	        cachedStudyDescription = study.getDescription();
			cachedModality = study.getModality();
			cachedDicomStudyDate = study.getDicomStudyDate();
			cachedDicomPatientDOB = study.getDicomPatientBirthDate();
			cachedReferringPhysician = study.getReferringPhysician();
			cachedMultiFrame = study.isMultiFrame();

			cachedRoom = study.getRoom();

			cachedSeriesIUID = study.getSeriesIUID();
			cachedStudyIUID = study.getStudyIUID();
			// With a forced issuer and a worklist check, the original identifier is put back as
			// primary, so that the worklist, which holds the unmapped id, can match it.
			if(StringUtils.isNoneBlank(filter.getForcedIssuer()) && filter.isWorklistCheck() && study instanceof dicomFile) {
				// worklist will have the unmapped version of the identifier
				loadPersonIdentifierForWorklistCheck((dicomFile)study);
			} else {
				cachedPersonIdentifiers = study.getPersonIdentifiers();
			}
		}
	}

	private void loadPersonIdentifierForWorklistCheck(dicomFile df) {
		cachedPersonIdentifiers = df.getPersonIdentifiers();
		changePrimaryIdentifierIfUnknown(cachedPersonIdentifiers,df.getOriginalPersonIdentifier());
	}

	public static void changePrimaryIdentifierIfUnknown(PersonIdentifiers identifiers, PersonIdentifier toAdd) {
		// The new identifier replaces the primary only when the primary is missing or has no
		// issuer. Other identifiers with the same issuer are removed first so that issuer is not
		// held twice.
		if(toAdd != null && (identifiers.getPrimaryIdentifier() == null
				|| !identifiers.getPrimaryIdentifier().hasIssuer())) {
			// add the identifier if it was not provided with the input
			identifiers.removeOtherIdentifiersByIssuer(toAdd.getIssuerObject());
			identifiers.setPrimaryIdentifier(toAdd);
		}
	}

	public void setManager(FilterInstanceManager manager) {
		this.manager = manager;
	}
	
	public FilterInstanceManager getManager() {
		return manager;
	}

	public Calendar getDoNotProcessBefore() {
		return doNotProcessBefore;
	}
	
	public void setDoNotProcessBefore(Calendar doNotProcessBefore) {
		// The date is copied so that later changes by the caller do not move the schedule. A null
		// argument throws.
		this.doNotProcessBefore = (Calendar) doNotProcessBefore.clone();
	}

	public void removeFile(File file) {
		// This iterates over a copy because removeStudy changes the live list. It stops at the
		// first exam that holds the file.
		List<MedicalFile> studies = new Vector<>(associatedStudies);
		for (MedicalFile medicalFile : studies) {
			for (int j = 0; j < medicalFile.getNumberOfAssociatedFiles(); j++) {
				File associatedFile = medicalFile.getAssociatedFile(j);
				if (associatedFile.equals(file)) {
					removeStudy(medicalFile);
					return;
				}
			}
		}

	}

	public boolean isEndFilePresent() {
		return endFile!=null;
	}

	public void deleteEndFile() {
		if(endFile==null || !endFile.exists())
			return;
		// If the file cannot be deleted now, deletion is left until the JVM exits.
		if(!endFile.delete())
			endFile.deleteOnExit();
	}
	public void setAdvancedSerialization(boolean advancedSerialization) {
		this.advancedSerialization = advancedSerialization;
	}

	/**
	 * Every field is read first; the person identifiers written after the default fields are then
	 * read as extra stream data. If that read fails, a single primary identifier is rebuilt from
	 * the cached patient id with the local issuer, so cachedPersonIdentifiers is never left null
	 * after deserialization.
	 */
	private void readObject( ObjectInputStream aInputStream ) throws ClassNotFoundException, IOException {
		aInputStream.defaultReadObject();
		try {
			cachedPersonIdentifiers = new PersonIdentifiers();
			cachedPersonIdentifiers.fillFromOIS(aInputStream, null,true);
			setAdvancedSerialization(true);
		} catch(Exception e) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Unable to deserialize patient identifiers, if the entity is not in version 4.97 or higher this behaviour is normal");
			cachedPersonIdentifiers = new PersonIdentifiers();
			cachedPersonIdentifiers.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, getPatientId(), IssuerManager.getInstance().getLocal()));
		}
	}

	/**
	 * When advanced serialization is off, a WkObjectSerialize worklist object is first replaced by
	 * a plain WkObject, and no identifiers are appended after the default fields. This must happen
	 * before defaultWriteObject so the replacement is what gets written.
	 */
	private void writeObject( ObjectOutputStream aOutputStream ) throws IOException {
		if(!advancedSerialization && worklistObject instanceof WkObjectSerialize) {
			worklistObject = new WkObject(worklistObject);
		} // else do nothing
		aOutputStream.defaultWriteObject();
		// Identifiers are written only when present, so a null cache adds nothing to the stream;
		// readObject then fails on the extra read and falls back to rebuilding a primary
		// identifier.
		if(advancedSerialization) {
			if (cachedPersonIdentifiers != null)
				cachedPersonIdentifiers.writeToOOS(aOutputStream);
		}
	}

	/**
	 * Works on a clone so this instance keeps writing identifiers; only the returned copy is
	 * written in the reduced form.
	 */
	public FilterInstance getFilterInstanceForOldVersion() {
		FilterInstance rv = clone();
		rv.setAdvancedSerialization(false);
		return rv;
	}
	
	@Override
	protected FilterInstance clone() {
		try {
			return (FilterInstance) super.clone();
		} catch (CloneNotSupportedException e) {
			// fall back to copying the fields one by one
			FilterInstance rv = new FilterInstance();
			rv.setFilter(filter); 
			rv.setPriority(priority); 
			rv.setStatus(status); 
			rv.setManager(manager); 
			rv.setWkObject(worklistObject); 
			rv.setAcquisitionDate(getAcquisitionDateAsStandardString());
			rv.setAssociatedExaminations(associatedStudies); 
			rv.setRemoteStatus(remoteStatus); 
			rv.setDoNotProcessBefore(doNotProcessBefore); 
			rv.setMaxNumberOfExaminations(maxNumberOfDicomFiles); 
			rv.setSpecific(specific);
			return rv;
		}

	}
}

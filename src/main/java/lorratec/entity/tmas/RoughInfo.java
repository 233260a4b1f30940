package lorratec.entity.tmas;

import com.lorratec.model.core.enums.IdType;

import java.awt.Image;
import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.entity.tmas.interfaces.CreatorManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

public class RoughInfo implements Serializable {
	final static long serialVersionUID = -402793277421886422L;
	
	
	/**
	 * Shared by every instance as the initial sortMethod; transient has no effect on a static
	 * field, which is never serialized anyway.
	 */
	private static transient RoughInfoSortMethod defaultRoughInfoSortMethod = new DefaultRoughInfoSortMethod();

	protected PersonIdentifier primaryId;
	protected String PatientName;
	protected String modality;
	protected String descriptor;
	protected String date;
	protected String realName;
	/**
	 * Starts at 1, so an object that never calls the setter counts as holding one image.
	 */
	protected int numberOfInternalImages = 1;
	protected int sequenceNumber = 0; /* Sunraster framenumber or DICOM SeriesNumber */
	protected int acquisitionNumber = 0; /* DICOM AcquisitionNumber */
	protected int imageNumber = 0; /* DICOM ImageNumber */
	protected long fileLength = 0L;
	protected RoughInfoSortMethod sortMethod = defaultRoughInfoSortMethod;
	protected Class creatorExtension = null;

	protected Vector<String> folderDescription = null; // contains a vector of string describing the full

	// hierarchical structure of a given data

	// Init a Rough Info object, filling the required fields
	public RoughInfo(Class name) {
		// Filled later by Structure.createRoughInfoAndFolder with one entry per level, so it must
		// start empty and not null.
		folderDescription = new Vector<String>();
		creatorExtension = name;
	}

	public PersonIdentifier getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(PersonIdentifier propValue) {
		this.primaryId = propValue;
	}

	/**
	 * Reuses the existing identifier when there is one, so its issuer and type are kept and only
	 * the value changes; a new one gets the local issuer.
	 */
	public void setPrimaryIdValue(String id) {
		if (primaryId == null) {
			primaryId = new PersonIdentifier(IdType.PRIMARY, id, IssuerManager.getInstance().getLocal());
		} else {
			primaryId.setValue(id);
		}
	}

	public String getPatientName() {
		return PatientName;
	}

	public void setPatientName(String propValue) {
		this.PatientName = propValue;
	}

	public int getStatus() {
		return 0;
	}

	public void setStatus(int propValue) {
	}

	// The realName of the initial content
	public String getRealName() {
		return realName;
	}

	public void setRealName(String propValue) {
		this.realName = propValue;
	}

	// DICOM Modality
	public String getModality() {
		return modality;
	}

	public void setModality(String propValue) {
		this.modality = propValue;
	}

	// DICOM Descriptor
	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String propValue) {
	}

	public String getName() {
		return "";
	}

	// DICOM Date
	public void setDate(String propValue) {
		date = propValue;
	}

	public String getDate() {
		return date;
	}

	public Vector<String> getFolderDescription() {
		return folderDescription;
	}

	/**
	 * Throws NullPointerException if primaryId was never set.
	 */
	public void dump() {
		System_Out_Display.addSaveMsg("real Name " + realName);
		System_Out_Display.addSaveMsg("    Date " + date);
		System_Out_Display.addSaveMsg("    Patient ID " + primaryId.toString());
		System_Out_Display.addSaveMsg("    Patient Name " + PatientName);
		System_Out_Display.addSaveMsg("    file length " + fileLength);
		System_Out_Display.addSaveMsg("    Folder Description (size " + folderDescription.size() + ")");
		for (int i = 0; i < folderDescription.size(); i++)
			System_Out_Display.addSaveMsg("        fd: " + folderDescription.elementAt(i));
	}

	public boolean isValid() {
		return false;
	}

	public void setNumberOfInternalImages(int number) {
		numberOfInternalImages = number;
	}

	public int getNumberOfInternalImages() {
		return numberOfInternalImages;
	}

	public void setSequenceNumber(int se) {
		sequenceNumber = se;
	}

	public void setAcquisitionNumber(int ac) {
		acquisitionNumber = ac;
	}

	public void setImageNumber(int im) {
		imageNumber = im;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public int getAcquisitionNumber() {
		return acquisitionNumber;
	}

	public int getImageNumber() {
		return imageNumber;
	}

	/**
	 * A null real name counts as not sent, without asking FolderManager.
	 */
	public boolean isAlreadySent() {
		if (getRealName() == null)
			return false;
		return FolderManager.getInstance().isAlreadySentByPreviousFilters(getRealName());
	}

	/**
	 * Keys are matched after trimming and are case-sensitive; an unknown key gives "" rather than
	 * null, which callers rely on when they call toLowerCase on the result.
	 */
	public String getValue(String value) {
		if ("FILENAME".equals(value.trim()))
			return getRealName();
		else if ("EXTENSION".equals(value.trim())) {
			String realN = getRealName();
			// Keeps the dot, so "scan.DCM" gives ".dcm"; a name without a dot gives "".
			int dot = realN.lastIndexOf(".");
			if (dot < 0)
				return "";
			String extension = realN.substring(dot);
			return extension.toLowerCase();
		}
		else if ("DIRECTORY".equals(value.trim())){
			File f = new File(getRealName());
			String dir = null;
			// A path that does not exist on disk is taken as a folder and used whole.
			if (f.isFile()) {
				// Its a file
				dir = f.getParent();
			} else {
				// Its a folder
				dir =  f.getPath();
			}
			
			String relativeDir = FileUtilities.getDirRelativeToBaseDir(dir, thisLorratecApplication
					.getProperties("fileDBPath"));
			return relativeDir;
		}
		return "";
	}

	public long getFileLength() {
		return fileLength;
	}

	protected void setFileLength(long length) {
		fileLength = length;
	}

	@Override
	public int hashCode() {
		// Hashes only the real name, matching equals, so two objects with the same real name
		// collapse in hash-based collections.
		return new HashCodeBuilder(17, 37).append(getRealName()).toHashCode();
	}

	@Override
	public boolean equals(Object ri) {
		// Identity rests on the real name alone; two objects that both have a null real name are
		// equal.
		if (! (ri instanceof RoughInfo))
			return false;
		String rn = ((RoughInfo) ri).getRealName();
		if (rn == null && getRealName() == null)
			return true;
		if (rn != null)
			return rn.equals(getRealName());
		else
			return false;
	}

	@Override
	public String toString() {
		// Throws NullPointerException if primaryId is null.
		return "RI: PN = [" + PatientName + "] PId=[" + primaryId.toString() + "] mod=[" + modality + "], date=["
				+ date + "], realName=[" + realName + "] descr=[" + descriptor + "]";
	}

	public static interface RoughInfoSortMethod {
		public List<RoughInfo> sort(List<RoughInfo> toInsert);
	}

	/**
	 * Default sorting method. This method allows the RoughInfo to be stored in a consistent way, which can be different
	 * than the way the RoughInfo are inserted. The RoughInfo will be sorted according to the following pseudo-code:
	 * <p>
	 * 
	 * if (SN of {@code this} is lower than SN of rough info {@code toCompare}, this is lower) else if (SN of {@code this} is
	 * higher than SN of rough info {@code toCompare}, this is higher) else if (AN of {@code this} is lower than AN of rough info
	 * {@code toCompare}, this is lower) else if (AN of {@code this} is higher than AN of rough info {@code toCompare}, this is
	 * higher) else if (Image number of {@code this} is lower than Image Number of rough info {@code toCompare}, this is lower)
	 * else if (Image number of {@code this} is higher than Image Number of rough info {@code toCompare}, this is higher) else if
	 * (date of {@code this} is lower than date of rough info {@code toCompare}, this is lower) else if (date of {@code this} is
	 * higher than date of rough info {@code toCompare}, this is higher) else if (real Name of {@code this} is lower than real
	 * Name of rough info {@code toCompare}, this is lower) else if (real name of {@code this} is higher than realname of rough
	 * info {@code toCompare}, this is higher) else equality case (return false of the comparison);
	 * 
	 * 
	 * @see java.util.Comparator
	 */
	public static class DefaultRoughInfoSortMethod implements RoughInfoSortMethod, Serializable {

		/**
		 * Insertion sort into a new Vector. Keys are compared in this order: sequence,
		 * acquisition, image number, date, real name. Equal elements are placed after the ones
		 * already there, so the sort is stable. Example: with sequence numbers 2, 1, 2, the result
		 * is 1, 2(first), 2(third).
		 */
		public List<RoughInfo> sort(List<RoughInfo> toInsert) {
			Vector<RoughInfo> result = new Vector<RoughInfo>();
			if (toInsert == null || toInsert.isEmpty())
				return result;
			int insertPos = 0;
			result.addElement(toInsert.get(0));
			try {
				for (int i = 1; i < toInsert.size(); i++) {
					insertPos = 0;
					boolean inserted = false;
					RoughInfo riToInsert = toInsert.get(i);
					while (insertPos < result.size() && !inserted) {
						RoughInfo riOfTheLoop = result.elementAt(insertPos);
						if (riToInsert.getSequenceNumber() < riOfTheLoop.getSequenceNumber()) {
							result.insertElementAt(riToInsert, insertPos);
							inserted = true;
							continue;
						}
						if (riToInsert.getSequenceNumber() > riOfTheLoop.getSequenceNumber()) {
							insertPos++;
							continue;
						}

						if (riToInsert.getAcquisitionNumber() < riOfTheLoop.getAcquisitionNumber()) {
							result.insertElementAt(riToInsert, insertPos);
							inserted = true;
							continue;
						}
						if (riToInsert.getAcquisitionNumber() > riOfTheLoop.getAcquisitionNumber()) {
							insertPos++;
							continue;
						}

						if (riToInsert.getImageNumber() < riOfTheLoop.getImageNumber()) {
							result.insertElementAt(riToInsert, insertPos);
							inserted = true;
							continue;
						}
						if (riToInsert.getImageNumber() > riOfTheLoop.getImageNumber()) {
							insertPos++;
							continue;
						}

						// A null date or real name throws here. The catch then logs the error and
						// returns the input list unsorted.
						if (riToInsert.getDate().compareTo(riOfTheLoop.getDate()) < 0) {
							result.insertElementAt(riToInsert, insertPos);
							inserted = true;
							continue;
						}
						if (riToInsert.getDate().compareTo(riOfTheLoop.getDate()) > 0) {
							insertPos++;
							continue;
						}
						if (riToInsert.getRealName().compareTo(riOfTheLoop.getRealName()) < 0) {
							result.insertElementAt(riToInsert, insertPos);
							inserted = true;
							continue;
						}
						if (riToInsert.getRealName().compareTo(riOfTheLoop.getRealName()) > 0) {
							insertPos++;
							continue;
						}
						// A full tie moves past the equal element, which keeps insertion order
						// among duplicates.
						insertPos++;
					}
					// Reached when the element is larger than every element already placed, or
					// ties with the last one.
					if (!inserted)
						result.addElement(riToInsert);
				}
			} catch (Exception ef) {
				System_Out_Display.addSaveError(ef);
				// Returns the caller's own list, not a copy, so in this case the result is the
				// same object that was passed in.
				return toInsert;
			}
			return result;
		}
	}

	public RoughInfoSortMethod getSortMethod() {
		return sortMethod;
	}

	public void setSortMethod(RoughInfoSortMethod sortMethod) {
		this.sortMethod = sortMethod;
	}

	public Class getCreatorExtension() {
		return creatorExtension;
	}

	public void setCreatorExtension(Class creatorExtension) {
		this.creatorExtension = creatorExtension;
	}

	/**
	 * May be overrided in subclasses
	 */
	public Image getPreview(int maxWidth, int maxHeight) {
		if (getCreatorExtension() == null)
			return null;
		try {
			// Needs a public no-arg constructor on a class that implements CreatorManager; a class
			// that does not implement it throws ClassCastException, which is not caught here.
			CreatorManager creatorObject = (CreatorManager) getCreatorExtension().newInstance();
			return creatorObject.getPreview(this, maxWidth, maxHeight);
		} catch (InstantiationException e) {
			System_Out_Display.addSaveError(e);
		} catch (IllegalAccessException e) {
			System_Out_Display.addSaveError(e);
		}
		return null;
	}

	/**
	 * May be overrided in subclasses
	 */
	public File getFile() {
		// Throws NullPointerException when realName is null.
		return new File(realName);
	}

	public PhotometricInterpretation getPhotometricInterpretation() {
		return null;
	}
	
	private boolean isVideo = false;
	
	public boolean isVideo() {
		return isVideo;
	}
	
	public void setIsVideo(boolean b) {
		isVideo = b;
	}
}

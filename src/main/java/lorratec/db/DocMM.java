package lorratec.db;

import com.lorratec.core.EntityLegacyName;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;

import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tma.FilesImport;
import lorratec.entity.tma.ImportRough;
import lorratec.entity.tmaa.DocumentIdMaker;
import lorratec.entity.tmpTool.IAnonymisable;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.MailboxDisplayer;
import lorratec.om.image.DemographicElement;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomStudy;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.properties.PropertiesException;
import lorratec.worklist.WkObject;

public class DocMM extends basicHeader implements IAnonymisable {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Java serialization uses this value, so changing it makes previously serialized DocMM objects
	 * unreadable.
	 */
	static final long serialVersionUID = 87654321; 
	private static final String HEADER_VERSION = "header.Lorratec.5";
	private Calendar mLastModifDate;
	private boolean mNotifiedToEPR;
	private Vector<basicElHeader> mElements = new Vector<>();
	// header version, set when a header is read from a stream
	private String mDiskHeaderVersion;
	private String originalDocId;
	/**
	 * This flag is not written to any header, so a loaded document starts with it false.
	 */
	private transient boolean forceReload = false;

	public Vector<String> recipientsStillToDeliver;

	public DocMM() {
	}

	public DocMM(DocMM docMM) {
		copyFrom(docMM);
	}

	public void copyFrom(DocMM docmm) {
		super.copyFrom(docmm);
		if (docmm.getLastModifDate() != null)
			this.setLastModifDate((Calendar) docmm.getLastModifDate().clone());
		setnotifiedToEPR(docmm.getNotifiedToEPR());
		this.setOriginalDocId(docmm.getOriginalDocId());
		if (docmm.recipientsStillToDeliver != null)
			this.recipientsStillToDeliver = (Vector<String>) docmm.recipientsStillToDeliver.clone();

		int nbEl = docmm.getNumberElements();
		int i;

		for (i = 0; i < nbEl; i++) {
			// Copies pass through addElement, so an element failing its type or correctness check
			// is not copied. The date and the recipient vector are cloned, and forceReload is
			// copied as well.
			basicElHeader bel = basicElHeader.copy(docmm.getElementsVector().elementAt(i));
			this.addElement(bel);
		}
		this.forceReload = docmm.isForceReload();
	}

	/********************************************************************/
	/*

	Header

	*/
	/********************************************************************/

	public Calendar getLastModifDate() {
		return mLastModifDate;
	}

	public void setLastModifDate(Calendar LastModifDate) {
		mLastModifDate = LastModifDate;
	}

	public int getNumberElements() {
		return mElements.size();
	}

	boolean getNotifiedToEPR() {
		return mNotifiedToEPR;
	}

	public void setnotifiedToEPR(boolean notifiedToEPR) {
		mNotifiedToEPR = notifiedToEPR;
	}

	/**
	 * Return the original document id in case of recompression
	 */
	public String getOriginalDocId() {
		return originalDocId;
	}

	/**
	 * Set the original document id in case of recompression
	 */
	public void setOriginalDocId(String originalDocId) {
		this.originalDocId = originalDocId;
	}

	/**
	 * Return the version read from localHeader
	 * @return local header version (ex "header.Lorratec.2","header.Lorratec.3")
	 */
    public String getDiskHeaderVersion() {
        return mDiskHeaderVersion;

    }

    @Override
	public boolean isHeader() {
		// An empty document counts as a header.
		boolean header = true;
		for (int i = 0; i < mElements.size(); i++)
			header = header && (mElements.elementAt(i)).isHeader();

		return header;
	}

	static public String getDocIdFromElementId(String elementId) throws LorratecDBException {
		String docId;

		// For example, "image.D1.7.3" loses the text after the last dot to give "image.D1.7", then
		// the 6-character "image." prefix to give "D1.7". An id without a dot throws here, whereas
		// getDocIdFromElId returns null instead.
		int dotIndex = elementId.lastIndexOf(".");
		if (dotIndex < 0) {
			LOGGER.error("Invalid header id : {}", elementId);
			throw new LorratecDBException("dm.getDocIdFromElement: invalid header id :" + elementId);
		}
		docId = elementId.substring(0, dotIndex);
		if (docId.startsWith("image."))
			docId = docId.substring(6);
		return docId;
	}

    @Override
	public boolean isCorrect() {
		int i = 0;
		// Every element must match the document's type and be correct itself. With no elements,
		// only the inherited check applies.
		boolean correct = super.isCorrect();
		// Check if all the elements are of the same type than the dm
		for (i = 0; i < mElements.size(); i++)
			correct = correct && ((isContent() && mElements.elementAt(i).isContent())
								  || (isHeader() && mElements.elementAt(i).isHeader()));
		// Check if all the elements are correct
		for (i = 0; i < mElements.size(); i++)
			correct = correct && mElements.elementAt(i).isCorrect();

		return correct;
	}

	public basicElHeader getElement(String elementId) {
		for (int i = 0; i < mElements.size(); i++)
			if (((mElements.elementAt(i)).getId()).compareTo(elementId) == 0)
				return mElements.elementAt(i);
		return null;
	}

	/**
	 * This matches on getI, not on position in the vector.
	 */
	basicElHeader getElement(int elI) {
		for (int i = 0; i < mElements.size(); i++)
			if (((mElements.elementAt(i)).getI()) == elI)
				return mElements.elementAt(i);
		return null;
	}

	public basicElHeader getFirstElement() {
		if (mElements == null || mElements.isEmpty())
			return null;

		return mElements.firstElement();
	}

	public basicElHeader getLastElement() {
		try {
			// On an empty vector, elementAt(-1) throws, which is mapped to null.
			return mElements.elementAt(mElements.size() - 1);
		} catch (Exception e) {
			return null;
		}
	}

	public Vector<basicElHeader> getElementsVector() {
		return mElements;
	}

	public boolean addElement(basicElHeader element) {
		if (element == null)
			return false;

		if (mElements == null) {
			mElements = new Vector<basicElHeader>();
		}

		// Check if the new element has the same type than the elements in the dm
		if (getFirstElement() != null) {
			// This check is reached only when the document already holds an element, so an empty
			// document accepts either type. isHeader is true while every current element is a
			// header.
			if ((isHeader() && element.isContent())) {
				return false;
			} else
				if ((isContent() && element.isHeader())) {
					return false;
				}
		}

		// Check if the new element is correct
		if (!element.isCorrect())
			return false;

		try {
			mElements.addElement(element);
		} catch (Exception e) {
			return false;
		}

		// The back reference is set only after the element is stored, so rejected elements keep
		// their previous reference.
		element.setDmRef(this);
		return true;
	}

	public boolean removeElement(String elementId) {
		// Returns true also when no element matches. False comes only from a failing removal.
		for (int i = 0; i < mElements.size(); i++) {
			if ((mElements.elementAt(i).getId()).compareTo(elementId) == 0) {
				try {
					mElements.removeElementAt(i);
				} catch (Exception e) {
					return false;
				}
			}
		}
		return true;
	}

	public void removeAllElements() {
		mElements.removeAllElements();
	}

    public boolean saveHeaderOnlyToDisk() {
    	return saveHeaderOnlyToDisk(thisLorratecApplication.getProperties("localHeaderPath"));
    }

	/** @param headerPath if headerPath is null, nothing is saved and false is returned */
	public boolean saveHeaderOnlyToDisk(String headerPath) {
		return saveHeaderOnlyToDisk(headerPath, 0);
	}

	public boolean saveHeaderOnlyToDisk(String headerPath, int streamingMethod) {
		return saveHeaderOnlyToDisk(headerPath, streamingMethod, false);
	}

    public boolean saveHeaderOnlyToDisk(String headerPath, int streamingMethod, boolean forceOverwrite) {
    	ObjectOutputStream oos = null;

    	// Save Header + elements headers in a file
    	try {
	    	// A null headerPath makes this constructor throw, and the catch below turns that into
	    	// false.
	    	File f = new File(headerPath);
	        if (!f.exists()) {
	            f.mkdirs();
	            Thread.sleep(2000); // give the file system time after creating the directory
	        }

			// The file is named after the id with ".header" inside headerPath, the same name
			// getDefaultUrl and loadHeaderOnlyFromDisk build. After closing, the URL switches to
			// it on instances below TMR. On TMR and bigger, it switches only when headerPath lies
			// in mydocpath or the cache.
			oos = new ObjectOutputStream(new SafeFileOutputStream(headerPath + File.separator + getId() + ".header"));

    		setDataIntoOOS(oos, streamingMethod);

			// Close the stream
			oos.close();

			// only update URL if allowed
			if (!thisLorratecApplication.isCurrentInstanceTMRorBigger() ||
				(thisLorratecApplication.isCurrentInstanceTMRorBigger() &&
				 thisLorratecApplication.isThisPathInTheMyDocPathOrCache(new File(headerPath))))
				setUrl(headerPath + File.separator + getId() + ".header");

    	} catch (Throwable t) {
    		// oos is still null when the failure happened before the stream was opened. The
    		// resulting exception is swallowed here.
    		try {
    			oos.close();
    		} catch (Exception e2) {
    			// nothing
    		}
    		LOGGER.error("Cannot save header: Id=[{}], path=[{}] : {}",getId(), headerPath, t.toString());
    		return false;
    	}

    	return true;
    }

	private void setDataIntoOOS(ObjectOutputStream oos, int streamingMethod) throws IOException {
		// Write header version
		oos.writeObject(HEADER_VERSION);

		// The write order must match extractDataFromOIS field by field: version string, sDocMMH,
		// streaming method, id, name, creator, signature, description, date string, EPR flag,
		// recipients, original id and eDocMMH. Then come sElements, the count, each element and
		// eElements.
		oos.writeObject(new TMSerialiser.TAG("sDocMMH"));
		oos.writeObject(streamingMethod);  // defines streaming method used to create this doc
		oos.writeObject(getId());
		oos.writeObject(getName());
		oos.writeObject(getCreator());
		oos.writeObject(getCreatorSignature());
		oos.writeObject(getDescription());
		oos.writeObject(util_2.getStringFromCalendar(getLastModifDate(), 0));
		oos.writeObject(getNotifiedToEPR());
		// recipientsStillToDeliver
		util_2.writeStringVectorToOOS(oos, recipientsStillToDeliver);
		oos.writeObject(getOriginalDocId());

		oos.writeObject(new TMSerialiser.TAG("eDocMMH"));


		// save elements
		oos.writeObject(new TMSerialiser.TAG("sElements"));
		oos.writeObject(getNumberElements());
		// An IOException propagates and makes the save fail. Any other failure stops the loop and
		// is only logged, and the block is still closed with eElements.
		try {
			for (int i = 0; i < this.getNumberElements(); i++) {
				basicElHeader element = getElementsVector().elementAt(i);
				element.writeToOOS(oos, streamingMethod);
				element = null;
			}
		} catch (IOException ioe) {
			throw ioe;
	    } catch (Exception e) {
			LOGGER.error("Cannot write object : {}", e);
		}
		oos.writeObject(new TMSerialiser.TAG("eElements"));

    }


	public boolean loadHeaderOnlyFromDisk(String dmToLoad) {
    	return loadHeaderOnlyFromDisk(dmToLoad,thisLorratecApplication.getProperties("localHeaderPath"), false);
    }
    public boolean loadHeaderOnlyFromDisk(String dmToLoad, boolean searchInMyDocPath) {
        return loadHeaderOnlyFromDisk(dmToLoad,thisLorratecApplication.getProperties("localHeaderPath"), searchInMyDocPath);
    }

	public boolean loadHeaderOnlyFromDisk(String dmToLoad, String headerPath) {
        return loadHeaderOnlyFromDisk(dmToLoad, headerPath, false);
	}

    boolean loadHeaderOnlyFromDisk(String dmToLoad, String headerPath, boolean searchInMyDocPath) {
        return loadHeaderOnlyFromDisk(dmToLoad, headerPath, searchInMyDocPath, 0);
    }

    /**
	 * Loads a document header from disk.
	 * Returns false when the data (local url) is invalid or the file cannot be found or read.
	 *
	 * @param dmToLoad document header to load (file name)
	 * @param headerPath path to local header
	 * @param searchInMyDocPath search in my docpath if localheader path fail
	 * @param streamingMethod stream method to use
	 * @return success of loading
	 */
    public boolean loadHeaderOnlyFromDisk(String dmToLoad, String headerPath, boolean searchInMyDocPath, int streamingMethod) {
		ObjectInputStream ois = null;
		SentinelFileInputStream inputStream = null;

    	// Load header + elements headers from file
    	// Try to open the file...
		if (dmToLoad == null) {
	        LOGGER.error("Cannot load header from disk. Invalid null dmId");
			return false;
		}
		if (headerPath == null) {
			if (searchInMyDocPath)
				return loadHeaderOnlyFromMyDocPath(dmToLoad);
			LOGGER.error("Cannot load header from disk: invalid null path");
			return false;
		}

		// The URL is set before the file is checked, so a failed load still leaves it pointing at
		// the expected path. ".header" is appended unless the name already contains it.
		if (dmToLoad.contains(".header"))
			setUrl(headerPath + File.separator + dmToLoad);
		else
			setUrl(headerPath + File.separator + dmToLoad + ".header");

		try {
			File f = StorageUtilities.getFileFromUrl(getUrl());
			if (!f.exists()) {
				// loadHeaderOnlyFromMyDocPath calls the two-argument overload, which passes
				// searchInMyDocPath as false, so this fallback does not recurse.
				if (searchInMyDocPath)
					return loadHeaderOnlyFromMyDocPath(dmToLoad);

				return false;
			}

            inputStream = new SentinelFileInputStream(f);
			ois = new ObjectInputStream(inputStream);

			extractDataFromOIS(ois, headerPath, streamingMethod);

			// refresh the url when the document is available locally or in cache
			if (streamingMethod != 2) {
				// The test above uses the streaming method passed by the caller, not one read from
				// the file.
				isLocalOrCache();
            }

		} catch (Exception e) {
            LOGGER.error("Cannot load header from disk. dmToLoad={{}],headerPath=[{}] : {}",dmToLoad, headerPath, e.toString());
			return false;
		} finally {
			// Closing ois also closes inputStream, and the second close below is tolerated.
			if (ois != null) {
				try {
					ois.close();
				}
				catch (Exception e) {
					// nothing
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception e) {
					// nothing
				}
			}
		}
		return true;

    }


    private boolean extractDataFromOIS(ObjectInputStream ois, String headerPath, int streamingMethod) throws Exception {
    	boolean success = true;

		//Read header version
        mDiskHeaderVersion = (String) ois.readObject();

        // Versions 5 and 4 share the tagged layout. Only version 5 carries the streaming method
        // right after the sDocMMH tag, so a version-4 file goes straight from the tag to the id.
        // Any other version string falls through to the legacy branch.
        if (HEADER_VERSION.equals(mDiskHeaderVersion)|| "header.Lorratec.4".equals(mDiskHeaderVersion)) {

			try {
				Object obj = null;
				seek(ois, "sDocMMH");
				// read the streaming method stored in the stream
				if (HEADER_VERSION.equals(mDiskHeaderVersion)){
					obj = getNextObject( ois ,"eDocMMH");
					// This overrides only this method's copy of streamingMethod. The element reads
					// below use it, but the caller's value, which loadHeaderOnlyFromDisk tests
					// before isLocalOrCache, stays as passed.
					streamingMethod = (Integer)obj;
				}
				// Getting the header here
				setId((String) ois.readObject());
				setName((String) ois.readObject());
				obj = getNextObject( ois ,"eDocMMH");
				setCreator((String) obj);
				obj = getNextObject( ois ,"eDocMMH");
				setCreatorSignature((byte[]) obj);
				obj = getNextObject( ois ,"eDocMMH");
				setDescription((String) obj);
				obj = getNextObject( ois ,"eDocMMH");
				setLastModifDate(util_2.getCalendarFromString((String) obj,0));
				obj = getNextObject( ois ,"eDocMMH");
				setnotifiedToEPR((Boolean) obj);


				recipientsStillToDeliver = readStringVectorFromTMSerialisedOIS(ois,"eDocMMH");

				// original document id
				obj = getNextObject( ois ,"eDocMMH");
				this.setOriginalDocId((String) obj);
				seek(ois, "eDocMMH");
			} catch(EOFException | OptionalDataException eof ){
				// An early end of stream inside the header block is reported as
				// ClassNotFoundException naming the tag. An EndTAGException ends the block quietly
				// and leaves the remaining fields as they were.
				throw new ClassNotFoundException("TAG [eDocMM] not found in input stream") ;
			} catch (TMSerialiser.EndTAGException eof){
				// nothing to do
			} catch (Throwable t) {
				LOGGER.error("Cannot deserialize DocMM header", t);
				throw new Exception(t.toString());
			}
			try {
				Object obj = null;
				seek(ois, "sElements");
				obj = getNextObject( ois ,"eElements");
				int nbEl = (Integer) obj;

				// The element list is replaced, not appended to, so a reload discards the elements
				// already held. Elements rejected by addElement's type or correctness check are
				// dropped without a log.
				mElements = new Vector<basicElHeader>();

				int i;
				for (i = 0; i < nbEl; i++) {
	 				basicElHeader bel = basicElHeader.createFromOIS(ois, headerPath, streamingMethod);
					// Each call sets the container TMS on the document and on every element added
					// so far. After the loop, all elements therefore carry the value of the last
					// element read.
					setContainerTms(bel.getContainerTms());  // important
					this.addElement(bel);
				}
				seek(ois, "eElements");
			} catch(EOFException | OptionalDataException eof ){
				throw new ClassNotFoundException("TAG [eElements] not found in input stream") ;
			} catch (TMSerialiser.EndTAGException eof){
				// nothing to do
			} catch (Throwable t) {
				LOGGER.error("Cannot deserialize DocMM header", t);
				throw new Exception(t.toString());
			}
		} else {
			// Version "Lorratec.2"
			if (mDiskHeaderVersion.compareTo("header.Lorratec.2") == 0) {
				success = createDMfromHeaderVersion2(ois, headerPath);
				if (!success) {
					try {
						ois.close();
					} catch (Exception e2) {
						// nothing
					}
					ois = null;
					return false;
				}
			// Version "Lorratec.3"
			} else if (mDiskHeaderVersion.compareTo("header.Lorratec.3") == 0) {
	            // Version 3 has no tags. Fields are read by position in the same order as the
	            // tagged layout, without the streaming method and original id.
	            setId((String) ois.readObject());
	            setName((String) ois.readObject());
	            setCreator((String) ois.readObject());
	            setCreatorSignature((byte[]) ois.readObject());
	            setDescription((String) ois.readObject());
	            setLastModifDate(util_2.getCalendarFromString((String) ois.readObject(),0));
	            setnotifiedToEPR((Boolean) ois.readObject());

				recipientsStillToDeliver = util_2.readStringVectorFromOIS(ois);

	            int nbEl = (Integer) ois.readObject();
				int i;
				for (i = 0; i < nbEl; i++) {
	 				basicElHeader bel = basicElHeader.createFromOIS(ois, headerPath, streamingMethod);
					this.addElement(bel);
				}
			}
			// Every legacy or unknown version ends here with false, including a version-3 header
			// read in full. loadHeaderOnlyFromDisk does not use the returned value.
			return false;
		}
		return success;
	}

	/**
	* Create a DM structure from local Header Version 2
	*
	* @param ois Inputstream
	* @return success of operation
	*/
	private boolean createDMfromHeaderVersion2(ObjectInputStream ois, String headerPath){
		int i=0,j=0,k=0;
		String elementType, emPath=null,elementDescr, descriptionSep=null;
		basicElHeader bel=null;
		File f=null;
		Vector<ElUserAccess> recipients=null;
		ElUserAccess recipient=null;

		//OldHeader
		Vector<String> oldAllTo=null,elementIds=null;
		Vector<String> oldMoreInformation = new Vector<String>();
		try{
			// Version 2 stores the name before the id. The bare readObject calls skip one object
			// after the creator and one after the date.
			this.setName((String) ois.readObject());
			this.setId((String) ois.readObject());
			if (getId()==null || getId().isEmpty())
				return false;
			this.setCreator((String) ois.readObject());
			ois.readObject();
			this.setLastModifDate(util_2.getCalendarFromDMString((String) ois.readObject()));
			// When the date string does not parse, the header file's modification time is used.
			// This needs getUrl to be set before this method runs, which loadHeaderOnlyFromDisk
			// does.
			if (this.getLastModifDate() == null) {
                f = StorageUtilities.getFileFromUrl(this.getUrl());
	            // fall back on the file's modification date
    	        long nbMs = f.lastModified();
				this.setLastModifDate(util_2.getCalendarFromMilliSeconds(nbMs));
			}
			ois.readObject();
			recipientsStillToDeliver = util_2.readStringVectorFromOIS(ois);
			oldAllTo=util_2.readStringVectorFromOIS(ois);

			util_2.readStringVectorFromOIS(ois);
			elementIds = util_2.readStringVectorFromOIS(ois);
			oldMoreInformation = util_2.readStringVectorFromOIS(ois);
		} catch (Exception e) {
	        LOGGER.error("Cannot read Header: "+e.toString());
			return false;
		}

		this.setObjectType(false);

		// add all the multiple descriptions into one
		if (!oldMoreInformation.isEmpty()) {
			String desc = "";
			for(String cOldMoreInformation : oldMoreInformation){
				desc += (cOldMoreInformation + "\n");
			}
			this.setDescription(desc);
		}

		// Element i also indexes oldMoreInformation, so that vector must hold at least as many
		// entries as elementIds.
		for (i = 0; i < elementIds.size(); i++) {
			String elementId = elementIds.elementAt(i);
			// The em directory is searched only for the first element, in the order ../em, em,
			// then headerPath itself. The directory chosen is reused for every later element.
			if (emPath != null) {
				f = new File(emPath + File.separator + elementId);
			} else {
				emPath = headerPath + File.separator + ".." + File.separator + "em";
				f = new File(emPath + File.separator + elementId);
				if (!f.exists()) {
					emPath = headerPath + File.separator + "em";
					f = new File(emPath + File.separator + elementId);
					if (!f.exists()) {
						emPath = headerPath;
						f = new File(emPath + File.separator + elementId);
					}
				}
			}
			if (!f.exists()) {
				LOGGER.error("Cannot read Header. ElementId {}: impossible to locate the codedVersion [{}]", elementId, f.getPath());
				return false;
			}

			// extract imageType
			elementType = basicElHeader.getOldVersionName(f);
			// Create a new element in the new format
			bel = new dicomStudy();

			bel.setId(elementId.trim());
			bel.setName(this.getName());
			bel.setDescription(oldMoreInformation.elementAt(i).trim());
			try{
				bel.setUrl(FileUtilities.convertPathToSlash(f.getCanonicalPath()));
				bel.setFinalBlobSize(f.length());
			} catch (IOException ioe) {
                LOGGER.error("Cannot read Header. ElementId {}: impossible to locate the codedVersion [{}]", bel.getId(), f.getPath());
				return false;
            }
			bel.setCreator(this.getCreator());
			bel.setObjectType(false);

			bel.setCreationDate(this.getLastModifDate());
            recipients = new Vector<ElUserAccess>();
            for(j=0;j<oldAllTo.size();j++){
	            recipient = new ElUserAccess();
    	        recipient.setUserTmAddress(oldAllTo.elementAt(j).trim());
        	    recipients.addElement(recipient);
            }
            // break leaves the loop, so this element and all later ones are not added, yet the
            // method still returns true. Recipients come from the document-wide list, so they are
            // empty for every element or for none.
            if(recipients.isEmpty()){
				LOGGER.warn("No valid recipients for element [{}] : element dropped", elementIds.elementAt(i));
				break;
            }
			bel.setRecipients(recipients);

			// fill the dicomInformation in the new format
			Patient pat = new Patient();

			elementDescr = oldMoreInformation.elementAt(i);
			// old format <examId> PATIENT <patientId> <patientName> , SG (512,1024) 468 compressed

			// the separator is ',' when present, otherwise a space
			if (elementDescr.contains(",")){
				// A comma anywhere in the description, not only inside the brackets, selects ','
				// as the separator for the size fields below.
				descriptionSep=",";
			}else{
				descriptionSep=" ";
			}

			// take the patient and study identifier
			j = elementDescr.indexOf("PATIENT ");
			if (j!=-1) {
				// "PATIENT " is 8 characters, so j moves onto the patient id. The id ends at the
				// next space, and the name is everything after it, trimmed.
				j = j+8;
				k = elementDescr.indexOf(" ", j);
				if (k!=-1) {
					pat.setPrimaryIdValue(elementDescr.substring(j, k).trim());
					pat.setName(elementDescr.substring(k+1).trim());
					((ElMM) bel).setPatient(pat);
				}
			}

			// The exam id runs from after "EXAM_ID " (8 characters) up to " PATIENT". Without a
			// following " PATIENT", substring throws, and since this is outside the try below, the
			// exception leaves the method.
			j = elementDescr.indexOf("EXAM_ID ");
			if (j!=-1) {
				k = elementDescr.indexOf(" PATIENT");
				((ElMM)bel).setExamIndex(elementDescr.substring(j + 8, k));
			} else {
				((ElMM)bel).setExamIndex("");
			}

			// From here on, a parse failure is logged and skips only this element. The modality is
			// the creator's first two characters when its colon sits at index 2, so "CT:..." gives
			// "CT"; any other creator gives an empty modality.
			try {
				// get modality and screen results
				if (elementType.startsWith("image")) {
					// WRITE THE MODALITY
					// for the screen, we extract the modality from the creator
					if(getCreator()!=null && this.getCreator().indexOf(":")==2){
						((El2D)bel).setModality(getCreator().substring(0,2));
					}else{
						((El2D)bel).setModality("");
					}

					try {
						((El2D) bel).setAcquisitionDate(util_2.getCalendarFromDMString(getDescription()));
						if (((El2D)bel).getAcquisitionDate()==null) ((El2D)bel).setAcquisitionDate(bel.getCreationDate());
					} catch (Exception nfe) {
						LOGGER.error("Bad date format for the acquisition date. Using current date instead ("+nfe.toString()+")");
					}

					// take the size in the description
					j = elementDescr.indexOf("(");
					// Example with a space separator, "(512 1024 12) compressed": X is 512 and Y
					// is 1024. The slice count ends at the nearer of the next space and ")",
					// giving 12. A non-numeric field throws here and is caught below.
					k = elementDescr.indexOf(descriptionSep, j);

					// compute XSize, Ysize, and numberSlices from the description
					((El2D)bel).setXSize(Integer.valueOf(elementDescr.substring(j+1, k)).shortValue());
					j = elementDescr.indexOf(descriptionSep, k+1);
					((El2D)bel).setYSize(Integer.valueOf(elementDescr.substring(k+1, j)).shortValue());

                    int k1 = 10000;
                    int k2 = 10000;
                    k1 = elementDescr.indexOf(" ", j+1);
					k2 = elementDescr.indexOf(")", j+1);
                    k = k1 < k2 ? k1 : k2;

					((El2D)bel).setNbSlices(Integer.valueOf(elementDescr.substring(j+1, k)).shortValue());

					// Compression is inferred from words in the description. " compressed" or
					// "Lossy" means lossy, "multi-resolution" means lossless multi-resolution, and
					// anything else means plain lossless zip.
					if (elementDescr.contains(" compressed") || elementDescr.contains("Lossy") ) {
						((El2D)bel).setCompressionType(Correspondancies.getIFromCompressionType("Lossy"));
						((El2D)bel).setCompressionVersion(Correspondancies.getIFromCompressionVersion("MRlossy 1.0"));
					} else if (elementDescr.contains("multi-resolution")) {
						((El2D)bel).setCompressionType(Correspondancies.getIFromCompressionType("Lossless"));
						((El2D)bel).setCompressionVersion(Correspondancies.getIFromCompressionVersion("LLMRzip 1.0"));
					} else {
						((El2D)bel).setCompressionType(Correspondancies.getIFromCompressionType("Lossless"));
						((El2D)bel).setCompressionVersion(Correspondancies.getIFromCompressionVersion("Zip 6.0"));
					}
				}
				// Add element to the DM
				addElement(bel);
			} catch (Exception e) {
	            LOGGER.error("Cannot read header: "+e.toString());
			}
		}
		return true;
	}

	/**
	 * Recovers the series UID of the first element
	 * @return the series UID of the first element
	 */
	public String getFirstSeriesIUID() {
		if( getFirstElement() != null && getFirstElement() instanceof ElMM)
			return ((ElMM)getFirstElement()).getSeriesInstanceUID();
		else
			return null;
	}

	/**
	 * Recovers the study UID of the first element
	 * @return the study UID of the first element
	 */
	public String getFirstStudyIUID() {
		if( getFirstElement() != null && getFirstElement() instanceof ElMM)
			return ((ElMM)getFirstElement()).getStudyInstanceUID();

		return null;
	}
	/********************************************************************/
	/*

	Functions

	*/
	/********************************************************************/

	public String toString() {
		// The name is masked when the first patient has VIP status.
		boolean canDisplayVipData = getPatients()==null || getPatients().isEmpty()
									|| !getPatients().get(0).getVipStatus();

		String s;
		s = "DOCUMENT";
		if (isContent()) s = s + " CONTENT";
		else s = s + " HEADER";
		s = s + ": Id=" + getId() + (getOriginalDocId()==null ? "" : " (Original Id="+getOriginalDocId()+")")+
			", indexname = "+getIndexname()+", name=["+(canDisplayVipData ? getName() : "********")+
			"], creator=[" + getCreator() +
			"], description=[" + getDescription() + "], lastModifDate=["  + util_2.getStringFromCalendar(getLastModifDate(),0) +
			"], notified to EPR=[" + getNotifiedToEPR() + "], url = [" + getUrl()+"]";


		for (basicElHeader el: getElementsVector()) {
			s = s + "\n" + el.toString();
		}

		return s;
	}

	/**
	 * Java serialization writes the same tagged header layout with streaming method 1.
	 */
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
		setDataIntoOOS(oos, 1);
	}

	/**
	 * This reads with no header path and streaming method 1, which a version-5 stream replaces
	 * with its stored value.
	 */
	private void readObject(java.io.ObjectInputStream ois) throws Exception {
		extractDataFromOIS( ois, null, 1);
	}

	/**
	 * Return the size needed on disk to copy this dm
	 */
	public int spaceNeeded() {
		int sn = 0;
		for (basicElHeader bel: this.getElementsVector()) {
			sn += bel.spaceNeeded();
		}
		return sn;
	}

	/**
	 * Check if the header is located in a myDocPath of the current client TMS.
	 * @return true if the document is part of a local DB
	 */
	protected boolean isInLocalDB(){
		if (getUrl()==null)
			return false;

		String[] vpaths = thisLorratecApplication.getMyDocPaths();
		if (vpaths != null) {
			for (String path : vpaths) {
				if (getUrl().startsWith(path)) {
					return true;
				}
			}
		}
		return false;
	}

    /**
	 * Check if the header is located in the cache of the current client TMS.
	 * @return true if the document is located in cache
	 */
	public boolean isInCache() {
		if (getUrl() == null)
			return false;
		else
			return getUrl().startsWith(thisLorratecApplication.getProperties("localHeaderPath"));
	}

	/**
	 * Check if current instance has elements locally or in cache
	 * @return true if all elements are local or in cache
	 */
	public boolean isLocalOrCache() {
		return isLocal(true);
	}

	/**
	 * Check if current instance has elements locally
	 * @return true if all elements are local
	 */
	public boolean isLocal() {
		return isLocal(false);
	}

	boolean isLocal(boolean checkCache) {
        // check if this is a joined acquisition
		basicElHeader bel  = getFirstElement();
		// For a joined acquisition, the answer depends only on whether every joined document is
		// local without cache, even when checkCache is true. This document's own elements are not
		// checked.
		if (bel!=null && bel instanceof dicomStudy){
			dicomStudy ds = (dicomStudy)bel;
			List<DocMM> joinedDocuments = ds.getJoinedDocuments();
			if (joinedDocuments!=null){
				for (DocMM docMM : joinedDocuments)
					if (!docMM.isLocal()){
						return false;
					}
				return true;
			}
		}

		// check if the document is also locally available
		boolean local = true;
		// With no URL, the default header in localHeaderPath becomes the URL only when the file
		// exists and every element passes the same check.
		if (getUrl()==null){
			String url = getDefaultUrl();
			File f = new File(url);
			if (f.exists()){

				// need to check if all elements are also locally available
				boolean localTme = true;
				for (basicElHeader b: getElementsVector()) {
					localTme &= checkCache ? b.isLocalOrCache() : b.isLocal();
				}
				if (localTme){
					setUrl(url);
				}
			}
		}

		// On a TMS, a document with no URL whose elements are all backups counts as local.
		// Elsewhere, a missing URL means not local, except on a backend, which still checks its
		// elements. A document with a URL and no elements is local.
		if (getUrl()==null && thisLorratecApplication.isCurrentInstanceTMServer() && isABackup())
			return true;

		// check if dm file is not on the disk (header url is null)
		if(getUrl()==null && !thisLorratecApplication.isCurrentInstanceABackend())
			local = false;
		else{
			for (basicElHeader b: getElementsVector()) {
				local &= checkCache ? b.isLocalOrCache() : b.isLocal();
			}
		}
		return local;
	}

	/**
	 * Check if the current file is a backup copy.
	 * @return true, if it is a backup copy
	 */
	private boolean isABackup(){
		boolean isBackup= false;

		// True only when there is at least one element and every element has a non-empty backup
		// URL.
		for (basicElHeader bel : getElementsVector()){
			if (bel.getBackupURL()!=null && !bel.getBackupURL().isEmpty())
				isBackup = true;
			else
				return false;
		}
		return isBackup;
	}

	/**
	 *
	 * @return true if the document has a coded version
	 */
	public boolean hasCodedVersion(){
		boolean result=true;
		try{
			for(basicElHeader bel : getElementsVector()) {
				// Any element whose property {1, 162} equals "N" makes the result false. A
				// PropertiesException is logged and keeps the value reached so far.
				if("N".equals(bel.getPropertyValue(new int[]{1, 162}, 0))) {
					result=false;
					break;
				}
			}
		}
		catch (PropertiesException pe){
			LOGGER.error("Failed to get Coded Version", pe);
		}
		return result;
	}


	/**
	 * @return 2 if the header is in the cache (or the document has no elements),
	 * 1 if it is stored elsewhere, 0 if it has no url
	 */
	public int getLocationType() {
			int location = 2;
			// The URL tested belongs to the document and is the same for every element. The loop
			// therefore only chooses between that result and 2 for an empty document.
			for(basicElHeader bel : getElementsVector()) {
					if(getUrl() != null) {
							if(getUrl().startsWith(thisLorratecApplication.getProperties("localHeaderPath")))
									location = Math.min(location, 2);
							else
									location = Math.min(location, 1);
					}
					else {
							location = Math.min(location, 0);
					}
			}
			return location;
	}

	/**
	 * Initialize this DMM with all it's elements recipients.
	 */
	public void fullFillRecipientsStillToDeliver() {
		recipientsStillToDeliver = getAllRecipients();
	}

	/**
	 * Getter for recipients
	 * @return all the recipients used in all this DMM
	 */
	public Vector<String> getAllRecipients() {
		Vector<String> result = new Vector<String>();
		for (int i = 0; i < getElementsVector().size(); i++) {
			basicElHeader bel = getElementsVector().elementAt(i);
			if (bel.getRecipients() != null) {
				for (int j = 0; j < bel.getRecipients().size(); j++) {
					ElUserAccess elua = bel.getRecipients().get(j);
					String recipient = elua.getUserTmAddress();
					// Null and repeated addresses are skipped, and the order follows the elements.
					if (recipient!=null && !result.contains(recipient)) {
						result.addElement(recipient);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Getter for servers
	 * @return all the servers concerned by the document
	 */
	public Vector<String> getConcernedServers() {
		return DocMMHelper.getConcernedServers(getAllRecipients());
	}

	/**
	 * Returns true if all the elements from a doc contain thumbnails to display them
	 */
	public boolean containsThumbnails() {
		
		for (basicElHeader bel: getElementsVector()) {
			// Elements that are neither IIconProvider nor ElObjects do not affect the result, and
			// an empty document returns true.
			if (bel instanceof IIconProvider) {
				if (((IIconProvider) bel).getIcon() == null) {
					return false;
				}
			} else if (bel instanceof ElObjects) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Marks the elements as read for the current user when the user is one of their recipients
	 */
	public void markLocalHeaderAsRead() {
		String theUser = thisLorratecApplication.getProfile().getAddress();
		
		for (basicElHeader bel : getElementsVector()) {
			
			List<ElUserAccess> euas = bel.getRecipients();
			if (euas != null)
			{
				for (ElUserAccess eua : euas)
				{
					// Only entries whose address equals the current user's address change, and
					// other recipients keep their state.
					if (eua.getUserTmAddress() != null && eua.getUserTmAddress().compareTo(theUser) == 0) {
						eua.setState((byte) 1);
					}
				}
			}
		}
	}
	
	/**
	 * Load header from mydocpath (and not only localheaderpath)
	 **/
	public boolean loadHeaderOnlyFromMyDocPath(String dmToLoad)
	{
		LOGGER.info("Checking to load header {} only in mydocpath", dmToLoad);
		
		String[] mypaths = thisLorratecApplication.getMyDocPaths();
		if (mypaths != null)
		{
			for (String path : mypaths)
			{
				boolean loaded = loadHeaderOnlyFromDisk(dmToLoad, path);
				if (loaded)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Getter for patient
	 * @return the patient of this document
	 */
	public Patient getUniquePatient()
	{
		Patient patient = null;
		boolean ok = true;
		for (basicElHeader bel : getElementsVector())
		{
			if (!(bel instanceof ElMM))
				continue;
			
			if (patient == null)
			{
				patient = ((ElMM)bel).getPatient();
			}
			else
			{
				// A first ElMM without a patient leaves patient unset, so the next ElMM's patient
				// is taken. Returns null when patients differ or no ElMM exists.
				if (!patient.equals(((ElMM)bel).getPatient()))
				{
					ok = false;
					break;
				}
			}
		}
		return ok ? patient : null;
	}	

	/**
	 *
	 * @return the study identifier shared by all elements, or null if they differ
	 */
	public ElMM.StudyIdentifier getUniqueStudyIdentifier()
	{
		ElMM.StudyIdentifier studyId = null;
		boolean ok = true;
		for (basicElHeader bel : getElementsVector())
		{
			if (!(bel instanceof ElMM))
				continue;

			if (studyId == null)
			{
				studyId = new ElMM.StudyIdentifier((ElMM)bel);
			}
			else
			{
				if (!studyId.equals(new ElMM.StudyIdentifier((ElMM)bel)))
				{
					ok = false;
					break;
				}
			}
		}
		return ok ? studyId : null;
	}

	/**
	 * Getter for patient
	 * @return the patient of this document
	 */
	public Vector<Patient> getPatients()
	{
		Vector<Patient> result = new Vector<Patient>();
		for (basicElHeader basicElementHeader : getElementsVector())
		{
			if (basicElementHeader instanceof ElMM) {
				Patient patient = ((ElMM) basicElementHeader).getPatient();
				if (patient != null && !result.contains(patient))
				{
					result.addElement(patient);
				}
			}
		}
		return result;
	}	

	/**
	 * @return true if the document is encoded with a JPEG 2000 algorithm
	 */
	public boolean isJPEG2000encoded()
	{
		boolean isJ2K = false;
		for (basicElHeader bel : getElementsVector())
		{
			if (bel instanceof ElMM)
			{
				isJ2K |= ((ElMM)bel).isJPEG2000encoded();
			}
		}
		return isJ2K;
	}

	public void setArchivingStatus(String status)
	{
		for (basicElHeader bel : getElementsVector())
		{
			bel.setArchivingStatus(status);
		}
	}

	public synchronized boolean updateReportStatus(UpdateReportStatusInfo info) {
		boolean changed = false;
		for (int i=0; i<mElements.size(); i++) {
			basicElHeader bel = mElements.elementAt(i);
			if (bel instanceof ElMM) {
				ElMM el = (ElMM) bel;
				if (el.updateReportStatus(info)) {
					changed = true;
				}
			}
		}
		return changed;
	}


	/**
	 * Assign a new id for all elements using the client DB mechanism
	 * with Open-mio system.
	 * @param changeElements to true ifelements ID must be changed too.
	 */
	private void changeIDLocal(boolean changeElements)
	{
		String oldDocId = getId();
		String newDocId = null;
		DMManager dmm = FilesImport.getDmm();
		try
		{
			momo m = null;
			if (dmm != null && !tmr.isStandAlone())
			{
				// Once a connection has been refused, the static flag makes later calls use
				// getMomo instead of opening a connection with its dialog. This lasts until a call
				// obtains an id again.
				if (ImportRough.alreadyRefusedConnection == false && dmm.isCurrentlyConnected() == false)
				{
					m = dmm.getOpenMomo(); // will display dialog
				}
				else
				{
					m = dmm.getMomo();
				}
				if (m != null)
				{
					newDocId = dmm.getOpenMomo().getNewDocId(
							null,
							-1,
							-1,
							true,
							0,
							0);
					ImportRough.alreadyRefusedConnection = false;
				} else
				{
					ImportRough.alreadyRefusedConnection = true;
				}
			}
		} catch (Throwable t)
		{
			String error = "Impossible to create the documentId via the TMS: impossible to connect to server (or connection manually cancelled)";
			if (WatchdogManager.getInstance().isEnabled())
			{
				LOGGER.error(error, t);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
						"document_update", oldDocId, error, t);
			}
			else
			{
				System_Out_Display.addEmergency(t, error);
			}
			ImportRough.alreadyRefusedConnection = true;
		}
		// Without a server id (standalone mode, no DMManager, no connection or an error), a
		// standalone id is used, so the document always receives a new id.
		if (newDocId == null)
		{
			newDocId = DocumentIdMaker.createStandaloneDocumentId();
		}
		setId(newDocId);
		if (changeElements)
		{
			for (int i = 0; i < mElements.size(); i++)
			{
				basicElHeader bel = mElements.elementAt(i);
				String oldElId = bel.getId();
				// Element ids become the new document id plus "." and the index, which
				// getDocIdFromElementId maps back to the document id. Creation dates are reset to
				// now, and the element URLs are moved to the new ids.
				bel.setId(newDocId + "." + i);
				bel.setCreationDate(Calendar.getInstance());
				ImageWindow.changeElementURL(this, bel, oldDocId, oldElId);
			}
		}
	} // End ChangeID()

	public void changeID(final boolean changeElements)  {
		// The action runs on this document first, then on every linked document reached through
		// its elements. Uninitialised links are not included.
		processMeAndLinks(new ActionOnDocMM() {
				public boolean processDoc(DocMM doc) {
					doc.changeIDLocal(changeElements);
					return true;
				}
			}, true, true, false);

	}

	public WkObject changeDemographic(Frame owner) {
		return changeDemographic(owner, null, false, true, true, false);
	}

	public WkObject changeDemographic(Frame owner, Rectangle callerBounds, boolean allowEditingAcquisitionDate, boolean allowImportPatient, boolean allowEditingBirthplace, boolean droppedInTmrhe) {
		WkObject wko;

		if (mElements.isEmpty())
			return null;

		try {
			if (!(mElements.elementAt(0) instanceof DemographicElement)) {
				return null;
			}
			DemographicElement dicOr;
			dicOr = (DemographicElement) mElements.elementAt(0);
			wko = dicOr.changeDemographics(owner, callerBounds, allowEditingAcquisitionDate, allowImportPatient, allowEditingBirthplace, droppedInTmrhe);
			if (wko == null)
				return null;

			wko.getPersonIdentifiers().removeOtherPatientIdsWithEmptyValue();
			// The ids of this document and its links change before the demographic values are
			// applied to the elements. The first element is updated through dicOr, and the other
			// DicomOriginated elements start at index 1.
			changeID(true);
			dicOr.updateDemographicsParameters(wko, droppedInTmrhe);
			for (int i = 1; i < mElements.size(); i++) {
				if (mElements.elementAt(i) instanceof DicomOriginated) {
					DicomOriginated temp = (DicomOriginated) (mElements.elementAt(i));
					temp.updateDemographicsParameters(wko);
				}
			}
			return wko;
		} catch (Exception e) {
            LOGGER.error("Failed to change demographic "+e.toString(), e);
			return null;
		}
	}

	public void updateDemographicsParams(WkObject worklist) {
		DemographicElement dicOr;

		if (mElements.isEmpty())
			return;

		try {
			if (!(mElements.elementAt(0) instanceof DemographicElement))
				return;

			dicOr = (DemographicElement) mElements.elementAt(0);
			dicOr.updateDemographicsParameters(worklist);
			// The first element receives the demographics both before and after changeID, and the
			// second call runs on the renamed element.
			changeID(true);
			dicOr.updateDemographicsParameters(worklist);
			for (int i = 1; i < mElements.size(); i++) {
				if ((mElements.elementAt(i)) instanceof DicomOriginated) {
					DicomOriginated temp = (DicomOriginated) (mElements.elementAt(i));
					temp.updateDemographicsParameters(worklist);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to change demographic {}", e.toString(),e);
			return;
		}
	}

	/****************************************************************************

			Compression

	******************************************************************************/

	private void compressLocal(CompressionDefinition compression) throws Exception {
    	for (int i=0; i<mElements.size(); i++) {
			// Every element must be an ElMM, because the cast throws otherwise and stops the whole
			// compression.
			ElMM elem = (ElMM) mElements.elementAt(i);
			if (elem instanceof DicomOriginated) {
				((DicomOriginated)elem).getCompressor().compress(compression);
			} else if (elem instanceof ElBundle) {
				ElBundle temElt = (ElBundle) elem;
				temElt.getCompressor().generateCodedVersion(12, temElt.getOriginalFullPathFile());
			}
		}
	}

	/*************************************************************************************
							Forward

	When forwarding a link, its recipients become the same as those of the forwarded document.

	 **************************************************************************************/

	public boolean forward(momo m, boolean links)
			throws Exception{
		return forward(m, this, links, false);
	}

	public boolean forward(momo m, boolean links, final boolean viaCommunity)
			throws Exception {
		return forward(m, this, links, viaCommunity);
	}

	/**
	 * Forwards all document to concerned servers defined using the lorratecAddress
	 * @throws Exception
	 */
   boolean forward(final momo m, final DocMM me, boolean links, final boolean viaCommunity) throws Exception {
		// The action runs on this document, then on its links when links is true, including
		// uninitialised ones. A RemoteException is rethrown to the caller.
		return processMeAndLinks(new ActionOnDocMM() {
				public boolean processDoc(DocMM doc) throws Throwable {
					if (LOGGER.isDebugEnabled()) {
						for (int i=0; i<doc.mElements.size(); i++) {
							ElMM elem = (ElMM) doc.mElements.elementAt(i);
							LOGGER.info("Forwarding element {} with father {}", elem.getId(), elem.getLinkedFatherIds());
						}
					}

					// Linked documents receive the father's recipientsStillToDeliver vector
					// itself, not a copy. Each of their elements gets the recipients of this
					// document's first element.
					if (doc != me) {
						// if we're forwarding a link, its recipients become the same as its father's
						doc.recipientsStillToDeliver = recipientsStillToDeliver;
						if (!mElements.isEmpty()) {
							// set recipient of the first element in each doc.
							Vector elements = doc.getElementsVector();
							for (int k=0; k<elements.size(); k++)
								((ElMM) elements.elementAt(k)).setRecipients(mElements.elementAt(0).getRecipients());
						}
					}

					return m.forward(doc, viaCommunity);
				}
			}, true, links, false, true, true);
	}

	protected void setCreatorAndRecipients(List<ElUserAccess> euas){
		String applAddress = thisLorratecApplication.getProfile().getAddress();
		// set the creator of the DocMM, that is my lorratec address
		// Update the creator and recipients according to the parameters.
		setCreator(applAddress);

		Vector elements = getElementsVector();
		basicElHeader bel;
		for (int i=0; i<elements.size(); i++) {
			bel = (basicElHeader)elements.elementAt(i);
			// Every element receives the same list object. recipientsStillToDeliver is then
			// rebuilt from those recipients.
			bel.setRecipients(euas);
			bel.setCreator(applAddress);
		}

		fullFillRecipientsStillToDeliver();
	}

	/* *

	Load and save the dm with all it's content locally

	* */
	public boolean loadAndSaveDocument(final DMManager dmm, final MailboxDisplayer md, final String headerPath, final String emPath, final ProgressModel progressModel) {
		return processMeAndLinks(new ActionOnDocMM() {
				public boolean processDoc(DocMM doc) {
					return dmm.loadAndSaveDocument(doc, md, headerPath, emPath, progressModel);
				}
			}, true, true, false, true);

	}

	/* *

	Returns the size of the document and its links, in megabytes.

	* */
	public long loadAndCheckDocumentSize(){
		// A one-element array is used because the anonymous class can only capture effectively
		// final locals.
		final long[] documentSize = {0};
		processMeAndLinks(new ActionOnDocMM() {
				public boolean processDoc(DocMM doc) {
					for (basicElHeader bel : doc.getElementsVector())
						documentSize[0] += bel.getFinalBlobSize();
					return true;
                }
			}, true, true, false, true);
		// Integer division truncates, so 3,500,000 bytes gives 3, and a document under 1 MB
		// reports 0.
		return documentSize[0]/1024/1024;
	}

	/** this dm has at least one element with "not initialised" links */
	public boolean hasUninitialisedLinks() {
		for (int i = 0; i < mElements.size(); i++) {
			// This assumes every element is an ElMM.
			ElMM ds = (ElMM) mElements.elementAt(i);
			if (ds.getLinkedElements().hasUninitialisedLinks())
				return true;
		}
		return false;
	}
	/** load links if not already processed */
	public boolean loadLinkedElements(boolean force, boolean wait) {

		// Returns true without asking when no link is uninitialised.
		if (hasUninitialisedLinks()) {
			boolean loadAll = false;

			if (force)
				loadAll = true;
			else {
				int ans = LorratecDialog.dialog(Language.translate("Load links"),
					Language.translate("Do you want to load the links of this document?"),
					Language.translate("OK"),Language.translate("Cancel"),thisLorratecApplication.getReferenceFrame(),LorratecDialog.ICON_QUESTION);
				// 0 is the first button, OK.
				if (ans==0)
					loadAll=true;
			}

			if (loadAll) {
				for (int i=0; i<mElements.size(); i++) {
					ElMM ds = (ElMM) mElements.elementAt(i);
					if (ds.getLinkedElements().hasLinks())
						ds.getLinkedElements().loadLinkElements(ds, wait);
				}
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks that all elements have URL and file present on disk.
   	 * @return number of valid URL.
   	 */
	public int checkURLandFileOnDisk() throws IOException {
		int numberOfValidURL = 0;
		try {
			for (basicElHeader bel : getElementsVector())
				numberOfValidURL += bel.checkURLandFileOnDisk();
		} catch (IOException ioe) {
            LOGGER.error("Failed to check URL and file on disk [{}]: DISK FULL or invalid URL ?",this.getId());
			throw ioe;
		}
		return numberOfValidURL;
	}

	public void setContainerTms(String containerTms) {
		mContainerTms = containerTms;
		// Elements added later keep their own value until this is called again.
		for(basicElHeader bel : getElementsVector()) {
			bel.setContainerTms(containerTms);
		}
	}

	/**
	* Return the default url (used for attach or if url is empty)
	* Use the localheaderPath.
	*/
      public String getDefaultUrl(){
	      return thisLorratecApplication.getProperties("localHeaderPath")+File.separator+getId()+".header";
      }



    public abstract static class ActionOnDocMM {

		public abstract boolean processDoc(DocMM doc) throws Throwable ;

	}

	/**
	 * Process actions on me and my links recursively.
	 * Returns false if any action failed during the process.
	 *
	 * @param action  An instance of an action class implementing ActionOnDM with its operators
	 * @param onMe true if the action is operated on this document
	 * @param onLinks true if the action is operated on my links
	 * @param linksFirst true if links are processed before this
	 * @return true if link process are successful, false when some errors occurred
	 */
	protected boolean processMeAndLinks(ActionOnDocMM action, boolean onMe, boolean onLinks, boolean linksFirst){
		return processMeAndLinks(action, onMe, onLinks, linksFirst, false);
	}

	public boolean processMeAndLinks(ActionOnDocMM action, boolean onMe, boolean onLinks, boolean linksFirst, boolean onUninit) {
		// This calls the variant that rethrows and turns a RemoteException into false, so callers
		// of this overload never see one.
		try {
			return processMeAndLinks(action, onMe, onLinks, linksFirst, onUninit, true);
		}
		catch (RemoteException e) {
			return false;
		}
	}
	/**
	 * Process actions on me and my links recursively.
	 * Returns false if any action failed during the process.
	 *
	 * @param action An instance of an action class implementing ActionOnDM with its operators
	 * @param onMe {@code true} if action has to be operated on the current DocMM
	 * @param onLinks {@code true} if action has to be operated on trees of linked document
	 * @param linksFirst {@code true} if action have to be operated on linked documents before the current one. If {@code false}, action is operated on
	 * trees of linked document after the current one.
	 * @param onUninit {@code true} if process links not yet initialized
	 * @param throwRemoteException {@code true} if a RemoteException raised by the action is rethrown
	 * @return {@code true} if action has succeeded, {@code false} otherwise
	 * @throws RemoteException
	 */
	boolean processMeAndLinks(ActionOnDocMM action, boolean onMe, boolean onLinks, boolean linksFirst,
								  boolean onUninit, boolean throwRemoteException) throws RemoteException {
		boolean result = true;

		try {

			// With linksFirst false this document is processed before its links, otherwise after
			// them. Results are ANDed, so one failed action makes the whole call false.
			if (onMe && !linksFirst)
				result &= action.processDoc(this);

			try {
				if (onLinks)
				{
					Vector elems = this.getElementsVector();
					if (elems != null)
					{
						for (int i=0; i<elems.size(); i++)
						{
							// Only ElMM elements carry linked documents, so all other elements are
							// skipped.
							if (!(elems.elementAt(i) instanceof ElMM))
							{
								continue;
							}
							ElMM elem = (ElMM) elems.elementAt(i);
							if (elem != null && elem.getLinkedElements()!=null)
								result &= elem.getLinkedElements().processLinkedDocs(action, linksFirst, onUninit);
						}
					}
				}
			}
			catch (Throwable e) {
				// A RemoteException from the links goes to the outer catch. Any other failure
				// marks the result false, but the linksFirst action on this document still runs.
				if (e instanceof RemoteException)
					throw (RemoteException) e;
				LOGGER.error("Cannot process links: ", e);
				result = false;
			}
			
			if (onMe && linksFirst)
				result &= action.processDoc(this);

		} catch (RemoteException e) {
			if (throwRemoteException)
				throw e;
			else {
				LOGGER.error("Cannot process links: ", e);
				result = false;
            }
		} catch (Throwable e) {
			LOGGER.error("Cannot process links: ", e);
			result = false;
		}
		return result;
	}

		
	/**
	 * Generates links created by the user for displaying in the viewer
	 * @param force passed on to each element
	 */
	public void generateUserCreatedLinks(boolean force) {
		Vector elements = getElementsVector();
		for (int i=0; i<elements.size(); i++) {
			basicElHeader elem = (basicElHeader) elements.elementAt(i);
			if (elem instanceof ElMM)
				((ElMM)elem).generateUserCreatedLinks(force);
		}
	}
	
    /**
	 * @param elIds vector of element id
	 * @return vector of doc id
	 */
	public static Vector getDocIdFromElId(Vector elIds) {
		if (elIds == null) {
			return null;
		}
		Vector result = new Vector();
		for (int i = 0; i < elIds.size(); i++) {
			String elId = (String) elIds.elementAt(i);
			String docId = null;
			int pos = elId.lastIndexOf(".");
			// Ids without a dot are left out, so the result can be shorter than elIds.
			if (pos != -1) {
				docId = elId.substring(0, pos);
			}
			if (docId != null && docId.startsWith("image.")) {
				docId = docId.substring(6);
			}
			if (docId != null) {
				result.addElement(docId);
			}
		}
		return result;
	}

        /**
	 * @param elId element id
	 * @return docId
	 */
	public static String getDocIdFromElId(String elId) {
		if (elId == null) {
			return null;
		}
		String docId = null;
		int pos = elId.lastIndexOf(".");
		if (pos != -1) {
			docId = elId.substring(0, pos);
		}
		if (docId != null && docId.startsWith("image.")) {
			docId = docId.substring(6);
		}
		return docId;
	}

    /**
	 * get new DocId from the DB counter
	 * @param creatorTmAddress  tm address of the creator of the document
     * @param tmsTmAddress tm address of the TMS
	 * @param lorratecSQL if null, creates a standalone Document Id
	 * @return new DocId from the DB counter
	 * @throws LorratecDBException
	 */
    static public String createNewDocID(String creatorTmAddress,
										String tmsTmAddress,
										IdocIdCounter lorratecSQL)
            throws LorratecDBException, NoDBconnectionException {

		if (lorratecSQL != null) {
			EntityLegacyName tmaaName = null;
			EntityLegacyName tmsName = null;

			try {
				tmaaName = EntityLegacyName.fromString(creatorTmAddress);
			}
			catch (ParseException e) {
				throw new LorratecDBException("Invalid TMAA address '"+creatorTmAddress+"'");
			}
			try {
				tmsName = EntityLegacyName.fromString(tmsTmAddress);
			}
			catch (ParseException e) {
				throw new LorratecDBException("Invalid TMS address '"+tmsTmAddress+"'");
			}
			
			// check if creatorTmAddress is defined in the entity list
			if (lorratecSQL instanceof LorratecSQL) {
				// The loop ends when retry is set to -1. A LorratecDBException is retried once and
				// rethrown on the second failure, while a lost DB connection is rethrown at once.
				for(int retry = 0; retry != -1;) {
					try {
						if (EntityList.getEntityParams(creatorTmAddress) == null) {
							LOGGER.error("Impossible to check the creatorTmAddress [{}] validity", creatorTmAddress);
							throw new LorratecDBException("Impossible to check the creatorTmAddress [" + creatorTmAddress + "] validity. To be allowed to create a document, the entity must be correctly configured on the TMS.");
						}

						// check if tmsTmAddress is defined in the entity list
						if (EntityList.getEntityParams(tmsTmAddress) == null) {
							LOGGER.error("Impossible to check the tmsTmAddress [" + tmsTmAddress + "] validity. EntityList dump = [\n" + EntityList.dump() + "]");
							throw new LorratecDBException("Impossible to check the tmsTmAddress [" + tmsTmAddress + "] validity");
						}
						//succesful, so stop retrying
						retry = -1;
					} catch (LorratecDBException dbe) {
						retry++;
						if (retry == 2)
							throw dbe;
					} catch (NoDBconnectionException ndbe) {
						throw ndbe;
					} catch (Throwable t) {
						LOGGER.error("Impossible to check the creatorTmAddress or tmsTmAddress validity", t);
						throw new LorratecDBException(t.toString());
					}
				}
			}
			// A server-backed id has the form acquisition identifier, random part, server
			// identifier and DB counter, joined by dots.
			String result = DocMMHelper.getAcquisitionIdentifierForDocId(tmaaName)+ "."
					+ (DocMMHelper.createRandomForDocumentId()) + "."
					+ DocMMHelper.getServerIdentifierForDocId(tmsName) + ".";
			// This uses the same retry pattern with three attempts at the counter. The counter is
			// appended to result only on a successful read.
			for(int retry = 0; retry != -1;) {
				try {
					result += lorratecSQL.getNextDocIdCounter();
					//succesful, so stop retrying
					retry = -1;
				} catch (LorratecDBException dbe) {
					retry++;
					if (retry==3)
                        throw dbe;
                } catch (NoDBconnectionException ndbe) {
                    throw ndbe;
                } catch (Throwable t) {
                    LOGGER.error("Impossible to extract the nextDocId counter from the DB", t);
                    throw new LorratecDBException(t.toString());
                }
            }

			// check that DocID doesn't already exist in the MM local DB
			if (lorratecSQL instanceof LorratecSQL) {
				int alreadyExist = ((LorratecSQL) lorratecSQL).findIDinDB(result);
				// A nonzero count means the generated id already exists in the local DB. The id is
				// then refused with an exception instead of being returned.
				if (alreadyExist != 0) {
					String error = "DocMM.createNewDocID: generated ID ["+result+
							"] already exist in MMdoc or MMel. MAJOR PROBLEM. Don't send it to TMAA";
					if (WatchdogManager.getInstance().isEnabled())
					{
						LOGGER.error(error);
						WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
								"document_creation", "create-docid-"+result, error);
					}
					else
					{
						System_Out_Display.addEmergency(error);
					}
					throw new LorratecDBException(error);
				}
			}

			return result;

		}

		// standalone
		String result = thisLorratecApplication.getProperties("lorratecName") + ".";
		// append the PACS unique name identifier when configured
		String mcPacsUniqueID = thisLorratecApplication.getProperties("mcPacsUniqueNameIdentifier");
		if(mcPacsUniqueID!=null && !mcPacsUniqueID.isEmpty()){
			result += mcPacsUniqueID + ".";
		}
		try {
			InetAddress ip = InetAddress.getLocalHost();
			String address = ip.getHostAddress();
			if (address != null) {
				if (address.lastIndexOf('.') != -1)
					result += address.substring(address.lastIndexOf('.') + 1, address.length()) + ".";
				else
					result += address.substring(address.length() - 3, address.length()) + ".";
			}
		} catch (Throwable t) {
			LOGGER.error("Impossible to get the IP address", t);
		}
		result += DocMMHelper.createRandomForDocumentId();
		result += "." + thisLorratecApplication.getUniqueNumber();
		return result;
	}


	/**
	 * Check if an element using its id is contained in this document
	 * @param elId the element id
	 * @return true if this document contains this element
	 */
	public boolean containsElement(String elId) {
		if (elId == null) {
			return false;
        }
		for (basicElHeader bel: this.getElementsVector()) {
			if (bel.getId().equals(elId)) {
				return true;
            }
        }
		return false;
    }

	/**
	 * Return true if the first element of the document has a video photometric interpretation
	 */
	public boolean isVideoDocument()
	{
		return DicomUtilities.isVideoPhotometricInterpretation(getFirstElement());
	}

    /**
     * Returns the ids of all elements of the document
     */
    public Vector<String> getAllElementIDs()
    {
    	Vector<String> result = new Vector<String>();
    	for (int i=0; i<mElements.size(); i++)
    	{
    		result.addElement(mElements.elementAt(i).getId());
    	}
    	return result;
    }

    /**
     * Anonymize all doc 's elements if possible
     * @param info
     * @throws lorratec.entity.tmpTool.IAnonymisable.AnonymizationFailedException if anonymisation failed
     */
    @Override
    public void anonymize(AnonymousInfo info) throws AnonymizationFailedException {
    	for (int i=0; i<mElements.size(); i++) {
    	    basicElHeader el =  mElements.elementAt(i);
    	    if (el instanceof IAnonymisable) {
                IAnonymisable anon = (IAnonymisable) el;
                anon.anonymize(info);
            }
    	}
    }

    /**
     *
     * @return true if all doc's elements are anonymizable
     */
    @Override
    public boolean isAnonymizable() {
        for (int i=0; i<mElements.size(); i++) {
            basicElHeader el =  mElements.elementAt(i);
            if (el instanceof IAnonymisable) {
                IAnonymisable anon = (IAnonymisable) el;
                if (!anon.isAnonymizable())
                    return false;
            }
        }
        return true;
    }


	/**
	 * return the modality of the first element, unless this one is a joined document and has no modality, whereupon
	 * we will use the first element in the joined document.
	 * @return the modality, or null
	 */
	public String getModalityOfFirstElement() {
		if (mElements.isEmpty())
			return null;
		basicElHeader bel = mElements.firstElement();
		String modality = null;
		if (bel instanceof IModality) {
			modality = ((IModality)bel).getModality();
        }
		if (modality == null && (bel instanceof dicomStudy) && ((dicomStudy)bel).isJoinedDocument())
			modality = ((dicomStudy)bel).getModalityOfFirstJoinedDocument();
		return modality;
    }

	/**
	 *
	 * @param obj
	 * @return True if the two DocMM have the same id and no reload is forced.
	 */
	@Override
	public boolean equals(Object obj){
		// While forceReload is set on this object, equals returns false for every argument, itself
		// included, while hashCode still uses only the id. Documents with a null id are never
		// equal.
		if (obj instanceof DocMM) {
			DocMM doc = (DocMM) obj;
			if (getId() == null || doc.getId() == null)
				return false;
			else
				return !forceReload && getId().equals(doc.getId());
		}
		return false;
    }

	/**
	 * Generate hashcode based on the DocId.
	 * @return the hashcode
     */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).
				append(getId()).
				toHashCode();
	}

	public boolean isRecompression(){
		return originalDocId!=null && !originalDocId.isEmpty();
	}

    public String getIndexname() {
		if (getElementsVector() != null && ! getElementsVector().isEmpty())
		{
			return  (getElementsVector().get(0)).getIndexName();
		}
		else return "";
    }

	public boolean isForceReload() {
		return forceReload;
	}

	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}
}

/*
 * Describes one element queued for backup (document ID, element ID, source URL, blob size,
 * destination, attempt count and next retry time), kept as its own .bqe file in the directory
 * given by the localTempPath property. The public constructors write that file at once;
 * makeListOfBackupQueueElements reloads every .bqe file through loadFromDisk, and deleteFromDisk
 * removes it by the same element-ID path. increaseTryingNumber counts an attempt and reschedules
 * with a doubling delay, signalling when the retry limit is reached. Both the file and Java
 * serialization start with a version tag so layouts 1 to 3 can be read, and errors are logged
 * through System_Out_Display instead of thrown.
 */
package lorratec.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;

public class BackupQueueElement implements Serializable {
    private static String version = "BackupQueueElement.3";

    /**
     * Once increaseTryingNumber brings the count to this value it returns false.
     */
    private static int MAX_NUMBER_OF_RETRIES = 20;
    private static final int RETRY_DELAY = 20;
    
    private String elId = null;
    private String docId = null;
    private String url = null;
    private long blobSize = -1;
    private String backup = null;
    private int tryingNumber = 0;
    /**
     * Calendar.getInstance holds the current time, so a new element is due for retry immediately.
     */
    private Calendar nextRetryTime = Calendar.getInstance();
    
    public BackupQueueElement(String docId, String elId, String url, long blobSize, String backupDest) {
        this(docId, elId, url, blobSize, backupDest, 0);
    }
    /**
     * Writes the .bqe file at once through saveToDisk; a null elId, url or backupDest, or a
     * blobSize of -1, makes that save log an error and return false instead of throwing.
     */
    public BackupQueueElement(String docId, String elId, String url, long blobSize, String backupDest, int tryingNumber) {
        this.docId = docId;
        this.elId = elId;
        this.url = url;
        this.blobSize = blobSize;
        this.backup = backupDest;
        this.tryingNumber = tryingNumber;
        nextRetryTime = Calendar.getInstance();
        saveToDisk();
    }

    /**
     * Used by loadFromDisk, which then fills the fields through the private setters.
     */
    private BackupQueueElement() {}
    
    private void setBackup(String backup) {
    	this.backup = backup;
    }
    private void setElement(String docId, String elId, String url, long blobSize) {
	    this.docId = docId;
	    this.elId = elId;
	    this.url = url;
	    this.blobSize = blobSize;
    }
    private void setNextRetryTime(Calendar time) {
    	this.nextRetryTime = time; 
    }
    /**
     * Stores the count as given but shifts the delay by at most 9: count 1 waits 20<<1 = 40
     * seconds, count 3 waits 160, and count 12 is capped to 20<<9 = 10240 seconds. Count 0 means
     * no delay. Calendar is lenient by default, so seconds beyond 59 roll over into minutes and
     * hours.
     */
    private void setTryingNumber(int tryingNumber) {
        this.tryingNumber = tryingNumber;

        if (tryingNumber>9){
        	tryingNumber=9; // caps the backoff exponent
        }
        int delay=0;
    	if (tryingNumber>0)
            delay = RETRY_DELAY << tryingNumber;//1<<n" means: 2 puissance n

        this.nextRetryTime = Calendar.getInstance();
        this.nextRetryTime.set(Calendar.SECOND, this.nextRetryTime.get(Calendar.SECOND) + delay);
    }
    
    
    
	String getElementID() {
		return elId;
	}
    String getDocumentID() {
    	return docId;
    }
	String getUrl() {
		return url;
	}
	long getBlobSize() {
		return blobSize;
	}
	String getBackupDestination() {
		return backup;
	}
    public int getTryingNumber() {
        return tryingNumber;
    }

    public Calendar getNextRetryTime() {
        return nextRetryTime;
    }
	
	/**
	 * The count rises before the check, so with a limit of 20 the call moving it from 19 to 20 is
	 * the first to return false; the new count is not written to disk here.
	 */
	boolean increaseTryingNumber(){
		setTryingNumber( this.tryingNumber +1);
        
        if (this.tryingNumber >= MAX_NUMBER_OF_RETRIES){
            return false;
        } else {
            return true;
        }
	}
	
    public boolean saveToDisk() {
    	// -1 is the default blobSize, so it marks an element whose fields were never set.
    	if (this.elId == null || url == null || blobSize == -1 || backup == null) {
            System_Out_Display.addSaveError("BackupQueueElement.saveToDisk: element must be initialised before being saved");
    		return false;
    	}
        try {
        	// One file per element ID: saving two elements with the same elId leaves only the
        	// later one on disk.
        	String urlBQE = thisLorratecApplication.getProperties("localTempPath") + File.separator + this.elId +".bqe";
        	
        	ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(urlBQE));
        	// This field order must match the BackupQueueElement.3 branch of loadFromDisk.
        	oos.writeObject(version);
          	oos.writeObject(backup);
        	oos.writeInt(tryingNumber);
            oos.writeObject(docId);
        	oos.writeObject(elId);
        	oos.writeObject(url);
        	oos.writeLong(blobSize);
        	oos.writeObject(nextRetryTime);
        	
        	oos.flush();
        	oos.close();
        	oos = null;
            return true;
        } catch(Throwable t) {
            System_Out_Display.addSaveError(t,"BackupQueueElement.saveToDisk(" + elId + ")");
            return false;
        }
    }
    
    private static BackupQueueElement loadFromDisk(String bqeUrl) {
    	BackupQueueElement bqe = new BackupQueueElement();
    	ObjectInputStream ois = null;
        try {
        	ois = new ObjectInputStream(new SentinelFileInputStream(bqeUrl));
        	String version = (String) ois.readObject();
        	switch (version) {
	        	// Version 1 holds an element header instead of separate id and size fields and has
	        	// no document ID or stored retry time, so the retry time comes from
	        	// setTryingNumber.
	        	case "BackupQueueElement.1":
	        		bqe.setBackup((String) ois.readObject());
	        		bqe.setTryingNumber(ois.readInt());
	        		String url = (String) ois.readObject();
	        		basicElHeader bel = basicElHeader.createFromOIS(ois, null, 1);
	        		bqe.setElement(null, bel.getId(), url, bel.getFinalBlobSize());
	        		return bqe;
	        	// Version 2 carries no document ID, which stays null.
	        	case "BackupQueueElement.2":
		        	bqe.setBackup((String) ois.readObject());
		        	bqe.setTryingNumber(ois.readInt());

		        	bqe.setElement(null, (String) ois.readObject(), (String) ois.readObject(), ois.readLong());
		        	bqe.setNextRetryTime((Calendar) ois.readObject());
		        	return bqe;
	        	case "BackupQueueElement.3":
		        	bqe.setBackup((String) ois.readObject());
		        	// setTryingNumber sets a fresh retry time, which the stored calendar read just
		        	// after replaces.
		        	bqe.setTryingNumber(ois.readInt());

		        	// Java evaluates arguments left to right, so the chained readObject calls pick
		        	// up docId, elId and url in the order saveToDisk wrote them.
		        	bqe.setElement((String) ois.readObject(), (String) ois.readObject(), (String) ois.readObject(), ois.readLong());
		        	bqe.setNextRetryTime((Calendar) ois.readObject());
		        	return bqe;
	        	default:
	
	                System_Out_Display.addSaveError("BackupQueueElement.loadFromDisk(" + bqeUrl  + "): invalid coding version [" + version + "]");
	                // An unknown tag yields null once the finally block has closed the stream, the
	                // same result as an exception.
	                bqe = null;
        	}
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t,"BackupQueueElement.loadFromDisk(" + bqeUrl + ")");
            return null;
        } finally {
            try {
    			if (ois != null)
    				ois.close();
    		} catch (IOException e) {
    			System_Out_Display.addSaveError(e);
    		}
        }
    	return bqe;
    }
    
    void deleteFromDisk(){
    	String url="";
        try {
        	url = thisLorratecApplication.getProperties("localTempPath") + File.separator + elId + ".bqe";
        	File f = new File (url);
        	
        	if (f.exists()){
        		if (!f.delete()) {
                    System_Out_Display.addSaveError("BackupQueueElement.deleteFromDisk: impossible to delete url [" + url + "]");                	
        		}
        	}
            f = null;
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t,"BackupQueueElement.deleteFromDisk(" + elId + ")");
        }
    }
    
    /**
     * File.list returns null when the directory is missing or unreadable, giving an empty vector;
     * files that fail to load are skipped, so the result can be shorter than the directory
     * listing.
     */
    static Vector <BackupQueueElement> makeListOfBackupQueueElements(){
    	Vector <BackupQueueElement> result = new Vector <BackupQueueElement> ();
    	BackupQueueElement pvElement;
    	
    	String[] list = (new File(thisLorratecApplication.getProperties("localTempPath"))).list(new ExtOnlyFilter(".bqe"));
    	if (list!=null && list.length > 0){
    		for (int i=0; i<list.length; i++){
    			try {
    				pvElement = loadFromDisk(thisLorratecApplication.getProperties("localTempPath")+ File.separator + list[i]);
    				if (pvElement!=null){
    					result.addElement(pvElement);
    				}
    			}catch (Throwable t){
                    System_Out_Display.addSaveError(t,"BackupQueueElement.makeListOfBackupQueueElements");	    				
    			}
    		}
    	}
    	
    	return result;
    }
    
    public String toString(){
    	String result;
    	
    	if (this.elId==null || this.url==null || blobSize == -1) {
    		result = "BackupQueueElement not initialised";
    	}
    	else {
    		result = 	"BackupQueueElement[" + elId + "," + url + ", " + blobSize + " bytes, " + tryingNumber + " attempt(s) to backup to ["+ backup +"], next retry at " + util_2.getStringFromCalendar(nextRetryTime, 0)+"]";
    	}
    	
    	return result;
    }
    
    /**
     * Called by Java serialization: writes the version 3 layout without nextRetryTime and logs
     * rather than throws on failure.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException{
	    try {
	    	oos.writeObject(version);
	      	oos.writeObject(backup);
	    	oos.writeInt(tryingNumber);
	        oos.writeObject(docId);
	    	oos.writeObject(elId);
	    	oos.writeObject(url);
	    	oos.writeLong(blobSize);
	    } catch(Throwable t){
	    	System_Out_Display.addSaveError(t, "BackupQueueElement.writeObject");
	    }
    }
    /**
     * Mirrors writeObject; as field initializers do not run during deserialization and
     * nextRetryTime is not in the stream, setTryingNumber recomputes it from the count read. An
     * unknown version logs and returns with the fields unset.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	    try {
        	String version = (String) ois.readObject();
        	switch (version) {
	        	case "BackupQueueElement.1":
	        		setBackup((String) ois.readObject());
	        		setTryingNumber(ois.readInt());
	        		String url = (String) ois.readObject();
	        		basicElHeader bel = basicElHeader.createFromOIS(ois, null, 1);
	        		setElement(null, bel.getId(), url, bel.getFinalBlobSize());
	        		break;
	        	case "BackupQueueElement.2":
		        	setBackup((String) ois.readObject());
		        	setTryingNumber(ois.readInt());
		        	setElement(null, (String) ois.readObject(), (String) ois.readObject(), ois.readLong());
		        	break;
	        	case "BackupQueueElement.3":            // the most recent version
		        	setBackup((String) ois.readObject());
		        	setTryingNumber(ois.readInt());
		        	setElement((String) ois.readObject(), (String) ois.readObject(), (String) ois.readObject(), ois.readLong());
		        	break;
	        	default:
	
	                System_Out_Display.addSaveError("BackupQueueElement.readObject: invalid coding version [" + version  + "]");
            		return;
        	}
        	ois=null;
	    } catch(Throwable t){
	    	System_Out_Display.addSaveError(t,"BackupQueueElement.readObject");
	    }
	}
}

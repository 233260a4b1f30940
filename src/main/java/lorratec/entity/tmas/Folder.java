package lorratec.entity.tmas;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Vector;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.util.VectorUtilities;

/**
 * Hierarchical storage of groups of files.
 */
public class Folder implements Serializable {
	static final long serialVersionUID = 87654321L;

	/**
	 * Shared by every instance and bumped without synchronization, so ids are unique only while
	 * folders are created on one thread at a time.
	 */
	private static long nextFolderSerialID = 1;
	/**
	 * Identity of this folder for equals and hashCode; it is reassigned on deserialization, so a
	 * read-back copy never equals the instance it was written from.
	 */
	private long folderSerialId = 0;
	
	FolderInfo folderInfo;
	Vector<Ctx> contextVect=null;
	Vector<Folder> refFolder=null;
	Vector<RoughInfo> refRoughInfo=null;
	String creatorExtension=null;
	/**
	 * Transient, so it is rebuilt in commonInitialisation after deserialization rather than read
	 * from the stream.
	 */
	transient RoughInfoDateComparator riDateComparator=null;

	/**
	 * Default constructor.
	 */
	public Folder() {
    // Must run first in every construction path so each folder gets a fresh serial id before it
    // can be compared.
    commonInitialisation();
		refFolder = new Vector<Folder>();
		refRoughInfo = new Vector<RoughInfo>();
		this.contextVect=new Vector<Ctx>();
	}

  public long getFolderSerialID(){
    return folderSerialId;
  }

	/**
	 * Set the sub-folders of the folder.
	 *
 	 * @param f - the sub-folders
	 */
	public void setRefFolder(Vector<Folder> f) {	refFolder = f; }

	/**
	 * Return the sub-folders of the folder.
	 *
	 * @return Vector<Folder>
	 */
	public Vector<Folder> getRefFolder() { return refFolder; }

	public Vector<RoughInfo> getRoughInfoVector(){ return refRoughInfo; }
	/**
	 * Add a context to the folder.
	 *
	 * @param ct - the context to add
	 */
	public void addContext(Ctx ct) {
		if(contextVect==null)contextVect=new Vector<Ctx>();
		contextVect.addElement(ct);
	 }

	/**
	 * Returns the folderInfo.
	 * @return FolderInfo
	 */
	public FolderInfo getFolderInfo()	{ return folderInfo; }

	/**
	 * Sets the folderInfo.
	 *
	 * @param propValue The folderInfo to set
	 */
	public void setFolderInfo(FolderInfo propValue) { folderInfo = propValue; }

	/**
	 * Adds a sub-folder to the folder.
	 *
	 * @param f - the sub-folder
	 * @return boolean
	 */
	public boolean addASubFolder(Folder f) {
		if  (refFolder == null) refFolder = new Vector<Folder>();
		refFolder.addElement(f);
		// Adding a sub-folder re-checks readiness, which can flip the status to READY_TO_GO and
		// hand a DOCUMENT folder to the manager; the result is ignored here.
		this.isReadyToGo();
		return true;
	}

	/**
	 * Adds a RoughInfo to the folder.
	 *
	 * @param rf - the RoughInfo
	 * @return boolean
	 */
	public boolean addARoughInfo(RoughInfo rf) {
		if (refRoughInfo == null) refRoughInfo = new Vector<RoughInfo>();
		refRoughInfo.addElement(rf);
		return true;
	}

	/**
	 * Test if the folder is full or not.
	 *
	 * @return boolean
	 */
	public boolean isFull() {
		// True as soon as any context reports full; with no contexts the folder is never full.
		for(int o=0; o<contextVect.size(); o++){
			if (contextVect.elementAt(o).isFull(this)) return true;
		}
		return false;
	}

	/**
	 * Test if a new sub-folder can be added.
	 *
	 * @return boolean
	 */
	public boolean canANewSubFolderBeAdded() {
		boolean result=false;
		// Every context must agree; with no contexts a sub-folder can always be added.
		for(int o=0; o<contextVect.size(); o++){
			result=contextVect.elementAt(o).canANewSubFolderBeAdded(this);
			if (!result) return false;
		}
		return true;
	}

	/**
	 * Test if the folder can switch to the READY_TO_GO status.
	 *
	 * @return boolean
	 */
	public boolean isReadyToGo() {
		// Once READY_TO_GO the status is never re-checked, so the manager is notified at most once
		// per folder through this method.
		if (getFolderInfo().getStatus()==FolderInfo.READY_TO_GO)return true;
		// Every sub-folder is checked first, and recursively, so a nested DOCUMENT folder may be
		// promoted and handed to the manager during a parent's check.
		for(int y=0; y<refFolder.size();y++)
			if (!refFolder.elementAt(y).isReadyToGo()) return false;
		// A folder with no contexts can never become ready, even when all sub-folders are.
		if (contextVect.isEmpty()) return false;
		for(int o=0; o<contextVect.size(); o++){
			if (!contextVect.elementAt(o).isReadyToGo(this)) return false;
		}
    getFolderInfo().setStatus(FolderInfo.READY_TO_GO);
		// Only DOCUMENT folders are queued with the manager; ELEMENT and NONE folders just change
		// status.
		if (getFolderInfo().getStructureType()==FolderInfo.DOCUMENT){
			FolderManager.getInstance().setToReadyStatus(this);
			FolderManager.getInstance().wakeMeUp();
		}
		return true;
	}

	public Vector<Ctx> getContextVect() { return contextVect; }

	/**
	 * Display the folder's information.
	 *
	 * @return String
	 */
	public String toString() {
		String s;
		s = "[#"+getFolderSerialID()+"]"+getFolderInfo().getName()+"  "+getFolderInfo().getStructureType();
		s = s+":"+refRoughInfo.size()+" "+refFolder.size()+" "+contextVect.size();
		return s;
	}

	/**
   * Notify each context of the folder that the folder is in a sending state.
   * In this state, the folder structure cannot be changed anymore.
   * Each context will take the appropriate actions.
   *
   * @return boolean
   */
  public boolean hasBeenHandled(){
	  // Contexts are notified before the sub-folders, so a parent's contexts react before any
	  // child's.
	  if(contextVect!=null){
		  for(int i=0;i<contextVect.size();++i){
			  contextVect.elementAt(i).notifyHandling(this);
		  }
	  }
	  if(refFolder!=null){
		  for(int i=0;i<refFolder.size();++i){
			  refFolder.elementAt(i).hasBeenHandled();
		  }
	  }
	  return true;
  }

  /**
   * method : setCreatorExtension
   * Give the name of the sender to the folder.
   *
   * @param creator -
   */
  public void setCreatorExtension(String creator){ creatorExtension=creator; }

  /**
   * method : getCreatorExtension
   * Get the name of the sender.
   *
   *@return String
   */
  public String getCreatorExtension(){ return creatorExtension; }

  /**
   * Check if the folder's content has been totally sent.
   *
   * @return boolean
   */
  public boolean hasThisFolderBeenTotallySent(){
    boolean result=true;
    // Returns at the first unsent file here, but still visits every sub-folder so each subtree is
    // evaluated.
    if((refRoughInfo!=null) && (!refRoughInfo.isEmpty())){
      for(int i=0;i<refRoughInfo.size();++i){
        if(!refRoughInfo.elementAt(i).isAlreadySent())return false;
      }
    }
    if((refFolder!=null)&& (!refFolder.isEmpty())){
      for (int i=0;i<refFolder.size();++i){
        result&=refFolder.elementAt(i).hasThisFolderBeenTotallySent();
      }
    }
    return result;
  }

  /**
   * Calculate the total length in bytes of the folder's content.
   *
   * @return long
   */
  public long getTotalFileLength(){
    long total=0L;
    if((refRoughInfo!=null) && (!refRoughInfo.isEmpty())){
      for(int i=0;i<refRoughInfo.size();++i){
        total+=refRoughInfo.elementAt(i).getFileLength();
      }
    }
    if((refFolder!=null)&& (!refFolder.isEmpty())){
      for (int i=0;i<refFolder.size();++i){
        total+=refFolder.elementAt(i).getTotalFileLength();
      }
    }
    return total;
  }

  /**
   * Return the list of files contained in the folder.
   *
   * @return Vector
   */
  public Vector<String> getTotalListOfFiles(){
    Vector<String> files=new Vector<String>();
    this.fillWithListOfFiles(files);
    return files;
  }

  /**
   * Fill a vector with the name of the files contained
   * in the folder.
   *
   * @param files -
   */
  private void fillWithListOfFiles(Vector<String> files){
    // Files of this folder come before those of its sub-folders, depth first.
    if((refRoughInfo!=null) && (!refRoughInfo.isEmpty())){
      for(int i=0;i<refRoughInfo.size();++i){
        files.addElement(refRoughInfo.elementAt(i).getRealName());
      }
    }
    if((refFolder!=null)&& (!refFolder.isEmpty())){
      for (int i=0;i<refFolder.size();++i){
        refFolder.elementAt(i).fillWithListOfFiles(files);
      }
    }
  }

  /**
   * Calculate the total number of files within the folder.
   *
   * @return int
   */
  public int getTotalNumberOfFiles(){
    int total=0;
    // An empty vector counts as zero, so only null needs a guard.
    if(refRoughInfo!=null){
      total=refRoughInfo.size();
    }
    if((refFolder!=null)&& (!refFolder.isEmpty())){
      for (int i=0;i<refFolder.size();++i){
        total+=refFolder.elementAt(i).getTotalNumberOfFiles();
      }
    }
    return total;
  }

  public void fillWithListOfRoughInfos(Vector<RoughInfo> listOfFiles){
    if(listOfFiles==null)return;
    if(riDateComparator==null){
      riDateComparator=new RoughInfoDateComparator();
    }
    if((refRoughInfo!=null) && (!refRoughInfo.isEmpty())){
      for(int i=0;i<refRoughInfo.size();++i){
        // Each item is inserted at its date position, so the shared vector stays sorted by date
        // across all folders visited.
        VectorUtilities.addInSortedVector(listOfFiles, refRoughInfo.elementAt(i), riDateComparator);
      }
    }
    if((refFolder!=null)&& (!refFolder.isEmpty())){
      for (int i=0;i<refFolder.size();++i){
        refFolder.elementAt(i).fillWithListOfRoughInfos(listOfFiles);
      }
    }
  }

  /**
   * Get the folder containing the given RoughInfo.
   *
   * @param ri -
   * @return Folder
   */
  public Folder getFolderContainingRoughInfo(RoughInfo ri){
    // Depth-first search; returns the deepest match only if this folder does not hold the item
    // itself, and null when nowhere found.
    for (int i=0;i<refRoughInfo.size();++i)
      if(refRoughInfo.elementAt(i).equals(ri))return this;
    for(int i=0;i<refFolder.size();++i){
      Folder f=refFolder.elementAt(i).getFolderContainingRoughInfo(ri);
      if(f!=null)return f;
    }
    return null;
  }

  /**
   * Remove the given RoughInfo from the folder.
   *
   * @param ri -
   */
  void removeRoughInfo(RoughInfo ri){
    // Removes only the first equal item and leaves sub-folders untouched.
    for (int i=0;i<refRoughInfo.size();++i)
      if(refRoughInfo.elementAt(i).equals(ri)) {
        refRoughInfo.removeElementAt(i);
        return;
      }
  }

  /**
   * Check if the folder is empty.
   *
   * @return boolean
   */
  boolean isEmpty(){
    return refRoughInfo.isEmpty() && refFolder.isEmpty();
  }

  /**
   * Get the folder's hashcode.
   *
   * @return int
   */
  @Override
public int hashCode(){
    // Hash uses only the serial id, matching equals.
    return new HashCodeBuilder(17, 37).append(folderSerialId).toHashCode();
  }

  /**
   * Compare the folder to another Object.
   *
   * @param folder - the folder
   * @return boolean
   */
  @Override
  public boolean equals(Object folder) {
	  if (!(folder instanceof lorratec.entity.tmas.Folder)) return false;
	  if (this.folderSerialId == ((lorratec.entity.tmas.Folder) folder).getFolderSerialID()) return true;
	  return false;
  }

  boolean removeSubFolder(Folder toDelete){
    // A folder cannot remove itself.
    if(this.equals(toDelete))return false;
    for(int i=0;i<refFolder.size();++i){
      Folder f=refFolder.elementAt(i);
      if(f.equals(toDelete)){
        refFolder.removeElementAt(i);
        return true;
      } else {
        if(f.removeSubFolder(toDelete)){
          // After a nested removal, an intermediate folder left with no files and no sub-folders
          // is pruned too, one level per return.
          if(f.isEmpty()){
            refFolder.removeElementAt(i);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Remove the rough infos of the folder, then each sub-folder
   * after clearing its own sub-folders.
   *
   */
  public void removeFolderContentCompletely(){
    FolderManager.getInstance().deleteAllRoughInfo(this);
    if(refFolder==null)return;
    // Each sub-folder is removed after its own sub-folder list is cleared; the index steps back
    // so the next one, moved into its place, is not skipped.
    for(int i=0;i<refFolder.size();++i){
      Folder f=refFolder.elementAt(i);
      if(f.getRefFolder()!=null)f.getRefFolder().removeAllElements();
      refFolder.removeElementAt(i--);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Gives the read-back folder a new serial id and rebuilds the transient comparator.
    commonInitialisation();
  }

  private void commonInitialisation(){
    riDateComparator=new RoughInfoDateComparator();
    folderSerialId=nextFolderSerialID++;
  }


  /** this method does a simple recursiv search into the folder hierarchy
   *  and returns the parent of the first folder having the given name.
   *  The request is case sensitive. */
  Folder findSubFolder(String name){
    for(int i=0;i<refFolder.size();++i){
      Folder f=refFolder.elementAt(i);
      // Returns the parent of the match, not the match; this folder's own name is never compared.
      if(f.folderNameCorrespondsTo(name)){
        // the folder is the father of the good folder
        return this;
      } else {
        Folder f2=f.findSubFolder(name);
        if(f2!=null)return f2;
      }
    }
    return null;
  }

  boolean folderNameCorrespondsTo(String name){
    // A folder without FolderInfo never matches; a null name throws.
    if(getFolderInfo()!=null && name.equals(getFolderInfo().getName()))return true;
    return false;
  }

  public int getNumberOfSubfolders(){
    if(refFolder==null)return 0;
    return refFolder.size();
  }

  public int getNumberOfRoughInfo(){
    if(refRoughInfo==null)return 0;
    return refRoughInfo.size();
  }

  private static class RoughInfoDateComparator implements Comparator<RoughInfo>{
    public int compare(RoughInfo object1, RoughInfo object2) {
      // Throws if either date is null.
      return object1.getDate().compareTo(object2.getDate());
    }
  }

}

package lorratec.db;

import java.util.Vector;

/**
 * Storage Paths can be several because of external Harddisk<br>
 * on Unix where the Filesystem for example are /storage1,/storage2 ...<br>
 * a Filename on the Storage /storage1/img/ could be store/img/ there are two<br>
 * Paths /storage1/img and /storage2/img
 */
public class DatabaseStorageProperties
{
  /**
   * Raw Vector holding path strings; several entries are allowed because one storage can span
   * several disks, in insertion order.
   */
  private Vector  storagePaths      = new Vector();
  private Vector<String> thumbPaths = new Vector<String>();
  private String  adminPath         = null;
  private String  backupPath        = null;
  /**
   * -1 is the value kept until a threshold is set.
   */
  private long    storageWarningThreshold = -1;
  private String  storageWarningEmail     = null;
  /**
   * Stays 0 until set.
   */
  private long    optimizeSleepPeriod     = 0L;
  private boolean deleteThumbsOnDelete_url = false;

  /**
   * @return Returns the adminPath.
   */
  public String getAdminPath()
  {
    return adminPath;
  }
  /**
   * @param adminPath The adminPath to set.
   */
  public void setAdminPath(String adminPath)
  {
    this.adminPath = adminPath;
  }
  /**
   * @return Returns the backupPath.
   */
  public String getBackupPath()
  {
    return backupPath;
  }
  /**
   * @param backupPath The backupPath to set.
   */
  public void setBackupPath(String backupPath)
  {
    this.backupPath = backupPath;
  }
    /**
     * @return the optimize sleep period
     */
    public long getOptimizeSleepPeriod()
    {
        return optimizeSleepPeriod;
    }
    /**
     * @param period the optimize sleep period
     */
    public void setOptimizeSleepPeriod(long period)
    {
        optimizeSleepPeriod = period;
    }

    /**
   * @return Returns the storagePaths.
   */
  public Vector getStoragePaths()
  {
    // Returns the live Vector, so callers that modify it change this object's paths.
    return storagePaths;
  }
  /**
   * @param path The storage path to add.
   */
  public void addStoragePath(String path)
  {
    this.storagePaths.addElement(path);
  }
  /**
   * @return Returns the storageWarningEmail.
   */
  public String getStorageWarningEmail()
  {
    return storageWarningEmail;
  }
  /**
   * @param storageWarningEmail The storageWarningEmail to set.
   */
  public void setStorageWarningEmail(String storageWarningEmail)
  {
    this.storageWarningEmail = storageWarningEmail;
  }
  /**
   * @return Returns the storageWarningThreshold.
   */
  public long getStorageWarningThreshold()
  {
    return storageWarningThreshold;
  }
  /**
   * @param storageWarningThreshold The storageWarningThreshold to set.
   */
  public void setStorageWarningThreshold(long storageWarningThreshold)
  {
    this.storageWarningThreshold = storageWarningThreshold;
  }
  /**
   * @return Returns the thumbPaths.
   */
  public Vector getThumbPaths()
  {
    // Returns the live Vector, not a copy.
    return thumbPaths;
  }
  /**
   * @param thumbPath The thumb path to add.
   */
  public void addThumbPath(String thumbPath)
  {
    this.thumbPaths.addElement(thumbPath);
  }
  
  /**
   * Boolean.valueOf never throws and gives false for null or anything other than "true" in any
   * case, so a bad value yields false. Each call replaces the previous value rather than adding.
   */
  public void addDeleteThumbsOnDeleteUrl(String value)
  {
      try
      {
	      deleteThumbsOnDelete_url = Boolean.valueOf(value).booleanValue();
	  }
	  catch (Exception eb)
	  {
		  deleteThumbsOnDelete_url = false;
	  }
  }
  
  public boolean isDeleteThumbsOnDelete_url()
  {
	  return deleteThumbsOnDelete_url;
  }
  
  
}

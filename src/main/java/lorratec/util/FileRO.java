package lorratec.util;

import java.io.File;
import java.io.IOException;

/**
 * A class to identify read-only files. This does not prevent you to explicitely
 * do whatever you want with those files, but you may need generic protection
 * envelops to ensure files won't be deleted or renamed or that whatever changes
 * that may have side-effects won't be applied tp those files. Something like
 * data loss prevention.
 * 
 */
public class FileRO extends File
{
  /**
   * Fixed at construction; there is no setter.
   */
  private boolean readOnly=false; 
  
  public FileRO (String pathname, boolean isReadOnly)
  {
    super (pathname);
    this.readOnly=isReadOnly;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }
  
  /**
   * Refuses with false instead of throwing, the same result as a failed delete, so callers see no
   * difference.
   */
  public boolean delete()
  {
    if (readOnly)
    {
      System_Out_Display.addSaveError("FileRO.delete: I may not delete this read-only file ("+this+")");
      return (false);
    }
    return(super.delete());
  }
  
  public void deleteOnExit()
  {
    if (readOnly)
    {
      System_Out_Display.addSaveError("FileRO.delete: I may not delete this read-only file ("+this+")");
      return;
    }
    super.deleteOnExit();
  }
  
  public boolean renameTo(File dest)
  {
    if (readOnly)
    {
      System_Out_Display.addSaveError("FileRO.renameTo: I may not rename this read-only file ("+this+")");
      return (false);
    }
    return(super.renameTo(dest));
  }

  /**
   * Reports false for read-only instances even when the file system would allow writing.
   */
  public boolean canWrite()
  {
    if (readOnly) return(false);
    return(super.canWrite());
  }

  /** Encapsulate the static test => need to put this in a static function because if you do ((FileRO)f).isReadOnly() 
   * you get a NPE if f is null, while if you test FileRO.isReadOnly(f) you don't get the exception
   * @param f The file to test. Null value is OK
   * @param originalUrl The original URL (if null will be ignored)
   * @throws IOException If file is read only
   */
  public static void throwIOExceptionIfReadOnly (FileRO f, String originalUrl) throws IOException
  {
    // Passing null does nothing, so callers may pass a possibly-null file without checking.
    if (f!=null && f.isReadOnly()) throw new IOException ("I may not delete a file marked as read-only("+(originalUrl!=null?originalUrl:f)+")");    
  }
  

}

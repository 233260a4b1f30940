package lorratec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This progress model is initialized with a set of files, and progress is
 * expressed in bytes consumed from this set. Valued are expressed in kilo
 * bytes=bytes/1024
 * 
 */
public class FileSetProgressModel extends DefaultProgressModel
{
  private static final long serialVersionUID = 1L;
  /** Constant to divide to get KB */
  static final long SIZE_DIVIDER = 1024L;

  /** List of files */
  protected List<File> files = new ArrayList<File>();
  /** List of file sizes */
  protected List<Long> sizes = new ArrayList<Long>();

  /** total of fileSize */
  protected long totalfileSize = 0L;
  /** total pos in all file */
  protected long totalPos = 0L;
  /** pos in current file */
  protected long currentFilePos = 0L;
  /** Index of current file in the set */
  protected int currentFileIndex = 0;
  /** Size of current file in the set */
  protected long currentFileSize;
  /** Current file */
  protected File currentFile;

  /**
   * Returns the min value of the progress => always 0<br>
   * Implements interface ProgressModel
   * 
   * @return
   */
  public int getMinimum()
  {
    return (0);
  }

  /**
   * Not implemented, minimum is always 0!<br>
   * Implements interface ProgressModel
   * 
   * @param newMinimum
   */
  public void setMinimum(int newMinimum)
  {
  }

  /**
   * Returns the max value of the progress => always the set size in KB<br>
   * Implements interface ProgressModel
   * 
   * @return
   */

  public int getMaximum()
  {
    // Integer division by 1024, so sets under 1 KB report a maximum of 0; sizes above about 2 TB
    // overflow int.
    return ((int) (totalfileSize / SIZE_DIVIDER));
  }

  /**
   * Not implemented, maximum is always the set size in KB.<br>
   * Implements interface ProgressModel
   */
  public void setMaximum(int newMaximum)
  {

  }

  /**
   * Returns the current value of the progress = global progress in the set in
   * KB. It's always between getMinimum() and getMaximum()<br>
   * Implements interface ProgressModel
   * 
   * @return
   */

  public int getValue()
  {
    // In KB, e.g. totalPos 3,000 bytes reports 2.
    return ((int) (totalPos / SIZE_DIVIDER));
  }

  /**
   * Sets the value of the model in KB, clamped between 0 and the set size. The
   * model is marked as started and not stopped.<br>
   * <br>
   * In all cases, it notifies the ChangeEventListener that models state has just
   * change.
   * 
   * @param newValue
   */
  public void setValue(int newValue)
  {
    isStopped = false;
    isStarted = true;
    // Converted to bytes in int arithmetic, so values above about 2,097,151 KB overflow and may be
    // clamped to 0.
    newValue *= SIZE_DIVIDER;
    if (newValue < 0)
      totalPos = 0L;
    else if (newValue > totalfileSize)
      totalPos = totalfileSize;
    else
      totalPos = newValue;
    fireStateChanged();
  }

  /**
   * Adds a file to the set. The first file added becomes the current file.
   * 
   * @param file
   */
  public void addFile(File file)
  {
    // Measured once when added; later growth of the file is ignored, and a missing file counts as
    // 0 bytes.
    long size = file.length();
    synchronized (this)
    {
      files.add(file);
      sizes.add(size);
      totalfileSize += size;
      // Only the first file resets the current file; files added later never replace it.
      if (files.size() == 1)
      {
        currentFileSize = size;
        currentFile = file;
        currentFileIndex = 0;
      }
    }
  }

  /**
   * Set the current file index in the set of files. This automatically updates
   * the ProgressModel state.
   * 
   * @param idx
   *          Index of the added file. If idx is <0, then MIN value in progress
   *          model will be set. If idx is >=files.size(), then MAX value in
   *          progress model will be set.
   */
  public void setCurrentFile(int idx)
  {
    synchronized (this)
    {
      if (idx < 0) idx = 0; // set to MIN => no bytes written.
      // An index past the end marks the whole set as consumed, with no current file.
      if (idx < files.size())
      {
        currentFile = files.get(idx);
        currentFileSize = sizes.get(idx);
        totalPos = sumCompletedFileSizes(idx);
      }
      else
      {
        currentFile = null;
        currentFileSize = 0L;
        totalPos = totalfileSize;
      }
      currentFilePos = 0L;
    }
  }

  /**
   * @param currentFileIndex index of the current file
   * @return the total size of the files before the given index
   */
  public int getCompletedFileSizes(int currentFileIndex)
  {
    // Summed in an int, so more than about 2 GB of preceding files overflows.
    int s = 0;
    for (int i = 0; i < currentFileIndex; i++)
    {
      s += sizes.get(i);
    }
    return s;
  }

  /**
   * @param currentFileIndex index of the current file
   * @return the total size in bytes of the files before the given index, as a long
   */
  private long sumCompletedFileSizes(int currentFileIndex)
  {
    long s = 0L;
    for (int i = 0; i < currentFileIndex; i++)
    {
      s += sizes.get(i);
    }
    return s;
  }

  /**
   * get Current file
   * @return
   */
  public File getCurrentFile()
  {
    return currentFile;
  }
  
  /**
   * Add a number of bytes to the current pros position. This also updates the current file position and the current
   * file
   * @param bytes
   */
  public void addConsumedBytes(int bytes)
  {
    currentFilePos+=bytes;
    totalPos+=bytes;
    // A carry-over larger than the next file is not spread further; it stays on that file until
    // the next call moves on again.
    if (currentFilePos>=currentFileSize)
    {
      long remainingBytes=currentFilePos-currentFileSize;
      // Jump to new file
      currentFileIndex++;
      // This resets totalPos to the start of the new file, which drops the carry-over from the
      // total, e.g. 100 bytes past a 1,000-byte file gives totalPos 1,000 and not 1,100.
      setCurrentFile(currentFileIndex); // Sets current file and consumed bytes in previous files => needs totalPos added after this point
      // Add the consumed bytes in that first file
      currentFilePos=remainingBytes;
    }
    fireStateChanged();
  }

  /**
   * Adds a number of files to the set. Files are added one by one using the addFile method. This method is only able
   * to add into a non-null collection of files. Set can't be null !!!
   *
   * @param files Collection<File> A list of files that will be added to this set
   */
  public void addAllFiles(Collection<File> files)
  {
    for (File file : files)
    {
      addFile(file);
    }
  }

  /**
   * Removes all files from the set. Progress model is reset too.
   */
  public void clear()
  {
    synchronized (this)
    {
      files.clear();
      sizes.clear();
      totalfileSize = 0L;
      totalPos = 0L;
      currentFilePos = 0L;
      // -1 is set so that the next addConsumedBytes moves to index 0; addFile sets it back to 0
      // only if this becomes the first file.
      currentFileIndex = -1;
      currentFileSize = -1L;
      currentFile = null;
      isStopped = false;
      isCanceled = false;
    }
  }

}

package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;

/**
 * The zip class is the main class for zip compression
 */

public class zip
{
  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ZIP);
  // name of the zipfiel after zipping all files
  public String ZipName = "";
  // the filter we are currently using
  public FilenameFilter fileFilter;
  /**
   * whether the zipping was successfull
   */
  public boolean successfull = false;

  /**
   * The progress model
   */
  private final ICancelMonitor progressModel;

  /**
   * Whether to use zip64 (supports file > 4GB)
   */
  private boolean useZip64 = false;

  /**
   * Constructor for the Zip compression
   *
   * @param file          file or directory that will be zipped
   * @param filename      zip file that will be created
   * @param progressModel monitor used to cancel the zipping, may be null
   */
  public zip(File file, File filename, ICancelMonitor progressModel)
  {
    // Both paths are made absolute before delegating, so a relative file still has a parent
    // directory when makeZip splits it.
    this(file.getAbsolutePath(), filename.getAbsolutePath(), progressModel);
  }

  public zip(String file, String filename)
  {
    this(file, filename, null);
  }

  public zip(String file, String filename, boolean useZip64)
  {
    this(file, filename, useZip64, null);
  }

  public zip(String file, String filename, ICancelMonitor progressModel)
  {
    this(file, filename, false, progressModel);
  }

  /**
   * All constructors end here, and the zipping runs inside the constructor. Any failure is logged
   * and swallowed, so callers must check successfull rather than expect an exception.
   */
  public zip(String file, String filename, boolean useZip64, ICancelMonitor progressModel)
  {
    this.progressModel = progressModel;
    this.useZip64 = useZip64;
    LOGGER.info("Zip " + file + " into " + filename);
    try
    {
      // If makeZip throws, successfull stays false and the partly written archive is left on disk.
      makeZip(file, filename);
    }
    catch (Throwable e)
    {
      LOGGER.error("zip error ", e);
    }
  }

  /**
   * This method unzip an input file into an output directory
   *
   * @param archiveFilename
   *            the input zip
   * @param destinationPath
   *            the output directory
   *
   * @throws IOException
   *             If there is a problem with the zip extraction
   */
  public static void unzip(String archiveFilename, String destinationPath) throws IOException
  {
    // Create a ZipFile to read the data
    ZipFile archive = new org.apache.commons.compress.archivers.zip.ZipFile(archiveFilename);

    // Canonical destination, used to reject entries that would be written outside of it
    String destinationRoot = new File(destinationPath, "").getCanonicalPath();
    // The trailing separator keeps a sibling such as "out2" from passing the prefix test against
    // "out".
    if (!destinationRoot.endsWith(File.separator))
    {
      destinationRoot += File.separator;
    }

    // Get an enumeration of the entries in the zip file
    Enumeration<ZipArchiveEntry> entries = archive.getEntries();
    InputStream in = null;
    BufferedOutputStream out = null;

    // Iterate through all entries in the zip file
    while (entries.hasMoreElements())
    {
      ZipArchiveEntry entry = entries.nextElement();

      // Entry names are resolved against the destination exactly as stored, so a name with ".."
      // can point outside it until the canonical check below.
      File file = new File(destinationPath, entry.getName());

      // An entry that resolves outside the destination is skipped and logged, and extraction goes
      // on with the next entry.
      if (!file.getCanonicalPath().startsWith(destinationRoot))
      {
        LOGGER.warn("Skipping zip entry outside of the destination: " + entry.getName());
        continue;
      }

      // If the entry is a directory, create the directory
      if (entry.isDirectory())
      {
        // Every directory entry stays in this branch, so no stream is opened on a directory.
        // mkdirs leaves an existing directory as it is.
        file.mkdirs();
      }
      else
      {
        // Check if the parent directory exists, if not, create it
        if (!file.getParentFile().exists())
        {
          // An entry with no parent directory in the archive still gets its folders created here
          // before the file is opened.
          file.getParentFile().mkdirs();
        }
        // Open stream to zip entry
        in = archive.getInputStream(entry);

        // Opens the destination file stream
        out = new BufferedOutputStream(new FileOutputStream(file));

        // Add some byte buffer
        byte[] buffer = new byte[8192];
        int read;

        // Reads the content and write it
        while (-1 != (read = in.read(buffer)))
        {
          out.write(buffer, 0, read);
        }

        // Close all the resources
        in.close();
        // These closes are not in a finally block, so an exception during the copy leaves both
        // streams and the archive open.
        out.close();
      }
    }

    // The archive is closed only after every entry has been processed without an exception.
    archive.close();
  }

  /**
   * This makes a zip file from a directory
   *
   * @param fileName
   * @param zipName
   *
   * @throws IOException
   * @throws FileNotFoundException
   * @throws InterruptedException
   */
  public void makeZip(String fileName, String zipName)
          throws IOException, FileNotFoundException, InterruptedException
  {
    File file = new File(fileName);

    LOGGER.info("ZIP createFilename " + fileName + " " + zipName + " Zip64: " + useZip64);

    // The output file is created or truncated before the source is checked, so a missing source
    // still leaves an empty archive behind.
    ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(zipName));

    if (useZip64)
    {
      zos.setUseZip64(Zip64Mode.Always);
    }
    else
    {
      // AsNeeded adds Zip64 records only when an entry or the archive goes past the classic
      // limits. Always writes them for every entry.
      zos.setUseZip64(Zip64Mode.AsNeeded);
    }

    // A missing source is only logged. recurseFiles then hits FileNotFoundException when it opens
    // the file.
    if (!file.exists())
    {
      LOGGER.info("files do not exist...");
    }
    else
    {
      LOGGER.info("files exist..1." + file.toString());
      LOGGER.info("files exist..2." + file.getParent());
    }

    LOGGER.info("ZIP recurseFiles  " + file.getParent() + " " + file.getName());
    // Entries are named relative to the parent directory, so zipping "/a/b" stores paths that
    // start with "b/".
    recurseFiles(file.getParent(), file.getName(), zos, null, this.progressModel);

    LOGGER.info("ZIP createFilename " + fileName);
    // The stream is not closed on an exception, so the file handle stays open when makeZip fails.
    zos.close();
    // This is set only when every file was written and the stream closed without an exception.
    this.successfull = true;
  }

  /**
   * Zip the file at files to the specified zipFile. zipEntryName may be null
   *
   * @param files
   *          The files or folders to add to the zip file
   * @param zipFile
   *          The zip file
   * @param zipEntryName
   *          If not null the name under which the files will appear in the
   *          resulting zip file
   * @return
   */
  public static boolean makeZip(Collection<File> files, File zipFile, File zipEntryName) throws IOException, FileNotFoundException
  {
    ArrayList<File> entryList = new ArrayList<File>();
    for (File file : files)
    {
      // With a null zipEntryName every entry is null, and each file keeps its own relative path.
      // Otherwise a file such as "x.txt" becomes "<zipEntryName>/x.txt".
      entryList.add(zipEntryName != null ? new File(zipEntryName, file.getName()) : null);
    }

    return makeZip(files, entryList, zipFile);
  }

  /**
   * Zips all files at files to the zipFile as well as the entries given by
   * entriesInZip
   *
   * @param files
   *          The files to add to the archive
   * @param entriesInZip
   *          The entries that in the zip file under which the files can be
   *          accessed
   * @param zipFile
   *          The file to write to
   * @return
   *
   * @throws IOException
   *           If there is a problem with the io operations
   */
  public static boolean makeZip(Collection<File> files, Collection<File> entriesInZip, File zipFile) throws IOException, FileNotFoundException
  {
    return makeZip(files, entriesInZip, zipFile, false);
  }

  /**
   * Zips all files at files to the zipFile as well as the entries given by
   * entriesInZip
   *
   * @param files
   *          The files to add to the archive
   * @param entriesInZip
   *          The entries that in the zip file under which the files can be
   *          accessed
   * @param zipFile
   *          The file to write to.
   * @param useZip64
   *          Whether to use zip64.
   * @return
   *
   * @throws IOException
   *           If there is a problem with the io operations
   */
  public static boolean makeZip(Collection<File> files, Collection<File> entriesInZip, File zipFile, boolean useZip64)
          throws IOException, FileNotFoundException
  {
    if (files == null)
    {
      throw new IllegalArgumentException("makeZip: files cannot be null");
    }
    if (entriesInZip == null)
    {
      throw new IllegalArgumentException("makeZip: entriesInZip cannot be null");
    }

    // Files and entry names are paired by position, so the two collections must have the same size
    // and a matching order.
    if (files.size() != entriesInZip.size())
    {
      throw new IllegalArgumentException("makeZip: files and entriesInZip must have the same size: " + files.size() + " and " + entriesInZip.size());
    }

    ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(zipFile));

    if (useZip64)
    {
      zos.setUseZip64(Zip64Mode.Always);
    }
    else
    {
      zos.setUseZip64(Zip64Mode.AsNeeded);
    }

    try
    {
      Iterator<File> filesIterator = files.iterator();
      Iterator<File> entriesIterator = entriesInZip.iterator();

      while (filesIterator.hasNext() && entriesIterator.hasNext())
      {
        File file = filesIterator.next();
        File entry = entriesIterator.next();
        if (file.exists())
        {
          try
          {
            // No cancel monitor is passed, so InterruptedException cannot arise here. It is logged
            // and the loop goes on.
            recurseFiles(file.getParent(), file.getName(), zos, entry, null);
          }
          catch (InterruptedException e)
          {
            LOGGER.error("Problem while zipping", e);
          }
        }
        else
        {
          // A missing input stops the loop, but the finally block still closes the archive, so a
          // truncated zip is left on disk.
          throw new FileNotFoundException(file.getAbsolutePath());
        }
      }
    }
    finally
    {
      zos.close();
    }

    // This returns true whenever no exception escapes. Failures are reported by throwing, never by
    // returning false.
    return true;
  }

  private static void recurseFiles(String dirName, String fileName, ZipArchiveOutputStream zos, File zipEntryName, ICancelMonitor cancelMonitor)
          throws IOException, FileNotFoundException, InterruptedException
  {
    // Cancellation is checked once per file or directory visited, so a single large file is never
    // interrupted partway.
    if (cancelMonitor != null && cancelMonitor.isCanceled())
    {
      throw new InterruptedException("Canceled");
    }

    File file = new File(dirName, fileName);
    LOGGER.info("zip : " + file.getAbsolutePath());

    if (file.isDirectory())
    {
      String[] fileNames = file.list();
      if (fileNames != null)
      {
        for (String childName : fileNames)
        {
          // dirName stays fixed while fileName grows, so each entry path is relative to the
          // original parent directory.
          recurseFiles(dirName, new File(fileName, childName).getPath(), zos, zipEntryName != null ? new File(zipEntryName, childName) : null, cancelMonitor);
        }
      }
    }
    else
    {
      // Create a buffer for reading the files
      byte[] buf = new byte[1024];

      // Create a new zip entry
      ZipArchiveEntry zipEntry = new ZipArchiveEntry((zipEntryName != null ? zipEntryName.getPath() : fileName).replace("\\", "/"));

      // Compress the files
      FileInputStream fin = new SentinelFileInputStream(file);
      BufferedInputStream in = null;
      boolean entryAdded = false;
      try
      {
        in = new BufferedInputStream(fin);
        zos.putArchiveEntry(zipEntry);
        entryAdded = true;
        int len;
        // read returns -1 at the end of the file. The >= 0 test also accepts a zero-length read,
        // which writes nothing.
        while ((len = in.read(buf)) >= 0)
        {
          zos.write(buf, 0, len);
        }
      }
      finally
      {
        if (in != null)
        {
          in.close();
        }
        // The entry is closed only if it was opened, so a failure before putArchiveEntry does not
        // close an entry that was never added.
        if (entryAdded)
        {
          zos.closeArchiveEntry();
        }
      }
    }
  }

  /**
   * @return the useZip64 value
   */
  public boolean isUsingZip64()
  {
    return useZip64;
  }

  /**
   * 
   * @param useZip64  whether to use zip64mode
   */
  public void useZip64(boolean useZip64)
  {
    this.useZip64 = useZip64;
  }
}

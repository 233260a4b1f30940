/*
 * Acts as a CD device that "burns" a session by copying its files into a directory on disk. burn
 * first waits in onNewSession until no other burn on this instance is running, and always releases
 * in onEndSession. It picks the target from cdTestDevicePath or falls back to the session's
 * generation directory. It then walks the session files, creating directories and collecting a
 * source-to-destination map filtered by isCopyNeeded, and copies each pair with NIO while updating
 * the session progress. A static CRC32 cache of source files is shared by every instance.
 */
package telvetro.entity.tmpTool.cdcopydevice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import lorratec.entity.tmpTool.SessionProgressModel;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ExecuteCommand;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

import telvetro.entity.tmpTool.cdtool.BurnException;
import telvetro.entity.tmpTool.cdtool.CDTool;
import telvetro.entity.tmpTool.cdtool.CdSession;
import telvetro.entity.tmpTool.cdtool.ICdDevice;

/**
 * Test device for CdSession
 * Copy files into a directory
 *
 */
public class CdCopyDevice implements ICdDevice, Extension {
   /**
    * Set through setCdTool and only handed back by getTool; burn never reads it.
    */
   private CDTool tool;
   /**
    * Defaults to true, and while it is true isCopyNeeded returns true without looking at either
    * file.
    */
   private boolean overwriteIfExists = true;

   public void setCdTool(CDTool tool) {
      this.tool = tool;
   }

   /**
    * Keyed by absolute path followed by lastModified, so a changed source gets a new key; entries
    * are never removed.
    */
   private static Map<String, Long> sourceFixedFilesChecksums = new HashMap<String, Long>();
   private static String ENTITY_PRELAUNCHER = "'Prelude";
   private static String ENTITY_LAUNCHER = "JavaAppLauncher";
   /**
    * onNewSession is called before the try and may block, while the finally always calls
    * onEndSession once copying has begun; any exception inside is rethrown as a BurnException
    * carrying only its message.
    */
   public void burn(CdSession session) throws BurnException {
      onNewSession(session);
      File destinationDirectory;
      // With cdTestDevicePath set the target may be a per-thread subdirectory; without it, files
      // are copied within the session's generation directory.
      if( session.getProperties().isPropertyDefined("cdTestDevicePath") ) {
         destinationDirectory = getCopyDestination(session);
      }
      else {
         destinationDirectory = session.getGenerationDirectory();
      }
      // Only positive answers are cached, per absolute path, for the duration of this burn.
      Map<String, Boolean> fileExistsTested = new HashMap<String, Boolean>();
      File destinationFile;
      File sourceFile;
      boolean isMacOsX = thisLorratecApplication.isMacOsX();
      try {
         try {
            // The delay is in seconds, so a value of 3 sleeps 3000 ms; a missing or non-numeric
            // property skips the wait and an interrupt silently ends it early.
            int delay = session.getProperties().getIntProperty("cdTestDeviceDelay");
            Thread.sleep(delay * 1000);
         } catch (NumberFormatException e1) {
         } catch (InterruptedException e1) {
         } catch (LorratecProperties.NoSuchPropertyException e1) {
         }
         SessionProgressModel progress = session.getProgressModel();
         Collection<CdSession.CdFile> cdFiles = session.getCDFiles();
         // A HashMap copies in no set order, and a source listed twice keeps only its last
         // destination.
         Map<File, File> toCopy = new HashMap<File, File>();
         for (CdSession.CdFile cdFile : cdFiles) {
            destinationFile = new File(destinationDirectory, cdFile.getDestination());
            sourceFile = new File(cdFile.getSource());
            // Skips entries whose destination resolves to the source itself, which would otherwise
            // copy a file onto itself.
            if (!destinationFile.getAbsolutePath().equals(sourceFile.getAbsolutePath())) {
               // Directories are only created here; their files arrive through their own entries.
               if (sourceFile.isDirectory()) {
                  if (!fileExists(fileExistsTested, destinationFile)) {
                     destinationFile.mkdirs();
                  }
               }
               else {
                  if (!fileExists(fileExistsTested, destinationFile.getParentFile())) {
                     destinationFile.getParentFile().mkdirs();
                  }
                  // Sources inside the generation directory are always copied, bypassing
                  // isCopyNeeded; all other sources are copied only when it says so.
                  if( sourceFile.getAbsolutePath().startsWith(session.getGenerationDirectory().getAbsolutePath()) ) {
                     toCopy.put(sourceFile, destinationFile);
                  }
                  else if (isCopyNeeded(fileExistsTested, destinationFile, sourceFile)) {
                     toCopy.put(sourceFile, destinationFile);
                     // chmod acts only if the file already exists, so this affects a destination
                     // left by an earlier burn; the copy loop chmods the launcher again after
                     // writing it.
                     if( isMacOsX && sourceFile.getName().equals(ENTITY_LAUNCHER) ) {
                        // maybe we can run it without chmod it
                        chmod(destinationFile);
                     }
                     if( isMacOsX && sourceFile.getName().equals(ENTITY_PRELAUNCHER) ) {
                        chmod(destinationFile);
                        // Builds the launcher path from the prelauncher's canonical path and
                        // chmods it in place at the source, not at the destination.
                        File launchedApp = new File( sourceFile.getCanonicalPath() + File.pathSeparator + ENTITY_LAUNCHER );
                        chmod(launchedApp);
                     }
                  }
               }
            }
         }
         // Counts finished copies; progress is computed before the increment, so four files report
         // 0, 37, 75 and 112 out of 150.
         int cmp=0;
         for( File source : toCopy.keySet() ) {
            File destination = toCopy.get(source);
            copyFile( source, destination );
            if( isMacOsX && source.getName().equals(ENTITY_LAUNCHER) ) {
               chmod(destination);
            }
            // Multiplying before dividing keeps integer precision, since 1*150/4 gives 37 where
            // 1/4*150 would give 0.
            progress.setSubProgressValue(cmp*getCopyMaxProgress()/toCopy.size());
            cmp++;
         }
         System_Out_Display.addSaveMsg("CdCopyDevice.burn: CD burned into " + destinationDirectory );
      } catch (Exception e) {
         throw new BurnException("CdCopyDevice.burn : " + e.getMessage());
      } finally {
         onEndSession(session);
      }
   }
   
   /**
    * Starts chmod 777 without waiting for it to finish. A missing file does nothing, and failure
    * to start the process is logged and ignored.
    */
   public void chmod( File file ) {
      try {
         if( file.exists() ) {
            Runtime.getRuntime().exec(new String[] {"chmod", "777", file.getAbsolutePath()});
            System_Out_Display.addSaveMsg("cdcopyDevice" + "chmod 777 \"" + file.getAbsolutePath() + "\"]");
         }
      } catch (Exception e) {
         // Not important
         System_Out_Display.addSaveMsg("Cannot chmod Prelude or JavaAppLauncher (this message is normal under windows)");
      }
   }

   /**
    * Every copy in burn goes through NIO; the stream and xcopy variants are not used by burn.
    */
   private static void copyFile(File source, File destination) throws IOException {
      copyUsingNio(source, destination);
   }

   /**
    * Builds an xcopy command that names only the destination's parent directory, with /Y to
    * suppress the overwrite prompt; it is called only from main.
    */
   private static void copyFileUsingXCopy(File source, File destination) throws IOException {
      String command =  "c:\\windows\\system32\\xcopy.exe " + source.getAbsolutePath() + " " + destination.getParent() + " /Y";
      Runtime.getRuntime().exec(command);
      new ExecuteCommand(command);
   }

   /**
    * size sets the buffer of both buffered streams, while data moves in 4096-byte chunks. Close
    * errors are logged rather than thrown, and the output is closed first so its buffer is
    * flushed.
    */
   protected static void copyUsingStreams(File source, File destination, int size) throws FileNotFoundException, IOException {
      BufferedOutputStream outputStream = null;
      BufferedInputStream inputStream = null;
      try{
         outputStream = new BufferedOutputStream(new FileOutputStream(destination), size);
         inputStream = new BufferedInputStream( new SentinelFileInputStream(source), size );
         byte[] buf = new byte[4096];
         int count;
         // The loop ends on -1 at end of file, and also on a zero-length read.
         while ((count = inputStream.read(buf)) > 0) {
             outputStream.write(buf, 0, count);
         }
      }
      finally {
         if (outputStream != null) {
            try {
               outputStream.close();
            } catch (IOException o) {
               System_Out_Display.addSaveError("CDCopyDevice.copy: Impossible to close output stream");
            }
         }
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (IOException o) {
               System_Out_Display.addSaveError("CDCopyDevice.copy: Impossible to close input stream");
            }
         }
      }
   }
   
   /**
    * Rejects an existing directory as the destination before opening anything, so no partial file
    * is created in that case.
    */
   protected static void copyUsingNio(File srcFile, File destFile) throws IOException, FileNotFoundException {
       if (destFile.exists() && destFile.isDirectory()) {
           throw new IOException("Destination '" + destFile + "' exists but is a directory");
       }
       FileInputStream fis = null;
       FileOutputStream fos = null;
       FileChannel input = null;
       FileChannel output = null;
       try {
           fis = new FileInputStream(srcFile);
           fos = new FileOutputStream(destFile);
           input  = fis.getChannel();
           output = fos.getChannel();
           // transferTo is called once for the whole size; the length check after closing turns a
           // short transfer into an IOException.
           input.transferTo(0L,  input.size(),  output);
       } finally {
           if (output != null) {
               output.close();
           }
           if( fos != null ) {
              fos.close();
           }
           if (input != null) {
               input.close();
           }
           if( fis != null ) {
              fis.close();
           }
       }
       
       // Runs after the channels are closed, so the destination length reflects everything
       // written.
       if (srcFile.length() != destFile.length()) {
           throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
       }
   }

   /**
    * A cached true is returned without touching the disk; a false is rechecked on the next call,
    * which matters after mkdirs creates the path.
    */
   private boolean fileExists(Map<String, Boolean> fileExistsTested, File destinationFile) {
      if( fileExistsTested.containsKey(destinationFile.getAbsolutePath()) ) {
         return true;
      }
      boolean exists = destinationFile.exists();
      if( exists ) {
         fileExistsTested.put(destinationFile.getAbsolutePath(), true);
      }
      return exists;
   }
   
   /**
    * With overwrite off, equal non-zero lengths over 10000 bytes skip the copy without reading
    * either file. Equal lengths up to 10000 bytes skip it only when the CRC32 values match. Empty
    * sources and differing lengths are always copied.
    */
   protected boolean isCopyNeeded(Map<String, Boolean> fileExistsTested, File destinationFile, File sourceFile) {
      boolean copy = true;
      if( !overwriteIfExists ) {
         long sourceLength = sourceFile.length();
         long destinationLength = destinationFile.length();
         if( sourceLength > 0 && sourceLength == destinationLength ) {
            // For example, two 20000-byte files are treated as identical, while two 5000-byte
            // files are both read for CRC32.
            if( sourceLength > 10000 ) {
               // we need performance
               copy = false;
            }
            else {
               long destinationChecksum = computeChecksum(destinationFile);
               // Including lastModified makes an edited source miss the cache and be checksummed
               // again.
               String sourceFileMapKey = sourceFile.getAbsolutePath()+sourceFile.lastModified();
               Long sourceChecksum = sourceFixedFilesChecksums.get(sourceFileMapKey);
               if( sourceChecksum == null ) {
                  sourceChecksum = computeChecksum(sourceFile);
                  sourceFixedFilesChecksums.put(sourceFileMapKey, sourceChecksum);
               }
               // computeChecksum returns -1 on read failure, and a CRC32 value is never negative,
               // so any unreadable file forces a copy.
               if( sourceChecksum >= 0 && destinationChecksum >= 0 && sourceChecksum.longValue() == destinationChecksum ) {
                  // We suppose that the 2 files are equal... this is dangerous but improve performance deeply...
                  copy = false;
               }
            }
         }
      }
      return copy;
   }
   
   /**
    * Reads the file one byte at a time through a buffer so every byte feeds the CRC32. It returns
    * the 32-bit checksum, or -1 if the file cannot be opened or read.
    */
   private static long computeChecksum( File f ) {
      FileInputStream file = null;
      try {
         file = new SentinelFileInputStream(f.getAbsolutePath());
         CheckedInputStream check = new CheckedInputStream(file, new CRC32());
         BufferedInputStream in = new BufferedInputStream(check);
         while (in.read() != -1) {
         }
         return check.getChecksum().getValue();
      } catch (FileNotFoundException e) {
         // Ignore checksum
      } catch (IOException e) {
         // Ignore checksum
      }
      finally {
         if( file != null ) {
            try {
               file.close();
            } catch (Throwable e) {
            }
         }
      }
      return -1;
   }

   /**
    * Upper bound of the sub-progress scale used in burn; a subclass can override it to rescale.
    */
   protected int getCopyMaxProgress() {
      return 150;
   }

   /**
    * Counts sessions that have entered onNewSession, including ones still waiting, while isBurning
    * marks the one copy in progress.
    */
   private int burnCount = 0;
   private boolean isBurning = false;

   /**
    * burnCount rises before waiting, so getStatus reports busy while a session is queued. Status 3
    * is signalled on entry and status 4 once this session holds the device.
    */
   private synchronized void onNewSession(CdSession session) throws BurnException {
      burnCount++;
      session.onStatusChanged(3);
      try {
         // The wait is in a loop because notifyAll wakes every waiter, and only the first to
         // reacquire the lock finds isBurning false.
         while (isBurning) {
            this.wait();
         }
         isBurning = true;
      } catch (InterruptedException e) {
         throw new BurnException("CdTestDEvice.onNewSession: session interrupted : " + e);
      }
      session.onStatusChanged(4);

   }

   /**
    * Clamps the count at zero, releases the device and wakes all waiting sessions so one can
    * proceed.
    */
   private synchronized void onEndSession(CdSession session) {
      burnCount--;
      if (burnCount < 0) {
         burnCount = 0;
      }
      isBurning = false;
      this.notifyAll();
   }

   /**
    * Returns 0 when idle and 2 while any session is queued or copying.
    */
   public int getStatus() {
      return burnCount == 0 ? 0 : 2;
   }

   /**
    * The Extension hooks here do no work and report success; getIndex and setIndex only store the
    * index string.
    */
   public Object execute(Object command) {
      return null;
   }


   public boolean finish() {
      return true;
   }

   String extensionIndex = "";

   public String getIndex() {
      return extensionIndex;
   }

   public boolean init(String[] args) {
      return true;
   }

   public boolean loadExtension(Map<String, String> map) {
      return true;
   }

   public boolean setIndex(String index) {
      extensionIndex = index;
      return true;
   }


   /**
    * Returns null when the resolved destination has no parent, for example cdTestDevicePath "out"
    * with cdTestDeviceAppendSession "no", which yields File("out").
    */
   public File getDestinationDirectory(CdSession session) throws BurnException {
      File copyDestination = getCopyDestination(session);
      if( copyDestination != null && copyDestination.getParent() == null ) {
         return null;
      }
      return copyDestination;
   }

   private File getCopyDestination(CdSession session) throws BurnException {
      try {
         String destinationPathname = session.getProperties().getMandatoryProperty("cdTestDevicePath");
         // Only the exact value "no" disables appending; any other value adds the session's thread
         // id as a subdirectory.
         boolean appendSession = !"no".equals(session.getProperties().getProperty("cdTestDeviceAppendSession"));
         if (appendSession) {
            return new File(destinationPathname, session.getThreadId() + File.separator);
         } else {
            return new File(destinationPathname + File.separator);
         }
      } catch (LorratecProperties.NoSuchPropertyException e) {
         System_Out_Display.addSaveError(e, e.toString());
         throw new BurnException(e.toString());
      }

   }

   public void prepareDevice(CdSession session) throws BurnException {
      // Nothing to prepare
   }

   /**
    * Only status 4, signalled once onNewSession acquires the device, has a label; any other status
    * gives null.
    */
   public String getStatusString(int status) {
      if (status == 4)
         return Language.translate("Copying");
      return null;
   }

   public CDTool getTool() {
      return tool;
   }

   /**
    * When the cd device copies a source into a destination and the destination
    * already exists, overwrite it if "true".
    */
   public boolean isOverwriteIfExists() {
      return overwriteIfExists;
   }

   /**
    * When the cd device copies a source into a destination and the destination
    * already exists, overwrite it if "true".
    */
   public void setOverwriteIfExists(boolean overwriteIfExists) {
      this.overwriteIfExists = overwriteIfExists;
   }
   
   /**
    * Standalone timing run that copies each listed file once with xcopy to a name with a random
    * suffix and prints the duration.
    */
   public static void main(String[] args) throws FileNotFoundException, IOException {
      File[] files = new File[] {
            new File("C:\\temp\\CDWriter6\\bin\\jre\\1.6\\lib\\net.properties"),
            new File("C:\\temp\\CDWriter6\\bin\\jre\\1.6\\lib\\jce.jar"),
            new File("C:\\temp\\CDWriter6\\bin\\jre\\1.6\\lib\\jsse.jar"),
            new File("C:\\temp\\CDWriter6\\bin\\jre\\1.6\\lib\\resources.jar"),
            new File("C:\\temp\\CDWriter6\\bin\\jre\\1.6\\lib\\plugin.jar"),
            new File("C:\\temp\\CDWriter6\\bin\\jre\\1.6\\lib\\deploy.jar"),
            new File("C:\\temp\\CDWriter6\\bin\\jre\\1.6\\lib\\charsets.jar"),
            new File("C:\\temp\\CDWriter6\\bin\\jre\\1.6\\lib\\rt.jar")
      };
      final Random random = new Random(); 
      for( File source : files ) {
         int times=1;
         testMethod(source, times, "copy/rename", new Operation<File, File>() {
            public File perform(File source) {
               File dest = new File("h:\\" + source.getName()+random.nextInt());
               try {
                  CdCopyDevice.copyFileUsingXCopy(source, dest);
               } catch (IOException e) {
                  System_Out_Display.addSaveError(e);
               }
               return dest;
            }
         });
         System.out.println("");
      }
   }

   /**
    * Runs the operation the given number of times on one source, prints the file size and average
    * milliseconds per run, then deletes the returned files.
    */
   protected static void testMethod(File source, int times, String methodName,
         Operation<File, File> method) throws FileNotFoundException, IOException {
      List<File> generatedFiles = new ArrayList<File>();
      long timeInMillis = Calendar.getInstance().getTimeInMillis();
      for( int i=0;i<times;i++ ) {
         generatedFiles.add(method.perform(source));
      }
      long endTimeInMillis = Calendar.getInstance().getTimeInMillis();
      System.out.println("Duration " + methodName +":"+ source.length()+"---"+ ((endTimeInMillis - timeInMillis)/times));
      for( File file : generatedFiles ) {
         file.delete();
      }
   }
}

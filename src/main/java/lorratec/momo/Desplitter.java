/*
 * Writes a sequence of Java-serialized objects into one file. The constructor creates any missing
 * parent folders and opens the streams, addObject appends each object, close flushes and releases
 * the streams, and cancel closes them and then deletes the file. Failures are logged and reported
 * through return values rather than thrown. A constructor that fails leaves the streams null, so
 * addObject then returns false.
 */
package lorratec.momo;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;

import org.slf4j.Logger;

public class Desplitter 
{
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  FileOutputStream out;
  ObjectOutputStream oos;
  /**
   * Non-null from the moment the file is opened until a close succeeds; cancel uses it to know
   * which file to delete.
   */
  String fileName;
  
      /**
       * Leaves every field null, so addObject returns false while close and cancel return true.
       */
      public Desplitter()
      {
      }
      
      public Desplitter(String pFileName)
      {
        try  {
			// Create parent folder if it does not exist
			int ind = pFileName.lastIndexOf(File.separatorChar);
			if (ind != -1) {
				File f = new File(pFileName.substring(0, ind));
				if (!f.exists() && !mkdirs(f)) {
					LOGGER.error("Desplitter.constructor: impossible to create directory [{}] for file [{}]", f, pFileName);
					// Returns with the streams and fileName still null, so no file is opened.
					return;
				}
			}
			fileName = pFileName;
			out = new FileOutputStream(fileName);
			oos = new ObjectOutputStream(out);
		} catch(Exception e) {
			// oos is still null when opening the file failed; the resulting NullPointerException
			// is swallowed so that out can still be closed.
			try
			{
				oos.close();
			}
			catch (Exception e1)
			{}
			try
			{
				out.close();
			}
			catch (Exception e1)
			{}
			LOGGER.error("Desplitter.Desplitter: exception in desplitter constructor "+e.toString());
		}
      }
      
	/**
	 * The result comes from exists() after the attempt, so both exception branches only add a log
	 * entry.
	 */
	private boolean mkdirs(File fileDir) {
		try {
			// Creates every missing level; a failure is logged through the IOException branch.
			Files.createDirectories(fileDir.toPath());
		} catch (FileAlreadyExistsException e) {
			if (!fileDir.exists()) {
				LOGGER.error("Impossible to create the directory {}: " + e.toString(), fileDir);
			}
		} catch (IOException e) {
			LOGGER.error("Something went wrong while creating the directory {}", fileDir, e);
		}
		return fileDir.exists();
	}
      
      public boolean addObject(Object o)
      {
        try {
			oos.writeObject(o);
			return true;
		} catch(Exception e)
		{
            LOGGER.error("Desplitter.addObject: exception in addObject "+e.toString());
			return false;
		}
      }
      
      /**
       * Flushes the object stream before the file stream so that buffered object data reaches the
       * file, then closes both. Only the first error message is kept. Each stream is set to null
       * after its close attempt, even when that attempt failed, so a second close returns true.
       */
      public boolean close()
	{
		boolean success = true;
		String errorMessage = null;
		
		if (oos != null)
		{
			try
			{
				oos.flush();
			}
			catch (Exception ee)
			{
				if (success)
				{
					errorMessage = ee.toString();
					success = false;
				}
			}
		}
		if (out != null)
		{
			try
			{
				out.flush();
			}
			catch (Exception ee)
			{
				if (success)
				{
					errorMessage = ee.toString();
					success = false;
				}
			}				    			    			    
		}
		if (oos != null)
		{
			try
			{
				oos.close();
			}
			catch (Exception ee)
			{
				if (success)
				{
					errorMessage = ee.toString();
					success = false;
				}
			}		
			oos = null;
		}
		if (out != null)
		{
			try
			{
				out.close();
			}
			catch (Exception ee)
			{
				if (success)
				{
					errorMessage = ee.toString();
					success = false;
				}
			}			    
			out = null;
		}
		// fileName is cleared only on success, so after a failed close, cancel can still delete
		// the file.
		if (!success)
			LOGGER.error("Desplitter.close: exception in close "+errorMessage);
		else 
			fileName = null;
	return success;
      	
      }
      
      public boolean cancel()
      {  
        // Returns true without deleting anything when no file was opened or a close already
        // succeeded, so a file that was completed is kept.
        if (fileName == null)	return true;
        	
        // Saved first because a successful close clears fileName. Any failure in close is ignored,
        // and the result is that of the delete.
        String tmpFileName = fileName;
      	close();

		try
		{   
			File f = new File(tmpFileName);
			if (f.delete())
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			LOGGER.error("Desplitter.cancel: exception in Desplitter.cancel(): "+e.toString());
		}
		return false;	
	}
}

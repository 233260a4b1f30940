/*
 * Base for worklist parsers: subclasses turn a WorklistData into WkObject entries, while the base
 * resolves a file path into WorklistData using a set or configured encoding and opens a
 * BufferedReader over either in-memory contents or the file on disk. A static entry point
 * instantiates the reader class named in configuration, parses one file and returns its first
 * entry, reporting problems through System_Out_Display instead of throwing.
 */
package lorratec.worklist;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;

public abstract class WorklistReader
{
  private static final Logger      LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  /**
   * Protected so that subclasses can log to the worklist category.
   */
  protected static final Logger    WORKLIST_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);
  /**
   * Character set for decoding files; while null, FileReader uses the platform default and each
   * readWk(String) call retries the wkFileEncoding property lookup.
   */
  private String                   encoding = null;
  
  
  public WorklistReader()
  {
  }
  
  
  
  /**
   * Subclasses parse the given data into entries; callers here treat an empty vector as nothing
   * found.
   */
  public abstract Vector<WkObject> readWk (final WorklistData data);
  
  
  
  public Vector<WkObject> readWk (String filename)
  {
    final File file = new File(filename);
    // The property is consulted only while no encoding is set, so a value given through
    // setEncoding takes precedence.
    if (encoding == null) {
      encoding = thisLorratecApplication.getProperties("wkFileEncoding",null);
    }
    final WorklistData data = WorklistData.createFromFile(file,encoding);
    // A null WorklistData yields an empty vector rather than null, which loadWorklist reports as
    // file not found.
    if (data != null) { return readWk(data); }
    else { return new Vector<WkObject>(); }
  }
  
  
  
  /**
   * The class name comes from wkListener, or from WkListener when the first is empty, and must
   * name a WorklistReader with a no-argument constructor; a failed load, cast or read is reported
   * through addSaveError and ends in returning myWk.
   */
  public static WkObject loadWorklist (String filename)
  {
    WorklistReader reader = null;
    WkObject       myWk;
    String         name;
    
    name = thisLorratecApplication.getProperties("wkListener");
    WORKLIST_LOGGER.info("WkReader.loadWorklist: wkListener = [" + name + "]");
    if (name.isEmpty()) {
      name = thisLorratecApplication.getProperties("WkListener");
    }
    
    myWk = null;
    try
    {
      if (!name.isEmpty()) {
        reader = (WorklistReader) Class.forName(name).newInstance();
      }
      
      if (reader != null) {
        WORKLIST_LOGGER.info("VerifID: read One Worklist");
        Vector<WkObject> vWk = reader.readWk(filename);
        if (!vWk.isEmpty()) {
          // With several entries only the first is kept, e.g. three entries give one warning and
          // entry 0 is returned.
          if (vWk.size()>1) {
            System_Out_Display.addSaveError("More than one worklist file found : Only first take into account !");
          }
          myWk = vWk.firstElement();
          if (LOGGER.isDebugEnabled()) { WORKLIST_LOGGER.debug("VerifID: returned WkL = " + myWk); }
          return myWk;
        }
        else {   // NO File found
          System_Out_Display.addSaveError("Impossible to read the worklist : File not found");
          return null;
        }
      }
      else {
        System_Out_Display.addSaveError("VerifID: Impossible to read the worklist because the variable [wkListener] is not defined");
        return null;
      }
    }
    catch (Exception e) {
      System_Out_Display.addSaveError(e);
      return myWk;
    }
  }
  
  
  
  public void setEncoding (String encoding)
  {
    this.encoding = encoding;
  }
  
  
  
  /**
   * In-memory contents take priority over the file name; for a file, a null encoding picks
   * FileReader, otherwise the stream is decoded with the named charset, which throws
   * UnsupportedEncodingException for an unknown name.
   */
  public BufferedReader getReader (final WorklistData data)
	throws FileNotFoundException, UnsupportedEncodingException
  {
	if (data.getFileContents() != null) {
	  if (encoding == null) {
	    return new BufferedReader(new StringReader(data.getFileContents()));
	  }
	  else {
	    // In-memory contents are already characters, so they are read directly without decoding
	    // them again.
	    return new BufferedReader(new StringReader(data.getFileContents()));
	  }
	}
	else {
	  if (encoding == null) {
	    return new BufferedReader(new FileReader(data.getFileName()));
	  }
      else {
	    return new BufferedReader(new InputStreamReader(new SentinelFileInputStream(data.getFileName()), encoding));
	  }
	}
  }
}

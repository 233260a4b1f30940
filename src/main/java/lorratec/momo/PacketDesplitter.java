package lorratec.momo;

import java.io.File;
import java.io.FileOutputStream;

import lorratec.util.System_Out_Display;

/**
 * PacketDesplitter is used by the momo to desplit (reassemble)
 * reports, studies, images, locally, when we receive them through
 * the network from the distant server.
 * 
 *
 */

public class PacketDesplitter {
  private FileOutputStream out=null;
  private String fileName=null;

  /**
   * On failure the constructor does not throw. It logs the error and leaves out null, so later
   * calls on this object fail and return false.
   */
  public PacketDesplitter(String pFileName) {
    try {
      // Parent directories are created first because FileOutputStream will not create them.
      int ind=pFileName.lastIndexOf(File.separatorChar);
      if(ind!=-1) {
        File f=new File(pFileName.substring(0,ind));
        if(!f.exists()) {
          if(!f.mkdirs()) {
            System_Out_Display.addSaveError("PacketDesplitter.constructor: impossible to create directory ["+f+"] for file ["+pFileName+"]");
            return;
          }
        }
      }
      fileName=pFileName;
      out=new FileOutputStream(fileName);
    }
    catch(Exception e) {
      try {
        // out is still null here whenever the FileOutputStream constructor threw, so this close is
        // normally a no-op that ends up in the ignored catch.
        out.close();
      }
      catch(Exception e1) {
        // ignore
      }
      System_Out_Display.addSaveError("PacketDesplitter.PacketDesplitter: exception in desplitter constructor "+e.toString());
    }
  }

  /**
   * addByteArray adds a byte array to our local storage
   * 
   */ 
  public boolean addByteArray(byte ba[]) {
    try {
      out.write(ba);
      return(true);
    }
    catch(Exception e) {
      System_Out_Display.addSaveError("PacketDesplitter.addByteArray: "+e.toString());
      return(false);
    }
  }

  /**
   * close closes the file on the hard disk
   * 
   */ 
  public boolean close() {
    // The first error seen is the one kept for the log, and close is still attempted even if flush
    // failed.
    boolean success=true;
    String errorMessage=null;
    try {
      out.flush();
    }
    catch(Exception ee) {
      if(success) {
        errorMessage=ee.toString();
        success=false;
      }
    }
    try {
      out.close();
    }
    catch(Exception ee) {
      if(success) {
        errorMessage=ee.toString();
        success=false;
      }
    }
    // Dropping the stream means any write after close fails and returns false.
    if(out!=null) {
      out=null;
    }
    if(!success) {
      System_Out_Display.addSaveError("PacketDesplitter.close: "+errorMessage);
    }
    return(success);
  }

  /**
   * cancel cancels the storage
   * 
   */ 
  public boolean cancel() {
    // The file is deleted only if it closed cleanly, because an open stream may block deletion.
    if(!close()) {
      return(false);
    }
    try {
      File f=new File(fileName);
      if(f.delete()) {
        return(true);
      }
      else {
        return(false);
      }
    }
    catch(Exception ee) {
      System_Out_Display.addSaveError("PacketDesplitter.cancel: "+ee.toString());
      return(false);
    }
  }

}

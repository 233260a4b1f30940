/*
 * Carries the data a refresh returns: element IDs, additional element IDs, medias, error messages
 * and a progress status map, each null until set. writeObject and readObject store these in a
 * tagged, versioned layout built on TMSerialiser helpers. readObject expects the fields in the
 * same order that writeObject emits them.
 */
package lorratec.entity.tmp;

import java.io.EOFException;
import java.io.OptionalDataException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class TMPCRefreshMessage extends TMSerialiser {
  
  /**
   * A fixed value. Under standard Java serialization, changing it makes instances serialized
   * before the change incompatible with this class.
   */
  static final long serialVersionUID = 87654321;
  
  
  private Vector elementIDs = null;
  
  public Vector getAdditionnalElIds() {
    return additionnalElIds;
  }



  public void setAdditionnalElIds(Vector additionnalElIds) {
    this.additionnalElIds = additionnalElIds;
  }



  public Vector getElementIDs() {
    return elementIDs;
  }



  public void setElementIDs(Vector elementIDs) {
    this.elementIDs = elementIDs;
  }



  public List getErrorMessages() {
    return errorMessages;
  }



  public void setErrorMessages(List errorMessages) {
    this.errorMessages = errorMessages;
  }



  public Vector getMedias() {
    return medias;
  }



  public void setMedias(Vector medias) {
    this.medias = medias;
  }



  public Map getProgressStatus() {
    return progressStatus;
  }



  public void setProgressStatus(Map progressStatus) {
    this.progressStatus = progressStatus;
  }



  private Vector additionnalElIds = null;
  
  private Vector medias = null;
  
  private List errorMessages = null;
  
  private Map progressStatus = null;
  
  public TMPCRefreshMessage() {
  }

  public void writeObject(java.io.ObjectOutputStream oos) throws Exception {
    // The layout is a start tag, a version string, the five fields in a fixed order, and an end
    // tag. A field added later would need a new version number here and a matching branch in
    // readObject.
    oos.writeObject(new TMSerialiser.TAG("sTRM"));

    String[] version = new String[1];
    version[0] = "1";
    // The version goes out as a String, which readObject parses back into an int.
    oos.writeObject(version[0]);
    
    // version 1
    oos.writeObject(elementIDs);
    oos.writeObject(additionnalElIds);
    oos.writeObject(medias);
    oos.writeObject(errorMessages);
    oos.writeObject(progressStatus);
    
    oos.writeObject(new TMSerialiser.TAG("eTRM"));
  }

  public void readObject(java.io.ObjectInputStream ois) throws Exception {
    String version="";

    try {
      Object o = null;
      // Skips forward to the start tag before reading, so the next object is expected to be the
      // version string.
      seek(ois, "sTRM");

      o = getNextObject(ois, "eTMR");
      version = (String)o;
      int version_int=Integer.valueOf(version);

      // Only version 1 is understood. Any other value is logged through addSaveError, and the five
      // fields keep their current values.
      if (version_int == 1) {
        o = getNextObject(ois, "eTMR");elementIDs =
            (Vector)o;
        o = getNextObject(ois, "eTMR");additionnalElIds = (Vector)o;

        o = getNextObject(ois, "eTMR");medias = (Vector)o;

        o = getNextObject(ois, "eTMR");errorMessages = (List)o;

        o = getNextObject(ois, "eTMR");progressStatus = (Map)o;

      } else {
        System_Out_Display.addSaveError(
            "TMPCRefreshMessage.readObject: version [" + version +
            "] not recognised");
      }
    }

    catch (EOFException eof) {
      // Running out of stream, or meeting primitive data where an object was expected, is reported
      // as ClassNotFoundException.
      throw new ClassNotFoundException("TAG [TMR] not found in input stream");
    }

    catch (OptionalDataException ode) {
      throw new ClassNotFoundException("TAG [TMR] not found in input stream");
    }

    catch (TMSerialiser.EndTAGException et) {
      // end tag reached: nothing more to read
    }
  }
}

package lorratec.service.interfaces;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.net.Message;
import lorratec.util.System_Out_Display;

/**
 * - IN: String ident => session identifier
 * - OUT: List<String> queueDescription : the formated desciptions of TMPs queues
 * - OUT: List<LayoutLight> layouts
 * - OUT: String[][] properties
 */
public class GetTMPParametersMessage extends Message
{
  // fields ************************************************************
  static final long serialVersionUID = 123456L;

  // nested classes ********************************************************
  /** Parameters for TMPs */
  public static class TMPParameter implements Serializable
  {
    private static final long serialVersionUID = 517880722212092624L;
    private static final String serialTagName = TMPParameter.class.getName();
    // fields *****************************************************************
    /** URL of the TMP */
    public String tmpAddress;
    /** Name of the TMP */
    public String tmpName;
    /** List of queue descriptions */
    public List<String> queueDescription;
    /** List of layout descriptions */
    public List<LayoutLight> layouts;
    /** List of properties as (property name, value) tuples */
    public String[][] properties;
    
    // constructor ************************************************************
    /** Constructor */
    public TMPParameter(String tmpAddress, String tmpName, List<String> queueDescription, List<LayoutLight> layouts, String[][] properties)
    {
      this.tmpAddress = tmpAddress;
      this.tmpName = tmpName;
      this.queueDescription = queueDescription;
      this.layouts = layouts;
      this.properties = properties;
    }
    
    /**
    * Partial constructor for serialization mechanism TMSerialiser
    */
    public TMPParameter()
    {
    }
    
    // accessor **************************************************************
    public List<String> getQueueDescription()
    {
      return  this.queueDescription;
    }
    
    public List<LayoutLight> getLayouts()
    {
      return  this.layouts;
    }
    
    public String[][] getProperties()
    {
      return  this.properties;
    }
    
    public String getTmpAddress()
    {
      return  this.tmpAddress;
    }
    
    public String getTmpName()
    {
      return  this.tmpName;
    }
    
    // serialisation *********************************************************
    /**
    * Serialization of the class to given ObjectOutputStream
    * @param oos - the stream
    */
    private void writeObject(ObjectOutputStream oos) throws java.io.IOException, ClassNotFoundException
    {
      // The start and end tags bracket the fields so readObject can seek past unknown data; the
      // write order here must match the read order exactly.
      oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
      oos.writeObject(tmpAddress);
      oos.writeObject(tmpName);
      oos.writeObject(queueDescription);
      oos.writeObject(layouts);
      oos.writeObject(properties);
      oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
    }

    /**
    * Deserialization of the class from given ObjectInputStream.
    * Warning: The constructor is not called
    * @param ois  the stream
    */
    private void readObject(ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException
    {
      try 
      {
        // Skips forward to the start tag; running out of stream before it is found surfaces as EOF
        // and becomes ClassNotFoundException.
        TMSerialiser.seek(ois, "s" + serialTagName);
        
        String serialTag = "e" + serialTagName;
        
        // Each read stops at the end tag; if an older writer wrote fewer fields, EndTAGException
        // is thrown and the remaining fields stay null.
        this.tmpAddress = (String) TMSerialiser.getNextObject(ois, serialTag);
        this.tmpName = (String) TMSerialiser.getNextObject(ois, serialTag);
        this.queueDescription = (List<String>) TMSerialiser.getNextObject(ois, serialTag);
        this.layouts = (List<LayoutLight>) TMSerialiser.getNextObject(ois, serialTag);
        this.properties = (String[][]) TMSerialiser.getNextObject(ois, serialTag);
        
        // Consumes any extra fields a newer writer appended, up to the end tag, so the stream is
        // left aligned for the next object.
        TMSerialiser.seek(ois, serialTag);
      } 
      catch (EOFException | OptionalDataException eof) 
      {
        throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
      }
      catch(TMSerialiser.EndTAGException end)
      {
        // Nothing
      }
      catch(Throwable t)
      {
        // Any other failure is logged and swallowed, leaving a partly filled object rather than
        // aborting deserialization.
        System_Out_Display.addSaveError(t, "In " + serialTagName);
      }
    }
  }
  // constructors **********************************************************
  /**
  * Constructor.
  *
  * @param sessionIdentifier - identifier of the session
  */
  public GetTMPParametersMessage(String sessionIdentifier)
  {
    super(sessionIdentifier);
  }

  // accessors *************************************************************
  /**
  * Gets index 0 as boolean
  * if exception, returns false
  */
  public boolean isRetrieveLayout()
  {
    // Slot 0 may be missing or hold a non-Boolean, and both cases read as false. A null in slot 0
    // would unbox with a NullPointerException that is not caught.
    try
    {
      Boolean isRetrieveLayout = (Boolean) this.get(0);
      return isRetrieveLayout;
    }
    catch (ArrayIndexOutOfBoundsException | ClassCastException exception)
    {
      return false;
    }
  }

  /**
  * Set index 0 as boolean
  */
  public void setRetrieveLayout(boolean isRetrieveLayout)
  {
    // Replaces the old flag rather than shifting it to index 1, so slot 0 keeps exactly one
    // Boolean.
    if (this.size() != 0)
    {
      this.removeObject(0);
    }
    this.insertAt(isRetrieveLayout, 0);
  }
}

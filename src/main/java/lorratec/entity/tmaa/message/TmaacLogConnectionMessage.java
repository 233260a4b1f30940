/*
 * Reports a client connection by carrying its IP address, host name and Windows user. Its tags are
 * built from the fixed text "TmaacConnectionLog", not the class name, so renaming or moving the
 * class leaves the stream format unchanged. Between the start and end tags, the three strings are
 * written in the order ip, host name, user. readObject reads them back in that same order.
 */
package lorratec.entity.tmaa.message;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class TmaacLogConnectionMessage implements TmaaMessage, java.io.Serializable
{
  static final long serialVersionUID = 123456L;
  static final String serialTagName = "TmaacConnectionLog";
  
  
  private String ip = null;
  private String hostName = null;
  private String windowsUser = null;
  
  
  /**
   * Any of the three values may be null; ObjectOutputStream writes a null reference for it.
   */
  public TmaacLogConnectionMessage(String ip, String host, String windowsUser)
  {
    this.ip = ip;
    this.hostName = host;
    this.windowsUser = windowsUser;
  }

  public String getIp()
  {
    return ip;
  }

  public String getHostName()
  {
    return hostName;
  }
  
  public String getWindowsUser()
  {
    return windowsUser;
  }
  private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
  {
    String serialTag;
    serialTag = "s" + serialTagName;
    oos.writeObject(new TMSerialiser.TAG(serialTag));
    
    oos.writeObject(this.ip);
    oos.writeObject(this.hostName);
    oos.writeObject(this.windowsUser);
    
    serialTag = "e" + serialTagName;
    oos.writeObject(new TMSerialiser.TAG(serialTag));
  }
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    try
    {
      String serialTag;
      serialTag = "s"+serialTagName; TMSerialiser.seek(ois,serialTag);
      serialTag = "e"+serialTagName;
      
      // The String casts rely on the write order above. An EndTAGException is swallowed, leaving
      // any field not yet read null.
      this.ip = ((String) TMSerialiser.getNextObject(ois,serialTag));
      this.hostName = ((String) TMSerialiser.getNextObject(ois,serialTag));
      this.windowsUser = ((String) TMSerialiser.getNextObject(ois,serialTag));
      
      TMSerialiser.seek(ois,serialTag);
    }
    catch(EOFException eof)
    { throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream"); }
    catch(OptionalDataException eof)
    { throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream"); }
    catch (TMSerialiser.EndTAGException qstStopSerialisation)
    {
    }
    catch(Throwable t)
    { System_Out_Display.addSaveError(t,"In "+serialTagName); }
  }
}

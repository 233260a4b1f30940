/*
 * An empty reply to the connection log message. Its start and end tags come from the fixed text
 * "TmaacConnectionLogResponse", not the class name, so they do not change if the class is renamed.
 * Serialising writes only those two tags, and deserialising calls seek for them in the same order.
 */
package lorratec.entity.tmaa.message;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class TmaacLogConnectionResponseMessage implements TmaaMessage, java.io.Serializable
{
  static final long serialVersionUID = 123456L;
  static final String serialTagName = "TmaacConnectionLogResponse";
  
  public TmaacLogConnectionResponseMessage()
  {
  }
  
  private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
  {
    String serialTag;
    serialTag = "s"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
    serialTag = "e"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
  }
  /**
   * Stream-end and primitive-data errors become ClassNotFoundException. Any other Throwable is
   * reported to addSaveError and swallowed.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    try
    {
      String serialTag;
      serialTag = "s"+serialTagName; TMSerialiser.seek(ois,serialTag);
      serialTag = "e"+serialTagName; TMSerialiser.seek(ois,serialTag);
    }
    catch(EOFException eof)
    { throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream"); }
    catch(OptionalDataException eof)
    { throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream"); }
    catch(Throwable t)
    { System_Out_Display.addSaveError(t,"In "+serialTagName); }
  }
}

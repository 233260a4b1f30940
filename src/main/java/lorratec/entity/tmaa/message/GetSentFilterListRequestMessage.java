/*
 * A request message with no payload. Serialising writes only a start tag and an end tag, the class
 * name prefixed with "s" and "e". Deserialising calls TMSerialiser.seek for those two tags in the
 * same order.
 */
package lorratec.entity.tmaa.message;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class GetSentFilterListRequestMessage implements TmaaMessage, java.io.Serializable
{
  static final long serialVersionUID = 123456L;
  static final String serialTagName = GetSentFilterListRequestMessage.class.getName();
  
  public GetSentFilterListRequestMessage()
  {
  }
  
  private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
  {
    String serialTag;
    serialTag = "s"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
    serialTag = "e"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
  }
  /**
   * EOFException and OptionalDataException are turned into a ClassNotFoundException naming the
   * tag. Any other failure goes to addSaveError and is not rethrown, so the object is still
   * returned.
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

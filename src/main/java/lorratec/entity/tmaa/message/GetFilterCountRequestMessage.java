/*
 * A request message with no payload. Serialising writes only two tags, the class name prefixed
 * with "s" and then with "e". Deserialising calls TMSerialiser.seek for those same two tags in
 * that order.
 */
package lorratec.entity.tmaa.message;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class GetFilterCountRequestMessage implements TmaaMessage, java.io.Serializable
{
  static final long serialVersionUID = 123456L;
  static final String serialTagName = GetFilterCountRequestMessage.class.getName();
  
  
  public GetFilterCountRequestMessage()
  {
  }
  
  private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
  {
    String serialTag;
    serialTag = "s"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
    serialTag = "e"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
  }
  /**
   * End of stream or unexpected primitive data while seeking becomes a ClassNotFoundException
   * naming the tag. Any other failure is passed to addSaveError and not rethrown, so
   * deserialisation still returns the object.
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

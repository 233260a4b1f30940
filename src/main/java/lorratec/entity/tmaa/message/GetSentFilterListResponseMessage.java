/*
 * Returns a collection of sent filters to the requester. The collection is written as one object
 * between a start tag and an end tag named after the class. For writeObject to succeed, the
 * collection and its elements must be serialisable. readObject casts it back to a raw Collection.
 */
package lorratec.entity.tmaa.message;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.Collection;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class GetSentFilterListResponseMessage implements TmaaMessage, java.io.Serializable
{
  static final long serialVersionUID = 123456L;
  static final String serialTagName = GetSentFilterListResponseMessage.class.getName();
  
  private Collection sentFilterList;
  
  /**
   * Keeps the given collection reference itself, and getSentFilterList hands back that same
   * reference.
   */
  public GetSentFilterListResponseMessage(Collection sentFilterList)
  {
    this.sentFilterList = sentFilterList;
  }
  
  private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
  {
    String serialTag;
    serialTag = "s"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
    oos.writeObject(this.sentFilterList);
    serialTag = "e"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
  }
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    try
    {
      String serialTag;
      serialTag = "s"+serialTagName; TMSerialiser.seek(ois,serialTag);
      serialTag = "e"+serialTagName;
      this.sentFilterList = ((Collection) TMSerialiser.getNextObject(ois,serialTag));
      // An EndTAGException is caught and ignored, so the list stays null if it had not yet been
      // assigned.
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
  
  public Collection getSentFilterList()
  {
    return sentFilterList;
  }
}

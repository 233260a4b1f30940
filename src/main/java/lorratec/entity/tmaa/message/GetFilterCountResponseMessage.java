/*
 * Carries two counts back to the requester: a treatment filter count and a ready filter count. In
 * the stream, a start tag is followed by the two counts as boxed Integers, treatment first, and
 * then an end tag. The counts are not named in the stream, so readObject must read them in exactly
 * the order writeObject wrote them.
 */
package lorratec.entity.tmaa.message;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class GetFilterCountResponseMessage implements TmaaMessage, java.io.Serializable
{
  static final long serialVersionUID = 123456L;
  static final String serialTagName = GetFilterCountResponseMessage.class.getName();
  
  
  private int treatmentFilterCount;
  private int readyFilterCount;

  public GetFilterCountResponseMessage(int treatmentFilterCount, int readyFilterCount)
  {
    this.treatmentFilterCount = treatmentFilterCount;
    this.readyFilterCount = readyFilterCount;
  }
  
  private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
  {
    String serialTag;
    serialTag = "s"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
    oos.writeObject(this.treatmentFilterCount);
    oos.writeObject(this.readyFilterCount);
    serialTag = "e"+serialTagName; oos.writeObject(new TMSerialiser.TAG(serialTag));
  }
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    try
    {
      String serialTag;
      serialTag = "s"+serialTagName; TMSerialiser.seek(ois,serialTag);
      serialTag = "e"+serialTagName;
      // getNextObject is given the end tag, and each value is cast to Integer and unboxed.
      // Swapping these two lines would swap the two counts.
      this.treatmentFilterCount = ((Integer) TMSerialiser.getNextObject(ois,serialTag));
      this.readyFilterCount = ((Integer) TMSerialiser.getNextObject(ois,serialTag));
      // An EndTAGException from these calls is caught and ignored. Any count not yet assigned then
      // keeps its deserialisation default of zero.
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
  public int getReadyFilterCount()
  {
    return readyFilterCount;
  }

  public int getTreatmentFilterCount()
  {
    return treatmentFilterCount;
  }
}

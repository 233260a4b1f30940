/*
 * Holds a reporting doctor's name and an optional performing name. Equality and hashing use the
 * name only. Serialization writes the two fields between start and end tags through TMSerialiser,
 * and reading seeks those tags.
 */
package lorratec.db;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import lorratec.util.System_Out_Display;

public class ReportDoctor implements Serializable
{
    static final long serialVersionUID=6666666L;
    /**
     * Prefixed with s for the start tag and e for the end tag.
     */
    static final String serialTagName = ReportDoctor.class.getName();
    private String name,performingName;
    
    public ReportDoctor(String name)
    {
        super();
        // A null name is rejected, so equals and hashCode can call getName without a null check.
        if (name==null) throw new IllegalArgumentException ("name");
        this.name=name;
    }
    
    public ReportDoctor(String name,String performingName)
    {
        this(name);
        this.performingName=performingName;
    }
    
    public String toString() 
    {
      // An empty name is shown as a single space.
      if(name!=null&&"".equals(name)) return " ";
      return name;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException,ClassNotFoundException
    {
        // The write order must match the read order in readObject.
        out.writeObject(new TMSerialiser.TAG("s"+serialTagName));
        out.writeObject(name);
        out.writeObject(performingName);
        out.writeObject(new TMSerialiser.TAG("e"+serialTagName));
    }
    private void readObject(ObjectInputStream in)throws IOException,ClassNotFoundException
    {
        try
        {
           TMSerialiser.seek(in,"s"+serialTagName);
           name=(String)TMSerialiser.getNextObject(in,"e"+serialTagName);
           performingName=(String)TMSerialiser.getNextObject(in,"e"+serialTagName);
           TMSerialiser.seek(in,"e"+serialTagName);
        }
       catch (OptionalDataException | EOFException eof)
       {
          throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
       }
       catch (TMSerialiser.EndTAGException e)
       {
       }
       catch (Throwable t)
       {
          // Other failures are recorded and not rethrown, so the object may be left partly filled.
          System_Out_Display.addSaveError(t,"In "+serialTagName);
       }
    }
    
    public String getName()
    {
        return name;
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        if (obj == null)    return false;
        // The exact class check means a subclass instance never equals a ReportDoctor.
        if (this.getClass() != obj.getClass())  return false;
        return this.getName().equals(((ReportDoctor) obj).getName());
    }

    @Override
    public int hashCode() 
    {
        return new HashCodeBuilder(17, 37).append(this.getName()).toHashCode();
    }

    public String getPerformingName() {
        return performingName;
    }
}

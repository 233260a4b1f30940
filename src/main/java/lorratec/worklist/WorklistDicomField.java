/*
 * Serializes one DICOM field override (field number, value and force-overwrite flag) between the
 * tags sDFU and eDFU. readObject reads the three values back in the order writeObject writes them.
 */
package lorratec.worklist;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

public class WorklistDicomField extends TMSerialiser
{
    private static final long serialVersionUID = -3015452913906472865L;

    public int field = 0;
    public boolean forceOverwrite = false;
    public String value = null;

    void writeObject( ObjectOutputStream oos ) throws IOException
    {
        oos.writeObject( new TMSerialiser.TAG( "sDFU" ) );
        oos.writeObject( field );
        oos.writeObject( value );
        oos.writeObject( forceOverwrite );
        oos.writeObject( new TMSerialiser.TAG( "eDFU" ) );
    }

    /**
     * The int and the boolean are written boxed and cast back from Integer and Boolean. A missing
     * or mistyped value raises a runtime exception, which the last catch turns into a
     * ClassNotFoundException. An EndTAGException stops reading without error.
     */
    void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException
    {
        try
        {
            seek( ois, "sDFU" );
            String tag = "eDFU";
            field = (Integer) getNextObject( ois, tag );
            value = (String) getNextObject( ois, tag );
            forceOverwrite = (Boolean) getNextObject( ois, tag );
            seek( ois, tag );
        }
        catch ( EndTAGException e )
        {
            // end tag reached
        }
        catch ( IOException | ClassNotFoundException eof )
        {
            throw eof;
        }
        catch ( Exception eof )
        {
            throw new ClassNotFoundException( "TAG [DFU] not found in input stream" );
        }
    }
}

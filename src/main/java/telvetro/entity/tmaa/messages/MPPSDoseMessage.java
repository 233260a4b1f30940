/*
 * Wraps dose information read from a DICOM file into a message that can travel as a
 * Java-serialized object or be stored as plain text. An instance is built from a file, whose DICOM
 * header becomes an MPPSDoseInformation, from ready dose information, or empty through the
 * factory. The private writeObject and readObject frame the fields between start and end tags
 * through TMSerialiser. The public overloads write and read a two-line text form holding only the
 * path and the dose record.
 */
package telvetro.entity.tmaa.messages;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import lorratec.db.TMSerialiser;
import lorratec.db.dose.DoseDicomHeader;
import lorratec.db.dose.NullDicomHeaderException;
import lorratec.net.Message;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomFileManager;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmaa.MPPSDoseInformation;

public class MPPSDoseMessage extends Message
{

    private static final long serialVersionUID = 67217688123L;
    /**
     * Tags are "s" or "e" plus the fully qualified class name, so moving or renaming the class
     * changes them and earlier streams no longer match.
     */
    static final String serialTagName = MPPSDoseMessage.class.getName();
    private File file;
    private MPPSDoseInformation mppsDoseInformation;
    private boolean fromTmaa;

    /**
     * Defaults for the factory and the dose-information constructor: no file, an empty dose record
     * and fromTmaa true.
     */
    private MPPSDoseMessage()
    {
        setFile(null);
        setMppsDoseInformation(MPPSDoseInformation.createEmptyMPPSDoseInformation());
        setFromTmaa(true);
    }

    public static MPPSDoseMessage createEmptyMPPSDoseMessage()
    {
        return new MPPSDoseMessage();
    }

    /**
     * A null DICOM file manager is reported as NullDicomHeaderException; any such exception in the
     * block is logged with the file's absolute path and rethrown.
     */
    public MPPSDoseMessage(File file) throws NullDicomHeaderException
    {
        setFile(file);
        setFromTmaa(true);
        try
        {
            dicomFile dicomFile = null;
            dicomFile = new dicomFile(file);
            dicomFileManager dcmFileManager = dicomFile.getDicomFileManager(false);
            if (dcmFileManager == null)
            {
                throw new NullDicomHeaderException("Dicom file manager is null");
            }
            setMppsDoseInformation(new MPPSDoseInformation(new DoseDicomHeader(dcmFileManager.getDicomHeader())));
        }
        catch (NullDicomHeaderException ndhe)
        {
            System_Out_Display.addSaveError(ndhe, "MPPSDoseMessage.constructor - dicom header is null! Related file: " + file.getAbsoluteFile());
            throw ndhe;
        }
    }

    public MPPSDoseMessage(MPPSDoseInformation mppsDoseInformation)
    {
        this();
        setMppsDoseInformation(mppsDoseInformation);
    }

    private void setMppsDoseInformation(MPPSDoseInformation mppsDoseInformation)
    {
        this.mppsDoseInformation = mppsDoseInformation;
    }

    public MPPSDoseInformation getMppsDoseInformation()
    {
        return mppsDoseInformation;
    }

    /**
     * After this, getMppsDoseInformation returns null and the text writer emits an empty line in
     * place of the record.
     */
    public void empty()
    {
        setMppsDoseInformation(null);
    }

    private void setFile(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Order is start tag, file, dose record, fromTmaa boxed as Boolean, end tag; readObject
     * expects exactly this order. I/O failures are logged and rethrown.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        try
        {
            oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
            oos.writeObject(getFile());
            oos.writeObject(getMppsDoseInformation());
            oos.writeObject(isFromTmaa());
            oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
        }
        catch (IOException ioe)
        {
            System_Out_Display.addSaveError(ioe, "An I/O exception has occurred: " + ioe.getMessage());
            throw ioe;
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException, Exception
    {
        try
        {
            // Fields are read back in the order writeObject wrote them, each read given the end
            // tag; the final seek looks for that end tag.
            TMSerialiser.seek(ois, "s" + serialTagName);

            String serialTag = "e" + serialTagName;
            setFile((File) TMSerialiser.getNextObject(ois, serialTag));
            setMppsDoseInformation((MPPSDoseInformation) TMSerialiser.getNextObject(ois, serialTag));
            setFromTmaa((Boolean) TMSerialiser.getNextObject(ois, serialTag));
            TMSerialiser.seek(ois, serialTag);
        }
        catch (EOFException eof)
        {
            System_Out_Display.addSaveError(eof, "MPPSDoseMessage.readObject eof exception occurred: " + eof.getMessage());
            throw new ClassNotFoundException("MPPSDoseMessage.readObject - TAG [" + serialTagName + "] not found in input stream");
        }
        catch (OptionalDataException ode)
        {
            System_Out_Display.addSaveError(ode, "MPPSDoseMessage.readObject optional data exception occurred: " + ode.getMessage());
            throw new ClassNotFoundException("MPPSDoseMessage.readObject - TAG [" + serialTagName + "] not found in input stream");
        }
        catch (TMSerialiser.EndTAGException e)
        {

        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError(e, "MPPSDoseMessage.readObject - unexpected exception in " + serialTagName + ": " + e.getMessage());
            throw e;
        }
    }

    /**
     * Line one is the absolute path, or empty for no file; then comes writeToString's text, or an
     * empty line for a null record. fromTmaa is not written.
     */
    public void writeObject(DataOutputStream refFile) throws IOException
    {
        if (getFile() != null)
        {
            refFile.writeBytes(getFile().getAbsolutePath() + "\n");
        }
        else
        {
            refFile.writeBytes("\n");
        }
        if (getMppsDoseInformation() != null)
        {
            refFile.writeBytes(getMppsDoseInformation().writeToString());
        }
        else
        {
            refFile.writeBytes("\n");
        }
    }

    public void readObject(BufferedReader refFile) throws IOException
    {
        // A missing or empty first line means no file. The record is reset to an empty one first,
        // so a missing or empty second line leaves that empty record rather than null.
        String currentLine = refFile.readLine();
        if (currentLine != null && !currentLine.isEmpty())
        {
            setFile(new File(currentLine.trim()));
        }
        else
        {
            setFile(null);
        }
        setMppsDoseInformation(MPPSDoseInformation.createEmptyMPPSDoseInformation());
        currentLine = refFile.readLine();
        if (currentLine != null && !currentLine.isEmpty())
        {
            setMppsDoseInformation(getMppsDoseInformation().readFromString(currentLine.trim()));
        }
    }

    public void setFromTmaa(boolean fromTmaa)
    {
        this.fromTmaa = fromTmaa;
    }

    public boolean isFromTmaa()
    {
        return fromTmaa;
    }

    public class NullDoseDicomHeaderException extends Exception
    {

        public NullDoseDicomHeaderException(String msg)
        {
            super(msg);
        }
    }
}

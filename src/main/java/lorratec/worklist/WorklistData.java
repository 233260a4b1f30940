/*
 * Holds one worklist file in memory (name, text and date, plus optional type, format, reader and
 * study UID) and converts it between four forms. createFromFile reads it from a file on disk.
 * saveToStream writes a line-based text record that readFromString parses back. writeObject and
 * readObject carry it through a tagged Java serialization stream, and createFile writes a file
 * whose name carries a CRC of the text. In both the text record and the serialized stream, the
 * writer and the reader must keep the same field order.
 */
package lorratec.worklist;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.Calendar;

import lorratec.db.TMSerialiser;
import lorratec.db.util_2;
import lorratec.entity.tmaa.DocumentCrcMaker;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.charset.Charsets;

public class WorklistData implements Serializable
{
    private static final long serialVersionUID = 123456L;
    /**
     * Builds the start tag sWorklistData and the end tag eWorklistData that bracket the serialized
     * fields.
     */
    private static final String serialTagName = "WorklistData";

    private String fileType = null;
    private String fileFormat = null;
    private String fileReader = null;
    private String fileName = null;
    private String fileContents = null;
    private Calendar fileDate = null;
    /**
     * Transient, and neither saveToStream nor writeObject writes it or mustPropagateWorklists, so
     * after deserialization they are null and false.
     */
    private transient String backupUrl = null;
    private transient boolean mustPropagateWorklists = false;
    private String newStudyUID = null;

    public WorklistData( String fileName, String fileContents, Calendar fileDate )
    {
        this.fileName = fileName;
        this.fileContents = fileContents;
        this.fileDate = fileDate;
        backupUrl = null;
    }

    /**
     * Expects the lines in the order saveToStream writes them. A required line with another prefix
     * leaves that value null instead of failing. If the reader ends before the third line, the
     * exception is caught and logged, and null is returned.
     */
    public static WorklistData readFromString( BufferedReader refFile )
    {
        WorklistData result = null;
        String fileN = null;
        String fileC = null;
        Calendar fileD = null;

        try
        {
            String line = refFile.readLine();

            // The prefixes are cut by length: fileName= and fileDate= are 9 characters, so
            // fileName=exam.wl gives exam.wl; fileContent= and newStudyUID= are 12, fileFormat=
            // and fileReader= are 11.
            if ( line.startsWith( "fileName=" ) )
            {
                fileN = line.substring( 9 );
            }
            line = refFile.readLine();

            if ( line.startsWith( "fileDate=" ) )
            {
                fileD = util_2.getCalendarFromString( line.substring( 9 ), 0 );
            }
            line = refFile.readLine();

            if ( line.startsWith( "fileContent=" ) )
            {
                // Undoes the escaping done by saveToStream: the two-character sequences
                // backslash-n and backslash-r become real line feeds and carriage returns.
                String contents = StringUtilities.replace( line.substring( 12 ), "\\n", "\n" );
                fileC = StringUtilities.replace( contents, "\\r", "\r" );
            }
            result = new WorklistData( fileN, fileC, fileD );
            // optional fields
            line = refFile.readLine();
            // fileFormat and fileReader are only looked for after a fileType line. The next line
            // is read after the fileFormat check whether or not it matched, and newStudyUID is
            // tested on whatever line is current by then. A record with only the three required
            // lines leaves all optional fields null. Empty values become null, mirroring the empty
            // strings saveToStream writes for null.
            if ( line != null && line.startsWith( "fileType=" ) )
            {
                String type = line.substring( 9 );
                result.setFileType( type.isEmpty() ? null : type );
                line = refFile.readLine();
                if ( line != null && line.startsWith( "fileFormat=" ) )
                {
                    String format = line.substring( 11 );
                    result.setFileFormat( format.isEmpty() ? null : format );
                }
                line = refFile.readLine();
                if ( line != null && line.startsWith( "fileReader=" ) )
                {
                    String reader = line.substring( 11 );
                    result.setFileReader( reader.isEmpty() ? null : reader );
                    line = refFile.readLine();
                }
            }
            if ( line != null && line.startsWith( "newStudyUID=" ) )
            {
                String newStudyUID = line.substring( 12 );
                result.setNewStudyUID( newStudyUID.isEmpty() ? null : newStudyUID );
            }
        }
        catch ( Throwable t )
        {
            System_Out_Display.addSaveError( t, "Impossible to read sendWorklist.rim" );
        }

        return result;
    }

    /**
     * Seeks the start tag, then reads the seven fields in exactly the order writeObject writes
     * them. End of stream or unexpected primitive data becomes a ClassNotFoundException naming the
     * tag. An EndTAGException is swallowed, leaving any fields not yet read null.
     */
    private void readObject( ObjectInputStream ois ) throws Exception
    {
        try
        {
            TMSerialiser.seek( ois, "s" + serialTagName );
            String serialTag = "e" + serialTagName;

            fileName = (String) TMSerialiser.getNextObject( ois, serialTag );
            fileContents = (String) TMSerialiser.getNextObject( ois, serialTag );
            fileDate = (Calendar) TMSerialiser.getNextObject( ois, serialTag );
            fileType = (String) TMSerialiser.getNextObject( ois, serialTag );
            fileFormat = (String) TMSerialiser.getNextObject( ois, serialTag );
            fileReader = (String) TMSerialiser.getNextObject( ois, serialTag );
            newStudyUID = (String) TMSerialiser.getNextObject( ois, serialTag );

            TMSerialiser.seek( ois, "e" + serialTagName );

        }
        catch ( EOFException | OptionalDataException eof )
        {
            throw new ClassNotFoundException( "TAG [" + serialTagName + "] not found in input stream" );
        }
        catch ( TMSerialiser.EndTAGException e )
        {
        }
    }

    /**
     * Writes the start tag, the seven fields in the order readObject expects, then the end tag.
     * fileDate must be non-null because it is cloned, and the clone is written in place of the
     * live Calendar.
     */
    private void writeObject( ObjectOutputStream oos ) throws Exception
    {
        oos.writeObject( new TMSerialiser.TAG( "s" + serialTagName ) );

        oos.writeObject( fileName );
        oos.writeObject( fileContents );
        oos.writeObject( fileDate.clone() );
        oos.writeObject( fileType );
        oos.writeObject( fileFormat );
        oos.writeObject( fileReader );
        oos.writeObject( newStudyUID );

        oos.writeObject( new TMSerialiser.TAG( "e" + serialTagName ) );
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getFileContents()
    {
        return fileContents;
    }

    public Calendar getFileDate()
    {
        return fileDate;
    }

    public String getNewStudyUID()
    {
        return newStudyUID;
    }

    /**
     * Reads the whole file with the charset named by encoding and takes the file's last-modified
     * time as fileDate. An IOException is logged and null is returned.
     */
    public static WorklistData createFromFile( File file, String encoding )
    {
        try
        {
            String text = FileUtilities.getText( file, Charsets.getCharset( encoding ) );
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis( file.lastModified() );

            return new WorklistData( file.getName(), text, date );
        }
        catch ( IOException e )
        {
            System_Out_Display.addSaveError( e, "WorklistData.createFromFile: could not read file " + file.getName() );
        }
        return null;
    }

    /**
     * Writes the seven-line record parsed by readFromString. Line breaks in the contents are
     * escaped so the contents fit on one line. writeBytes keeps only the low byte of each char,
     * while the contents line is encoded with getBytes in the platform charset.
     */
    public void saveToStream( DataOutputStream refFile ) throws IOException
    {
        refFile.writeBytes( "fileName=" + fileName + "\n" );
        refFile.writeBytes( "fileDate=" + util_2.getStringFromCalendar( fileDate, 0 ) + "\n" );
        String contents = StringUtilities.replace( fileContents, "\n", "\\n" );
        contents = StringUtilities.replace( contents, "\r", "\\r" );

        refFile.write( ( "fileContent=" + contents + "\n" ).getBytes() );
        refFile.writeBytes( "fileType=" + ( fileType != null ? fileType : "" ) + "\n" );
        refFile.writeBytes( "fileFormat=" + ( fileFormat != null ? fileFormat : "" ) + "\n" );
        refFile.writeBytes( "fileReader=" + ( fileReader != null ? fileReader : "" ) + "\n" );
        refFile.writeBytes( "newStudyUID=" + ( newStudyUID != null ? newStudyUID : "" ) + "\n" );
    }

    public String getBackupUrl()
    {
        return backupUrl;
    }

    public void setBackupUrl( String backupUrl )
    {
        this.backupUrl = backupUrl;
    }

    public String getFileFormat()
    {
        return fileFormat;
    }

    public void setFileFormat( String fileFormat )
    {
        this.fileFormat = fileFormat;
    }

    public void setNewStudyUID( String newStudyUID )
    {
        this.newStudyUID = newStudyUID;
    }

    public void setFileContents( String fileContents )
    {
        this.fileContents = fileContents;
    }

    /**
     * Writes the contents, in the platform default charset, to a file named after fileName plus an
     * underscore and the CRC: exam.wl with CRC 4711 gives exam.wl_4711. It then sets the file's
     * last-modified time to fileDate and returns the absolute path. IOExceptions pass through, and
     * anything else, such as a null fileDate, is wrapped in an IOException.
     */
    public String createFile( File directory ) throws IOException
    {
        try
        {

            File url = new File( directory, getFileName() + "_" + computeCrc() );
            if ( url == null )
            {
                throw new IOException( "Impossible to create File from directory [" + directory + "] and file name [" + getFileName() );
            }
            FileWriter writer = new FileWriter( url );
            writer.write( getFileContents() );
            writer.close();
            url.setLastModified( getFileDate().getTimeInMillis() );
            return url.getAbsolutePath();

        }
        catch ( IOException ioe )
        {
            throw ioe;
        }
        catch ( Throwable t )
        {
            throw new IOException( "Impossible to store worklist [" + getFileName() + "] into directory [" + directory + "]: " + t.toString() );
        }
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType( String fileType )
    {
        this.fileType = fileType;
    }

    public String getFileReader()
    {
        return fileReader;
    }

    public void setFileReader( String fileReader )
    {
        this.fileReader = fileReader;
    }

    public void setMustPropagateWorklists( boolean mustWePropagateWorklists )
    {
        this.mustPropagateWorklists = mustWePropagateWorklists;
    }

    public boolean isMustPropagateWorklists()
    {
        return mustPropagateWorklists;
    }

    /**
     * Computed on the contents encoded with the platform default charset, so the CRC in createFile
     * names depends on that charset.
     */
    public final long computeCrc()
    {
        return DocumentCrcMaker.computeCrcOnByteArray( getFileContents().getBytes() );
    }
}

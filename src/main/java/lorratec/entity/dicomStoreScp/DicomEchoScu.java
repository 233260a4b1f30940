/*
 * Builds a DICOM echo command line once from the mandatory "dicomEcho" property template and then
 * runs it as an external process. The constructor fills the template with the current directory
 * and the target's port, host and AE titles. Each call to run starts a new process with the stored
 * timeout. Success is judged by searching the process output for any of the known success phrases:
 * two built-in ones, plus the "dicomEchoSuccessWord" property when it is non-empty.
 */
package lorratec.entity.dicomStoreScp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.util.DicomUtilities;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesObjects;

/**
 * THis class sends an echo to the store scp
 */
public class DicomEchoScu 
{

    /**
     * Expanded command line, set by the constructor and reused unchanged by every run call.
     */
    private String command = null;

    /** list of possible sucess words */
    private List<String> successWords = new ArrayList<String>( Arrays.asList( new String[] { "I: Received Echo Response (Success)", "I: Received Echo Response (Status: Success)" } ) );

    /**
     * Value handed to ExecuteCommand as its timeout on each run; setTimeout affects only later
     * runs.
     */
    private int timeout = 20;

    public DicomEchoScu( DicomSendInfo info ) 
        throws LorratecProperties.NoSuchPropertyException, IllegalArgumentException 
    {
        String cmdTemplate = null;

        try
        {
            cmdTemplate = thisLorratecApplication.getMandatoryProperty( "dicomEcho");
            String successWord = thisLorratecApplication.getMandatoryProperty( "dicomEchoSuccessWord" );
            // A configured word is appended after the two built-in phrases, so any of them can
            // mark the echo as successful.
            if(successWord != null && !successWord.isEmpty()) {
                successWords.add(successWord);
            }
            PropertiesObjects context = new PropertiesObjects();

            // The dicomEcho template may use the placeholders entitydir, storeScpPort,
            // storeScpHostname, storeScpAet and storeScuAet; the port is converted to a string
            // first.
            context.put( "entitydir", new File( "." ).getCanonicalPath() );
            context.put( "storeScpPort", ""+info.getPort() );
            context.put( "storeScpHostname", info.getIp() );

            context.put( "storeScpAet", info.getHisAeTitle() );
            context.put( "storeScuAet", info.getMyAeTitle() );

            FileTemplate ft = new FileTemplate( context );
            command = ft.generateFromString( cmdTemplate);
        }
        catch ( FileTemplateException e )
        {
            // Template and path failures are logged and rethrown as IllegalArgumentException,
            // while NoSuchPropertyException from the property lookups propagates as is.
            System_Out_Display.addSaveError( e, "Error in property dicomEcho :" + cmdTemplate );
            throw  new IllegalArgumentException( "dicomEcho and dicomEchoSucessWord lorratec properties are mandatory" );
        }
        catch ( IOException e )
        {
            System_Out_Display.addSaveError( e, "Error in current directory canonical path :" + new File( "." ).getAbsolutePath() );
            throw new IllegalArgumentException( "Error in current directory canonical path" );
        }
    }


    public DicomEchoScu( String hostname, int port ) 
        throws LorratecProperties.NoSuchPropertyException, IllegalArgumentException 
    {
        // The port is passed as a string and the four remaining arguments are empty strings.
        this( new DicomSendInfo( hostname, ""+port, "", "", "", "") );
    }

    public String getCommand()
    {
        return command;
    }

    public boolean run() throws IOException
    {
        ExecuteCommand cmd = new ExecuteCommand( command, timeout );

        if ( thisLorratecApplication.isMacOsX() )
        {
            // On macOS the child process is given the environment built by DicomUtilities.
            cmd.setEnvp( DicomUtilities.getMacEnvironment() );
        }

        // If the command itself fails, the method returns false without looking at its output.
        if ( !cmd.run() )
        {
            return  false;
        }

// check if any of the success words are present

		for(Object o : successWords) {
				String successWord = (String)o;
				
			// A word counts as found when indexOf gives a position greater than zero in either the
			// standard or the error output.
			if ( ( cmd.getOutput().indexOf( successWord ) > 0
					|| cmd.getErrorOutput().indexOf( successWord ) > 0 ) ) {
						return true;
			}
        }
		
		return false;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout( int seconds )
    {
        timeout = seconds;
    }

}

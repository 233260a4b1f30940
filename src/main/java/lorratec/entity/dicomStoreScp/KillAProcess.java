/*
 * Builds a pskill command under ./tools for a named process, runs it, and reports success when the
 * configured success word appears in its output.
 */
package lorratec.entity.dicomStoreScp;

import java.io.File;
import java.io.IOException;

import lorratec.util.ExecuteCommand;

/**
* Kills a process by name using pskill.
**/
public class KillAProcess 
{

   private String command = null;

   private int timeout = 20;

   private String processToKill = null;

   private String successWord = null;

   public KillAProcess() 
   {
      // this is the default
      command = "."+File.separator+"tools"+File.separator+"pskill.exe ";
      // No process name is appended here, so the command is pskill.exe followed only by a space.
      successWord = "killed";
   }

   public KillAProcess(String processName) 
   {
      command = "."+File.separator+"tools"+File.separator+"pskill.exe ";
      processToKill = processName;
      // The name is appended directly after the trailing space of the base command, for example
      // "./tools/pskill.exe storescp104.exe".
      command += processToKill;
      successWord = "killed";
   }

   public KillAProcess(String processName, String success) 
   {
      command = "."+File.separator+"tools"+File.separator+"pskill.exe ";
      processToKill = processName;
      command += processToKill;
      successWord = success;
   }

   
    public String getCommand()
    {
        return command;
    }

    public boolean run() throws IOException
    {
	ExecuteCommand cmd = new ExecuteCommand( command, timeout );

	if(!cmd.run()) 
	{
	    return  false;
	}

	// The success word must occur at a position greater than zero in either the standard or the
	// error output.
	return ( cmd.getOutput().indexOf( successWord ) > 0 || cmd.getErrorOutput().indexOf( successWord ) > 0 );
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

/*
 * Runs an external command and judges whether it succeeded from its exit code, its error output
 * and marker strings found in its standard output. Setters configure the run before runCommand.
 * Two ProcessOutputStreamReader threads feed shared buffers while runCommand polls the process
 * once per second until it ends or times out. The collected error text stays available through
 * getErrorMessage, and stdout lines through getLogs when remembering is on. errorStrings and
 * successStrings must both be set before running, since the stdout listener and the success test
 * iterate them without a null check.
 */
package lorratec.entity.dicomQR;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class CommandExecutor  {

	/**
	 * Timeout in milliseconds. Any value of zero or less, the default -1 included, disables it.
	 */
	private long maxDelay = -1;
	private File workingDirectory = null;
	private String[] errorStrings = null;
	private String[] successStrings = null;
	/**
	 * Minimum expected run time in milliseconds. Only -1 disables the check.
	 */
	private long minExecutionTime = -1;
	private StringBuffer logs = null;
	private boolean rememberTheLogs = false;
	/**
	 * Snapshot of the error lines taken when the run is judged, returned by getErrorMessage.
	 */
	protected String results = null;
	/**
	 * When null, only exit code 0 counts as success. Otherwise these listed codes are the
	 * failures.
	 */
	private int[] errorCodes = null;
		
	public void setWorkingDirectory ( File workingDirectory ) {
		this.workingDirectory = workingDirectory;
	}
	
	public File getWorkingDirectory() {
		return workingDirectory;
	}
	
	public void mustRememberTheLogs ( boolean trueOrFalse ) {
		this.rememberTheLogs = trueOrFalse;
	}
	
	public boolean remembersTheLogs() {
		return rememberTheLogs;
	}
	
	/**
	 * Returns null unless remembering is on and a run has created the buffer.
	 */
	public String getLogs() {
		if ( logs == null || rememberTheLogs == false )
			return null;
		else
			return logs.toString();
	}
	
	public void setErrorStrings( String[] errorStrings ) {
		this.errorStrings = errorStrings;
	}
	
	public void setSuccessStrings ( String[] successStrings ) {
		this.successStrings = successStrings;
	}

	public void setMaxDelay ( long maxDelayMS ) {
		this.maxDelay = maxDelayMS;
	}
	
	public void setMinExecutionTime ( long minimumExecutionTimeMS ) {
		this.minExecutionTime = minimumExecutionTimeMS;
	}
	
	public boolean runCommand ( final String command ) {
		// The log buffer is recreated only when remembering. Otherwise an earlier buffer is left
		// as is, but getLogs hides it.
		if ( rememberTheLogs )
			logs = new StringBuffer();
		
		final Process	myProcess;
		try {
			// Runtime.exec with a single string splits the command on whitespace, so quoted
			// arguments containing spaces are not kept together.
			if ( workingDirectory == null )
				myProcess = Runtime.getRuntime().exec( command );
			else
				myProcess = Runtime.getRuntime().exec( command, null, workingDirectory );
			
		} catch ( Throwable e ) {
			System_Out_Display.addSaveError( e, "CommandExecutor.runCommand: " + command + "\n" + e.toString() );
			return false;
		}
		
		this.results = "";
		final StringBuffer errorBuffer = new StringBuffer();
		// Written from the stdout reader thread and read here, hence the synchronized Vector.
		// Being non-empty means at least one success string was seen.
		final Vector<Boolean> successStringFound = new Vector<Boolean>();
		
		
		try {
			
		ProcessOutputStreamReader outReader = new ProcessOutputStreamReader( command, myProcess, thisLorratecApplication.isDevModeEnabled() );
		outReader.setListener( new ProcessOutputStreamReader.IProcessOutputStreamListener() {
			public void onNewLine( ProcessOutputStreamReader source, String line ) {
				System.out.println( "OUT:" + line );
				// Matching is by substring. A line containing two error strings is appended to the
				// error buffer twice.
				for ( String errorString : errorStrings ) {
					if ( line.contains( errorString ) ) {
						System.out.print ( "OUT: ERROR string [" + errorString + "] found in [" + line + "]" );
						errorBuffer.append( line + "\n" );
					}
				}
				
				for ( String successString : successStrings ) {
					if ( line.contains( successString ) ) {
						System.out.print ( "OUT: SUCCESS string [" + successString + "] found in [" + line + "]" );
						successStringFound.addElement( true );
					}
				}
				
				if ( rememberTheLogs )
					logs.append( line + "\n" );
			}
		} );
		outReader.start();
		
		ProcessOutputStreamReader errorReader = new ProcessOutputStreamReader( command, myProcess, thisLorratecApplication.isDevModeEnabled() );
		errorReader.setReadErrorOutputStream( true );
		errorReader.setListener( new ProcessOutputStreamReader.IProcessOutputStreamListener() {
			public void onNewLine( ProcessOutputStreamReader source, String line ) {
				// Every stderr line counts as error text, so any stderr output makes results
				// non-empty and the run fail.
				System.err.println( "ERR:" + line );
				errorBuffer.append( line + "\n" );
			}
		} );
		errorReader.start();
		
		long startTime = new Date().getTime();
		boolean finished = false;
		int exitValue = 0;
		
		// Each pass sleeps one second, then probes exitValue, which throws
		// IllegalThreadStateException while the process runs. The outcome is only decided at the
		// top of the next pass, so the timeout is tested before a just-finished process is.
		do {
			if ( ( maxDelay > 0 && new Date().getTime() - startTime > maxDelay ) || finished ) {
				this.results = errorBuffer.toString();
				
				if ( !finished )
				{
					myProcess.destroy();
					// maxDelay / 1000 uses integer division, for example 90500 ms prints as 90.
					errorBuffer.append( "CommandExecutor.runCommand: STOPPING after " + maxDelay / 1000 + ") sec. [" + command + "]" );
					System_Out_Display.addSaveError( "CommandExecutor.runCommand: STOPPING after " +  maxDelay / 1000 + ") sec. [" + command + "]" );
					return false;
				} else if ( minExecutionTime != - 1 && new Date().getTime() - startTime < minExecutionTime ) {
					errorBuffer.append( "CommandExecutor.runCommand: Execution time too small for [" + command +"].\nEstimating the server doesn't work ==> pausing 5 minutes" );
					System_Out_Display.addSaveError( "CommandExecutor.runCommand: Execution time too small for [" + command +"].\nEstimating the server doesn't work ==> pausing 5 minutes" );
					
					try	{
						Thread.sleep( 5 * 60 * 1000 ); //5 minutes of pause
					} catch ( Throwable t ) {}
					break;
				} else if ( checkIfExitCodeIsOK( exitValue = myProcess.exitValue() ) && 
						results.isEmpty() && ( successStrings.length <= 0 || ! successStringFound.isEmpty() ) ) {
					
					return true;
				} else {
					System_Out_Display.addSaveError( "CommandExecutor.runCommands: " + command + " : [" + results + "], exit Value = " + exitValue + ", successStrings = " + VectorUtilities.toVector( successStrings ) + ", successStringFound = " + successStringFound );
					
					return false;
				}
			}
			
			try {
				Thread.sleep( 1000 );
			} catch ( Throwable t ) {}
			try {
				myProcess.exitValue();
				finished = true;
			} catch ( IllegalThreadStateException e ) {}
		} while ( true );
		
		return false;
		}
		catch (Throwable t) 
		{
			System_Out_Display.addSaveError(t, "Processing [" + command + "]");
			
			return false;
		}
		finally
		{
			// Runs on every return path, including after the process has already ended.
			try
			{
				myProcess.destroy();
			}
			catch ( Throwable t2)
			{
				
			}
		}
	}
	
	/**
	 * With errorCodes set, any code not in the list passes, including nonzero ones. For errorCodes
	 * {1,2}, exit 3 gives true and exit 2 gives false.
	 */
	private boolean checkIfExitCodeIsOK ( int exitValue ) {
		if ( errorCodes == null )
			return exitValue == 0;
		
		for ( int errorCode : errorCodes )
		{
			if ( errorCode == exitValue )
				return false;
		}
		
		return true;
	}
	
	public String getErrorMessage() {
		return results;
	}

	public void setErrorCodes(int[] errorCodes) {
		this.errorCodes = errorCodes;
	}
}

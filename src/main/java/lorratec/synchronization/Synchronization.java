package lorratec.synchronization;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

/**
 * Launch the good Synchronization entity, depending of what is in the basic configuration file
 */
public class Synchronization {
	
	public Synchronization () {
		
		String host = thisLorratecApplication.getProperties ("synchroSlaveEntity");
		// A non-blank synchroSlaveEntity makes this process a master; otherwise it acts as a
		// slave.
		if ( host != null && host.trim().compareTo("") != 0 ) {
			
			// One master thread per ';'-separated entry, each sending the same folder and file
			// lists.
			String[] listOfSynchro = host.split (";");
	
			String synchroListOfFolder = thisLorratecApplication.getProperties ("synchroFolders");
			String synchroListOfCompleteFile = thisLorratecApplication.getProperties ("synchroCompleteFiles");
			String synchroListOfPartialFile = thisLorratecApplication.getProperties ("synchroPartialFiles");

			for (String aListOfSynchro : listOfSynchro)
			{
				//Master Synchronization one thread for each slave entity contains in the parameter file
				MasterSynchronization synchro = new MasterSynchronization ( aListOfSynchro, synchroListOfFolder, synchroListOfCompleteFile, synchroListOfPartialFile );
				if ( synchro.isCorrect () )
					synchro.start ();
				else 
					System_Out_Display.addSaveError ("Cannot start synchronization : Probably problem in 'synchroSlaveEntity' configuration variable");
			}
		}
		else
		{
			SlaveSynchronization synchro = new SlaveSynchronization ();
			// The slave starts only when the remote service is already running; otherwise nothing
			// is logged here.
			if ( synchro.isCorrect () )
				synchro.start ();
		}
	}

}

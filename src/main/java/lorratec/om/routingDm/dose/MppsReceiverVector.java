/*
 * Wraps an MPPSInsertCommand for the TMS receiver base class and saves only the absolute path of
 * the file behind the command's dose message. Loading builds a new command from that path. Both
 * perform methods throw UnsupportedOperationException, so this class never delivers the command
 * itself.
 */
package lorratec.om.routingDm.dose;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.rmi.RemoteException;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.entity.tmr.dose.commands.MPPSInsertCommand;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.routingDm.AbstractTmsReceiverVector;
import lorratec.profile.entityProfile;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

public class MppsReceiverVector extends AbstractTmsReceiverVector {
		
	public MppsReceiverVector(MPPSInsertCommand command) {
		super(command);
	}

	@Override
	protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
		try {
			// When saveToDisk wrote an empty line because the message had no file, the command is
			// built from an empty path.
			String file = refFile.readLine();
			this.setCommand(new MPPSInsertCommand(new File(file)));
		}		
		catch (Exception e) {
			System_Out_Display.addSaveError(e, "MppsReceiverVector.readFromFile - exception occurred: " + e.getMessage()); 
			throw e;
		}

	}

	@Override
	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		try {
			// The cast expects an MPPSInsertCommand, the type the constructor takes; a different
			// command type would throw ClassCastException, which is logged and rethrown.
			File file = ((MPPSInsertCommand) this.getCommand()).getMppsDoseMessage().getFile();
			if (file != null) {
				refFile.writeBytes(file.getAbsolutePath() + "\n");
			}
			else {
				// An empty line is still written so that readFromFile always finds one line to
				// read.
				refFile.writeBytes("\n");
			}
		}
		catch (Exception e) {
			System_Out_Display.addSaveError(e, "MppsReceiverVector.saveToDisk - exception occurred: " + e.getMessage());
			throw e;
		}

	}

	@Override
	protected String getSerialType() {
		// Class name plus "12b3", e.g. "lorratec.om.routingDm.dose.MppsReceiverVector12b3".
		return this.getClass().getName().concat("12b3");
	}

	@Override
	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws NoDBconnectionException, Exception {
		throw new UnsupportedOperationException("MppsReceiverVector.performLocally: not supported");
	}

	@Override
	public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo momo,
			entityProfile entityProfile) 
			throws RemoteException, Exception {
		throw new UnsupportedOperationException("MppsReceiverVector.performRemotely: not supported");
	}
}

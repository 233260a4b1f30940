/*
 * Runs one DMManager operation chosen by a Command value and stores its outcome with
 * setPassResult. parm and result are untyped and are cast differently for each command. Exceptions
 * are logged and rethrown as a RuntimeException, unlike the catch-all logging in
 * CompareDocumentsCommand.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.Command;
import lorratec.momo.momo;
import lorratec.om.MailboxDisplayer;
import lorratec.om.dm;

public class DefaultManagerCommand extends DMManagerCommand {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * NONE and any other unlisted value fall to the default branch, which does nothing.
	 */
	private Command comm = Command.NONE;
	private Object parm;
	private Object result;

	public DefaultManagerCommand(Command comm, Object parm, Object result, Object syncObj) {
		super(syncObj);
		this.comm = comm;
		this.parm = parm;
		this.result = result;
	}

	public Object getParm() {
		return parm;
	}

	public Object getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "DMManagerCommand : " + getComm();
	}

	public Command getComm() {
		return comm;
	}

	@Override
	public void performCommand(DMManager dm) {
		parm = getParm();
		result = getResult();
		try {
			switch (getComm()) {
				case ERASE_IN_MEMORY:
					// Cast as used here, parm must be an instance of the imported dm type.
					dm.setPassResult(dm.eraseInMemory((dm) parm));
					break;
				case PREVIEW_DOCUMENTS:
					// For this command, result holds the MailboxDisplayer passed to
					// previewDocuments, not an output.
					dm.setPassResult(dm.previewDocuments((Vector) parm, (MailboxDisplayer) result));
					break;
				case SEND: {
					dm.setPassResult(dm.send((dm) parm));
					break;
				}
				case CLOSE:
					// CLOSE marks the manager finished, closes the momo connection when one
					// exists, and clears the reference browser title values.
					dm.setFinish(true);
					momo momo = dm.getMomo();
					if (momo != null) {
						momo.close();
					}
					ViewerManager.getReferenceBrowser().setTitleValues(null, "", "");

					break;
				default:
					break;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}

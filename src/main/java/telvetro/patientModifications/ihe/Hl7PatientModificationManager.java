package telvetro.patientModifications.ihe;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import java.util.Map;

import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.worklist.WorklistListener;

import telvetro.worklist.ihe.Hl7Server;
import telvetro.worklist.ihe.Hl7ServerFactory;

/**
 * Hl7PatientModificationManager listens to a HL7 server to receive msgs;
 * this class creates lorratec readable xml files into a defined path define into
 * lorratec.properties file (hl7PatientUpdatePath)
 */
public class Hl7PatientModificationManager implements Hl7Server.IHl7MsgListener, Extension {

	/**Creates and starts an instance of Hl7PatientModificationManager*/
	public Hl7PatientModificationManager() {
		// The static field is set before the server starts, so getInstance() called again during
		// startup returns this object instead of building a second one.
		instance = this;

		try {
			WorklistListener.loadProperties();
			int port = thisLorratecApplication.getIntProperty("hl7Port");
			// A missing or non-numeric hl7Port is only logged; the manager then exists with no
			// server and never receives messages.
			hl7server = Hl7ServerFactory.getInstance().getHl7Server(port);
			hl7server.addListener(this);
			hl7server.start();
		} 
		catch (LorratecProperties.PropertyNumberFormatException e) {
			System_Out_Display.addSaveError(e, e.getProperty() + ": Invalid Hl7 port number");
		} 
		catch (LorratecProperties.NoSuchPropertyException e) {
			System_Out_Display.addSaveError(e, e.getProperty() + ": No value");
		}
	}
	
    private static Hl7PatientModificationManager instance=null;
	
	/**returns an instance of the Hl7PatientModificationManager*/
	public static Hl7PatientModificationManager getInstance(){ 
		// Not synchronized: two threads calling this at once can each build a manager and register
		// two listeners.
		if(instance==null)
			instance = new Hl7PatientModificationManager();
		return instance; 
	}
	private Hl7Server hl7server;

	@Override
	public void onHl7Msg(Message msg) throws ApplicationException {
		// A new handler per message; the handler keeps no state between calls.
		Hl7PatientModificationMessageHandler handler = new Hl7PatientModificationMessageHandler();
		if (handler.isUpdateMergeMessage(msg)) {
			//writes the msg into "hl7PatientUpdatePath"
			handler.writeUpdateXML(msg);
		}
	}

	@Override
	public boolean setIndex(String index) {
		return true;
	}

	@Override
	public boolean loadExtension(Map<String, String> args) {
		return true;
	}

	@Override
	public boolean init(String[] args) {
		return true;
	}

	@Override
	public boolean finish() {
		// Returns false unlike the other lifecycle methods; the server is not stopped here.
		return false;
	}

	@Override
	public Object execute(Object command) {
		return null;
	}

	/**returns the String "lorratec.extention.tmserver"*/
	@Override
	public String getIndex() {
		return "lorratec.extention.tmserver";
	}

}

package telvetro.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.UserParam;
import lorratec.entity.tmr.TMRCommand;
import lorratec.entity.tmr.TMRCommander;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;

/**
* An extension that sends every document of the mailbox to the default DICOM destination,
* deletes each one sent and then exits the program.
**/
public class TMRCommanderDICOMSender implements Extension {

	
	/**
	 * The logger is shared by every instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
    * the index is not set at creation, but when it is inserted in the DPT/IDB.
    **/
    private String index = null;

    /**
    * a reference to the tmrcommander, received through execute. This extension needs it to interact with the DMmanager
    **/
    private TMRCommander myTMRC = null;


    private TMRCommand myTMRCommand = null;

    /**
    * returns the index with which the extension is configured into the DPT or IDB
    * @return the index of the extension
    **/
    public String getIndex(){
        return index;
    }

    /**
    * set the index of the extension
    * @param theIndex value of the index
    * @return always false
    **/
    public boolean setIndex(String theIndex) {index=theIndex; return false;}

   /**
   * load of the extension.
   * @return true if the extension is correctly loaded.
   **/
   public boolean loadExtension(Map<String, String> theParam) {
       return true;
   }

   /**
   * initialize the extension.
   **/
   public boolean init(String[] theParameter) {return true;}

   /**
   * finalize the extension.
   * @return true if ends correctly execution
   **/
   public boolean finish(){return true;}

   /**
   * does the execution of the extension, the command is a couple (TMRCommander or TMRCommand, String[])
   * whose first string names the command.
   **/
   public Object execute(Object theCommand){
        if (!(theCommand instanceof couple)){
            System_Out_Display.addSaveError("TMRCommanderDICOMSender.execute: bad command format: class = "+theCommand.getClass());
            return null;
        }
        if (!(((couple)theCommand).getSecond() instanceof String[])){
            System_Out_Display.addSaveError("TMRCommanderDICOMSender.execute: bad command format: second argument should be String[] type and is = "+((couple)theCommand).getSecond().getClass());
            return null;
        }
        String[] argument = (String[])((couple)theCommand).getSecond();
        // An empty argument array throws here before the null check.
        if (argument[0]==null){
            System_Out_Display.addSaveError("TMRCommanderDICOMSender.execute: bad command format: second argument contains a null command");
            return null;
        }
        System_Out_Display.addSaveMsg("TMRCommanderDICOMSender.execute("+argument[0]+")");

        // "TMRCommander" and "TMRCommand" only store their first value; "RUN" needs both stored
        // beforehand, or runCommands fails on null.
        if (argument[0].compareTo("TMRCommander")==0){
            if (!(((couple)theCommand).getFirst() instanceof TMRCommander)){
                System_Out_Display.addSaveError("TMRCommanderDICOMSender.execute: 'TMRCommander': bad command format: first argument should be 'TMRCommander' type and is = "+((couple)theCommand).getFirst().getClass());
                return null;
            }
            myTMRC = (TMRCommander)((couple)theCommand).getFirst();
        }
        else if (argument[0].compareTo("TMRCommand")==0){
            if (!(((couple)theCommand).getFirst() instanceof TMRCommand)){
                System_Out_Display.addSaveError("TMRCommanderDICOMSender.execute: 'TMRCommand': bad command format: first argument should be 'TMRCommand' type and is = "+((couple)theCommand).getFirst().getClass());
                return null;
            }
            myTMRCommand=  (TMRCommand)((couple)theCommand).getFirst() ;
        }else if (argument[0].compareTo("RUN")==0){
            this.runCommands();
        }
        
        return null;
   }

   private void runCommands(){
        // A failed login check is logged and the run goes on regardless.
        try{
			System_Out_Display.addSaveMsg("CHecking login for ["+UserParam.getUserNameOfLogin(thisLorratecApplication.getProperties("EPRLogin"))+"]");
            myTMRC.checkLogin(myTMRCommand);
			System_Out_Display.addSaveMsg("Login checked");
        }catch (Throwable t){
            System_Out_Display.addSaveError(t, "TMRCommanderDICOMSender.exception in checkLogin ");
        }
        // Slave mode is turned off before the mailbox is fetched.
        myTMRC.getTheGUI().setSlaveMode(false);
        System_Out_Display.addSaveMsg("Getting mailbox"); 
        if (!myTMRC.getMailbox()){
            System_Out_Display.addSaveError("TMRCommanderDICOMSender.runCommands: error on 'connectToDefaultTMS'");
            return;
        }
        System_Out_Display.addSaveMsg("Waiting for header");
        Vector headers = myTMRC.getHeaders(true);
		System_Out_Display.addSaveMsg("Number of headers returned = "+(headers==null?"null":""+headers.size()));
        if (headers==null){
            System_Out_Display.addSaveError("TMRCommanderDICOMSender.runCommands: error on 'getHeaders'");
            return;
        }
		// Every document is sent to the same default destination, fetched once before the loop.
		DicomSendPresetManager cipm = DicomSendPresetManager.getPresetManager();
        DicomSendInfo ci = cipm.getDefaultDicomDestination(null);
        System_Out_Display.addSaveMsg("DicomSendPreset created");

		for (int i = 0; i < headers.size(); i++) {
            DocMM doc = null;
            try {
                System_Out_Display.addSaveMsg("TMRcommanderDICOMSender: document # " + i + "/" + headers.size());
                doc = (DocMM)headers.elementAt(i);

                Vector<DocMM> header = new Vector<DocMM>();
                header.addElement(doc);
                // Each document is sent by its own DicomStore, and join waits for it to finish, so
                // the sends run one after another.
                DicomStore dstore = new DicomStore(ci, header, false);

                dstore.start();
                dstore.join();
                if (dstore.isCorrect()) {
					// A success writes a logged SQL string at debug level and deletes the document; a
					// failure logs the element id at error level and keeps it.
					LOGGER.debug("UPDATE MMel SET status='[ARCHD]' WHERE elId='" + doc.getFirstElement().getId() + "';");
					myTMRC.deleteDocument(doc);
                } else {                    
                    LOGGER.error(doc.getFirstElement().getId());
                }
                
            }catch (Throwable t){
                // Any failure for one document is logged and the loop moves on to the next.
                System_Out_Display.addSaveError("TMRcommanderDICOMSender: error for ["+(doc==null?"Null doc":doc.getId())+"]");
            }

        }
        // Queued jobs are awaited before the program exits.
        myTMRC.waitForJobsFinished();
        System_Out_Display.addSaveMsg("TMRcommanderDICOMSender: job finish: exit");
        myTMRC.exitProgram();
   }

}

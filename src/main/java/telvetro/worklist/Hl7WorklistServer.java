/*
 * Receives HL7 messages on the port given by hl7Port and writes each one as a uniquely named .wkl
 * file into a folder, where worklist readers can pick it up. A single lazily created instance
 * reads the configuration, checks hl7Folder against originalWkFolder or txtPath depending on
 * moveBeforeHandle, and then starts the listener server on its own thread. It registers itself
 * with that server so onHl7Msg is called once per received message. Configuration mismatches and
 * startup failures are recorded as errors and never thrown to the caller.
 */
package telvetro.worklist;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.hl7.hapi.LorratecPipeParserFactory;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

import telvetro.worklist.ihe.Hl7Server;
import telvetro.worklist.ihe.Hl7ServerFactory;

public class Hl7WorklistServer implements Hl7Server.IHl7MsgListener
{
    private static final Logger WORKLIST_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);
  
    /**
     * Directory that receives the written messages, set once in the constructor and read by
     * onHl7Msg for every message.
     */
    String folder = null;
    
    private static Hl7WorklistServer instance = null;
    
    /**
     * The first call builds the instance, which reads configuration and starts the server; later
     * calls return that same object.
     */
    public static Hl7WorklistServer getInstance()
    {
        if (instance == null)
        {
            instance = new Hl7WorklistServer();
        }
        return instance;
    }
    
    private Hl7WorklistServer()
    {
        try 
        { 
            final int port = thisLorratecApplication.getIntProperty("hl7Port");
            folder = thisLorratecApplication.getProperties("hl7Folder");

            //check hl7Folder against the configuration
            boolean moveBeforeHandle = thisLorratecApplication.getBooleanProperty("moveBeforeHandle", false);
            // When true the folder is compared with originalWkFolder, otherwise with txtPath; a
            // mismatch is only recorded, and startup continues with hl7Folder as given.
            if (moveBeforeHandle)
            {
                //hl7Folder must be equal to originalWkFolder
                String originalFolder = thisLorratecApplication.getProperties("originalWkFolder");
                if (!originalFolder.equals(folder))
                    System_Out_Display.addSaveError("Hl7WorklistServer.startWkListener:  "
                        + "error in configuration file: moveBeforeHandle = true => hl7Folder must specify the same "
                        + "path than originalWkFolder");
            }
            else
            {
                //hl7Folder must be equal to txtPath
                String path = thisLorratecApplication.getProperties("txtPath");
                if (!path.equals(folder))
                    System_Out_Display.addSaveError("Hl7WorklistServer.startWkListener:  "
                        + "error in configuration file: moveBeforeHandle = false => hl7Folder must specify the same "
                        + "path than txtPath");
            }

            // The fallback runs after the check above, so that check compares the raw hl7Folder
            // value.
            if (folder == null || folder.isEmpty())
                folder = thisLorratecApplication.getProperties("originalWkFolder");

            //start server - in a separate thread
            new Thread("Start HL7 server")
            {
                @Override
                public void run()
                {
                    // The server is built and started off the calling thread, so getInstance
                    // returns without waiting for it; port is final so the anonymous class can
                    // capture it.
                    Hl7Server server = Hl7ServerFactory.getInstance().getHl7Server(port);
                    // The listener is added before start, so messages accepted once the server
                    // runs are delivered to this instance.
                    server.addListener(Hl7WorklistServer.this);
                    server.start();
                }
            }.start();
        }
        catch (Throwable e)
        {
            // Any failure while reading properties or creating the thread is recorded and
            // swallowed, so instance is still assigned, possibly without a running server.
            System_Out_Display.addSaveError(e, "Hl7WorklistServer.startWkListener:  : " + e.toString());
        }
    }

    /**
     * Each received message is saved as a .wkl file in folder for the worklist readers to pick up;
     * write failures are logged and reported back to the sender.
     */
    @Override
    public void onHl7Msg(Message msg) throws ApplicationException
    {       
        FileOutputStream fos = null;
        // The message is re-encoded as pipe-delimited text with a parser that skips validation, so
        // a message that fails validation is still written.
        try
        {
            //msg to String
            String msgString = LorratecPipeParserFactory.getNoValidationPipeParser().encode(msg);
            WORKLIST_LOGGER.info("Hl7WorklistServer.onHl7Msg : " + msgString);
            
            //write msg to hl7Folder
            File file = FileUtilities.getUniqueFileName(new File(folder), 
                    "" + (new Date()).getTime(), ".wkl");

            // The name is the current time in milliseconds with a .wkl extension, made unique
            // within folder; missing parent directories are created so the first write can
            // succeed.
            FileUtilities.createParentDirectories(file);

            WORKLIST_LOGGER.info("Hl7WorklistServer.onHl7Msg : writing msg to " + file);
            
            //write msg            
            fos = new FileOutputStream(file);
            // getBytes uses the platform default charset.
            fos.write(msgString.getBytes());
        }
        catch (Throwable e)
        {
            System_Out_Display.addSaveError(e, "Hl7WorklistServer.onHl7Msg: writing msg : " + e.toString());
            // The failure is wrapped in an ApplicationException so that the HL7 server can report
            // the error back to the sender.
            throw new ApplicationException("Hl7WorklistServer.onHl7Msg: writing msg : " + e.toString(), e);
        }
        finally
        { 
            try
            {
                // Closing in finally releases the file on both success and failure; a close error
                // is only recorded, so it does not replace an exception already thrown.
                fos.close();
            }
            catch (Throwable t)
            {
                System_Out_Display.addSaveError(t, "Hl7WorklistServer.onHl7Msg: writing msg : " + t.toString());
            }     
        }
    }
}

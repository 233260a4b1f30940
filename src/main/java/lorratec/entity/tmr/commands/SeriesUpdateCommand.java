/*
 * Sends a list of series updates to the server through the DMManager's open client and records
 * whether the call completed. Callers can read that result afterwards through isSuccessful. A
 * RemoteException that is not a ServerException restarts the client once and retries the same
 * list. An internal client error, a connection failure or any other Throwable is logged and
 * reported to the user in an error dialog over the application's reference frame.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.List;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class SeriesUpdateCommand extends DMManagerCommand 
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Passed to the server unchanged on every attempt, including the retry.
     */
    private List<SeriesUpdateObject> seriesUpdateObjects = null;

    public SeriesUpdateCommand(List<SeriesUpdateObject> suos) 
    {
        seriesUpdateObjects = suos;
    }
    
    /**
     * Becomes true only once the server call returns, and nothing here sets it back to false. A
     * command object run a second time therefore keeps reporting success from an earlier run.
     */
    private transient boolean success = false;

    public void performCommand(DMManager dm) 
    {
        // Lives outside the loop, so a second connection failure is rethrown instead of restarting
        // again.
        boolean retried = false;
        
        try 
        {
            boolean retry = true;
            while (retry)
            {
                // Fetched again on each pass, so the retry after restartMomo uses the new client.
                momo m = dm.getOpenMomo();
                try
                {
                    // The second argument is always true for this command.
                    m.seriesUpdate(seriesUpdateObjects, true);
                    retry = false;
                    success = true;
                } 
                catch (RemoteException e)
                {
                    // The first ordinary failure restarts the client and loops. A second one, or a
                    // ServerException, goes to the handlers below, which log it and show the
                    // connection failure dialog.
                    if (retried || e instanceof ServerException) throw e;
                    retried = true;
                    dm.restartMomo();
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        catch (momo.momoInternalErrorException mme)
        {
            // Handled before the general RemoteException case so that it gets its own internal
            // error message.
            LOGGER.error(mme.getMessage(), mme);
            LorratecDialog.dialog(Language.translate("Internal error"),
                                 Language.translate("An internal error occurred. Contact your system administrator."),
                                 Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);            
        }
        catch (RemoteException e)
        {
            LOGGER.error("Connection failed: " + e.getMessage(), e);
            LorratecDialog.dialog(Language.translate("Connection failed"), 
                                 Language.translate("Impossible to connect the TM-Server.") + "\n" + e.getMessage(),
                                 Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
        }
        catch (Throwable t)
        {
            // Last handler; any other failure, including one thrown by restartMomo, ends here with
            // a generic dialog asking to retry later.
            LOGGER.error("Unexpected exception: " + t.getMessage(), t);            
            LorratecDialog.dialog(Language.translate("Unexpected error"), 
                                 Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"),
                                 Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
        }
    }

    public String toString() 
    {
        return "DMManagerCommand:SeriesUpdateCommand";
    }

    /**
     * Meaningful only after performCommand has returned; before that it is false.
     */
    public boolean isSuccessful() 
    {
        return success;
    }
}

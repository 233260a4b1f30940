/*
 * Saves the given preset list on the server for the current user and the client session's site. It
 * shows an error dialog over the application's reference frame when the server's first answer
 * element is an ErrorMessage. The send loop allows one reconnect after a RemoteException that is
 * not a ServerException. A second failure, a ServerException, an interruption or any other
 * Throwable is only logged. The progress indicator is reset afterwards in every case.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;
import java.rmi.ServerException;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.PresetData;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.interfaces.SaveUserPresetDataOnServerMessage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class SaveUserPresetDataCommand extends DMManagerCommand
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Sent exactly as passed in; every attempt sends this same object.
     */
    private final PresetData.PresetDataList presets;

    public SaveUserPresetDataCommand(final PresetData.PresetDataList presets)
    {
            this.presets = presets;
    }

    @Override
    public void performCommand(DMManager dm)
    {
            // Kept outside the loop so that only one connection restart is tried per call.
            boolean retried = false;
            try 
            {
                boolean retry = true;
                while (retry)
                {
                    // Opens the client again at the start of each pass, which lets the attempt
                    // after a restart use the new connection.
                    dm.getOpenMomoAndThrowExceptionOnCancel(null);
                    try
                    {
                        momo momoClient = dm.getMomo();
                        Message answer = momoClient.sendMessage(new SaveUserPresetDataOnServerMessage(
                                        thisLorratecApplication.getUserIdentification(), presets, momoClient.getClientSession().getSite()));
                        // An empty answer, or a first element that is not an ErrorMessage, is
                        // treated as success and shows nothing.
                        if (!answer.isEmpty())
                        {
                            if (answer.first() instanceof ErrorMessage)
                            {
                                LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Save user preset"), 
                                                Language.translate("Fail to save user preset"));
                                LOGGER.error("SaveUserPresetDataOnServer: server returned an error :" + ((ErrorMessage) answer.first()).getMessage());
                            }
                        }
                        // Set even when the server answered with an error, so only connection
                        // failures can cause a second pass.
                        retry = false;
                    } 
                    catch (RemoteException e)
                    {
                        // The first failure that is not a ServerException restarts the client and
                        // loops. A repeat failure, or a ServerException, leaves the loop and is
                        // logged as a connection failure.
                        if (retried || e instanceof ServerException) throw e;
                        retried = true;
                        dm.restartMomoAndThrowExceptionOnCancel(null);
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
            catch (InterruptedException ie)
            {
                LOGGER.error(ie.getMessage(), ie);
            }
            catch (RemoteException e)    
            {
                LOGGER.error("Connection failed: " + e.getMessage(), e);
            }
            catch (Throwable t)
            {
                LOGGER.error("Unexpected exception: " + t.getMessage(), t);
            }
            // Reached on every path because the last handler catches Throwable.
            dm.setControlerProgress(-1, 1);
    }
}

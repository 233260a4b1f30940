/*
 * Sends a chosen subset of the current user's properties to the server and shows an error dialog
 * when the server rejects them. performCommand copies the value of each requested name from the
 * application's user properties into a new map. It sends that map, with the user identification
 * and the client session's site, as a SaveUserPropertiesOnServerMessage through the DMManager's
 * client. A connection failure that is not a ServerException leads to one connection restart and a
 * second attempt; any later failure is only logged, with no dialog. The progress indicator is
 * reset at the end, whatever the outcome.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.LorratecProperty;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.interfaces.SaveUserPropertiesOnServerMessage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class SaveUserParametersCommand extends DMManagerCommand
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Owner of the error dialog. It is used only when the server's answer starts with an
     * ErrorMessage, not for connection failures.
     */
    private final Frame frame;
    /**
     * Names to look up in the user properties. A name with no entry there is still put into the
     * sent map, with a null value.
     */
    private final Collection<String> propertyNames;

    public SaveUserParametersCommand(Frame dialogOwner, final Collection<String> properties)
    {
            this.frame = dialogOwner;
            this.propertyNames = properties;
    }

    @Override
    public void performCommand(DMManager dm)
    {
            // Declared outside the loop so it keeps its value across passes, which limits each
            // call to one reconnect.
            boolean retried = false;
            try 
            {
                boolean retry = true;
                while (retry)
                {
                    // Called at the top of every pass, so after a restart the second attempt
                    // reopens the client before it sends. Some call in this try can raise
                    // InterruptedException, which is why the outer handler for it exists.
                    dm.getOpenMomoAndThrowExceptionOnCancel(null);
                    try
                    {
                        // The map is rebuilt on each pass, so a retry sends the property values as
                        // they stand at that moment.
                        Map<String, LorratecProperty> properties = new HashMap<>();
                        final Map<String, LorratecProperty> userProperties = thisLorratecApplication.getUserProperties();
                        for (final String propertyName : propertyNames)
                        {
                            properties.put(propertyName, userProperties.get(propertyName));
                        }
                        
                        momo momoClient = dm.getMomo();
    
                        Message answer = momoClient.sendMessage(new SaveUserPropertiesOnServerMessage(
                                        thisLorratecApplication.getUserIdentification(), properties, momoClient.getClientSession().getSite()));
                        // Only the first element of a non-empty answer is checked. An empty
                        // answer, or any other first element, counts as success and shows nothing.
                        if (!answer.isEmpty())
                        {
                            if (answer.first() instanceof ErrorMessage)
                            {
                                LorratecDialog.errorDialog(frame, Language.translate("Save user preferences"), 
                                                Language.translate("Fail to save user preferences"));
                                LOGGER.error("SaveUserPropertiesOnServer: server returned an error :" + ((ErrorMessage) answer.first()).getMessage());
                            }
                        }
                        // Reached after any answer, including an ErrorMessage, so an error
                        // reported by the server is never retried.
                        retry = false;
                    } 
                    catch (RemoteException e)
                    {
                        // On the first failure that is not a ServerException, the flag is set, the
                        // connection restarts and the loop runs again. A second failure, or a
                        // ServerException at any point, goes to the outer RemoteException handler
                        // and is only logged.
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
            // Runs after success and after every handled failure, because the final catch takes
            // any Throwable.
            dm.setControlerProgress(-1, 1);
    }
}

/*
 * Answers a request for note recipients by asking the shared ServerUserInstancesManager for the
 * recipients available to the calling session's user instance. Every call builds a fresh Message
 * that holds either that collection or an ErrorMessage, so the client always gets a reply.
 */
package lorratec.generic.userPreferences;

import java.sql.SQLException;
import java.util.Collection;

import lorratec.db.NoDBconnectionException;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.System_Out_Display;

public class GetNoteAvailableReceiverMessageHandler implements MessageHandler<GetNoteAvailableReceiverMessage> {
   private final ServerUserInstancesManager serverUserInstancesManager;
   
   public GetNoteAvailableReceiverMessageHandler(ServerUserInstancesManager serverUserInstancesManager) {
      this.serverUserInstancesManager = serverUserInstancesManager;
   }
   
   @Override
   public Message perform(GetNoteAvailableReceiverMessage msg, MomoRMIImpl momoRMIImpl) {
      Message answer = new Message();
      try {
         // The lookup is keyed on the user instance taken from the requesting session's connection
         // info, not on anything carried in the message.
         Collection<? extends UserInstance> users = serverUserInstancesManager.getAvailableMessageRecipients(momoRMIImpl.getConnectionInfo().getUserInstance());
         answer.put(users);
      } catch (SQLException | NoDBconnectionException e) {
         // SQL and missing-connection failures are recorded and turned into an ErrorMessage
         // payload instead of propagating to the caller.
         System_Out_Display.addSaveError(e);
         answer.put(new ErrorMessage("Not available"));
      }
      return answer;
   }
}

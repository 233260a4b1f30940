/*
 * Answers a report-doctors request with the doctor list from ServerUserInstancesManager, but only
 * when the reportDoctorsFromDb application property is enabled. The reply is always a new Message
 * holding either the list or an ErrorMessage saying "Not available".
 */
package lorratec.generic.userPreferences;

import java.sql.SQLException;

import lorratec.db.NoDBconnectionException;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.GetReportDoctorsMessage;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class GetReportDoctorsMessageHandler implements MessageHandler<GetReportDoctorsMessage>{
      private final ServerUserInstancesManager manager;
      
      public GetReportDoctorsMessageHandler(ServerUserInstancesManager serverUserInstancesManager){
         manager = serverUserInstancesManager;
      }
      
      @Override
      public Message perform(GetReportDoctorsMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
         // Delegates to the private helper, which handles every database failure itself and always
         // returns an answer.
         return getReportDoctors(msg);
      }
      
      private Message getReportDoctors(GetReportDoctorsMessage message) {
         Message answer=new Message();
         try {
            // The default of false means that a missing property disables the database lookup. In
            // that case the client gets the same "Not available" reply as it would after a
            // failure.
            if (thisLorratecApplication.getBooleanProperty("reportDoctorsFromDb",
                  false))
               answer.put(manager.getReportDoctors());
            else
               answer.put(new ErrorMessage("Not available"));
         } catch (SQLException e) {
            // SQLException and NoDBconnectionException lead to identical handling: the error is
            // recorded, then the error payload is returned.
            System_Out_Display.addSaveError(e);
            answer.put(new ErrorMessage("Not available"));
         } catch (NoDBconnectionException
               e) {
            System_Out_Display.addSaveError(e);
            answer.put(new ErrorMessage("Not available"));
         }
         return answer;
      }
}

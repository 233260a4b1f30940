/*
 * Resolves the elId for a series UID, first through MeasureService and, when that result is empty
 * and isFromTmr is true, by asking each retrieve-measures remote server in turn. Each remote
 * request is a new message built with false as its second argument. The first non-null answer that
 * is not an ErrorMessage wins. Errors are only logged, so the answer holds the elId string, empty
 * when no server supplied one.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.measure.message.GetElIdFromSerieUIDMessage;
import lorratec.measure.tms.service.MeasureService;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class GetElIdFromSerieUIDMessageHandler implements MessageHandler<GetElIdFromSerieUIDMessage>{
    /** A logger. */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
	
	public Message perform(GetElIdFromSerieUIDMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException,
	NoDBconnectionException{
		String serieUID = msg.getSerieUID();
        Message answer = new Message();
		String elId = "" ;
		
		try{

			MeasureService measureService = MeasureService.getInstance();
	        elId = measureService.getElIdFromSerieUID(serieUID, momoRMIImpl);
	        
	        if (msg.isFromTmr() && elId.isEmpty()) {
				Vector<RemoteServer> servers = RemoteServersList.getInstance().getRetrieveMeasuresRemoteServers();
				for(RemoteServer remoteServer : servers){
					try{
			            momo m = momoRMIImpl.getRemoteServerMomo(remoteServer.getLorratecName());
			            Message answerRemote = 
			            		m.sendMessage(new GetElIdFromSerieUIDMessage(msg.getSerieUID(), false));
						// A null first element or a per-server exception moves on to the next
						// server with elId unchanged.
						if (answerRemote.first() != null){
							if (answerRemote.first() instanceof ErrorMessage){
								ErrorMessage error = (ErrorMessage) answerRemote.first();
								LOGGER.error(error.getMessage());
								continue;
							} else {
								elId = (String) answerRemote.first();
								break;
							}
						}
		            } catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
		            }
				}
			}
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}
		finally {
			// Placed in finally so the answer gets exactly one element even when the local lookup
			// throws.
			answer.put(elId);
		}
		return answer;
	}
}

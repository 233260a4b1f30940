/*
 * Looks up a hospital id for a patient given by name and birthdate. The local SQL store is
 * searched with a null first identifier, and a match yields the first patient's primary identifier
 * value. When no patient matches and isFromTmr is true, each retrieve-measures remote server is
 * asked in turn, and the first non-null, non-error answer is used. Errors are only logged, and the
 * answer holds one element: the hospital id or null.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.measure.message.GetHospitalIdFromNameAndBirthdateMessage;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class GetHospitalIdFromNameAndBirthdateMessageHandler implements MessageHandler<GetHospitalIdFromNameAndBirthdateMessage>{

	/** A logger. */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
	
	public Message perform(GetHospitalIdFromNameAndBirthdateMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException,
	NoDBconnectionException{
		String patientName = msg.getPatientName();
		Calendar patientBirthdate = msg.getPatientBirthdate();
		String hospitalId = null;
        Message answer = new Message();
		
		try{
			
			List<Patient> patients = ((LorratecSQL)momoRMIImpl.getLorratecSQL()).findPatientIFromIdentifiers(null, patientName, patientBirthdate);
	        if (msg.isFromTmr() && (patients == null || patients.isEmpty())) {
				Vector<RemoteServer> servers = RemoteServersList.getInstance().getRetrieveMeasuresRemoteServers();
				for(RemoteServer remoteServer : servers){
					try{
			            momo m = momoRMIImpl.getRemoteServerMomo(remoteServer.getLorratecName());
			            // The forwarded request repeats name and birthdate with false as its last
			            // argument.
			            Message answerRemote = 
			            		m.sendMessage(new GetHospitalIdFromNameAndBirthdateMessage(
			            				msg.getPatientName(),
			            				msg.getPatientBirthdate(),
			            				false));
						if (answerRemote.first() != null){
							if (answerRemote.first() instanceof ErrorMessage){
								ErrorMessage error = (ErrorMessage) answerRemote.first();
								LOGGER.error(error.getMessage());
								continue;
							} else {
								hospitalId = (String) answerRemote.first();
								break;
							}
						}
		            } catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
		            }
				}
			} else {
				// With several matches, the first in the list order returned by the store is
				// chosen.
				Patient patient = patients.get(0);
				hospitalId = patient.getPrimaryIdentifierValue();
			}
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}
		finally {
			// In finally so exactly one element is put even after an exception, left null when no
			// lookup succeeded.
			answer.put(hospitalId);
		}
		return answer;
	}
}

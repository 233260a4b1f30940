/*
 * Returns, as JSON, the semantic document that contains a given annotation. The message JSON is
 * parsed into an AnnotationResource, and the document registry is queried by that annotation's
 * URI. The document found is then fetched from the repository under a session id built from the
 * connection info. The answer holds one element: the document JSON, null when the registry finds
 * no document, or an ErrorMessage for any exception.
 */
package lorratec.measure.tms.messagehandlers;

import com.lorratec.annotation.registry.DocumentRegistryApi;
import com.lorratec.annotation.repository.DocumentRepositoryApi;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.resources.AnnotationResource;
import com.lorratec.model.core.resources.DocumentResource;
import com.lorratec.rsql.AnnotationRegistryQueryBuilder;
import com.lorratec.rsql.dictionary.QueryField;

import java.net.URI;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.measure.message.GetDocumentJsonMessage;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class GetDocumentJsonMessageHandler implements MessageHandler<GetDocumentJsonMessage>{
	
	/** A logger. */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);	
    
	public Message perform(GetDocumentJsonMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException,
	NoDBconnectionException{
		
		Message answer = new Message();
        String result = null;
      
       	try{
    		AnnotationResource annotation = JsonUtil.fromJson(msg.getJson(), AnnotationResource.class);
    		URI documentURI = DocumentRegistryApi.getInstance().getDocument(
    				AnnotationRegistryQueryBuilder.build(QueryField.ANNOTATION_URI, String.valueOf(annotation.getAnnotation().getUri())));
    		if(documentURI == null) {
    			answer.put(null);
    		} else {
            	// The session id is clientEntity-login, or clientEntity-keyName when no user
            	// instance is set; for client entity A and login B it is A-B. It stays null
            	// without an RMI object or connection info.
            	String sessionId = null;
            	if (momoRMIImpl != null && momoRMIImpl.getConnectionInfo() != null) {
                    sessionId = 
                    		momoRMIImpl.getConnectionInfo().getClientEntity() +
                    		"-" +
                    		(momoRMIImpl.getConnectionInfo().getUserInstance() != null ?
                    				momoRMIImpl.getConnectionInfo().getUserInstance().getLogin() :
                    				momoRMIImpl.getConnectionInfo().getKeyName());
            	}
                // A resource of another type throws ClassCastException, which the catch turns into
                // an ErrorMessage.
                DocumentResource documentResource = (DocumentResource)
                		DocumentRepositoryApi.getInstance().getResource(documentURI.toString(), sessionId);
        		result = JsonUtil.toJson(documentResource.getSemanticDocument());
            	answer.put(result);
    		}
    	}catch(Exception e){
          	LOGGER.error(e.getMessage(), e);
          	answer.put(new ErrorMessage(e.getMessage()));
		}
		return answer;
	}

}

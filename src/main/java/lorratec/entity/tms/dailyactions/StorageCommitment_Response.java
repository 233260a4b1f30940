package lorratec.entity.tms.dailyactions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class StorageCommitment_Response implements Serializable {
    private static final long serialVersionUID = 7956699234560447430L;

    private StorageCommitment_ResponseType type = StorageCommitment_ResponseType.SIMPLE_MESSAGE;
    private String message = "";
    private List<String> valuesList = new ArrayList<>();
    
    public StorageCommitment_Response() {
    }
    
    public StorageCommitment_Response(StorageCommitment_ResponseType type, String message) {
        this.type = type;
        this.message = message;
    }
    
    public StorageCommitment_ResponseType getType() {
        return type;
    }

    public void setType(StorageCommitment_ResponseType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public List<String> getValuesList() {
        return valuesList;
    }

    public void setValuesList(List<String> valuesList) {
        this.valuesList = valuesList;
    }
    
    public void addValue(String value) {
        valuesList.add(value);
    }
        
    public String retrieveDetailedMessage() {            
        String detailedMessage = (message == null || message.isEmpty()) ? "" : message;
        if (valuesList != null && ! valuesList.isEmpty()) {
            if (detailedMessage.isEmpty()) {
                detailedMessage = "Response values";
            }
            detailedMessage += ": " + valuesList.stream().collect(Collectors.joining(", "));
        }

        return detailedMessage;
    }

    
    @Override
    public String toString() {
        String detailedMessage = retrieveDetailedMessage();
        
        if (detailedMessage != null && ! detailedMessage.isEmpty()) {
            return detailedMessage;
        } else {
            return "StorageCommitment_Response{" + "type=" + type + ", message='" + message + "', valuesList=" + valuesList + '}';
        }
    }
}

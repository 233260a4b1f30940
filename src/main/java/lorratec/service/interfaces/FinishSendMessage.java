/*
 * Signals the end of a send, with its fields stored by position in the Message data: 0
 * optimizeWithTms, 1 isNewDocument, 2 EL id, 3 recipients, 4 isViaCommunity, 5 transfer key, 6
 * forward hop sender. Each getter checks size() before reading its index and otherwise returns a
 * default. This lets shorter messages made by the three-argument constructor still be read.
 * setTransferKey pads any missing slots so that the key lands at index 5 and the hop sender at
 * index 6.
 */
package lorratec.service.interfaces;

import java.util.ArrayList;
import java.util.List;

import lorratec.net.Message;

public class FinishSendMessage extends Message {

    static final long serialVersionUID = 123456L;
    /**
     * Also kept as a field, so getForwardHopSender can still answer when index 6 was never
     * written.
     */
    private String forwardHopSender = "";

    public FinishSendMessage(String ident, boolean optimizeWithTms, boolean isNewDocument) {
        super(ident);
        put(optimizeWithTms);
        put(isNewDocument);
    }

    public FinishSendMessage(String ident, boolean optimizeWithTms, boolean isNewDocument, String elID, List<String> recipients,
            boolean isViaCommunity, String forwardHopSender) {
        this(ident, optimizeWithTms, isNewDocument);
        put(elID);
        put(recipients);
        put(isViaCommunity);
        this.forwardHopSender = forwardHopSender;
    }

    public boolean getOptimizeWithTms() {
        if (size() >= 1) {
            return (Boolean) get(0);
        } else {
            return false;
        }
    }

    public boolean getIsNewDocument() {
        if (size() >= 2) {
            return (Boolean) get(1);
        } else {
            return false;
        }
    }

    public String getElID() {
        if (size() >= 3) {
            // String.valueOf turns a null stored at this index into the text "null".
            return String.valueOf(get(2));
        } else {
            return "";
        }
    }

    public List<String> getRecipients() {
        if (size() >= 4) {
            return (List<String>) get(3);
        } else {
            return new ArrayList<>();
        }
    }

    public boolean isViaCommunity() {
        if (size() >= 5) {
            return (Boolean) get(4);
        } else {
            return false;
        }
    }

    public String getForwardHopSender() {
        // Index 6 is only filled by setTransferKey.
        if (size() >= 7) {
            return (String) get(6);
        } else {
            return forwardHopSender;
        }
    }

    /**
     * @param key the transferKey to set
     */
    public void setTransferKey(String key) {
        // Padding example: after the three-argument constructor size is 2, so "", an empty list
        // and false are added, then the key goes to 5 and forwardHopSender to 6; after the
        // seven-argument constructor size is 5 and no padding happens.
        if (size() < 3) {
            put("");
        }
        if (size() < 4) {
            put(new ArrayList<>());
        }
        if (size() < 5) {
            put(false);
        }
        put(key);
        put(forwardHopSender);
    }

    /**
     * @return the transferKey
     */
    public String getTransferKey() {
        // Null means no transfer key was set.
        if (size() >= 6) {
            return (String) get(5);
        } else {
            return null;
        }
    }
}

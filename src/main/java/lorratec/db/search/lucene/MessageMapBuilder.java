package lorratec.db.search.lucene;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.AbstractLorratecSQL;
import lorratec.util.StringUtilities;

/**
 * Maps each elI to a list of encoded message strings; one string per message, with one read marker
 * and one archive marker per recipient row.
 */
class MessageMapBuilder extends MapBuilder<Integer, List<String>> {
    MessageMapBuilder(AbstractLorratecSQL sqlEngine) {
        super(sqlEngine);
        this.setLimitSize(1000000);
    }

    @Override
    protected void buildQuery(Collection<Integer> listOfElIs, List<Integer> minMax) throws IndexBuilder.IndexException {
        this.query.append("SELECT ").append(TMField.EL_I)
                .append(TMField.MESSAGES).append("FROM ")
                .append("\tMMel,")
                .append("\tjoinmessageel,")
                .append("\tmm_message,")
                .append("\tmm_messagerecipient")
                .append("WHERE")
                .append("\tMMel.elI= joinmessageel.elI AND")
                .append("\tjoinmessageel.messageI=mm_message.messageI AND")
                .append("\tmm_message.messageI=mm_messagerecipient.messageI AND")
                .append("  mm_message.dateDeleted='0000-00-00 00:00:00'");//Not Deleted

        if (minMax != null) {
            this.query.append("AND mmel.elI BETWEEN $0 AND $1 ");
        }

        if (listOfElIs != null && !listOfElIs.isEmpty()) {
            this.query.append("AND mmel.elI in (" + StringUtils.join(listOfElIs, ",") + ")");
        }

        this.query.append(" ORDER BY MMel.elI, mm_message.messageI;");
    }

    @Override
    protected void fillMap(ResultSet rs) throws SQLException {
        TMField def = TMField.MESSAGES;

        // Relies on rows being sorted by elI and on all recipient rows of one message being
        // adjacent; otherwise a message is split or attached to the wrong elI.
        Integer oldElI = null;
        String oldMessageUId = null;
        String message = "";
        List<String> messages = new ArrayList<>();

        while (rs.next()) {

            //get value from the result
            Integer newElI = rs.getInt(TMField.EL_I.getDbName());
            String newMessageUId = rs.getString(TMField.MESSAGES.getDbName(0));
            String content = rs.getString(def.getDbName(1));
            String closedStatus = rs.getString(def.getDbName(2));
            // Dashes are removed from uids so the encoded markers hold one unbroken token.
            String recipientUId = StringUtilities.replace(rs.getString(def.getDbName(3)), "-", "");//uid without dashes
            String readStatus = rs.getString(def.getDbName(4));
            String archivedStatus = rs.getString(def.getDbName(5));
            String messageCreatorUid = StringUtilities.replace(rs.getString(def.getDbName(6)), "-", "");//uid without dashes

            //If new message
            if (!newMessageUId.equals(oldMessageUId) || !newElI.equals(oldElI)) {
                //Insert message into messages list if it's not empty
                if (!message.isEmpty()) {
                    messages.add(message);
                }

                /*
                MESSAGES - POST CONTENT -> contenu du message
                MESSAGES - CLOSED STATUS -> statut de clôture
                MESSAGES - CREATOR -> utilisateur qui a écrit le message
                 */
                message = content + " ||C" + closedStatus + "|| ||U" + messageCreatorUid + "||";
            }

            /*
                MESSAGES - READ USERS -> statut de lecture par destinataire
                MESSAGES - ARCHIVED USERS -> statut d'archivage par destinataire
                 */
            message += " ||R" + readStatus + "|" + recipientUId + "|| ||A" + archivedStatus + "|" + recipientUId + "||";

            //If new exam
            if (!newElI.equals(oldElI) && oldElI != null) {
                //Fill map with messages list linked to old elI
                List<String> oldMessages = this.map.get(oldElI);
                // An elI met again in a later chunk keeps its earlier messages; the new ones are
                // placed in front of them.
                if (oldMessages == null) {
                    this.map.put(oldElI, messages);
                } else {
                    messages.addAll(oldMessages);
                    this.map.put(oldElI, messages);
                }

                //reset list of messages
                messages = new ArrayList<>();
            }

            //Set new elI & message uid
            oldElI = newElI;
            oldMessageUId = newMessageUId;
        }

        //Insert message into messages list
        messages.add(message);

        //Fill map with messages list linked to old elI
        List<String> oldMessages = this.map.get(oldElI);
        if (oldMessages == null) {
            this.map.put(oldElI, messages);
        } else {
            messages.addAll(oldMessages);
            this.map.put(oldElI, messages);
        }
    }
}

package lorratec.db.search.lucene;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.AbstractLorratecSQL;

/**
 * Maps each elI to a list of encoded note strings, one per note.
 */
class NoteMapBuilder extends MapBuilder<Integer, List<String>> {
    NoteMapBuilder(AbstractLorratecSQL sqlEngine) {
        super(sqlEngine);
        this.setLimitSize(1000000);
    }

    @Override
    protected void buildQuery(Collection<Integer> listOfElIs, List<Integer> minMax) throws IndexBuilder.IndexException {
        this.query.append("SELECT ").append(TMField.EL_I)
                .append(TMField.NOTES).append("FROM ")
                .append("\tMMel,")
                .append("\tjoinnoteel,")
                .append("\tmm_note ")
                .append("WHERE")
                .append("\tMMel.elI= joinnoteel.elI AND")
                .append("\tjoinnoteel.noteI=mm_note.noteI AND")
                .append("  mm_note.dateDeleted='0000-00-00 00:00:00'");//Not Deleted

        if (minMax != null) {
            this.query.append("AND mmel.elI BETWEEN $0 AND $1 ");
        }

        if (listOfElIs != null && !listOfElIs.isEmpty()) {
            this.query.append("AND mmel.elI in (" + StringUtils.join(listOfElIs, ",") + ")");
        }

        this.query.append(" ORDER BY MMel.elI;");
    }

    @Override
    protected void fillMap(ResultSet rs) throws SQLException {
        TMField def = TMField.NOTES;

        // Rows must come sorted by elI with the rows of one note adjacent; the names "message" and
        // "messages" here hold notes.
        Integer oldElI = null;
        String oldNoteUId = null;
        String message = "";
        List<String> messages = new ArrayList<>();

        while (rs.next()) {

            //get value from the result
            Integer newElI = rs.getInt(TMField.EL_I.getDbName());
            String newNoteUId = rs.getString(TMField.NOTES.getDbName(0));
            String content = rs.getString(def.getDbName(1));
            // Unlike the message builder, this uid is stored with its dashes kept.
            String noteCreatorUid = rs.getString(def.getDbName(2));

            //If new note
            if (!newNoteUId.equals(oldNoteUId) || !newElI.equals(oldElI)) {
                //Insert message into messages list if it's not empty
                if (!message.isEmpty()) {
                    messages.add(message);
                }

                /*
                Study - Notes - POST CONTENT -> contenu de la note

                Étude - Notes -  POST UCA -> utilisateur qui a créé la note
                 */
                message = content + " ||U" + noteCreatorUid + "||";
            }

            //If new exam
            if (!newElI.equals(oldElI) && oldElI != null) {
                //Fill map with messages list linked to old elI
                List<String> oldMessages = this.map.get(oldElI);
                // Notes collected for an elI in an earlier chunk go after the ones from this
                // chunk.
                if (oldMessages == null) {
                    this.map.put(oldElI, messages);
                } else {
                    messages.addAll(oldMessages);
                    this.map.put(oldElI, messages);
                }

                //reset list of messages
                messages = new ArrayList<>();
            }

            //Set new elI & note uid
            oldElI = newElI;
            oldNoteUId = newNoteUId;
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

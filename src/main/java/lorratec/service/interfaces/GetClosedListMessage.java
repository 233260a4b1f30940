package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * Get the list of possible values for a given field of a TM table.
 *
 */
public class GetClosedListMessage extends Message {

    private static final long serialVersionUID = -3394243566438932019L;

    /**
     * Carried as fields rather than in the message's element list, unlike most of these messages.
     */
    private String dbTable;
    private String dbField;

    public GetClosedListMessage(String ident, String dbTable, String dbField) {
        super(ident);
        this.dbTable = dbTable;
        this.dbField = dbField;
    }

    public String getDbTable() {
        return dbTable;
    }

    public String getDbField() {
        return dbField;
    }

}

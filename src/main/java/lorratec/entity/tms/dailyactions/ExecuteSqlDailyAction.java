package lorratec.entity.tms.dailyactions;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.LorratecSQL;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;

/**
 * Lorratec Instance - ExecuteSqlDailyAction.
 * 
 * Daily action which run SQL statements.
 * 
 *
 */
public class ExecuteSqlDailyAction extends DailyAction {

	/** The sql's to update. */
	private List<String> sqls;

    /**
     * Instantiates a new execute sql daily action.
     *
     * @param xml the xml
     * @throws XMLParsingException the xML parsing exception
     */
    public ExecuteSqlDailyAction(XmlUtilities xml) throws XMLParsingException {
        super(xml);

        try {
            //Initialise variables
            Node actionNode = findActionNode (xml);

            // At least one sql element is required; the statements are kept in document order.
            Vector<Node> childNodes = xml.GetChildNodesByTagName((Element)actionNode,"sql");

            if (childNodes.isEmpty()){
                throw new XMLParsingException(xml.getFile(),"At least one <sql> must be defined in the action");
            }
            
            sqls = new ArrayList<String>();
            retrievingSQL (xml,childNodes);
        } catch (XMLParsingException e) {
            //Throw an illegal argument exception back to the constructor
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Retrieve the SQLs
     * 
     * @param xml the xml
     * @param childNodes the nodes <sql></sql>
     * @throws XMLParsingException if an sql cannot be read
     * 
     */
    private void retrievingSQL (XmlUtilities xml, Vector<Node> childNodes) throws XMLParsingException{
		for (Node childNode : childNodes) {
			String sql = xml.getElementCData((Element) childNode);
			sqls.add(sql);
		}
    }
    
    /**
     * Executing an SQL
     * 
     * @return boolean
     */
    private boolean executeSql() {
    	try {
        	// Statements run in order and stop at the first exception; earlier updates are not
        	// rolled back here, and the failure is logged and returns false.
        	for (String sql: sqls) {
        		LorratecSQL.executeUpdate(DailyActionManager.getLorratecSQL(), sql);
        	}
			return true;
		} catch (Exception e) {
			System_Out_Display.addSaveError(e.getMessage());
		}
		return false;
    }
    
    @Override
    protected boolean perform() throws Exception {
        return executeSql();
    }
}

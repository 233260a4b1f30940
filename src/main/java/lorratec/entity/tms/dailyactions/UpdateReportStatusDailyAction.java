package lorratec.entity.tms.dailyactions;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.entity.tms.RemoteServersList;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.om.routingDm.routingDm;
import lorratec.patientModifications.AbstractPatientModificationsReader;
import lorratec.patientModifications.PM_ObjectURL;
import lorratec.util.XmlUtilities;

public class UpdateReportStatusDailyAction extends DailyAction
{
        
    public UpdateReportStatusDailyAction(XmlUtilities xml)
        throws XmlUtilities.XMLParsingException
    {
        super(xml);
        
        try {
            Node actionNode = findActionNode(xml);
            if(actionNode != null) {
                loadDirectoryReader(xml, (Element) actionNode);
            }
        }
        catch(XmlUtilities.XMLParsingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
    
    private AbstractPatientModificationsReader myReader = null;
    private void loadDirectoryReader(XmlUtilities xml, Element node)
    {
        try {
            Vector childNodes = xml.GetChildNodesByTagName(node, "class_reader");
            if(childNodes.size() != 1)
                throw new XmlUtilities.XMLParsingException(xml.getFile(), "directory_reader: One <class_reader> must be defined");

            String className = xml.getElementCData((Element) childNodes.firstElement());
            myReader = (AbstractPatientModificationsReader)Class.forName(className).newInstance();
            myReader.initialise(xml,node);            
        }
        catch(XmlUtilities.XMLParsingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        catch(Throwable t) {
            throw new IllegalArgumentException(t.toString());
        }
    }

    @Override
    protected boolean perform() throws Exception
    {
        Vector<PM_ObjectURL> action = myReader.checkNewInfo();

        // L'update local est d'abord effectué
        for(int i = 0; i < action.size(); i++) {
            routingDm.getDefaultRoutingDm().updateReportStatusLocally(
                        (UpdateReportStatusInfo)action.elementAt(i), false);
        }
        
        // Propagation vers les autres serveurs gérant le même DataModel
        List <String> receivers = RemoteServersList.getInstance().getRemotePatientModifServersAddresses();
        
        for(int i = 0; i < action.size(); i++) {
            routingDm.getDefaultRoutingDm().updateReportStatusRemotely(
                      (UpdateReportStatusInfo) action.elementAt(i), receivers);
        }
        
        return true;
    }
}

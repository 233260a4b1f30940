/*
 * Reads patient modifications through a reader class named in the action XML and applies them
 * locally and on the remote patient-modification servers. The constructor accepts at most one
 * directory_reader element. loadDirectoryReader builds the class named in that element's single
 * class_reader by reflection, then lets the instance read its own settings from the same element.
 * perform takes new items from the reader, marks them AUTOMATIC and passes them to applyNewPMOs,
 * which is public and static so other callers can use it too.
 */
package lorratec.entity.tms.dailyactions;

import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.entity.tms.RemoteServersList;
import lorratec.om.routingDm.routingDm;
import lorratec.patientModifications.AbstractPatientModificationsReader;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.XmlUtilities;

public class PatientModificationsDailyAction extends DailyAction
{
	AbstractPatientModificationsReader myReader=null;
	
	public PatientModificationsDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException
	{
		super(xml);
		
		try
		{
			// At most one directory_reader is accepted; with none, myReader stays null and
			// getTableModel and perform skip it.
			Node actionNode=findActionNode(xml);
			Vector childNodes=xml.GetChildNodesByTagName((Element)actionNode,"directory_reader");
			
			if (childNodes.size()>1) 
				throw new XmlUtilities.XMLParsingException(xml.getFile(),"Max one <directory_reader> must be defined in the action"); // TODO: en fait il faudrait pouvoir vérifier plusieurs readers avec une <list> de ceux-ci
			if (childNodes.size()==1) loadDirectoryReader(xml,(Element)childNodes.firstElement());
		}
		catch (XmlUtilities.XMLParsingException e)
		{
			// Parsing errors leave the constructor as an unchecked IllegalArgumentException that
			// carries only the message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	private void loadDirectoryReader(XmlUtilities xml,Element node)
	{
		try
		{
			
			Vector childNodes=xml.GetChildNodesByTagName(node,"class_reader");
			// Zero or several class_reader children are both rejected.
			if (childNodes.size()!=1) throw new XmlUtilities.XMLParsingException(xml.getFile(),"directory_reader: One <class_reader> must be defined"); 
			String className=xml.getElementCData((Element)childNodes.firstElement());
			// The named class needs an accessible no-argument constructor and must extend
			// AbstractPatientModificationsReader, or this line throws; that failure is rethrown
			// below.
			myReader=(AbstractPatientModificationsReader)Class.forName(className).newInstance();
			myReader.initialise(xml,node); // l'object lit dans le node l'information qui le concerne.
		}
		catch (XmlUtilities.XMLParsingException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
		catch (Throwable t)
		{
			// Reflection failures, such as ClassNotFoundException or ClassCastException, are
			// reported through their toString text.
			throw new IllegalArgumentException(t.toString());
		}
	}
	
	public TableModel getTableModel()
	{
		DefaultTableModel model=(DefaultTableModel)super.getTableModel();
		// The reader adds its own rows after the rows from the base table model.
		if (myReader!=null) myReader.fillTableModel(model);
		return model;
	}
	
	
	protected boolean perform() throws Exception
	{
		if (myReader==null) return true;
		Vector newPMO=myReader.checkNewInfo();
		// A null vector from the reader means the check failed, so the action reports failure; an
		// empty vector means nothing new and counts as success.
		if (newPMO==null) return false;
		if (newPMO.isEmpty()) return true;
		for (int i=0;i<newPMO.size();i++)
			((PatientModifObject)newPMO.elementAt(i)).setSource(PatientModifObject.Source.AUTOMATIC);
		applyNewPMOs(newPMO);
		return true;
	}
	 
	public static void applyNewPMOs(List<PatientModifObject> newPMOs) 
	{
		// Every object is marked as originator and applied locally before any remote send starts,
		// and the receiver list is fetched only once.
		for (int i=0;i<newPMOs.size();i++)
		{
			newPMOs.get(i).setEventOriginator(true); // new objects must be transmitted, of course.  
			routingDm.getDefaultRoutingDm().usePatientModifLocally(newPMOs.get(i));
		}
		Vector receivers=RemoteServersList.getInstance().getRemotePatientModifServersAddresses();
		
		for (int i=0;i<newPMOs.size();i++)
			routingDm.getDefaultRoutingDm().usePatientModifRemotely(new PatientModifObject(newPMOs.get(i)),receivers);
	}
}

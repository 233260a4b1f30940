/*
 * Polls a configured reader for storage-commitment status updates and applies each one. The
 * constructor accepts at most one <sc_directory_reader>, whose <class_reader> names a reader class
 * that is built by reflection and initialised with that XML node. perform hands each
 * UpdateElementStatusInfo to the Scheduler, logs it and deletes it. Configuration errors surface
 * as IllegalArgumentException.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Calendar;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.util_2;
import lorratec.entity.tmp.Scheduler;
import lorratec.om.routingDm.UpdateElementStatusInfo;
import lorratec.patientModifications.AbstractPatientModificationsReader;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class StorageCommitmentListenerDailyAction extends DailyAction {

	private static final Logger STORAGE_COMMITMENTS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_STORAGE_COMMITMENTS);
	
	/**
	 * Stays null when no <sc_directory_reader> is configured; getTableModel and perform then
	 * skip it.
	 */
	AbstractPatientModificationsReader myReader =null;

	public StorageCommitmentListenerDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
		super(xml);
		try {
			Node actionNode = findActionNode(xml);
			Vector childNodes = xml.GetChildNodesByTagName((Element) actionNode, "sc_directory_reader");
			// More than one reader is an error, and none leaves myReader null so the action does
			// nothing.
			if (childNodes.size() > 1)
				throw new XmlUtilities.XMLParsingException(xml.getFile(), "Max one <sc_directory_reader> must be defined in the action");
			if (childNodes.size() == 1) {
				loadDirectoryReader(xml, (Element) childNodes.firstElement());
			}
		} catch (XmlUtilities.XMLParsingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	private void loadDirectoryReader(XmlUtilities xml, Element node)
	{
		try{
		Vector childNodes = xml.GetChildNodesByTagName(node, "class_reader");
		if(childNodes.size()!=1)
			throw new XmlUtilities.XMLParsingException(xml.getFile(),"directory_reader: One <class_reader> must be defined");
		String className=xml.getElementCData((Element) childNodes.firstElement());
		// The named class needs a no-argument constructor and must extend
		// AbstractPatientModificationsReader; a ClassCastException or reflection failure is caught
		// below and rethrown as IllegalArgumentException.
		myReader=(AbstractPatientModificationsReader)Class.forName(className).newInstance();
		myReader.initialise(xml, node);
		}
		catch(XmlUtilities.XMLParsingException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
		catch(Throwable t)
		{
			throw new IllegalArgumentException(t.toString());
		}
		
	}

	@Override
	public TableModel getTableModel() {
		// The cast assumes the superclass returns a DefaultTableModel, to which the reader then
		// adds its own rows.
		DefaultTableModel model = (DefaultTableModel) super.getTableModel();
		if (myReader != null)
			myReader.fillTableModel(model);
		return model;
	}

	@Override
	protected boolean perform() throws Exception {
		System_Out_Display.addSaveMsg("StorageCommitmentListenerDailyAction.perform");
		if (myReader == null)
			return true;
		Vector newSC=myReader.checkNewInfo();
		// A null result from the reader reports the run as failed, while an empty one is a
		// successful run with nothing to do.
		if(newSC==null)
			return false;
		if(newSC.isEmpty())
			return true;
		for(int i=0;i<newSC.size();i++){
			UpdateElementStatusInfo info=(UpdateElementStatusInfo)newSC.elementAt(i);
			// Each entry is deleted only after it has been applied, so if the Scheduler throws,
			// that entry and the ones after it stay in place and the exception leaves perform.
			Scheduler.notifyNewMediumStatus(info,true);
			STORAGE_COMMITMENTS_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) +
				" Status set to " + info.getUpdate() + " for seriesIUID=" + info.getSeriesIUID());
			info.delete();
		}
		return true;
	}
}

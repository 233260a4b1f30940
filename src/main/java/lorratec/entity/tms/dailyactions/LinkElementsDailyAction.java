/*
 * Runs queued LinkElementsReceiverVector jobs on each scheduled pass. addReceiverVector puts a job
 * into the queue of the first LinkElementsDailyAction in the tms daily actions list, or deletes
 * the job when no such action exists. perform runs every queued job locally against the shared
 * LorratecSQL and drops each one that succeeds.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;

import lorratec.entity.tms.tms;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.routingDm.LinkElementsReceiverVector;
import lorratec.util.XmlUtilities;

public class LinkElementsDailyAction extends DailyAction {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Being a set, the queue keeps one entry when the same receivers object is added twice; each
	 * job stays queued until a run reports success.
	 */
	private Collection<LinkElementsReceiverVector> queue = new HashSet<LinkElementsReceiverVector>();

	/**
	 * Instantiates a new link elements daily action.
	 *
	 * @param xml node
	 * @throws XmlUtilities.XMLParsingException 
	 */
	public LinkElementsDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
		super(xml);
	}

	@Override
	protected boolean perform() throws Exception {
		try {
			for (Iterator<LinkElementsReceiverVector> iterator = this.queue.iterator(); iterator.hasNext();) {
				LinkElementsReceiverVector receivers = iterator.next();
				// A false result leaves the job queued for the next pass. An exception ends this
				// pass, keeps the remaining jobs and makes perform return false.
				boolean result = receivers.performLocally(DailyActionManager.getLorratecSQL(), null);
				if (result) {
					iterator.remove();
					receivers.delete();
				}
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("error while performing", e);
			return false;
		}		
	}
	
	/**
	 * allow scheduler to add receivers vector to execute in queue.
	 * If no action available, do nothing but delete the container.
	 *
	 * @param receivers the receivers
	 */
	public static void addReceiverVector(LinkElementsReceiverVector receivers) {
		if (thisLorratecApplication.getReferenceEntity() instanceof tms) {
			DailyActionsList actionsList = ((tms) thisLorratecApplication.getReferenceEntity()).getDailyActionsManager().getActionsList();
			for (int i=0; i<actionsList.size(); i++) {
				DailyAction action = actionsList.elementAt(i);
				if (action instanceof LinkElementsDailyAction) {
					((LinkElementsDailyAction)action).queue.add(receivers);
					return;
				}
			}
		}
		receivers.delete();
	}
}

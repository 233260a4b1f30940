/*
 * Delivers queued e-mail jobs for addresses that start with "mail:" in any letter case.
 * executeReceiverVector runs sendMail on a SendMailReceiverVector, and the popup adds priority and
 * delete actions for the selected rows.
 */
package lorratec.om.routingDm.mail;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import lorratec.momo.momo;
import lorratec.om.routingDm.AbstractDestinationManager;
import lorratec.om.routingDm.AbstractReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.util.System_Out_Display;

public class SendMailDestinationManager extends AbstractDestinationManager {
	public static final String ADDRESS_PREFIX = "mail:";
	
	public SendMailDestinationManager(routingDm routingdm,String address) {
		// The label passed to super carries the address.
		super(routingdm,address,"RoutingDm eMail : "+address);
		start();
	}
	
	protected boolean executeReceiverVector(AbstractReceiverVector recv,String addressToDeliver) throws momo.momoException {
		if (recv instanceof SendMailReceiverVector) {
			try {
				((SendMailReceiverVector)recv).sendMail();
				// sendMail signals failure only by throwing, so reaching here means the send was
				// reported successful.
				return true;
			} catch (momo.momoNonRetryableException e) {
				System_Out_Display.addSaveError(e);
				// These two exceptions are logged and end as false; other momoException subtypes
				// propagate to the caller.
				return false;
			} catch (momo.momoNetworkException e) {
				System_Out_Display.addSaveError(e);
				return false;
			}
		} 
		return false;
	}
	
	public boolean isAddressHandled(String addressToCheck) {
		return addressToCheck.toLowerCase().startsWith(ADDRESS_PREFIX);
	}
	
	protected void addPopupMenuItems(JPopupMenu menu,TableModel model,int[] selectedRows) {
		super.addPopupMenuItems(menu,model,selectedRows);
		if (selectedRows.length > 0) {
			menu.addSeparator();
			menu.add(new JMenuItem(new HighPriorityReceiverVectorAction(model,selectedRows)));
			menu.add(new JMenuItem(new LowPriorityReceiverVectorAction(model,selectedRows)));
			menu.add(new JMenuItem(new DeleteReceiverVectorAction(model,selectedRows)));
		}
	}
}

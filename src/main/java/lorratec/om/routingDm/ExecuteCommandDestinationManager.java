/*
 * Destination manager for addresses starting with command:, which it delivers by running the
 * address text as a command on receivers that implement ExecuteCommandReceiverVector. Any other
 * receiver, or a command that fails, counts as not delivered. When rows are selected it adds
 * priority and delete actions to the popup menu.
 */
package lorratec.om.routingDm;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import lorratec.momo.momo;
import lorratec.util.System_Out_Display;

/**
 * Class used to call another application (not Lorratec) 
 */
public class ExecuteCommandDestinationManager extends AbstractDestinationManager {
	public final static String ADDRESS_PREFIX = "command:";
	
	public ExecuteCommandDestinationManager(routingDm routingDm, String address) {
		super(routingDm, address, "RoutingDm Execute : " + address);
		start();
	}

	@Override
	protected boolean executeReceiverVector(AbstractReceiverVector recv, String addressToDeliver) throws momo.momoException {
		if (recv instanceof ExecuteCommandReceiverVector) {
			try {
				((ExecuteCommandReceiverVector)recv).executeCommand(addressToDeliver.substring(ADDRESS_PREFIX.length()));
				return true;
			} catch (momo.momoNonRetryableException e) {
				System_Out_Display.addSaveError(e);
			} catch (momo.momoNetworkException e) {
				System_Out_Display.addSaveError(e);
			}			
		}
		return false;
	}

	@Override
	public boolean isAddressHandled(String addressToCheck) {
		// The match ignores case because the address is lowercased first.
		return addressToCheck.toLowerCase().startsWith(ADDRESS_PREFIX);
	}

    @Override
    protected void addPopupMenuItems(JPopupMenu popupMenu, TableModel docModel, int[] selRows) {
        super.addPopupMenuItems(popupMenu, docModel, selRows);

        if (selRows.length > 0) {
            popupMenu.addSeparator();
            popupMenu.add(new JMenuItem(new HighPriorityReceiverVectorAction(docModel, selRows)));
            popupMenu.add(new JMenuItem(new LowPriorityReceiverVectorAction(docModel, selRows)));
            popupMenu.add(new JMenuItem(new DeleteReceiverVectorAction(docModel, selRows)));
        }
    }

}

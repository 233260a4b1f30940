/*
 * Runs queued full-report export jobs for addresses that start with "exportfr:" in any letter
 * case. An ExportFullReportReceiverVector handed to executeReceiverVector is exported with a fresh
 * LorratecSQL, and the exporter's boolean is the result. The two caught momo exceptions are logged
 * and become false. The table popup gains priority and delete actions for the selected rows.
 */
package lorratec.om.routingDm.fullReport;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import lorratec.momo.momo;
import lorratec.om.routingDm.AbstractDestinationManager;
import lorratec.om.routingDm.AbstractReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.util.System_Out_Display;

public class ExportFullReportDestinationManager extends AbstractDestinationManager {
	public static final String ADDRESS_PREFIX = "exportfr:";
	
	public ExportFullReportDestinationManager(routingDm routingdm,String address) {
		super(routingdm,address,"RoutingDm Export Reports");
		// start() runs only after super has stored routingdm, the address and the label.
		start();
	}
	
	protected boolean executeReceiverVector(AbstractReceiverVector recv,String addressToDeliver) throws momo.momoException {
		if (recv instanceof ExportFullReportReceiverVector) {
			try {
				// Each delivery asks routingdm for a new LorratecSQL; the exporter's boolean
				// becomes the delivery result.
				return ((ExportFullReportReceiverVector)recv).export(routingdm.initNewLorratecSQL());
			} catch (momo.momoNonRetryableException e) {
				System_Out_Display.addSaveError(e);
				return false;
			} catch (momo.momoNetworkException e) {
				System_Out_Display.addSaveError(e);
				return false;
			}
		} 
		// Any other receiver vector type is reported as not delivered.
		return false;
	}
	
	public boolean isAddressHandled(String addressToCheck) {
		// Lowercasing first lets "EXPORTFR:x" match; a null address throws NullPointerException.
		return addressToCheck.toLowerCase().startsWith(ADDRESS_PREFIX);
	}
	
	protected void addPopupMenuItems(JPopupMenu menu,TableModel model,int[] selectedRows) {
		super.addPopupMenuItems(menu,model,selectedRows);
		// With no rows selected the menu keeps only what the superclass added.
		if (selectedRows.length > 0) {
			menu.addSeparator();
			menu.add(new JMenuItem(new HighPriorityReceiverVectorAction(model,selectedRows)));
			menu.add(new JMenuItem(new LowPriorityReceiverVectorAction(model,selectedRows)));
			menu.add(new JMenuItem(new DeleteReceiverVectorAction(model,selectedRows)));
		}
	}
		
}

/*
 * Creates, deletes or modifies a label on the server, then attaches the resulting label to any
 * given documents through the inherited add-and-remove logic. performLabelCommand first asks
 * dm.getMomo() to apply commandType to the label and reloads the client label list. Only on
 * success does it fill the inherited labelsToAdd with the returned label and delegate to the
 * superclass. The outcome is shown on the controller info line.
 */
package lorratec.om.label;

import java.rmi.RemoteException;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;
import lorratec.momo.momo;
import lorratec.util.Language;

public class LabelManagementCommand extends AddAndRemoveLabelCommand {

	/*========================================================================================================================
	 * Static members
	 */
	public enum LabelManagementCommandType {
		LABEL_CREATE,LABEL_DELETE,LABEL_MODIFY
	}

	/*========================================================================================================================
	 * Private members
	 */
	private List<DocMM> docs;
	LabelManagementCommandType commandType;
	private final Label label;

	/*========================================================================================================================
	 * Constructors
	 */
	public LabelManagementCommand(LabelManagementCommandType commandType,Label label,List docs) {
		super(true, label, docs);
		this.commandType=commandType;
		this.label=label;
		if(docs!=null){
			for(Object doc:docs){
				// Each element must be a DocMM, otherwise construction fails with
				// IllegalArgumentException; a null list is accepted and later skips attachment.
				if(!(doc instanceof DocMM))throw new IllegalArgumentException("docs");
			}
		}
		this.docs=docs;
	}

	@Override
	protected boolean performLabelCommand(DMManager dm) throws RemoteException, momo.momoInternalErrorException {
		Label newLabel=dm.getMomo().modifyLabel(commandType,label,true);
		// A null result from modifyLabel counts as failure, and nothing else is done.
		boolean success=newLabel!=null;
		if(success){
			// Update client label list
			ClientLabelManager.getInstance().retrieveLabelListFromServer(dm.getMomo());
			if(docs != null && !docs.isEmpty()){
				// The label returned by the server replaces whatever was queued, so the superclass
				// attaches exactly that label to docs.
				labelsToAdd.clear();
				labelsToAdd.add(newLabel);
				success =super.performLabelCommand(dm);
			}
		}
		return success;
	}
	
	/*========================================================================================================================
	 * Override Object
	 */
	public String toString() {
		return "DMManagerCommand:LabelModification";
	}

	/*========================================================================================================================
	 * Override DMManagerCommand
	 */
	protected void reportSuccess(DMManager dm) {
		dm.setControlerInfoLine(Language.translate("Label modified"), 1);
	}

	protected void reportFailure(DMManager dm) {
		dm.setControlerInfoLine(Language.translate("Failed to modify label"), 1);
	}
}

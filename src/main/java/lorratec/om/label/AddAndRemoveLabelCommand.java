package lorratec.om.label;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.momo.momo;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.util.Language;

/**
 * Adds and/or removes a number of labels to/from given DocMMs. Both the labelsToAdd and labelsToRemove lists may be
 * empty but at least one of them must contain Labels.
 */
public class AddAndRemoveLabelCommand extends LabelCommand {
    private List<DocMM> docs = new Vector<DocMM>();

    /**
     * The List of Labels to be added if this command is executed.
     */
    protected LabelList labelsToAdd = new LabelList();

    /**
     * The List of Labels to be removed if this command is executed.
     */
    protected LabelList labelsToRemove = new LabelList();

    private boolean isCommunityReconciliation = false;

    /**
     * Constructs the command for adding or removing one Label.
     */
    public AddAndRemoveLabelCommand(boolean isAdd, Label label, List docs) {
        if (isAdd) {
            labelsToAdd.add(label);
        } else {
            labelsToRemove.add(label);
        }
        setDocs(docs);
    }

    /**
     * Construct the command with possibly several Labels to be added and/or removed.
     */
    public AddAndRemoveLabelCommand(List<DocMM> docs, List<Label> toAdd, List<Label> toRemove) {
        setDocs(docs);
        if (toAdd != null) {
            labelsToAdd.addAll(toAdd);
        }
        if (toRemove != null) {
            labelsToRemove.addAll(toRemove);
        }
    }
    public AddAndRemoveLabelCommand(List<DocMM> docs, List<Label> toAdd, List<Label> toRemove, boolean isCommunityReconciliation) {
        setDocs(docs);
        if (toAdd != null) {
            labelsToAdd.addAll(toAdd);
        }
        if (toRemove != null) {
            labelsToRemove.addAll(toRemove);
        }
        this.isCommunityReconciliation = isCommunityReconciliation;
    }
    /**
     * For cases where a DocMM is to be added later.
     */
    public AddAndRemoveLabelCommand(List<Label> toAdd, List<Label> toRemove) {
        // Starts with an empty list that addDoc fills before execution.
        this(new Vector(), toAdd, toRemove);
    }

    /**
     * Rejects any element that is not a DocMM before storing; a null list is stored as is, so
     * addDoc and performLabelCommand would then fail.
     */
    private void setDocs(List docs) {
        if (docs != null) {
            for (Object doc : docs) {
                if (!(doc instanceof DocMM)) {
                    throw new IllegalArgumentException("docs");
                }
            }
        }
        // The caller's list is kept, not copied, so later changes to it change the command's
        // documents.
        this.docs = docs;
    }

    public void addDoc(DocMM doc) {
        docs.add(doc);
    }

    public LabelList getLabelsToAdd() {
        return labelsToAdd;
    }

    public LabelList getLabelsToRemove() {
        return labelsToRemove;
    }

    @Override
    protected boolean performLabelCommand(DMManager dm) throws RemoteException, momo.momoInternalErrorException {
        // The server call comes first; the cached element labels and listeners are only updated
        // when it reports success, so a failure leaves the client view unchanged.
        DmIdentificationList ids = new DmIdentificationList(docs);
        boolean success = dm.getMomo().addOrRemoveLabel(labelsToAdd, labelsToRemove, ids, true);
        if (success) {
            for (DocMM doc : docs) {
                // Labels are cached on the first element of each document only; every document is
                // assumed to have one.
                ElMM el = (ElMM) doc.getFirstElement();
                for (Label label : labelsToAdd) {
                    el.getLabels().add(label);
                }
                for (Label label : labelsToRemove) {
                    // Removal is applied after addition, so a label present in both lists ends up
                    // removed from the cache.
                    el.getLabels().remove(label);
                }
                ClientLabelManager.getInstance().notifyListeners(
                    new DocumentLabelListChangedEvent(doc, labelsToAdd, labelsToRemove));

            }
        }
        return success;
    }

    @Override
    protected void reportSuccess(DMManager dm) {

        // The message is chosen from labelsToAdd alone: a command that both adds and removes
        // reports as an addition.
        if(isCommunityReconciliation)   dm.setControlerInfoLine(labelsToAdd.isEmpty() ? 
        Language.translate("Label removed") : Language.translate("Reconciliation is processing"), 1);
        else    dm.setControlerInfoLine(labelsToAdd.isEmpty() ? 
        Language.translate("Label removed") : Language.translate("Label added"), 1);
       
    }

    @Override
    protected void reportFailure(DMManager dm) {
        dm.setControlerInfoLine(labelsToAdd.isEmpty() ? Language.translate("Failed to remove label")
            : Language.translate("Failed to add label"), 1);
    }

    @Override
    public String toString() {
        return "DMManagerCommand:AddOrRemoveLabel";
    }

}

/*
 * Forwards the selected network documents to the one recipient held in userParam by queuing a
 * forward command on the browser's document manager. actionPerformed first resets each document's
 * pending-recipient list to just that recipient and adds an access entry for it to every element.
 * It then loads link headers and builds either a plain forward command or a community forward
 * command, depending on the flag set at construction. In the community case it first asks,
 * document by document, whether the recipient already received it, and shows a Yes/No warning
 * listing any matches before queuing.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

import lorratec.awt.actions.ActionGroupItem;
import lorratec.community.db.entity.CommunitySendStatus;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.LinkedElementList;
import lorratec.db.UserParam;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.ForwardCommand;
import lorratec.entity.tmr.commands.ForwardToCommunityCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.service.interfaces.RetrieveCommunitySendStatusMessage;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/*
 * Action to forward all selected image to one other user (chosen by this <code>userParam</code>).
 */
public class ForwardToDestinationAction extends BorneGUIAction implements ActionGroupItem {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * The recipient. Its address is used as the delivery target, the access entry and the
     * send-status query key. Its name labels the toolbar button and the submenu item.
     */
    protected final UserParam userParam;
    /**
     * Only the six-argument constructor can set this to true. The other constructors leave it
     * false, so they always use a plain ForwardCommand.
     */
    private boolean isCommunity = false;

    /**
     * Derives the id from the recipient address in file-name form, prefixed with
     * "forwardDestination-". The label is an arrow, the name, and the translated "forward" in
     * parentheses: for a user named "Lab" it reads "-->Lab (" + translation + ")".
     */
    public ForwardToDestinationAction(BorneGUI browser, UserParam userParam) {
        this(browser, userParam, "forwardDestination-"
                + FileUtilities.convertStringToFileName(userParam.getTmAddress()), "-->"
                + userParam.getName() + " (" + Language.translate("forward") + ")", "forward_32.png");
    }

    public ForwardToDestinationAction(BorneGUI browser, UserParam userParam, String id, String name, String icon) {
        super(browser, id, name, icon);
        this.userParam = userParam;
    }

    public ForwardToDestinationAction(BorneGUI browser, UserParam userParam, String id, String name, boolean isCommunity, String icon) {
        super(browser, id, name, icon);
        this.userParam = userParam;
        this.isCommunity = isCommunity;
    }

    @Override
    public boolean isActionEnabled() {
        // Needs at least one network document selected, and the browser's dummy "all" entry must
        // not be selected.
        return isNetworkDocumentSelected() && !getBrowser().isDummyAllSelected();
    }

    @Override
    public String getToolbarButtonName() {
        return userParam.getName();
    }

    @Override
    public boolean isValid() {
        // Hidden in standalone mode. Also hidden unless forwardPermission is set, since it
        // defaults to false when absent.
        return !tmr.isStandAlone() && thisLorratecApplication.getBooleanProperty("forwardPermission", false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the network documents among the selection are handled. This one list is mutated and
        // then handed to the command, so every later step sees the same objects.
        final List<DocMM> tempDocs = getBrowser().getNetworkDocuments(getBrowser().getSelectedDocMMs());

        // clear the destination list so that only the current recipient remains
        for (DocMM doc : tempDocs) {
            doc.recipientsStillToDeliver.removeAllElements();
        }

        // A single access object carrying only the recipient address is shared by every element of
        // every document.
        ElUserAccess eua = new ElUserAccess();
        eua.setUserTmAddress(userParam.getTmAddress());
        for (DocMM doc : tempDocs) {
            doc.recipientsStillToDeliver.add(userParam.getTmAddress());

            // The recipient is added to each element of the document, not only to the first.
            for (int k = 0; k < doc.getNumberElements(); k++) {
                doc.getElementsVector().elementAt(k).addRecipient(eua);
            }
        }
        // The boolean result is passed unchanged to whichever command is built below.
        boolean links = LinkedElementList.loadLinkHeaders(tempDocs, false, true);

        DMManagerCommand command;
        if (isCommunity) {
            // The command is built before the duplicate check. If the user declines, it is simply
            // never queued.
            command = new ForwardToCommunityCommand(tempDocs, getBrowser(), links);
            // check if data has already been sent
            Collection<String> alreadySendSeriesInstanceUID = checkWhichSeriesHaveAlreadyBeenSent(tempDocs);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Is there something similar already send ? => " + !alreadySendSeriesInstanceUID.isEmpty());
            }
            // Starts at 0 so that, when nothing was sent before, the command is queued without
            // showing a dialog. When the dialog is shown, only a return of 0 (the first button,
            // "Yes") queues the command; any other value, such as 1 for "No", drops it.
            int carryOn = 0;
            if (!alreadySendSeriesInstanceUID.isEmpty()) {
                 carryOn = LorratecDialog.dialog(
                     Language.translate("Series already sent !"),
                         Language.translate("The following selected series have already been sent to this recipient via TM-Community") +
                                 "\n\n" + alreadySendSeriesInstanceUID.stream().collect(Collectors.joining("\n")) + "\n\n" + Language.translate("Are you sure you want to proceed ?"),
                             Language.translate("Yes"), Language.translate("No"), getBrowser(), LorratecDialog.ICON_WARNING);
            }
            if (carryOn == 0) {
                // Yes
                getBrowser().getDMManager().setCommand(command, CommandPriority.PRIORITY_NORMAL);
            }
        } else {
            command = new ForwardCommand(tempDocs, getBrowser(), links);
            // The plain forward path skips the already-sent check and always queues.
            getBrowser().getDMManager().setCommand(command, CommandPriority.PRIORITY_NORMAL);
        }
    }

    @Override
    public boolean addSeparatorAfter() {
        // No separator is drawn around this item inside its action group, on either side.
        return false;
    }

    @Override
    public boolean addSeparatorBefore() {
        return false;
    }

    @Override
    public String getSubmenuItemName() {
        // The submenu label is the recipient name, the same as the toolbar button.
        return userParam.getName();
    }

    /**
     * Returns one "Exam id = …, description = …" line for each document whose first element
     * already has send-status records for this recipient. Because the lines go into a HashSet, two
     * documents with the same exam index and series description yield a single line.
     */
    private Collection<String> checkWhichSeriesHaveAlreadyBeenSent(Collection<DocMM> docMMS) {
        Collection<String> alreadySendSeriesInstanceUID = new HashSet<>();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking which series have already been sent");
        }
        for (DocMM docMM : docMMS) {
            Message message = new RetrieveCommunitySendStatusMessage(docMM.getFirstElement().getId(), userParam.getTmAddress());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Message created with id = " + docMM.getFirstElement().getId() + " and recipient = " + userParam.getTmAddress());
            }
            try {
                // The query is sent and answered synchronously over the document manager's open
                // connection, once per document.
                Message answer = getBrowser().getDMManager().getOpenMomo().sendMessage(message);
                // The first field of the answer is cast, unchecked, to the collection of send
                // statuses.
                Collection<CommunitySendStatus> results = (Collection<CommunitySendStatus>) answer.get(0);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Answer received with " + CollectionUtils.size(results) + " results");
                }
                // CollectionUtils.isNotEmpty treats null as empty, so a null field counts as "not
                // sent".
                if (CollectionUtils.isNotEmpty(results)) {
                    // Assumes the first element of the document is an ElMM; otherwise the cast
                    // throws and the catch below handles it.
                    ElMM elMM = ((ElMM) docMM.getFirstElement());
                    alreadySendSeriesInstanceUID.add("Exam id = " + elMM.getExamIndex() + ", description = " + elMM.getSeriesDescription());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Exam id = " + elMM.getExamIndex() + ", description = " + elMM.getSeriesDescription() + " added to the results");
                    }
                }
            } catch (Exception e) {
                // A failure for one document is logged and that document counts as not sent. The
                // loop carries on with the rest.
                LOGGER.error("Problem while checking which series have already been sent", e);
            }
        }
        return alreadySendSeriesInstanceUID;
    }
}

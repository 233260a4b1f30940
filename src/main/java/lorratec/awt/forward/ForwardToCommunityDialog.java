/*
 * Lets the user send the selected documents to one configured community destination and queues the
 * send as a command. The combo box model is filled from the configured destination list, and
 * `updateRecipients` keeps the inherited `recipients` collection holding only the current
 * selection. `forwardMessage` first asks for confirmation when the number of documents exceeds a
 * configured limit. It also asks when a server query reports a series already sent to the
 * recipient. It then rewrites every document's pending recipients into the external form, loads
 * link headers and hands a `ForwardToCommunityCommand` to the `DMManager`. State is shared with
 * `ForwardDialog` through `recipients`, `dmm` and `getTempDocs()`.
 */
package lorratec.awt.forward;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.community.db.entity.CommunitySendStatus;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.LinkedElementList;
import lorratec.db.UserParam;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.ForwardToCommunityCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.service.interfaces.RetrieveCommunitySendStatusMessage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ForwardToCommunityDialog extends ForwardDialog {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Initialised after the superclass constructor and before the constructor body, so `buildGUI`
	 * and `updateRecipients` can use it; the destination list is read here once per dialog and not
	 * reloaded.
	 */
	private CommunityDestinationComboboxModel destinationModel = new CommunityDestinationComboboxModel();

	/**
	 * `buildGUI` must run before `updateRecipients`. The first destination added to the model
	 * becomes its selected item, so recipients already hold that destination before the user
	 * touches the combo box.
	 */
	public ForwardToCommunityDialog(DMManager dmmP, JFrame parent) {
		super(dmmP, parent, Language.translate("TM-Community"), Language.translate("Send to the TM-Community"), ImageIconManager.getInstance().retrieveDefaultIcon("publish_32.png"));

		// GUI building
		buildGUI();

		// Finding out who's going to the receive the forwarded document(s)
		updateRecipients();
	}

	private void buildGUI() {
		getChooseReceiversPanel().setLayout(new FlowLayout(FlowLayout.LEFT));

		// Combo to show the destinations
		JLabel label = new JLabel(Language.translate("Destination") + " :");
		getChooseReceiversPanel().add(label);
		JComboBox destinations = new JComboBox(destinationModel);
		destinations.setRenderer(new CommunitDestinationComboboxRenderer());
		getChooseReceiversPanel().add(destinations);

		// Add action listener when selecting a destination
		destinations.addActionListener(e -> updateRecipients());
	}

	/**
	 * Replaces the recipients with exactly the selected `UserParam`. With no configured
	 * destinations the model is empty and the recipients are left as they were.
	 */
	private void updateRecipients() {
		if (destinationModel.getSize() != 0) {
			recipients.clear();
			recipients.add((UserParam) destinationModel.getSelectedItem());
		}
	}

	/**
	 * Combo box model holding one `UserParam` per configured destination, in configuration order;
	 * a null or empty list yields an empty model.
	 */
	public static class CommunityDestinationComboboxModel extends DefaultComboBoxModel {
		public CommunityDestinationComboboxModel() {
			buildDestinationList();
		}

		private void buildDestinationList() {
			List<UserParam> destinations = TmCommunityUtils.getDestinationList();
			if (destinations != null && !destinations.isEmpty()) {
				for (UserParam dest : destinations) {
					addElement(dest);
				}
			}
		}
	}

	/**
	 * Runs the inherited address handling first, then rewrites each pending recipient to
	 * `EXTERNAL_RECIPIENT_IDENTIFIER` plus the part after the first "@". For example, "bob@siteA"
	 * becomes "external@siteA", and a value without "@" becomes "external@".
	 */
	@Override
	protected void modifyAddress() {
		super.modifyAddress();

		// Reformating the recipients as external recipients for the community
		for (DocMM doc : getTempDocs()) {
			Collection<String> recipientStillToDeliverFormattedForCommunity = new ArrayList<>();
			for (String recipientStillToDeliver : doc.recipientsStillToDeliver) {
				recipientStillToDeliverFormattedForCommunity.add(TmCommunityUtils.EXTERNAL_RECIPIENT_IDENTIFIER + "@" + StringUtils.substringAfter(recipientStillToDeliver, "@"));
			}
			// Replaces the document's vector as a whole rather than editing the one being
			// iterated.
			doc.recipientsStillToDeliver = new Vector<>(recipientStillToDeliverFormattedForCommunity);

			// Also clearing the recipients of the first element
			if (doc.getFirstElement() != null) {
				doc.getFirstElement().setRecipients(new ArrayList<>());
			}
		}
	}

	/**
	 * Shows the destination's name instead of the default string form of the `UserParam`; other
	 * values keep the default rendering.
	 */
	public static class CommunitDestinationComboboxRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component cmp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (cmp != null && cmp instanceof JLabel && value != null && value instanceof UserParam) {
				JLabel label = (JLabel) cmp;
				label.setText(((UserParam) value).getName());
			}

			return cmp;
		}

	}

	/**
	 * Returns false when the user answers No to either warning or when no recipient is set, and
	 * true otherwise. It also returns true when `dmm` or the temp docs are null, in which case
	 * nothing is queued. The limit comes from "tm.community.max.selected.series" with a default of
	 * 25; for example, 30 selected documents under the default trigger the first warning.
	 */
	@Override
	public boolean forwardMessage() {
		int carryOn = JOptionPane.YES_OPTION;

		// Checking if there's not too many series
		if (getTempDocs() != null && getTempDocs().size() > thisLorratecApplication.getIntProperty("tm.community.max.selected.series", 25)) {
			carryOn = LorratecDialog.dialog(Language
					.translate("Too many series selected !"), Language
					.translate("A significant number of series are selected to be sent via TM-Community") + "\n" + Language
					.translate("Are you sure you want to proceed ?"), Language
					.translate("Yes"), Language
					.translate("No"), getParentFrame(), LorratecDialog.ICON_WARNING);
			// Only an explicit No aborts; any other answer carries on to the next check.
			if (carryOn == JOptionPane.NO_OPTION) {
				return false;
			}
		}

		// Checking if any of the series have already been sent
		Collection<String> alreadySendSeriesInstanceUID = checkWhichSeriesHaveAlreadyBeenSent();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Is there something similar already send ? => " + !alreadySendSeriesInstanceUID.isEmpty());
		}
		if (!alreadySendSeriesInstanceUID.isEmpty()) {
			carryOn = LorratecDialog.dialog(Language
					.translate("Series already sent !"), Language
					.translate("The following selected series have already been sent to this recipient via TM-Community")
					+ "\n\n"
					+ alreadySendSeriesInstanceUID.stream().collect(Collectors.joining("\n"))
					+ "\n\n"
					+ Language
							.translate("Are you sure you want to proceed ?"), Language
					.translate("Yes"), Language
					.translate("No"), getParentFrame(), LorratecDialog.ICON_WARNING);
			if (carryOn == JOptionPane.NO_OPTION) {
				return false;
			}
		}

		// Checking everything is right
		if (carryOn == JOptionPane.YES_OPTION & dmm != null & getTempDocs() != null) {
			if (recipients.isEmpty()) {
				LorratecDialog.dialog(Language.translate("Forward selected document(s)"), Language
						.translate("Please select a receiver"), "OK", null, getParentFrame(), LorratecDialog.ICON_WARNING);
				return false;
			}
			// Must run before the command is built so the command carries the rewritten external
			// recipients.
			modifyAddress();
			// The boolean returned here is passed to the command as its links flag.
			boolean links = LinkedElementList.loadLinkHeaders(getTempDocs(), false, true);

			ForwardToCommunityCommand command = new ForwardToCommunityCommand(getTempDocs(), getParentFrame(), links);
			dmm.setCommand(command, CommandPriority.PRIORITY_NORMAL);
		}
		return true;
	}

	/**
	 * Sends one `RetrieveCommunitySendStatusMessage` per recipient and document pair, keyed by the
	 * document's first element id and the recipient's TM address. A non-empty collection at index
	 * 0 of the answer marks that series as already sent. The series is recorded as a readable
	 * "Exam id, description" line, and the `HashSet` lists a series once even if several
	 * recipients report it. A failure on one pair is logged and that pair counts as not sent.
	 */
	private Collection<String> checkWhichSeriesHaveAlreadyBeenSent() {
		Collection<String> alreadySendSeriesInstanceUID = new HashSet<>();

		// Let's check what series have already been sent
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Checking which series have already been sent");
		}
		for (UserParam recipient : recipients) {
			for (DocMM docMM : getTempDocs()) {
				Message message = new RetrieveCommunitySendStatusMessage(docMM.getFirstElement().getId(), recipient.getTmAddress());
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Message created with id = " + docMM.getFirstElement().getId() + " and recipient = " + recipient.getTmAddress());
				}

				try {
					Message answer = dmm.getOpenMomo().sendMessage(message);
					// The Collection<CommunitySendStatus> is read at index 0
					Collection<CommunitySendStatus> results = (Collection<CommunitySendStatus>) answer.get(0);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Answer received with " + CollectionUtils.size(results) + " results");
					}

					// If there's a result, we add it to the list
					if (CollectionUtils.isNotEmpty(results)) {
						ElMM elMM = (ElMM) docMM.getFirstElement();
						alreadySendSeriesInstanceUID.add("Exam id = " + elMM.getExamIndex() + ", description = " + elMM.getSeriesDescription());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Exam id = " + elMM.getExamIndex() + ", description = " + elMM.getSeriesDescription() + " added to the results");
						}
					}
				} catch (Exception e) {
					LOGGER.error("Problem while checking which series have already been sent", e);
				}
			}
		}
		return alreadySendSeriesInstanceUID;
	}
}

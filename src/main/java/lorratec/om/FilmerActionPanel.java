/*
 * Builds one row with two combo boxes: the kind of film action and, for kinds that need one, a
 * destination. Choosing a kind swaps the destination combo's model and renderer to DICOM printer
 * or DICOM send presets, or disables it for paper. By default only that refresh is wired;
 * addActionListener replaces all item listeners with ones that also run a caller's job once the
 * row is complete, and removeActionListener goes back to the default. getPreset and the getters
 * read the current choice back.
 */
package lorratec.om;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.components.ComboBoxWithPlaceholder;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.Info;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomprint.DicomPrinterPresetManager;
import lorratec.om.image.dicomprint.ui.component.FilmerImage;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.util.Language;

/**
 * Permet d'obtenir une ligne d'action
 */
public class FilmerActionPanel extends JPanel {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private FilmerWindow owner;
	private JComboBox actionTypeComboBox = new ComboBoxWithPlaceholder(Language.translate("Action"),
			true);
	private JComboBox destinationComboBox = new ComboBoxWithPlaceholder(Language.translate("Destination"),
			false);
	/**
	 * Default listener on the action combo: keeps the destination list in step with the chosen
	 * action kind.
	 */
	private ItemListener updateDestinationListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			updateDestinationFromListener(e);
		}
	};
	private ItemListener onDestinationActionCompletedListener;
	private ItemListener updateDestinationAndIsCompleteListener;

	private DicomPrinterPresetManager printerPresetMgr = DicomPrinterPresetManager.getPresetManager();
	DicomSendPresetManager sendPresetManager = DicomSendPresetManager.getPresetManager();

	public FilmerActionPanel(FilmerWindow owner, FilmerDestinationAction destinationAction) {
		this(owner);
		FilmerDestinationActionType destinationType = destinationAction.getType();
		String destination = destinationAction.getDestination();

		// Selecting the type fires the item listener only if the selection changes, so the
		// destination list is also refreshed directly afterwards.
		this.actionTypeComboBox.setSelectedItem(destinationType);

		// update combobox in order to get printer or sendInfo
		this.updateDestinationFromActionType(destinationType);

		// The destination is matched by name ignoring case, falling back to the first entry: with
		// entries "A" and "pacs", "PACS" selects index 1 and "X" selects index 0. Nothing is
		// selected when the destination is empty or the list has no entries.
		int action = 0;
		if (StringUtils.isNotEmpty(destination) && this.destinationComboBox.getItemCount() > 0) {
			for (int i = 0; i < this.destinationComboBox.getItemCount(); i++) {
				if (StringUtils.equalsIgnoreCase(
						((Info)this.destinationComboBox.getItemAt(i)).getName(), destination)) {
					action = i;
					break;
				}
			}
			this.destinationComboBox.setSelectedIndex(action);
		}
	}

	public FilmerActionPanel(FilmerWindow theOwner) {
		this.owner = theOwner;
		buildGui();
	}

	private void buildGui() {
		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
		setLayout(flowLayout);

		// PAPER is offered only with printPermission and every other kind only with
		// dicomPermission; both default to false, so with neither property set the action combo
		// gets no kinds.
		for (FilmerDestinationActionType type : FilmerDestinationActionType.values()) {
			if (type != FilmerDestinationActionType.PAPER
					|| thisLorratecApplication.getBooleanProperty("printPermission", false)) {
				if (type == FilmerDestinationActionType.PAPER
						|| thisLorratecApplication.getBooleanProperty("dicomPermission", false)) {
					actionTypeComboBox.addItem(type);
				}
			}
		}

		actionTypeComboBox.addItemListener(updateDestinationListener);
		add(actionTypeComboBox);
		add(Box.createRigidArea(new Dimension(15, 0)));
		add(destinationComboBox);
		// Stays disabled until an action kind that needs a destination is chosen.
		destinationComboBox.setEnabled(false);
	}

	private void onDestinationActionCompleted(ItemEvent e, Runnable job) {
		// Only SELECTED events count, not the DESELECTED half of a change; the row is complete
		// when paper is chosen or when a destination is selected.
		if (e.getStateChange() == ItemEvent.SELECTED && actionTypeComboBox.getSelectedItem() != null
				&& (((FilmerDestinationActionType)actionTypeComboBox.getSelectedItem())
						.equals(FilmerDestinationActionType.PAPER)
						|| destinationComboBox.getSelectedItem() != null))
			job.run();
	}

	private void updateDestinationFromListener(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (e.getItem() instanceof FilmerDestinationActionType) {
				FilmerDestinationActionType destinationType = (FilmerDestinationActionType)e.getItem();
				this.updateDestinationFromActionType(destinationType);
			} else {
				LOGGER.error(
						"The type of the item is not correct, please use only FilmerDestinationType in actionCombobox");
			}
		}
	}

	private void updateDestinationFromActionType(FilmerDestinationActionType destinationType) {
		// Both send kinds share the DICOM send presets; the default branch gives an empty, enabled
		// list to any kind not named here.
		switch (destinationType) {
			case DICOM_PRINT :
				updateDestinationOnDicomPrint();
				break;
			case SEND_IMAGE :
			case SEND_FILM :
				updateDestinationSend();
				break;
			case PAPER :
				updateDestinationPaperPrint();
				break;
			default :
				destinationComboBox.setModel(new DefaultComboBoxModel<Info>());
				destinationComboBox.setEnabled(true);
				break;
		}
	}

	private void updateDestinationPaperPrint() {
		// Paper keeps whichever model was loaded before and is only disabled, which getPreset
		// reads as having no destination.
		destinationComboBox.setEnabled(false);
	}

	private void updateDestinationSend() {
		destinationComboBox.setModel(this.getDicomSendComboModel());
		destinationComboBox.setRenderer(sendPresetManager.getCellRenderer());

		// Set default DICOM destination for first re-print dicomStudy
		if (owner instanceof FilmerWindow) {
			FilmerWindow filmerWindow = owner;

			List<FilmerImage> previewImages = filmerWindow.getFilmerImages();
			if (previewImages != null && !previewImages.isEmpty()) {
				dicomStudy firstStudy = previewImages.get(0).getDicomStudy();

				if (firstStudy != null && firstStudy.getDmRef() != null) {
					String containerTms = firstStudy.getDmRef().getContainerTms();
					if (containerTms != null && !containerTms.isEmpty()) {
						DicomSendInfo dsi = sendPresetManager.getDefaultDicomDestination(containerTms);
						if (dsi != null)
							destinationComboBox.setSelectedItem(dsi);
					}
				}
			}
		}

		destinationComboBox.setEnabled(true);
	}

	private void updateDestinationOnDicomPrint() {
		destinationComboBox.setModel(this.getPrinterComboModel());
		destinationComboBox.setRenderer(printerPresetMgr.getCellRenderer());
		destinationComboBox.setEnabled(true);
	}

	public void addActionListener(final Runnable job) {
		// Clears every item listener on both combos, including the default one, so calling this
		// again replaces the previous job rather than adding a second one.
		removeListenersCombobox();

		this.updateDestinationAndIsCompleteListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateDestinationFromListener(e);
				onDestinationActionCompleted(e, job);
			}
		};

		this.onDestinationActionCompletedListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onDestinationActionCompleted(e, job);
			}
		};

		// The action combo both refreshes destinations and checks completeness; the destination
		// combo only checks completeness.
		actionTypeComboBox.addItemListener(updateDestinationAndIsCompleteListener);
		destinationComboBox.addItemListener(onDestinationActionCompletedListener);
	}

	private void removeListenersCombobox() {
		for (ItemListener listener : actionTypeComboBox.getItemListeners()) {
			actionTypeComboBox.removeItemListener(listener);
		}

		for (ItemListener listener : destinationComboBox.getItemListeners()) {
			destinationComboBox.removeItemListener(listener);
		}
	}

	public void removeActionListener() {
		removeListenersCombobox();
		// Only the default refresh listener comes back, so the job no longer runs.
		actionTypeComboBox.addItemListener(this.updateDestinationListener);
	}

	private ComboBoxModel getPrinterComboModel() {
		return printerPresetMgr.getExtendedComboBoxModel(owner);
	}

	private ComboBoxModel getDicomSendComboModel() {
		return sendPresetManager.getExtendedComboBoxModel(owner);
	}

	public FilmerDestinationActionType getSelectedAction() {
		// Null when the selection is not an action kind, for example when nothing is selected.
		if (actionTypeComboBox.getSelectedItem() instanceof FilmerDestinationActionType) {
			return (FilmerDestinationActionType)actionTypeComboBox.getSelectedItem();
		} else {
			return null;
		}
	}

	public String getSelectedDestination() {
		Object selectedObject = destinationComboBox.getSelectedItem();
		// Empty string when no destination entry is selected.
		if (selectedObject instanceof Info) {
			return ((Info)selectedObject).getName();
		}

		return "";
	}

	public FilmerDestinationPreset getPreset() {
		ArrayList<FilmerDestinationAction> action = new ArrayList<FilmerDestinationAction>();
		// Builds an unnamed preset with one action; the destination name is taken only while the
		// destination combo is enabled, so paper gives an empty destination.
		action
				.add(new FilmerDestinationAction(
						(FilmerDestinationActionType)actionTypeComboBox.getSelectedItem(),
						destinationComboBox.isEnabled() ? ((Info)destinationComboBox.getSelectedItem())
								.getName() : ""));
		return new FilmerDestinationPreset("", action);
	}
}
